/*
 * Walks each hotspot provider's login flow against scripted portal pages, calling loginOn from
 * PortalTestBase with an SSID and a provider class. It then checks the requests that were sent and
 * the minutes left that getThreshold reads from the final answer. Tests often reset
 * portal.loggedIn and swap pages to drive the same provider down a second branch. Providers looked
 * up by name through AppHelper.providerFor are run the same way.
 */
package portal.autologin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.activity.AppHelper;

import net.jalvovia.HttpResponse;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

import standin.PortalTestBase;

public class FlowProvidersTest extends PortalTestBase {

    @Test
    public void ctmPostsTheFirstFormOrGoesThroughTheSocialPages() {
        // First branch: the user field is empty in the markup and only filled with guest by the
        // page script, yet guest must be posted. The answer's parseInt(3600/60) gives 60 minutes.
        portal.portalUrl = "http://wificp.ctm.net/portal";
        portal.page(portal.portalUrl, "<form action=\"/auth\" method=\"post\"><input name=\"user\" id=\"user\"></form>"
                + "<script>$(\"#user\").val('guest');</script>");
        portal.login("http://wificp.ctm.net/auth", form("user", "guest"), "<script>var onlinetime = parseInt(3600/60);</script>");
        HttpResponse first = loginOn("CTM-WIFI", CtmWifiAutologin.class);
        assertEquals(60, provider.getThreshold(first.body));

        portal.loggedIn = false;
        // Second branch: sessionId S42 is appended to the social url, the frameset leads to a
        // frame whose script names the landing page, and that page's form is posted. Each of the
        // two sid-bearing pages is fetched exactly once.
        portal.page(portal.portalUrl, "<form action=\"/auth\" method=\"post\"><input name=\"user\"></form>"
                + "<script>var sessionId = \"S42\"; var url = \"/social/login?sid=\";</script>");
        portal.page("http://wificp.ctm.net/social/login", "<frameset><frame src=\"/frame\"></frameset>");
        portal.page("http://wificp.ctm.net/frame", "<script>var sessionId = 'S42'; url = '/landing!login?sid=';</script>");
        portal.page("http://wificp.ctm.net/landing!login", "<form method=\"post\" action=\"/free\"><input name=\"plan\" value=\"free\"></form>");
        portal.login("http://wificp.ctm.net/free", form("plan", "free"), "<script>onlinetime = parseInt(45)</script>");
        HttpResponse social = loginOn("CTM-WIFI", CtmWifiAutologin.class);
        assertEquals(1, portal.hitsTo("http://wificp.ctm.net/social/login?sid=S42").size());
        assertEquals(1, portal.hitsTo("http://wificp.ctm.net/landing!login?sid=S42").size());
        // parseInt(45) reads as 45, and an answer with no time at all gives 999.
        assertEquals(45, provider.getThreshold(social.body));
        assertEquals(999, provider.getThreshold("no time"));
    }

    @Test
    public void galaxyTakesAVoucherThroughItsApi() {
        // The mac aa:bb is taken from the portal form's action and sent on the touch call. The
        // JSON id V7 it returns is then used for the request and activate calls.
        portal.page(portal.portalUrl, "<form method=\"post\" action=\"/galaxy/start.php?mac=aa:bb\"><input name=\"t\" value=\"1\"></form>");
        portal.page("http://portal.example/galaxy/start.php", "started");
        portal.page("http://portal.example/galaxy/api/api.php?getConfig", "{}");
        portal.page("http://portal.example/galaxy/api/api.php?action=touch&mac=aa:bb&lang=zh-hant", "{\"id\":\"V7\"}");
        portal.page("http://portal.example/galaxy/api/api.php?action=request&bypass=1&id=V7", "{}");
        portal.login("http://portal.example/galaxy/activate.php?id=V7&lang=zh-hant", form(), "activated");
        HttpResponse response = loginOn("Galaxy_Macau_WiFi", GalaxyWifiAutologin.class);
        // getText shows the voucher id between >>>>> and <<<<< markers, and with no time in the
        // answer the threshold is 999.
        assertTrue(response.getText().contains(">>>>>id:V7<<<<<"));
        assertEquals(999, provider.getThreshold(response.body));

        // A touch answer that is not JSON: the form of the page reached first is posted instead.
        portal.loggedIn = false;
        // start.php now serves a form whose ok=y is posted to /galaxy/accept, and that answer's
        // body becomes the login result.
        portal.page("http://portal.example/galaxy/start.php", "<form method=\"post\" action=\"/galaxy/accept\"><input name=\"ok\" value=\"y\"></form>");
        portal.page("http://portal.example/galaxy/api/api.php?action=touch&mac=aa:bb&lang=zh-hant", "<html>busy</html>");
        portal.login("http://portal.example/galaxy/accept", form("ok", "y"), "accepted");
        assertEquals("accepted", loginOn("Galaxy_Macau_WiFi", GalaxyWifiAutologin.class).body);
    }

