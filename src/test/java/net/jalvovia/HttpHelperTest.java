/*
 * Runs HttpHelper's GET, form POST, manual redirects, cookie keeping and connectivity probes
 * against the mock portal from PortalTestBase, then checks both the HttpResponse fields and the
 * requests the portal recorded. Failures are returned rather than thrown. When no HTTP answer is
 * reached, the response has status 999 and a body starting with IOException:.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

import standin.PortalTestBase;
import standin.StandInPortal;

public class HttpHelperTest extends PortalTestBase {

    @Test
    public void getsAndPostsFormsOverHttpAndHttps() {
        portal.page("http://site.example/page", "<p>hello</p>");
        HttpResponse page = HttpHelper.get("http://site.example/page");
        assertEquals(200, page.statusCode);
        assertEquals("<p>hello</p>", page.body);
        assertEquals("http://site.example/page", page.url.toString());
        // Requests carry a browser-like User-Agent beginning with Mozilla/5.0.
        assertTrue(portal.hitsTo("http://site.example/page").get(0).headers.get("User-Agent").startsWith("Mozilla/5.0"));

        portal.login("https://secure.example/login", form("user", "a b", "pass", null), "welcome");
        HttpResponse posted = HttpHelper.post("https://secure.example/login", new LinkedHashMap<String, List<String>>(), form("user", "a b", "pass", "1&2"));
        assertEquals(200, posted.statusCode);
        assertEquals("welcome", posted.body);
        // Form values are URL-encoded, with the space sent as + and the ampersand as %26, and
        // fields go out in the order given.
        assertEquals("user=a+b&pass=1%262", portal.login.body);
    }

    @Test
    public void redirectsAreFollowedByHand() {
        portal.serve("http://site.example/moved", new MockResponse().setResponseCode(302).setHeader("Location", "/target"));
        portal.serve("http://site.example/kept", new MockResponse().setResponseCode(307).setHeader("Location", "http://other.example/target"));
        portal.page("http://site.example/target", "landed");
        portal.login("http://other.example/target", form("a", "1"), "resent");

        // A 302 with a relative Location is resolved against the current URL and followed as a
        // GET, with the previous URL as Referer. getText puts the body first, followed by a =====
        // separator line.
        HttpResponse moved = HttpHelper.post("http://site.example/moved", new LinkedHashMap<String, List<String>>(), form("a", "1"));
        assertEquals("landed", moved.body);
        assertEquals("http://site.example/target", moved.url.toString());
        StandInPortal.Hit hop = portal.hitsTo("http://site.example/target").get(0);
        assertEquals("GET", hop.method);
        assertEquals("http://site.example/moved", hop.headers.get("Referer"));
        assertTrue(moved.getText().startsWith("landed\n=====\n"));

        // A 307 keeps the method and body, so POST a=1 is sent again, here to another host.
        HttpResponse kept = HttpHelper.post("http://site.example/kept", new LinkedHashMap<String, List<String>>(), form("a", "1"));
        assertEquals("resent", kept.body);
        assertEquals("POST", portal.login.method);
        assertEquals("a=1", portal.login.body);

        // A redirect cycle ends as a failure after MAX_REDIRECTS hops.
        portal.serve("http://site.example/loop", new MockResponse().setResponseCode(302).setHeader("Location", "/loop"));
        // Worked count: the first request plus MAX_REDIRECTS followed hops gives MAX_REDIRECTS + 1
        // hits on /loop.
        HttpResponse loop = HttpHelper.get("http://site.example/loop");
        assertEquals(999, loop.statusCode);
        assertTrue(loop.body, loop.body.startsWith("IOException:"));
        assertEquals(HttpHelper.MAX_REDIRECTS + 1, portal.hitsTo("http://site.example/loop").size());
    }

    @Test
    public void cookiesOfEachHopAreSentOnTheNextRequest() {
        portal.serve("http://site.example/first", new MockResponse().setResponseCode(302).setHeader("Location", "/second").setHeader("Set-Cookie", "one=1; Path=/"));
        portal.serve("http://site.example/second", new MockResponse().setHeader("Set-Cookie", "two=2; Path=/").setBody("done"));
        portal.page("http://site.example/third", "third");
        portal.page("http://elsewhere.example/", "other");

        HttpResponse chain = HttpHelper.get("http://site.example/first");
        // The response's cookie field joins every hop's Set-Cookie header with a semicolon,
        // attributes included, while the next hop is sent only the name=value part, one=1.
        assertEquals("one=1; Path=/;two=2; Path=/", chain.cookie);
        assertEquals("one=1", portal.hitsTo("http://site.example/second").get(0).headers.get("Cookie"));

        // Cookies outlive the call: a later request to the same host sends both, while a request
        // to another host sends none.
        HttpHelper.get("http://site.example/third");
        String sent = portal.hitsTo("http://site.example/third").get(0).headers.get("Cookie");
        assertTrue(sent.contains("one=1") && sent.contains("two=2"));
        HttpHelper.get("http://elsewhere.example/");
        assertNull(portal.hitsTo("http://elsewhere.example/").get(0).headers.get("Cookie"));
    }

    @Test
    public void aFailedPostAndAnUnreachableHostAreReported() {
        portal.serve("http://site.example/form", new MockResponse().setResponseCode(500).setStatus("HTTP/1.1 500 Portal Broke").setBody("try later"));
        // An error status comes back as it is, with the portal's own body, and is not turned into
        // 999.
        HttpResponse failed = HttpHelper.post("http://site.example/form", new LinkedHashMap<String, List<String>>(), form("a", "1"));
        assertEquals(500, failed.statusCode);
        assertEquals("try later", failed.body);

        // An unreachable host yields the same 999 status and IOException: body as a redirect loop.
        portal.downHosts.add("down.example");
        HttpResponse down = HttpHelper.get("http://down.example/");
        assertEquals(999, down.statusCode);
        assertTrue(down.body, down.body.startsWith("IOException:"));
    }

    @Test
    public void connectivityFollowsTheLoginForEachProbe() {
        // Probe methods 1, 2, 3 and 10 all report offline until the portal is logged in; after
        // that, probeConnectivity and isConnected both report online.
        for (int method : new int[] { 1, 2, 3, 10 })
            assertFalse("probe " + method, HttpHelper.isConnected(method));
        portal.loggedIn = true;
        for (int method : new int[] { 1, 2, 3, 10 }) {
            assertTrue("probe " + method, HttpHelper.probeConnectivity(method));
            assertTrue("probe " + method, HttpHelper.isConnected(method));
        }
        // A service answer reached through a redirect is a portal's, not the service's.
        portal.loggedIn = false;
        // With portalUrl set to a page that answers 204, probe 1 must still report offline.
        portal.portalUrl = "http://portal.example/empty";
        portal.serve("http://portal.example/empty", new MockResponse().setResponseCode(204));
        assertFalse(HttpHelper.probeConnectivity(1));
    }
}
