package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.R;

import app.web.HtmlUtil;
import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HkAirportAutologin extends AutoLoginProvider {

	/**
	 * The same login is used for all three network names.
	 */
	public static String[] ssids = {"#HKAirport Free WiFi", "Wi-Fi.HK via HKAirport", "#HKAirport Free WiFi1x"};
	
	@Override()
	public final boolean isEnabled(Context context) {
		final var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("enable_hkairportfreewifi_autologin", true);
	}

	@Override()
	public final HttpResponse login(Context context) {
		
		final var response = HtmlUtil.followRedirects(HttpHelper.get("http://detectportal.firefox.com/success.txt"));
		
		/* The login form fields are fixed, so they are filled in directly. */
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("buttonClicked", "4");
		fields.put("redirect_url", "http://www.hongkongairport.com/");
		fields.put("err_flag", "0");
		final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		// The Referer is the page the probe was redirected to, so the post appears to come from
		// the portal's own login page.
		headers.put("Referer", Collections.singletonList(response.url.toString()));
		
		final HttpResponse futureResponse = HtmlUtil.followRedirects(HttpHelper.post("http://1.1.1.1/login.html", headers, fields));
		futureResponse.prepend(response.getText());
		
		return futureResponse;
	}

	@Override()
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override()
	public final int getThreshold(String body) {
		return 60;
	}
	
	
	@Override()
	public final String getLabel(Context context) {
		return context.getResources().getString(R.string.ui_enable_autologin_hkairportfreewifi_label);
	}

	
}
