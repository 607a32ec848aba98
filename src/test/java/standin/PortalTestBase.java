package standin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.activity.AppHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;
import portal.autologin.AutoLoginProvider;

/**
 * Runs each test under Robolectric with the stand-in portal as the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    public StandInPortal portal;
    public Context context;
    /**
     * Set by loginOn to the provider it last resolved.
     */
    public AutoLoginProvider provider;

    @Before
    public void startPortal() throws Exception {
        context = RuntimeEnvironment.getApplication();
        portal = new StandInPortal().start("secure.example", "login.wifi.gov.mo", "virtualweb.kwh.org.mo");
    }

    @After
    public void stopPortal() throws Exception {
        portal.stop();
    }

    /**
     * Reads the arguments as key, value in turn, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. LinkedHashMap keeps the given order:
     * form("a","1","b","2") yields {a=1, b=2}, and no arguments give an empty map.
     */
    public static Map<String, String> form(String... pairs) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2)
            fields.put(pairs[i], pairs[i + 1]);
        return fields;
    }

    /** Logs in through the provider that AppHelper.providerFor picks for ssid, which must reach online. */
    public HttpResponse loginOn(String ssid, Class<?> type) {
        provider = AppHelper.providerFor(ssid);
        assertSame(type, provider.getClass());
        HttpResponse response = provider.login(context);
        assertTrue("logged in on " + ssid, portal.loggedIn);
        // Besides the portal's own flag, HttpHelper's connectivity check must also pass after
        // login.
        assertTrue(HttpHelper.isConnected(1));
        return response;
    }
}
