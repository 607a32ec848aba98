/*
 * Logs into the HKDL guest WiFi. It parses the portal's form, passing a pattern for a script line
 * that sets socialLoginFORM.action to a URL containing "free". It marks the login button as
 * clicked and posts the fields to that action with Referer and Origin set to the portal URL. The
 * probe page's text is prepended to the post reply.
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
import java.util.regex.Pattern;

public final class HkdlGuestAutologin extends AutoLoginProvider {

	public static String[] ssids = {"HKDL Guest Wi-Fi"};
	
	@Override()
	public final boolean isEnabled(Context context) {
		final var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("enable_hkdlguestwifi_autologin", true);
	}

	@Override()
	public final HttpResponse login(Context context) {
		
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper.get("http://detectportal.firefox.com/success.txt"));
		
		final var sb = HttpHelper.newStringBuilder(response.getText());
		
		final var captiveUrl = response.url;
		
		// For the script text socialLoginFORM.action = "/login/free?x=1"; group 1 is
		// /login/free?x=1, and an action URL without "free" in it does not match.
		final var pattern = Pattern.compile("socialLoginFORM\\.action\\s*=\\s*\"([^\"]*free[^\"]*)\";", Pattern.CASE_INSENSITIVE);
		
		Map<String, String> fields;
		
		URL action;
		
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		
		try {
			final HtmlForm form = new HtmlForm(response, -1, pattern);
			action = form.action;
			fields = form.fields;
			
			/* Submit as if the login button was clicked. */
			fields.put("buttonClicked", "true");
			
			/* Create the headers. */
			headers.put("Referer", Collections.singletonList(captiveUrl.toString()));
			headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(captiveUrl)));
			
		} catch (MalformedURLException | FormNotFoundException ex) {
			// With no matching form or a bad URL, the redirected probe page is returned as it is,
			// and no post is made.
			return response;
		}
		
		final HttpResponse futureResponse = HtmlUtil.followRedirects(HttpHelper.post(action.toString(), headers, fields));
		// sb holds only the probe page's text, so the returned log is that page followed by the
		// post reply.
		futureResponse.prepend(sb.toString());
		
		return futureResponse;
	}

	@Override()
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override()
	public final String getLabel(Context context) {
		return context.getResources().getString(R.string.ui_enable_autologin_hkdlguestwifi_label);
	}

	
}
