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

/**
 * Portal login with a first form whose values are set by page scripts, and an optional social page
 * followed by a frame and a login page.
 */
public final class CtmWifiAutologin extends AutoLoginProvider {

	public static String[] ssids = {"CTM-WIFI"};
	
	@Override()
	public final boolean isEnabled(Context context) {
		final var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("enable_ctmwifi_autologin", true);
	}

	@Override()
	public final HttpResponse login(Context context) {
				
		HttpResponse response = HtmlUtil.followRedirects(HttpHelper.get("http://detectportal.firefox.com/success.txt"));
		
		final var sb = HttpHelper.newStringBuilder(response.getText());
		
		final var captiveUrl = response.url;
		
		Map<String, String> fields;
		
		URL action;
		
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		
		
		try {
			
			/* This is the regex to match the 'action=' string in the form. */
			final var pattern = Pattern.compile("action\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			
			/* Now we try to grab the form. */
			final HtmlForm form = new HtmlForm(response, -1, pattern);

			/* If we reach here, it means we're at the first part of the authentication process. */
			fields = form.fields;
			action = form.action;
			
			/* Now, we will parse the html for the jquery tags that fill in the form values. */
			final var jqRegex = "\\$\\(\"#([^\"]*)\"\\)\\.val\\('([^']*)'\\)";
			final var jqPattern = Pattern.compile(jqRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			// Script calls like $("#id").val('x') fill form inputs; only keys that are already
			// form fields are overwritten, so no new fields get added.
			final var matcher = jqPattern.matcher(response.body);
			
			while(matcher.find()) {
				final var key = matcher.group(1);
				final var value = matcher.group(2);
				if(fields.containsKey(key)) {
					fields.put(key, value);
				}
			}
						
			/* Now we check if we are at the page that asks you to sync with social accounts. */
			final var socialPattern = Pattern.compile("url\\s*=\\s*[\"']([^\"']*social[^\"']*)[\"']", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			final var matcher1 = socialPattern.matcher(response.body);
			
			// A URL holding "social" means the portal wants the social step; without it the first
			// form is posted right away.
			if(!matcher1.find()) {
				
				/* No social page, so the form is submitted right away. */
				headers.put("Referer", Collections.singletonList(captiveUrl.toString()));
				headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(captiveUrl)));
				
				final HttpResponse postResponse = HtmlUtil.followRedirects(HttpHelper.post(action.toString(), headers, fields));
				postResponse.prepend(sb.toString());
				response = postResponse;
			} else {
				
				final var redirectUrl = matcher1.group(1);
				
				final var sessRegex = "var\\s+sessionId\\s*=\\s*[\"']([^\"';]*)[\"']";
				final var sessPattern = Pattern.compile(sessRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				final var sessMatcher = sessPattern.matcher(response.body);
				
				/* If session id can be extracted from the page. */
				if(sessMatcher.find()) {
					
					String sessId = sessMatcher.group(1);
					
					// The session id goes right after the redirect path, resolved against the
					// portal URL; for example "a/social?s=" plus "42" gives ".../a/social?s=42".
					final String url = new URL(captiveUrl, redirectUrl + sessId).toString();
					
					/* Now we call for that URL. */
					final HttpResponse socialResponse = HtmlUtil.followRedirects(HttpHelper.getWithReferer(url, response));
					socialResponse.prepend(sb.toString());
					response = socialResponse;
					
					/* Here we check if we are at the intermediary page with a frame. */
					final var refreshRegex = "<frame[^>]*src=[\"']([^\"']*)[\"'][^>]*";
					final var refreshPattern = Pattern.compile(refreshRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					final var refreshMatcher = refreshPattern.matcher(response.body);
					
					if(refreshMatcher.find()) {
						final HttpResponse frameResponse = HtmlUtil.followRedirects(HttpHelper.getWithReferer(new URL(response.url, refreshMatcher.group(1)).toString(), response));
						frameResponse.prepend(response.getText());
						response = frameResponse;
						
						final var officialPattern = Pattern.compile("url\\s*=\\s*[\"']([^\"']*landing!login[^\"']*)[\"']", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
						final var matcher2 = officialPattern.matcher(response.body);
						final var matcher3 = sessPattern.matcher(response.body);
						
						// Both the landing!login URL and a session id have to be on the frame
						// page; the URL is the match followed directly by the id.
						if(matcher2.find() && matcher3.find()) {
							
							final HttpResponse loginResponse = HtmlUtil.followRedirects(HttpHelper.getWithReferer(new URL(response.url, matcher2.group(1) + matcher3.group(1)).toString(), response));
							loginResponse.prepend(response.getText());
							response = loginResponse;
						}
					}
				}
			}
			
		} catch (MalformedURLException | FormNotFoundException ex) {
			// Any failure in the first stage returns the latest response as it stands, with no
			// second post.
			return response;
		}
		
		// Second stage: whatever page was reached gets its form posted; with no form, the latest
		// response is returned.
		try {
			
			final HtmlForm form = new HtmlForm(response);
			action = form.action;
			fields = form.fields;
			
			headers.put("Referer", Collections.singletonList(captiveUrl.toString()));
			headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(captiveUrl)));
			
			final HttpResponse finalResponse = HtmlUtil.followRedirects(HttpHelper.post(action.toString(), headers, fields));
			
			finalResponse.prepend(response.getText());
			
			return finalResponse;
			
		} catch (MalformedURLException | FormNotFoundException ex) {
			
		}
		
		return response;
	}

	@Override()
	public final int getThreshold(String body) {
		/* Read the online time from the page; values over 1000 are taken as seconds. */
		try {
			final var matcher = Pattern.compile("onlinetime\\s*=\\s*parseInt\\s*\\(\\s*(\\d*)/?\\d*\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(body);
			
			if(matcher.find()) {
				final var onlineTime = matcher.group(1);
				
				if(onlineTime.isEmpty()) {
					return 999;
				}
				
				final int value = Integer.parseInt(onlineTime);
				
				return value > 1000 ? value / 60 : value;
			}
		} catch(Exception ex) {
			
		}
		
		return 999;
	}
	
	@Override()
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override()
	public final String getLabel(Context context) {
		return context.getResources().getString(R.string.ui_enable_autologin_ctmwifi_label);
	}

}
