package portal.autologin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.activity.AppHelper;

import org.junit.Test;

import standin.PortalTestBase;

public class FormProvidersTest extends PortalTestBase {

    @Test
    public void genericPostsTheFormWithTheButtonAndAnEmail() {
        // The markup sets buttonClicked to 0 and leaves two of the three email-like inputs empty.
        // The expected fields show buttonClicked sent as 4, each empty email input filled with one
        // address, and the prefilled mail value kept as it was.
        portal.page(portal.portalUrl, "<form method=\"post\" action=\"/do\"><input name=\"buttonClicked\" value=\"0\">"
                + "<input name=\"email\"><input name=\"mail\" value=\"kept@x\"><input name=\"e-mail\"></form>");
        portal.login("http://portal.example/do", form("buttonClicked", "4", "email", "guest@mail.example", "mail", "kept@x", "e-mail", "guest@mail.example"), "online");
        assertEquals("online", loginOn("Cafe", GenericAutologin.class).body);
        // Both headers are checked on the recorded login request. Referer carries a path, while
        // Origin is only the scheme and host.
        assertEquals("http://portal.example/login", portal.login.headers.get("Referer"));
        assertEquals("http://portal.example", portal.login.headers.get("Origin"));
    }

    @Test
    public void genericSendsAGetFormAsAQuery() {
        // The form has no method attribute, and its login is expected as a GET to its action, /go,
        // carrying accept=yes.
        portal.page(portal.portalUrl, "<form action=\"/go\"><input name=\"accept\" value=\"yes\"></form>");
        portal.login("http://portal.example/go", form("accept", "yes"), "online");
        loginOn("Sands Resorts", SandsResortsWifiLogin.class);
        assertEquals("GET", portal.login.method);
    }

    @Test
    public void genericPostsGalaxysScriptedForm() {
        // The page has no form element; the action and the mac value appear only in script that
        // sets them. The expected fields also add command=login and agree_tnc=on, which the page
        // never names.
        portal.page(portal.portalUrl, "<a href=\"https://www.galaxymacau.com/en/public-wifi\">terms</a><script>"
                + "me.find(\"form[name=f]\").attr(\"action\", \"http://portal.example/jq\");"
                + "me.find(\"input[name=mac]\").val(\"aa:bb\");</script>");
        portal.login("http://portal.example/jq", form("mac", "aa:bb", "command", "login", "agree_tnc", "on"), "online");
        // This SSID resolves to GenericAutologin, so the Galaxy-specific fields must come from
        // what the page contains.
        loginOn("Galaxy lobby", GenericAutologin.class);
    }

    @Test
    public void genericFollowsLocationHrefThenTheFirstAnchor() {
        // The page holds both a script redirect to /accept and an anchor to /wrong. The login is
        // expected at /accept, so the script target must win over the anchor.
        portal.page(portal.portalUrl, "<script>location.href = \"/accept\";</script><a href=\"/wrong\">x</a>");
        portal.login("http://portal.example/accept", form(), "online");
        loginOn("Cafe", GenericAutologin.class);

        // Clearing loggedIn makes the second loginOn prove that a new login took place.
        portal.loggedIn = false;
        // With no script redirect on the page, the first anchor is expected to be followed.
        portal.page(portal.portalUrl, "<p>Welcome</p><a href=\"/accept\">Connect</a>");
        loginOn("Cafe", GenericAutologin.class);
    }

    @Test
    public void genericHandsCtmsPortalToItsOwnLogin() {
        // Only the portal host changes while the SSID stays Cafe, so the handover to the CTM login
        // is chosen from the portal URL.
        portal.portalUrl = "http://wificp.ctm.net/portal";
        // The id input is empty in the markup and is filled only by the jQuery call, so guest in
        // the expected fields has to be read from the script.
        portal.page(portal.portalUrl, "<form action=\"/auth\" method=\"post\"><input name=\"id\" id=\"id\"></form>"
                + "<script>$(\"#id\").val('guest');</script>");
        portal.login("http://wificp.ctm.net/auth", form("id", "guest"), "online");
        loginOn("Cafe", GenericAutologin.class);
    }

