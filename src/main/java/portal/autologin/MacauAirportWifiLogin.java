/*
 * Logs in to a portal whose redirected URL carries the post target in the switch_url query
 * parameter and the original destination in redirect. The page's form fields, plus button and flag
 * fields, are posted to switch_url with Referer and Origin headers. If the form cannot be parsed,
 * the post still goes out, with no fields and no headers. Text from the first page is saved before
 * the post and prepended to the result.
 */
package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.R;

import app.web.FormNotFoundException;
import app.web.HtmlForm;
import app.web.HtmlUtil;
import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MacauAirportWifiLogin extends AutoLoginProvider {
	public static String[] ssids = { "Airport-Free-WiFi",
			"Airport-Free-WiFi-S" };
	
	@Override
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override
	public final String getLabel(Context context) {
		return context.getResources().getString(
				R.string.ui_enable_autologin_macauairportfreewifi_label);
	}
	
	@Override
	public final boolean isEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("enable_macauairportfreewifi_autologin", true);
	}
	
	@Override
	public final HttpResponse login(Context context) {
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper
				.get("http://detectportal.firefox.com/success.txt"));
		StringBuilder responseText = HttpHelper.newStringBuilder(response
				.getText());
		URL responseUrl = response.url;
		String query = responseUrl.getQuery();
		// The post target comes from switch_url in the query, not from the form's action.
		String url = HttpHelper.getQueryParam(query, "switch_url");
		String redirectUrl = HttpHelper.getQueryParam(query, "redirect");
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		try {
			HtmlForm form = new HtmlForm(response);
			// Replaces the empty map with the parsed fields, so the values added next override any
			// same-named form fields.
			params = form.fields;
			params.put("buttonClicked", "4");
			params.put("redirect_url", redirectUrl);
			params.put("err_flag", "0");
			params.put("info_flag", "0");
			params.put("info_msg", "0");
			headers.put("Referer", Collections.singletonList(responseUrl
					.toString()));
			headers.put("Origin", Collections.singletonList(HttpHelper
					.getOrigin(responseUrl)));
		} catch (MalformedURLException ignore) {
		} catch (FormNotFoundException ignore) {
		}
		// Also reached after a form failure; params is then the empty map and headers is empty.
		HttpResponse loginResponse = HtmlUtil.followRedirects(HttpHelper.post(
				url, headers, params));
		loginResponse.prepend(responseText.toString());
		return loginResponse;
	}

	@Override
	public final int getThreshold(String body) {
		// Returns 60 for any body; the argument is ignored.
		return 60;
	}
}