    @Test
    public void hkAirportAndKwhPostFixedFieldsToTheirGateways() {
        // Fixed fields go to the HkAirportAutologin gateway with the portal URL as Referer; an
        // answer with no time gives 60 minutes.
        portal.login("http://1.1.1.1/login.html", form("buttonClicked", "4", "redirect_url", "http://www.hongkongairport.com/", "err_flag", "0"), "online");
        HttpResponse airport = loginOn("#HKAirport Free WiFi", HkAirportAutologin.class);
        assertEquals(60, provider.getThreshold(airport.body));
        assertEquals("http://portal.example/login", portal.login.headers.get("Referer"));

        portal.loggedIn = false;
        // KwhWifiLogin posts its own fixed set of fields to its gateway over https.
        portal.login("https://virtualweb.kwh.org.mo/login.html", form("redirect", "maps.google.com/blank.html", "buttonClicked", "4",
                "err_flag", "0", "info_flag", "0", "redirect_url", "http://detectportal.firefox.com/success.txt", "Submit", "Accept"), "online");
        assertEquals("online", loginOn("KW-OPD", KwhWifiLogin.class).body);
    }

    @Test
    public void hkGovAgreesThenLogsOutOnReset() {
        portal.login("http://free.wifi.gov.hk/GovAutoLogin", form("Agreement", "Agree", "url_recorded", "http://detectportal.firefox.com/success.txt", "PDA", "yes"),
                "You have 90 minutes left");
        // 90 is read from "You have 90 minutes left"; an answer without a time gives 120.
        HttpResponse response = loginOn("freegovwifi", HkGovAutologin.class);
        assertEquals(90, provider.getThreshold(response.body));
        assertEquals(120, provider.getThreshold("welcome"));
        // onReset sends exactly one GovLogout request.
        provider.onReset();
        assertEquals(1, portal.hitsTo("http://free.wifi.gov.hk/GovLogout").size());
    }

    @Test
    public void pccwPostsTheSecondFormWithThePassword() {
        // The password comes from the pccwfree_password preference. Of the two forms on index.jsp,
        // the second one, the post form, is submitted, keeping lang=en from its markup.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pccwfree_password", "pw1").commit();
        portal.page(portal.portalUrl, "welcome");
        portal.page("http://portal.example/index.jsp", "<form action=\"/search\"></form>"
                + "<form method=\"post\" action=\"/auth.jsp\"><input name=\"password\"><input name=\"lang\" value=\"en\"></form>");
        portal.login("http://portal.example/auth.jsp", form("password", "pw1", "lang", "en"), "online");
        loginOn("PCCW Free", PccwFreeWifiLogin.class);

        // A form that posts to an auth host of the portal's own elsewhere gets the password.
        portal.loggedIn = false;
        portal.page("http://portal.example/index.jsp", "<form></form><form method=\"post\" action=\"http://other.example/auth.jsp\"><input name=\"password\"></form>");
        portal.login("http://other.example/auth.jsp", form("password", "pw1"), "online");
        // Looked up by the name PCCW, the provider must hit the other host's auth.jsp exactly once
        // and end logged in.
        AppHelper.providerFor("PCCW").login(context);
        assertEquals(1, portal.hitsTo("http://other.example/auth.jsp").size());
        assertTrue(portal.loggedIn);

        portal.loggedIn = false;
        // With the portal answering 503, the CSL provider returns that response, and index.jsp
        // stays at the two hits from the earlier logins, so the flow stops before reaching it.
        portal.serve(portal.portalUrl, new MockResponse().setResponseCode(503).setBody("down"));
        HttpResponse down = AppHelper.providerFor("CSL").login(context);
        assertEquals(503, down.statusCode);
        assertEquals(2, portal.hitsTo("http://portal.example/index.jsp").size());
    }