    @Test
    public void starWorldPostsTheTermsAndTheLocationPackage() {
        // GPC_TERMS_ACCEPTED is expected to be replaced by the terms fields listed below, and the
        // package number 27 is read from the setServiceSets call. The room field passes through
        // unchanged.
        portal.page(portal.portalUrl, "<form method=\"post\" action=\"/reg\"><input name=\"GPC_TERMS_ACCEPTED\" value=\"0\">"
                + "<input name=\"room\" value=\"1\"></form><script>setServiceSets({\"number\":\"27\",\"x\":1}, 'loc-service-type');</script>");
        portal.login("http://portal.example/reg", form("PUBLICGUEST_TERMS_ACCEPTED", "1", "ACCEPT_TERMS", "1", "language", "Chinese",
                "PAYMENT_METHOD", "4", "LOCATION_REGISTRATION_PACKAGE", "27", "room", "1"), "online");
        loginOn("StarWorld", GenericWifiLogin.class);
        // The page's own terms field must not be sent.
        assertFalse(portal.login.fields.containsKey("GPC_TERMS_ACCEPTED"));

        portal.loggedIn = false;
        // This form is empty and the page has no setServiceSets call, yet the expected fields list
        // package 15. The lower-case SSID must still resolve to GenericWifiLogin.
        portal.page(portal.portalUrl, "<form method=\"post\" action=\"/reg\"></form>");
        portal.login("http://portal.example/reg", form("LOCATION_REGISTRATION_PACKAGE", "15"), "online");
        loginOn("starworld", GenericWifiLogin.class);
    }

    @Test
    public void ccmAndStageApPostTheirForms() {
        portal.page(portal.portalUrl, "<form method=\"post\" action=\"/ok\"><input name=\"t\" value=\"1\"></form>");
        portal.login("http://portal.example/ok", form("t", "1"), "online");
        // CCM-Guest is expected to post the page's form unchanged.
        loginOn("CCM-Guest", CcmGuestAutologin.class);

        portal.loggedIn = false;
        // The same page is reused, and StageAP is expected to add a username and password to the
        // form's own field.
        portal.login("http://portal.example/ok", form("t", "1", "username", "stage", "password", "STAGEAP_PASSWORD"), "online");
        loginOn("StageAP", StageApWifiLogin.class);
    }

    @Test
    public void macauAirportAndMpiPostToTheSwitchUrl() {
        // switch_url and redirect are query parameters of the portal URL itself, and the page
        // below is registered at that URL without its query.
        portal.portalUrl = "http://portal.example/welcome?switch_url=http://1.1.1.1/login.html&redirect=www.macau-airport.com/";
        // The form's /ignored action must not be used. The login is expected at the switch_url
        // address, with ap taken from the form and redirect_url copied from the redirect
        // parameter.
        portal.page("http://portal.example/welcome", "<form action=\"/ignored\"><input name=\"ap\" value=\"7\"></form>");
        portal.login("http://1.1.1.1/login.html", form("ap", "7", "buttonClicked", "4", "redirect_url", "www.macau-airport.com/",
                "err_flag", "0", "info_flag", "0", "info_msg", "0"), "online");
        loginOn("Airport-Free-WiFi", MacauAirportWifiLogin.class);

        portal.loggedIn = false;
        portal.login("http://1.1.1.1/login.html", form("buttonClicked", "4", "redirect_url", "http://www.macau-airport.com/", "err_flag", "0"), "online");
        loginOn("MPI_Public", MpiPublicWifiLogin.class);
    }

    @Test
    public void mtFreeFollowsTheFirstLinkThenPostsItsForm() {
        // The portal page holds only a link, so MtFreeWifiLogin must fetch its target and post the
        // form found there.
        portal.page(portal.portalUrl, "<html><body>\n<a href=\"http://portal.example/terms\">Enter</a></body></html>");
        portal.page("http://portal.example/terms", "<form method=\"post\" action=\"/agree\"><input name=\"ok\" value=\"1\"></form>");
        portal.login("http://portal.example/agree", form("ok", "1"), "online");
        loginOn("MTFreeWiFi", MtFreeWifiLogin.class);
    }

    @Test
    public void sofitelOpensTheFrameThenPostsItsForm() {
        // The form sits in the frame's document, reached by resolving the relative frame src
        // /inner against the portal host.
        portal.page(portal.portalUrl, "<frameset><frame src=\"/inner\"></frameset>");
        portal.page("http://portal.example/inner", "<form method=\"post\" action=\"/agree\"><input name=\"ok\" value=\"1\"></form>");
        portal.login("http://portal.example/agree", form("ok", "1"), "online");
        loginOn("SOFITEL", SofitelWifiLogin.class);
    }

