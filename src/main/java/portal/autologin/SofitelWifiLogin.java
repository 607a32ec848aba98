/*
 * Logs in through a portal page built from frames. The first frame's src is resolved against the
 * page URL and fetched with the page as Referer. The framed page's form is then parsed, and its
 * fields are posted unchanged with Referer and Origin headers. Text of the outer and framed pages
 * is collected and prepended to the final response.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SofitelWifiLogin extends AutoLoginProvider {
	public static String[] ssids = { "SOFITEL" };
	
	@Override
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override
	public final String getLabel(Context context) {
		return context.getResources().getString(
				R.string.ui_enable_autologin_sofitelwifi_label);
	}
	
	@Override
	public final boolean isEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("enable_sofitelwifi_autologin", true);
	}
	
	@Override
	public final HttpResponse login(Context context) {
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper
				.get("http://detectportal.firefox.com/success.txt"));
		StringBuilder responseText = HttpHelper.newStringBuilder(response
				.getText());
		String url = "";
		try {
			Matcher matcher = Pattern.compile(
					"<frame src=['\"]?([^'\"> ]*)['\"]?", Pattern.CASE_INSENSITIVE)
					.matcher(response.body);
			if (matcher.find()) {
				url = new URL(response.url, matcher.group(1)).toString();
			}
		} catch (Exception ignore) {
			// A null body, or a src that cannot form a URL, ends the login with the outer page.
			return response;
		}
		// When no frame matched, url is still empty and this request goes out with an empty URL.
		response = HtmlUtil.followRedirects(HttpHelper.getWithReferer(url,
				response));
		responseText.append(response.getText());
		URL responseUrl = response.url;
		HtmlForm form = null;
		try {
			form = new HtmlForm(response);
		} catch (MalformedURLException ignore) {
			// Form failures return the framed page alone, without the collected text.
			return response;
		} catch (FormNotFoundException ignore) {
			return response;
		}
		url = form.action.toString();
		Map<String, String> params = form.fields;
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		headers.put("Referer", Collections.singletonList(responseUrl
				.toString()));
		headers.put("Origin", Collections.singletonList(HttpHelper
				.getOrigin(responseUrl)));
		response = HtmlUtil.followRedirects(HttpHelper.post(url, headers,
				params));
		response.prepend(responseText.toString());
		return response;
	}

	@Override
	public final int getThreshold(String body) {
		// Returns 20 for any body; the argument is ignored.
		return 20;
	}
}
