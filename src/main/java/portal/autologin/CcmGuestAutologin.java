/*
 * Logs into the CCM-Guest captive portal. A plain HTTP probe is redirected to the portal page, the
 * first HTML form on it is read, and its fields are posted back to its action with Referer and
 * Origin set to the portal URL. The probe page's text is prepended to the final reply, so the
 * caller gets the whole exchange.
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

public final class CcmGuestAutologin extends AutoLoginProvider {

	public static String[] ssids = {"CCM-Guest"};
	
	@Override()
	public final HttpResponse login(Context context) {
		
		
		// Behind the portal, following redirects from the probe ends on the login page, and that
		// page's URL becomes captiveUrl.
		final var response = HtmlUtil.followRedirects(HttpHelper.get("http://detectportal.firefox.com/success.txt"));
		
		URL captiveUrl = response.url;
		
		Map<String, String> fields = new LinkedHashMap<String, String>();
		
		String action = "";
		
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		
		try {
			final HtmlForm form = new HtmlForm(response);
			action = form.action.toString();
			fields = form.fields;
			
			/* Create the headers. */
			headers.put("Referer", Collections.singletonList(captiveUrl.toString()));
			headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(captiveUrl)));
			
			
		} catch (MalformedURLException | FormNotFoundException ex) {
		}
		
		// When no form was found, action is still empty and fields is still an empty map, and this
		// post is made anyway.
		final HttpResponse futureResponse = HtmlUtil.followRedirects(HttpHelper.post(action, headers, fields));
		
		futureResponse.prepend(response.getText());
		
		return futureResponse;
	}
	
	
	@Override()
	public final boolean isEnabled(Context context) {
		final var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so the provider stays active until the user turns it off in
		// preferences.
		return sharedPrefs.getBoolean("enable_ccmguestwifi_autologin", true);
	}
	
	@Override()
	public final String[] getSsids() {
		return ssids;
	}

	@Override()
	public final String getLabel(Context context) {
		return context.getResources().getString(R.string.ui_enable_autologin_ccmguestwifi_label);
	}

}