    @Test
    public void studioCityPostsTwoFormsToTheirRedirectUrls() {
        // Each page's form action /x is a decoy. The redirectURL variable in the script names
        // where the form is posted: /step2 first, then /final.
        portal.page(portal.portalUrl, "<form method=\"post\" action=\"/x\"><input name=\"step\" value=\"1\"></form>"
                + "<script>var redirectURL = \"/step2\";</script>");
        portal.page("http://portal.example/step2", "<form method=\"post\" action=\"/x\"><input name=\"step\" value=\"2\"></form>"
                + "<script>var redirectURL = \"/final\";</script>");
        portal.login("http://portal.example/final", form("step", "2"), "online");
        loginOn("Studio City Macau", StudioCityWifiLogin.class);
        // The first hit to /step2 must carry the first form's fields as its body, which shows that
        // step one was posted and not just fetched.
        assertEquals("step=1", portal.hitsTo("http://portal.example/step2").get(0).body);
    }

    @Test
    public void hkdlPostsToTheFreeSocialLoginAction() {
        // The script's socialLoginFORM.action replaces the form's own /paid action, and
        // buttonClicked is expected as true rather than the markup's 0.
        portal.page(portal.portalUrl, "<form method=\"post\" action=\"/paid\"><input name=\"buttonClicked\" value=\"0\"></form>"
                + "<script>socialLoginFORM.action = \"/free-login\";</script>");
        portal.login("http://portal.example/free-login", form("buttonClicked", "true"), "online");
        loginOn("HKDL Guest Wi-Fi", HkdlGuestAutologin.class);
    }

    @Test
    public void eachSsidGivesItsProviderAndItsSwitchEnablesIt() {
        // providers and switches are parallel arrays: switches[i] is the preference suffix for
        // providers[i]. Reordering one array without the other breaks the loop.
        AutoLoginProvider[] providers = { new WifigoProvider(), new WifiguideMoProvider(), new MacauAirportWifiLogin(),
                new CtmWifiAutologin(), new CcmGuestAutologin(), new MtFreeWifiLogin(), new SandsResortsWifiLogin(),
                new SheratonWifiLogin(), new SofitelWifiLogin(), new GalaxyWifiAutologin(), new StudioCityWifiLogin(),
                new KwhWifiLogin(), new MpiPublicWifiLogin(), new HkAirportAutologin(), new Wifi3y5Provider(),
                new HkGovAutologin(), new HkdlGuestAutologin(), new PccwFreeWifiLogin() };
        String[] switches = { "wifigo", "wifiguidemowifi", "macauairportfreewifi", "ctmwifi", "ccmguestwifi", "mtfreewifi",
                "sandsresortswifi", "sheratonwifi", "sofitelwifi", "galaxypublicwifi", "studiocitymacauwifi", "kwhwifi",
                "mpipublicwifi", "hkairportfreewifi", "3y5wifi", "hkfreegovwifi", "hkdlguestwifi", "pccwfree" };
        for (int i = 0; i < providers.length; i++) {
            // Every SSID a provider declares must map back to that provider's class.
            for (String ssid : providers[i].getSsids())
                assertSame(ssid, providers[i].getClass(), AppHelper.providerFor(ssid).getClass());
            assertTrue(providers[i].isEnabled(context));
            // Writing false to enable_<switch>_autologin must disable the provider. commit writes
            // synchronously, so isEnabled sees the change at once.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enable_" + switches[i] + "_autologin", false).commit();
            assertFalse(switches[i], providers[i].isEnabled(context));
        }
        // SSID lookup tells case apart here: StageAP resolves to its own provider, but stageap
        // falls through to GenericAutologin.
        assertSame(StageApWifiLogin.class, AppHelper.providerFor("StageAP").getClass());
        assertSame(GenericAutologin.class, AppHelper.providerFor("stageap").getClass());
        assertTrue(new GenericAutologin().isEnabled(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enable_generic_autologin", false).commit();
        assertFalse(new GenericAutologin().isEnabled(context));
    }
}
