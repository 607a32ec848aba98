/*
 * Accepts a portal's terms by posting fixed field values to a hard-coded login page. It requests
 * the detection URL and follows redirects only to learn the portal page URL, which becomes the
 * Referer of the post. The page body is never parsed. The login response is returned with the
 * portal page text passed to prepend.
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

public final class KwhWifiLogin extends AutoLoginProvider {
	public static String[] ssids = { "KW-OPD" };
	
	@Override
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override
	public final String getLabel(Context context) {
		return context.getResources().getString(
				R.string.ui_enable_autologin_kwhwifi_label);
	}
	
	@Override
	public final boolean isEnabled(Context context) {
		// Defaults to enabled when the preference has never been set.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("enable_kwhwifi_autologin", true);
	}
	
	@Override
	public final HttpResponse login(Context context) {
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper
				.get("http://detectportal.firefox.com/success.txt"));
		String loginUrl = "https://virtualweb.kwh.org.mo/login.html?redirect=maps.google.com/blank.html";
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Every value is a constant and no field is read from the portal page, so a change in the
		// portal's form has to be mirrored here.
		params.put("buttonClicked", "4");
		params.put("err_flag", "0");
		params.put("err_msg", "");
		params.put("info_flag", "0");
		params.put("info_msg", "");
		params.put("redirect_url", "http://detectportal.firefox.com/success.txt");
		params.put("Submit", "Accept");
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		URL url = response.url;
		// The URL reached after redirects, not the detection URL, is sent as Referer.
		String refererUrl = url.toString();
		headers.put("Referer", Collections.singletonList(refererUrl));
		HttpResponse loginResponse = HtmlUtil.followRedirects(HttpHelper.post(loginUrl,
				headers, params));
		loginResponse.prepend(response.getText());
		return loginResponse;
	}
}
