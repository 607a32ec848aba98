/*
 * Logs in to a portal that puts the post target in the switch_url query parameter and the original
 * host in redirect. It posts three fixed fields without parsing the page, sends the portal URL as
 * Referer and its origin as Origin, and returns the login response with the portal page text
 * prepended.
 */
package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.R;

import app.web.HtmlUtil;
import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MpiPublicWifiLogin extends AutoLoginProvider {
	public static String[] ssids = { "MPI_Public" };
	
	@Override
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override
	public final String getLabel(Context context) {
		return context.getResources().getString(
				R.string.ui_enable_autologin_mpipublicwifi_label);
	}
	
	@Override
	public final boolean isEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("enable_mpipublicwifi_autologin", true);
	}
	
	@Override
	public final HttpResponse login(Context context) {
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper
				.get("http://detectportal.firefox.com/success.txt"));
		URL url = response.url;
		String query = url.getQuery();
		String loginUrl = HttpHelper.getQueryParam(query, "switch_url");
		String redirectUrl = "http://"
				+ HttpHelper.getQueryParam(query, "redirect");
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		// Fixed values; nothing is taken from the page body.
		params.put("buttonClicked", "4");
		params.put("redirect_url", redirectUrl);
		params.put("err_flag", "0");
		headers.put("Referer", Collections.singletonList(url.toString()));
		headers.put("Origin", Collections.singletonList(HttpHelper
				.getOrigin(url)));
		HttpResponse loginResponse = HtmlUtil.followRedirects(HttpHelper.post(loginUrl,
				headers, params));
		loginResponse.prepend(response.getText());
		return loginResponse;
	}
}
