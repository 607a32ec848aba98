/*
 * Checks HtmlForm against fixed pages: which form an index picks, how its action resolves against
 * the page URL, the default method, which inputs become fields, and how a regex or page script
 * overrides action and values. It also checks that JqueryForm reads action and values from
 * jQuery-style calls.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.net.URL;
import java.util.regex.Pattern;

import net.jalvovia.HttpResponse;

import org.junit.Test;

public class HtmlFormTest {

    /**
     * Builds a response with a fixed URL and body and makes no request, so relative actions
     * resolve against /dir/page?x=1.
     */
    static HttpResponse page(String body) throws Exception {
        HttpResponse response = new HttpResponse();
        response.url = new URL("http://portal.example/dir/page?x=1");
        response.body = body;
        return response;
    }

    /**
     * The commented-out form and the form quoted inside a script come first, so counting either
     * would shift the index; the real form "first" is number 1.
     */
    static final String TWO_FORMS = "<!-- <form action=\"/commented\"></form> -->"
            + "<script>var s = '<form action=\"/scripted\"></form>';</script>"
            + "<form action=\"first\" method=\"post\"><input name=\"a\" value=\"1\"></form>"
            + "<form action=\"/second\"><input type=\"hidden\" name=\"b\" value=\" 2 \">"
            + "<input name=\"off\" value=\"x\" disabled><input value=\"unnamed\">"
            + "<input type=\"checkbox\" name=\"agree\" checked><input type=\"checkbox\" name=\"news\" value=\"y\">"
            + "<input type=\"radio\" name=\"plan\" value=\"day\" checked><input type=\"radio\" name=\"plan\" value=\"week\"><input type=\"image\" name=\"go\" src=\"go.png\"></form>";

    @Test
    public void picksTheFormByIndexAndReadsItsInputs() throws Exception {
        HtmlForm first = new HtmlForm(page(TWO_FORMS));
        // The relative action "first" resolves against the page's directory /dir/, dropping the
        // query.
        assertEquals("http://portal.example/dir/first", first.action.toString());
        // The method comes back upper-case, and a form without one reads as GET.
        assertEquals("POST", first.method);
        assertEquals("{a=1}", first.fields.toString());

        // Indexes count from 1, so 2 picks the second real form.
        HtmlForm second = new HtmlForm(page(TWO_FORMS), 2);
        assertEquals("http://portal.example/second", second.action.toString());
        assertEquals("GET", second.method);
        // Disabled, unnamed and unchecked radio inputs are left out; a checkbox sends its value or "on",
        // checked or not; an image sends x and y.
        assertEquals("{b=2, agree=on, news=y, plan=day, go.x=20, go.y=30}", second.fields.toString());
        // With fewer forms than the index, the last one is used.
        assertEquals("http://portal.example/second", new HtmlForm(page(TWO_FORMS), 5).action.toString());
        // A negative index also falls back to the last form.
        assertEquals("http://portal.example/second", new HtmlForm(page(TWO_FORMS), -1).action.toString());

        // A page with no form at all throws FormNotFoundException instead of returning an empty
        // form.
        assertThrows(FormNotFoundException.class, () -> new HtmlForm(page("<p>no form</p>")));
    }

    @Test
    public void theAlternateActionAndScriptsOverrideTheMarkup() throws Exception {
        String html = "<form action=\"/plain\"><input name=\"user\" id=\"uid\"><input name=\"pass\"></form>"
                + "<script>var redirectURL = \"/alt%3Fa%3D1\";</script>";
        // Group 1 of the pattern replaces the markup action and is URL-decoded, so /alt%3Fa%3D1
        // becomes /alt?a=1.
        HtmlForm alternate = new HtmlForm(page(html), 1, Pattern.compile("var redirectURL\\s*=\\s*\"([^\"]*)\""));
        assertEquals("http://portal.example/alt?a=1", alternate.action.toString());

        String scripted = "<form action=\"/plain\"><input name=\"user\" id=\"uid\"><input name=\"pass\"></form>"
                + "<script>var target = \"/from-script\";\ndocument.forms[0].action = target;\n"
                + "document.forms[0].extra.value = 'added';\n"
                + "document.getElementById('uid').value = \"guest\";\n"
                + "document.getElementById('uid').value = \"second\";\n"
                + "document.getElementByName('pass').value = \"secret\";\n"
                + "document.getElementById('nobody').value = \"lost\";</script>";
        HtmlForm form = new HtmlForm(page(scripted));
        // A script that sets document.forms[0].action through a variable overrides the markup
        // action.
        assertEquals("http://portal.example/from-script", form.action.toString());
        // Inputs are found by id ("uid" sets user) or by name, and the first value assigned is
        // kept, so user is guest, not second. The field extra, absent from the markup, is added
        // after the inputs.
        assertEquals("{user=guest, pass=secret, extra=added}", form.fields.toString());
        // An assignment to an id that matches no input adds no field.
        assertFalse(form.fields.containsKey("nobody"));
    }

    @Test
    public void jqueryFormReadsActionAndValuesFromScript() throws Exception {
        String html = "<script>me.find(\"form[name=login]\").attr(\"action\", \"http://old.example/\");"
                + "me.find(\"form[name=login]\").attr(\"action\", \"https://portal.example/login.php\");"
                + "me.find(\"input[name=mac]\").val(\"aa:bb\");me.find(\"input[name=mac]\").val(\"cc:dd\");"
                + "me.find(\"input[name=ip]\").val(\"10.0.0.2\");</script>";
        JqueryForm form = new JqueryForm(page(html));
        // Unlike the HtmlForm script case, the last action set wins, and mac keeps its last value
        // cc:dd.
        assertEquals("https://portal.example/login.php", form.action);
        assertEquals("{mac=cc:dd, ip=10.0.0.2}", form.values.toString());
    }
}
