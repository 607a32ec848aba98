/*
 * Logs in to a portal that takes fixed credentials. It parses the form from the redirected page,
 * sets the username and password fields to constant values, and posts the form to its action with
 * Referer and Origin headers. The provider is always enabled, and the portal page text is
 * prepended to the login response.
 */
package portal.autologin;

import android.content.Context;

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

public final class StageApWifiLogin extends AutoLoginProvider {
	public static String[] ssids = { "StageAP" };
	
	@Override
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override
	public final String getLabel(Context context) {
		return context.getResources().getString(
				R.string.ui_enable_autologin_stageapwifi_label);
	}
	
	@Override
	public final boolean isEnabled(Context context) {
		return true;
	}
	
	@Override
	public final HttpResponse login(Context context) {
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper
				.get("http://detectportal.firefox.com/success.txt"));
		URL responseUrl = response.url;
		HtmlForm form = null;
		try {
			form = new HtmlForm(response);
		} catch (MalformedURLException ignore) {
			// Without a parseable form nothing is posted and the portal page is returned.
			return response;
		} catch (FormNotFoundException ignore) {
			return response;
		}
		String url = form.action.toString();
		Map<String, String> params = form.fields;
		// These replace any username or password the form already held; all other fields pass
		// through as parsed.
		params.put("username", "stage");
		params.put("password", "STAGEAP_PASSWORD");
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		headers.put("Referer", Collections.singletonList(responseUrl
				.toString()));
		headers.put("Origin", Collections.singletonList(HttpHelper
				.getOrigin(responseUrl)));
		HttpResponse loginResponse = HtmlUtil.followRedirects(HttpHelper.post(
				url, headers, params));
		loginResponse.prepend(response.getText());
		return loginResponse;
	}
}