    @Test
    public void wifigoFollowsTheRedirectInputThenItsBranch() {
        // The hidden redirect input supplies apname, mac, essid and switchip. The essid wifigo%20s
        // is sent decoded as wifigo s in the access call, authentication sends loginType TC, and
        // sessionTime 2700 seconds gives 45 minutes.
        portal.page(portal.portalUrl, "<input type=\"hidden\" id=\"redirect\" value=\"/index.html?apname=ap1&mac=m1&essid=wifigo%20s&switchip=10.2.3.4\">");
        portal.page("http://portal.example/index.html", "<p>WiFiGO</p>");
        portal.page("https://login.wifi.gov.mo/api/wgw-server/access", "{}");
        portal.page("https://login.wifi.gov.mo/api/wgw-server/authentication", "{}");
        portal.login("https://login.wifi.gov.mo/api/wgw-server/authentication/availableTime", form(), "{\"sessionTime\":2700}");
        HttpResponse api = loginOn("wifigo", WifigoProvider.class);
        assertEquals(45, provider.getThreshold(api.body));
        assertTrue(portal.hitsTo("https://login.wifi.gov.mo/api/wgw-server/access").get(0).body.contains("\"ssid\":\"wifigo s\",\"apname\":\"ap1\""));
        assertTrue(portal.hitsTo("https://login.wifi.gov.mo/api/wgw-server/authentication").get(0).body.contains("\"loginType\":\"TC\""));

        portal.loggedIn = false;
        portal.portalUrl = "http://portal.example/Landing.html?switchip=10.9.8.7";
        portal.page("http://portal.example/Landing.html", "<p>landing</p>");
        portal.login("http://10.9.8.7/cgi-bin/login", form("username", "wifigoportal@-Android__HUAWEI__Chrome", "password", null), "<span id=\"countdown\">Left: 30 min</span>");
        assertEquals(30, provider.getThreshold(loginOn("wifigo-s", WifigoProvider.class).body));

        portal.loggedIn = false;
        portal.portalUrl = "http://portal.example/agree";
        portal.page(portal.portalUrl, "<p>terms</p>");
        // Third branch: the agreement answer carries a firstAccessTime 600000 ms (ten minutes)
        // back, so 45 - 10 = 35 minutes are left; 34 is also accepted to allow for time passing
        // during the test.
        portal.login("http://wifi.gov.mo/GovAutoLogin", form("Agreement", "Agree", "submit", "同意", "url_recorded", "http://detectportal.firefox.com/success.txt"),
                "<form name=\"f\" firstAccessTime value=\"" + (System.currentTimeMillis() - 600000L) + "\">");
        int left = provider.getThreshold(loginOn("FreeWiFi.MO by WiFiGO", WifigoProvider.class).body);
        assertTrue(String.valueOf(left), left == 35 || left == 34);
        // With no time in the page the default is 45.
        assertEquals(45, provider.getThreshold("<p>no time</p>"));

        // onReset sends exactly one request to each of the four logout addresses.
        provider.onReset();
        for (String logout : new String[] { "http://wifi.gov.mo/GovLogout", "http://wifi.gov.mo/Logout.html",
                "http://securelogin.arubanetworks.com/auth/logout.html", "http://login.wifi.gov.mo/logout.php" })
            assertEquals(logout, 1, portal.hitsTo(logout).size());
    }
}
