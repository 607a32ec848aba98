/*
 * Logs in to the listed hotspots through their captive portal and reads from the first portal page
 * how many minutes the session has left. login opens a detection URL and follows redirects,
 * including one named by a hidden redirect input. It then picks one of three flows from the
 * landing URL: a JSON API sequence, a switch login form or an agreement form. The first page's
 * text is prepended to whichever response is returned. onReset calls several logout URLs in turn.
 */
package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import app.web.HtmlUtil;

import com.veldevia.macauwifi.R;

import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;
import okhttp3.RequestBody;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WifigoProvider extends AutoLoginProvider {

    public static String[] ssids = {
            "wifigo",
            "wifigo-s",
            "FreeWiFi.MO by WiFiGO",
            "FreeWiFi.MO by WiFiGO-S",
            "AndroidWifi"
    };
    /**
     * Group 1 holds the attribute text of the first input tag whose id is "redirect"; DOTALL lets
     * the tag span several lines.
     */
    public static final Pattern REDIRECT_PATTERN = Pattern.compile("<input(.*?id\\s*=\\s*['\"]redirect['\"].*?)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public final int getThreshold(String initialResponseBody) {
        // Three sources are tried in order and the first match decides the result. An empty or
        // unparsable value gives 45, as does a page with no match. Any other exception, such as a
        // null body or an int overflow in parseInt, gives 999.
        try {
            // The value is read as seconds and rounded to minutes, e.g. "sessionTime": 1790 gives
            // 1790 / 60 = 29.83, which rounds to 30; \d* can match nothing, hence the empty check.
            Pattern pattern = Pattern.compile("sessionTime\"\\s*:\\s*(\\d*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(initialResponseBody);

            if (matcher.find()) {
                String sessionSeconds = matcher.group(1);

                if (sessionSeconds.isEmpty()) {
                    return 45;
                }

                try {
                    return (int) Math.round(Double.parseDouble(sessionSeconds) / 60);
                } catch (NumberFormatException ignore) {
                    return 45;
                }
            }

            // The captured firstAccessTime value is read as a start time in epoch milliseconds.
            pattern = Pattern.compile("<form.+?['\"]?firstAccessTime['\"]? value=['\"]?([^'\" ]*)['\"]?", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(initialResponseBody);

            if (matcher.find()) {
                String sessionStarted = matcher.group(1);

                if (sessionStarted.isEmpty()) {
                    return 45;
                }

                // minutes left of a 45-minute session
                try {
                    // Example: a start 600000 ms ago gives 10 minutes elapsed, so 45 - 10 = 35 is
                    // returned.
                    double sessionDurationMillis = System.currentTimeMillis() - Double.parseDouble(sessionStarted);
                    double sessionDurationMinutes = sessionDurationMillis * 0.001 / 60;
                    double remainingMinutes = 45 - sessionDurationMinutes;
                    return (int) Math.round(remainingMinutes);
                } catch (NumberFormatException ignore) {
                    return 45;
                }
            }

            // Skips non-digit text inside the countdown element and takes the first run of digits,
            // e.g. <span id="countdown">Left 20 min gives 20.
            pattern = Pattern.compile("<[^>]*id=['\"]?countdown['\"]?[^>]*>[^<\\d]*(\\d*)[^<]*", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(initialResponseBody);

            if (matcher.find()) {
                String sessionMinutes = matcher.group(1);

                if (sessionMinutes.isEmpty()) {
                    return 45;
                }

                return Integer.parseInt(sessionMinutes);
            }

            return 45;

        } catch (Exception e) {
            return 999;
        }
    }

    @Override
    public final boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_wifigo_autologin", true);
    }

    @Override
    public final HttpResponse login(Context context) {
        String successUrl = "http://detectportal.firefox.com/success.txt";
        // The detection URL is fetched so the portal's redirect shows where its login page is.
        HttpResponse firstResponse = HttpHelper.get(successUrl);
        firstResponse = HtmlUtil.followRedirects(firstResponse);
        // Holds the first page's text, which is prepended to every response this method returns so
        // callers can see it.
        StringBuilder stringBuilder = HttpHelper.newStringBuilder(firstResponse.getText());
        Matcher matcher = REDIRECT_PATTERN.matcher(firstResponse.body);

        // When the redirect input has a value, it is resolved against the first response URL and
        // fetched with that page as referer. A malformed URL keeps the first response unchanged.
        if (matcher.find()) {
            Map<String, String> attributes = HtmlUtil.parseAttributes(matcher.group(1));
            String redirectUrl = attributes.get("value");

            if (redirectUrl != null) {
                try {
                    HttpResponse redirectResponse = HtmlUtil.followRedirects(HttpHelper.getWithReferer(new URL(firstResponse.url, redirectUrl).toString(), firstResponse));
                    redirectResponse.prepend(stringBuilder.toString());
                    firstResponse = redirectResponse;
                } catch (MalformedURLException ignore) {
                }
            }
        }
        Map<String, String> loginParams = new LinkedHashMap<>();
        Map<String, List<String>> headers = new LinkedHashMap<>();
        // The final landing URL picks the login flow below.
        URL redirect = firstResponse.url;
        // Referer and Origin are shared by every request that follows.
        headers.put("Referer", Collections.singletonList(redirect.toString()));
        headers.put("Origin", Collections.singletonList(HttpHelper.getOrigin(redirect)));

        // The JSON flow copies the portal's query parameters into the access request. The
        // unescaped essid fills both the ssid and essid fields.
        if (redirect.getPath().equalsIgnoreCase("/index.html")) {
            String query = redirect.getQuery();
            String query_apname = HttpHelper.getQueryParam(query, "apname");
            String query_mac = HttpHelper.getQueryParam(query, "mac");
            String query_client_mac = HttpHelper.getQueryParam(query, "client_mac");
            String query_sip = HttpHelper.getQueryParam(query, "sip");
            String query_switchip = HttpHelper.getQueryParam(query, "switchip");
            String query_uip = HttpHelper.getQueryParam(query, "uip");
            String query_ip = HttpHelper.getQueryParam(query, "ip");
            String query_essid = HttpHelper.getQueryParam(query, "essid");
            query_essid = HttpHelper.unescapeUrl(query_essid);

            String jsonBody2 = String.format("{\"ferryNo\":\"wifigo-portal\",\"ssid\":\"%s\",\"apname\":\"%s\",\"mac\":\"%s\",\"essid\":\"%s\",\"client_mac\":\"%s\",\"sip\":\"%s\",\"switchip\":\"%s\",\"uip\":\"%s\",\"ip\":\"%s\"}", query_essid, query_apname, query_mac, query_essid, query_client_mac, query_sip, query_switchip, query_uip, query_ip);
            // Access must come before authentication, and authentication before the availableTime
            // call. Only the last of the three responses is returned.
            HttpHelper.execute("POST", "https://login.wifi.gov.mo/api/wgw-server/access", headers, RequestBody.create(jsonBody2, HttpHelper.JSON_TYPE)).prepend(stringBuilder.toString());

            String jsonBody3 = "{\"userAccount\":\"portallogin\",\"password\":\"YOUR_PASSWORD\",\"accountGroupId\":1351,\"loginType\":\"TC\"}";
            HttpHelper.execute("POST", "https://login.wifi.gov.mo/api/wgw-server/authentication", headers, RequestBody.create(jsonBody3, HttpHelper.JSON_TYPE)).prepend(stringBuilder.toString());

            String availabilityUrl = "https://login.wifi.gov.mo/api/wgw-server/authentication/availableTime";
            // loginParams is still empty here, so this post sends no form fields.
            HttpResponse response = HttpHelper.post(availabilityUrl, headers, loginParams);
            response.prepend(stringBuilder.toString());
            return response;
        }
        String postUrl;
        // The switch form posts to the address in the switchip query parameter. Any other landing
        // page gets the agreement form sent to the government auto-login URL.
        if (redirect.getPath().equalsIgnoreCase("/Landing.html") || redirect.getHost().equalsIgnoreCase("login.wifi.gov.mo")) {
            loginParams.put("username", "wifigoportal@-Android__HUAWEI__Chrome");
            loginParams.put("password", "YOUR_PASSWORD");
            String query = redirect.getQuery();
            String switchip = HttpHelper.getQueryParam(query, "switchip");
            postUrl = "http://" + switchip + "/cgi-bin/login";
        } else {
            loginParams.put("url_recorded", "http://detectportal.firefox.com/success.txt");
            loginParams.put("Agreement", "Agree");
            loginParams.put("submit", "同意");
            postUrl = "http://wifi.gov.mo/GovAutoLogin";
        }
        // Redirects after the post are followed so the returned response is the final page.
        HttpResponse response = HtmlUtil.followRedirects(HttpHelper.post(postUrl, headers, loginParams));
        response.prepend(stringBuilder.toString());
        return response;
    }

    @Override
    public final void onReset() {
        // All four logout URLs are requested in order and their responses ignored. Only the last
        // is followed through its redirects.
        HttpHelper.get("http://wifi.gov.mo/GovLogout");
        HttpHelper.get("http://wifi.gov.mo/Logout.html");
        HttpHelper.get("http://securelogin.arubanetworks.com/auth/logout.html");
        HttpResponse response = HttpHelper.get("http://login.wifi.gov.mo/logout.php");
        HtmlUtil.followRedirects(response);
    }

    @Override
    public final String[] getSsids() {
        return ssids;
    }

    @Override
    public final String getLabel(Context context) {
        return context.getResources().getString(R.string.ui_enable_autologin_wifigo_label);
    }
}
