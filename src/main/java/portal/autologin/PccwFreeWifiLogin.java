/*
 * Logs in to a password-protected hotspot with a password kept in shared preferences. A non-2xx
 * first response stops the flow at once. Otherwise it fetches /index.jsp on the portal host,
 * parses a form there with HtmlForm(response, 2), sets its password field, and posts it back with
 * the first portal page as Referer and Origin. The first page's text is prepended to the login
 * response.
 */
package portal.autologin;

import android.content.Context;
import android.content.SharedPreferences;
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

public final class PccwFreeWifiLogin extends AutoLoginProvider {
	/**
	 * refreshConfigured compares with equals, so the entry with a leading space matches only a
	 * saved SSID that has that same space.
	 */
	public static String[] ssids = { "CSL", "csl Free", "PCCW", "PCCW Free",
			" PCCW Free", "Wi-Fi.HK via HKT" };
	
	@Override
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override
	public final String getLabel(Context context) {
		return context.getResources().getString(
				R.string.ui_enable_autologin_pccwfree_label);
	}
	
	@Override
	public final boolean isEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("enable_pccwfree_autologin", true);
	}
	
	@Override
	public final HttpResponse login(Context context) {
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper
				.get("http://detectportal.firefox.com/success.txt"));
		StringBuilder responseText = HttpHelper.newStringBuilder(response
				.getText());
		// Integer division keeps the hundreds digit: 200 to 299 give 2 and continue, while 302
		// gives 3 and returns the response as is.
		if (response.statusCode / 100 != 2) {
			return response;
		}
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Falls back to an empty string when no password was saved, and the post still goes out.
		String password = sp.getString("pccwfree_password", "");
		URL responseUrl = response.url;
		String url;
		Map<String, String> params;
		try {
			url = new URL(response.url, "/index.jsp").toString();
			// No followRedirects here, so the form is parsed from the direct response of this
			// request.
			response = HttpHelper.getWithReferer(url, response);
			HtmlForm form = new HtmlForm(response, 2);
			url = form.action.toString();
			params = form.fields;
			params.put("password", password);
			// Referer and Origin come from the first portal page, not from the /index.jsp page.
			headers.put("Referer", Collections.singletonList(responseUrl
					.toString()));
			headers.put("Origin", Collections.singletonList(HttpHelper
					.getOrigin(responseUrl)));
		} catch (MalformedURLException ignore) {
			// Once the index page has been fetched, a failure returns that page rather than the
			// first one, without the prepended text.
			return response;
		} catch (FormNotFoundException ignore) {
			return response;
		}
		HttpResponse loginResponse = HtmlUtil.followRedirects(HttpHelper.post(
				url, headers, params));
		loginResponse.prepend(responseText.toString());
		return loginResponse;
	}
}
