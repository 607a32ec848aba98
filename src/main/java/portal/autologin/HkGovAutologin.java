/*
 * Logs into the Hong Kong government free WiFi with a single GET to GovAutoLogin. The URL carries
 * the agreement, the probe URL as the recorded page and PDA=yes, and the probe response is passed
 * as referer. getThreshold reads a minutes count from the page, and onReset calls the logout URL.
 */
package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.R;

import app.web.HtmlUtil;
import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public final class HkGovAutologin extends AutoLoginProvider {

	public static String[] ssids = {"freegovwifi", "freegovwifi-e", "Wi-Fi.HK via GovWiFi"};
	
	@Override()
	public final boolean isEnabled(Context context) {
		final var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("enable_hkfreegovwifi_autologin", true);
	}

	@Override()
	public final HttpResponse login(Context context) {
		
		final var response = HtmlUtil.followRedirects(HttpHelper.get("http://detectportal.firefox.com/success.txt"));
		
		final var sb = new StringBuilder("http://free.wifi.gov.hk/GovAutoLogin?Agreement=Agree&url_recorded=");
		
		String constructUrl = "http://detectportal.firefox.com/success.txt";
		
		try {
			// Encoding makes the probe URL one query value, e.g. ':' becomes %3A and '/' becomes
			// %2F, so it doesn't break the outer URL. Java always supports UTF-8, so the catch is
			// not reached in practice.
			constructUrl = URLEncoder.encode(constructUrl, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			
		}
		
		sb.append(constructUrl);
		sb.append("&PDA=yes");
		
		final HttpResponse futureResponse = HtmlUtil.followRedirects(HttpHelper.getWithReferer(sb.toString(), response));
		futureResponse.prepend(response.getText());
		
		return futureResponse;
	}

	@Override()
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override()
	public final int getThreshold(String body) {
		/* Parse the 'time remaining' of the session. */
		try {
			final var regex = "\\s*(\\d+)\\s*minutes\\s*";
			final var pattern = Pattern.compile(regex);
			final var matcher = pattern.matcher(body);
			
			// With "45 minutes" in the body this returns 45, and with no match it returns 120.
			// Only the first match counts; a number too large for int throws and yields 999.
			final int ret = matcher.find() ? Integer.parseInt(matcher.group(1)) : 120;
			
			return ret;
		} catch(Exception ex) {
			return 999;
		}
	}
	
	@Override()
	public final String getLabel(Context context) {
		return context.getResources().getString(R.string.ui_enable_autologin_hkfreegovwifi_label);
	}

	@Override()
	public final void onReset() {
        // The logout reply is not read.
        HttpHelper.get("http://free.wifi.gov.hk/GovLogout");
	}
	
}
