package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.R;

import app.web.FormNotFoundException;
import app.web.HtmlForm;
import app.web.HtmlUtil;
import app.web.JqueryForm;
import app.web.LinkNotFoundException;
import app.web.WindowLocationException;
import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fallback for unknown portals: guesses the form, fills common fields, and otherwise follows
 * redirect hints.
 */
public class GenericAutologin extends AutoLoginProvider {

	/* Matches a link to Galaxy's public WiFi page. */
	public static final Pattern publicWifiPattern = Pattern.compile("https?://www\\.galaxymacau\\.com/[^\\s]*/public-wifi",  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	
	
	/* As long as we have a non-null URL, we can try to login. */
	public static final HttpResponse loginPortal(Context context, HttpResponse response) {
		
		// With no usable response, the probe is fetched again; otherwise the given response is
		// followed through its redirects.
		if(response == null || response.url == null) {
			response = HtmlUtil.followRedirects(HttpHelper.get("http://detectportal.firefox.com/success.txt"));
		}
		
		else {
			response = HtmlUtil.followRedirects(response);
		}
		
		final var sb = HttpHelper.newStringBuilder(response.getText());
		
		/* The HTTP headers to use. */
		final var headers = new LinkedHashMap<String, List<String>>();
		
		final var captiveUrl = response.url;
		
		/* CTM's portal has its own login flow. */
		if(captiveUrl.getHost().equals("wificp.ctm.net")) {
			final var ctmAuth = new CtmWifiAutologin();
			return ctmAuth.login(context);
		}
		
		try {
			
			final var m1 = publicWifiPattern.matcher(response.body);
			
			/* If the text matches the format for Galaxy's portal thus, we should render this differently. */
			if(m1.find()) {
			
			    // Galaxy's page builds its form in script, so a jQuery parser is used, and the
			    // post is not followed through redirects.
			    JqueryForm theForm = new JqueryForm(response);
			
			    /* Create the headers. */
			    headers.put("Referer", Collections.singletonList(captiveUrl.toString()));
			    headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(captiveUrl)));
			    
			    theForm.values.put("command", "login");
			    theForm.values.put("agree_tnc", "on");
			    
				response = HttpHelper.post(theForm.action, headers, theForm.values);
								
			}else {
				
				final HtmlForm form = new HtmlForm(response);
				
				final var fields = form.fields;

				// When the portal has this field, its value is replaced with "4".
				if (fields.get("buttonClicked") != null) {
					fields.put("buttonClicked", "4");
				}

				// Only empty email fields are filled with a placeholder; missing fields are not
				// added and filled fields are kept.
				if ("".equals(fields.get("email"))) {
					fields.put("email", "guest@mail.example");
				}

				if ("".equals(fields.get("mail"))) {
					fields.put("mail", "guest@mail.example");
				}

				if ("".equals(fields.get("e-mail"))) {
					fields.put("e-mail", "guest@mail.example");
				}

				/* If the form method is POST. */
				if (form.method.equals("POST")) {
					
				    /* Create the headers. */
				    headers.put("Referer", Collections.singletonList(captiveUrl.toString()));
				    headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(captiveUrl)));
					
					/* Follow the redirects to obtain the final response. */
					response = HtmlUtil.followRedirects(HttpHelper.post(form.action.toString(), headers, fields));
					
				} 
				/* Otherwise, it's as simple as GET method. */
				else {
					
					/* Follow the redirects to obtain the final response. */
					response = HtmlUtil.followRedirects(HttpHelper.getWithReferer(form.action.toString() + (form.action.getQuery() == null ? "?" : "&") + HttpHelper.encodeForm(fields), response));
				}
			}
		} catch (MalformedURLException ex) {

		} catch (FormNotFoundException ex) {

			/* Let's try to parse variations of redirects. */

			try {
				// With no form, a location.href redirect is tried first, then an anchor link; if
				// neither is found, the page is returned unchanged.
				response = HtmlUtil.followLocationHref(response);
			} catch (WindowLocationException lex) {
				try {
					response = HtmlUtil.followAnchorLink(response);
				} catch (LinkNotFoundException aex) {

				}
			}
		}

		response.prepend(sb.toString());
		
		return response;
	}
	

	/* This is the generic captive portal auto login. */
	@Override()
	public boolean isEnabled(Context context) {
		final var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("enable_generic_autologin", true);
	}
	
	@Override()
	public final HttpResponse login(Context context) {
		return loginPortal(context, HtmlUtil.followRedirects(HttpHelper.get("http://detectportal.firefox.com/success.txt")));
	}

	@Override()
	public String[] getSsids() {
		// No fixed SSID list, since this provider is not tied to one network.
		return null;
	}

	@Override()
	public String getLabel(Context context) {
		return context.getResources().getString(R.string.ui_enable_autologin_generic_label);
	}
	
}
