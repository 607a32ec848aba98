/*
 * Logs into the Galaxy Macau WiFi portal in stages. It first submits the portal's form and reads
 * the MAC address from the form action's query. It then asks api.php for its config and calls
 * touch to get a voucher id, requests that voucher and finally calls activate.php with it. Each
 * reply's text is collected in sb and prepended to the last reply as a log. If the touch reply is
 * not JSON, the earlier page's form is submitted instead and that result is returned.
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

import org.json.JSONException;
import org.json.JSONObject;

public final class GalaxyWifiAutologin extends AutoLoginProvider {

	public static String[] ssids = {"Galaxy_Macau_WiFi"};
	
	/**
	 * Value that getThreshold reports; nothing in this class changes it from 999.
	 */
	public int sessionMinutes = 999;
	
	@Override()
	public final String getLabel(Context context) {
		return context.getResources().getString(R.string.ui_enable_autologin_galaxypublicwifi_label);
	}

	@Override()
	public final boolean isEnabled(Context context) {
		final var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("enable_galaxypublicwifi_autologin", true);
	}

	@Override()
	public final HttpResponse login(Context context) {
		
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper.get("http://detectportal.firefox.com/success.txt"));
		
		StringBuilder sb = HttpHelper.newStringBuilder(response.getText());
		
		final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		
		final var captiveUrl = response.url;
		
		/* These are the API endpoints. */
		URL api;
		URL activate;
		
		String mac;
		
		String voucher;
		
		Map<String, List<String>> apiHeaders;
		
		HttpResponse configResponse;
		
		try {
			final HtmlForm form = new HtmlForm(response, -1);
			final String action = form.action.toString();
			final Map<String, String> fields = form.fields;
			
			headers.put("Referer", Collections.singletonList(captiveUrl.toString()));
			headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(captiveUrl)));
			
			response = HtmlUtil.followRedirects(HttpHelper.post(action, headers, fields));
			
			sb.append(response.getText());
			
			/* Grab the MAC address. */
			mac = HttpHelper.getQueryParam(form.action.getQuery(), "mac");
			
			apiHeaders = new LinkedHashMap<String, List<String>>();
			apiHeaders.put("Referer", Collections.singletonList(action));
			
			api = new URL(form.action, "api/api.php");
			activate = new URL(form.action, "activate.php");
			
			/* Now we try to access the info endpoint. */
			configResponse = HttpHelper.execute("GET", api.toString() + "?getConfig", apiHeaders, null);
			
		} catch (MalformedURLException | FormNotFoundException ex) {
			// A missing form or bad URL ends the login here, returning the last page fetched.
			return response;
		}
		
		sb.append(configResponse.getText());
		
		// The touch reply is read as JSON, and its id becomes the voucher for the request and
		// activate calls.
		final HttpResponse touchResponse = HttpHelper.execute("GET", api.toString() + "?action=touch&mac=" + mac + "&lang=zh-hant", apiHeaders, null);
		
		sb.append(touchResponse.getText());
		
		try {
			
			final JSONObject json = new JSONObject(touchResponse.body);
			
			// A missing or null id gives an empty voucher, and the request and activate calls
			// still run with it.
			if(!json.isNull("id")) {
				voucher = json.getString("id");
			} else {
				voucher = "";
			}
			
		} catch (JSONException ex) {
			
			/* The reply isn't JSON, so submit the form of the earlier page instead. */
			try {
				// Here response is still the reply to the first form post, not the touch reply.
				final HtmlForm form = new HtmlForm(response, -1);
				final String action = form.action.toString();
				final Map<String, String> fields = form.fields;
				
				headers.put("Referer", Collections.singletonList(touchResponse.url.toString()));
				headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(touchResponse.url)));
				
				response = HtmlUtil.followRedirects(HttpHelper.post(action, headers, fields));
			} catch (MalformedURLException | FormNotFoundException fex) {
				// If that page has no form either, the touch reply itself is returned.
				return touchResponse;
			}
			
			sb.append(response.getText());
			
			return response;
		}
		
		// Writes a marker holding the voucher id into the log, between the API replies.
		sb.append(">>>>>id:" + voucher + "<<<<<");
		
		response = HttpHelper.execute("GET", api.toString() + "?action=request&bypass=1&id=" + voucher, apiHeaders, null);
		
		sb.append(response.getText());
		
		final HttpResponse activateResponse = HttpHelper.execute("GET", activate.toString() + "?id=" + voucher + "&lang=zh-hant", apiHeaders, null);
		
		// Only the activate reply keeps its own body; all earlier texts, the voucher marker
		// included, come before it from sb.
		activateResponse.prepend(sb.toString());
		
		return activateResponse;
	}

	@Override()
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override()
	public final int getThreshold(String body) {
		return sessionMinutes;
	}
	
}
