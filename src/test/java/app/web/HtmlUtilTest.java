/*
 * Checks HtmlUtil's followers for meta refresh, location.href and first anchor, against pages
 * registered on the test base's portal, whose recorded hits show what was fetched.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;

import org.junit.Test;

import standin.PortalTestBase;

public class HtmlUtilTest extends PortalTestBase {

    @Test
    public void followsAChainOfMetaRefreshes() {
        // The refresh quoted inside a script must be ignored. The real one has a capitalised
        // http-equiv and a single-quoted URL after "URL=".
        portal.page("http://portal.example/one", "<script>'<meta http-equiv=\"refresh\" content=\"0;url=/wrong\">'</script>"
                + "<meta http-equiv=\"Refresh\" content=\"0; URL='/two'\">");
        // The content here has no url= prefix and an absolute target.
        portal.page("http://portal.example/two", "<meta http-equiv=\"refresh\" content=\"1;http://portal.example/three\">");
        // A meta tag that is not a refresh ends the chain.
        portal.page("http://portal.example/three", "<meta charset=\"utf-8\">end");
        HttpResponse end = HtmlUtil.followRedirects(HttpHelper.get("http://portal.example/one"));
        assertEquals("http://portal.example/three", end.url.toString());
        // The request for page three carries page two as its Referer.
        assertEquals("http://portal.example/two", portal.hitsTo("http://portal.example/three").get(0).headers.get("Referer"));

        // A page that refreshes to itself is fetched MAX_REFRESHES times more, then returned.
        portal.page("http://portal.example/self", "<meta http-equiv=\"refresh\" content=\"5; url=/self\">");
        assertEquals("http://portal.example/self", HtmlUtil.followRedirects(HttpHelper.get("http://portal.example/self")).url.toString());
        assertEquals(HtmlUtil.MAX_REFRESHES + 1, portal.hitsTo("http://portal.example/self").size());
    }

    @Test
    public void followsLocationHrefInBothForms() throws Exception {
        portal.page("http://portal.example/start", "<script>window.location.href = \"/next\" + window.location.search;</script>");
        portal.page("http://portal.example/next", "next");
        // The script appends window.location.search, so the start page's query is carried to
        // /next; without a query, the bare /next is fetched.
        HttpResponse joined = HtmlUtil.followLocationHref(HttpHelper.get("http://portal.example/start?mac=aa&ip=1"));
        assertEquals("http://portal.example/next?mac=aa&ip=1", joined.url.toString());
        assertEquals("http://portal.example/next", HtmlUtil.followLocationHref(HttpHelper.get("http://portal.example/start")).url.toString());

        portal.page("http://portal.example/var", "<script>var dest = \"/landing\";\nlocation.href = dest;</script>");
        portal.page("http://portal.example/landing", "landing");
        // The target can also come from a variable assigned earlier in the script.
        assertEquals("landing", HtmlUtil.followLocationHref(HttpHelper.get("http://portal.example/var")).body);

        // A page with no location assignment throws WindowLocationException.
        assertThrows(WindowLocationException.class, () -> HtmlUtil.followLocationHref(HttpHelper.get("http://portal.example/landing")));
    }

    @Test
    public void followsTheFirstAnchor() throws Exception {
        // The commented-out anchor is skipped; the first real anchor is followed despite its extra
        // attribute and single-quoted href.
        portal.page("http://portal.example/links", "<!-- <a href=\"/hidden\">x</a> --><a class=\"b\" href='/first'>1</a><a href=\"/second\">2</a>");
        portal.page("http://portal.example/first", "first");
        assertEquals("first", HtmlUtil.followAnchorLink(HttpHelper.get("http://portal.example/links")).body);
        // A page with no anchor throws LinkNotFoundException.
        assertThrows(LinkNotFoundException.class, () -> HtmlUtil.followAnchorLink(HttpHelper.get("http://portal.example/first")));
    }
}
