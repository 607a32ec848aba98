package standin;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test under Robolectric with the stand-in portal as the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    public StandInPortal portal;
    public Context context;

    @Before
    public void startPortal() throws Exception {
        context = RuntimeEnvironment.getApplication();
        portal = new StandInPortal().start("secure.example", "login.wifi.gov.mo", "virtualweb.kwh.org.mo");
    }

    @After
    public void stopPortal() throws Exception {
        portal.stop();
    }

    public static Map<String, String> form(String... pairs) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2)
            fields.put(pairs[i], pairs[i + 1]);
        return fields;
    }
}
