/*
 * Logs in to a portal that serves a terms form in place of the connectivity check page. It
 * requests the detection URL, follows redirects to the portal, and parses the page's form. It then
 * sets acceptance, language, payment and location-package fields, drops four other acceptance
 * fields, and posts the form to its action with Referer and Origin taken from the portal URL. If
 * the page has no usable form, the first response is returned unchanged; otherwise the login
 * response is returned with the portal page text passed to prepend.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GenericWifiLogin extends AutoLoginProvider {
	/**
	 * refreshConfigured compares with case-sensitive equals, so both spellings are listed.
	 */
	public static String[] ssids = { "StarWorld", "starworld" };
	
	@Override
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override
	public final String getLabel(Context context) {
		return context.getResources().getString(
				R.string.ui_enable_autologin_generic_label);
	}
	
	@Override
	public final boolean isEnabled(Context context) {
		// Always enabled; no preference key controls this provider.
		return true;
	}
	
	@Override
	public final HttpResponse login(Context context) {
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper
				.get("http://detectportal.firefox.com/success.txt"));
		URL responseUrl = response.url;
		HtmlForm form = null;
		try {
			// A malformed action URL or a page without a form ends the login here, returning the
			// portal page and posting nothing.
			form = new HtmlForm(response);
		} catch (MalformedURLException ignore) {
			return response;
		} catch (FormNotFoundException ignore) {
			return response;
		}
		String url = form.action.toString();
		Map<String, String> params = form.fields;
		// These put calls override any value the form already had under the same name.
		params.put("PUBLICGUEST_TERMS_ACCEPTED", "1");
		params.put("ACCEPT_TERMS", "1");
		params.put("language", "Chinese");
		params.put("PAYMENT_METHOD", "4");
		// Picks the location service package offered by the portal page, 15 if none is found
		Pattern p = Pattern
				.compile(
						"setServiceSets\\([^\\)]*\"number\"\\s*:\\s*\"([^,]*)\",[^\\)]*'loc-service-type'\\);",
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = p.matcher(response.body);
		// Group 1 is the quoted value after "number": inside a setServiceSets call ending in
		// 'loc-service-type'; for setServiceSets({"number": "20", "x": 1}, 'loc-service-type'); it
		// yields 20.
		if (matcher.find()) {
			params.put("LOCATION_REGISTRATION_PACKAGE", matcher.group(1));
		} else {
			params.put("LOCATION_REGISTRATION_PACKAGE", "15");
		}
		// These fields are removed from the post even when the parsed form contained them.
		params.remove("GPC_TERMS_ACCEPTED");
		params.remove("ACC_TERMS_ACCEPTED");
		params.remove("PMS_TERMS_ACCEPTED");
		params.remove("VIP_TERMS_ACCEPTED");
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
