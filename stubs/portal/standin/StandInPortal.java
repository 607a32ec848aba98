// Stand-in for the captive portals and the connectivity-check services that the app talks to,
// which can't be reached here. It serves on this machine through the JVM's proxy settings
// (http.proxyHost/https.proxyHost and a trust store for its own certificate), so the app's URLs
// stay as they are. Until a client logs in, every connectivity probe is redirected to the portal
// page; a request to the login address that carries the required fields logs the client in.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalvovia.HttpHelper;
import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInPortal {
    public static final String[] PROXY_PROPERTIES = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword" };

    /** One request as the portal saw it. */
    public static final class Hit {
        public final String method;
        public final String url;
        public final Headers headers;
        public final String body;
        public final Map<String, String> fields;

        Hit(String method, String url, Headers headers, String body, Map<String, String> fields) {
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
            this.fields = fields;
        }
    }

    public final MockWebServer http = new MockWebServer();
    public final MockWebServer https = new MockWebServer();
    public final List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());
    public final Map<String, MockResponse> pages = new HashMap<String, MockResponse>();
    public final Set<String> downHosts = new HashSet<String>();
    public String portalUrl = "http://portal.example/login";
    public String loginUrl;
    public Map<String, String> requiredFields = new LinkedHashMap<String, String>();
    public MockResponse loginAnswer;
    public volatile boolean loggedIn;
    public Hit login;
    public File trustStore;

    /**
     * Starts both servers; httpsHosts are the names its certificate holds.
     */
    public StandInPortal start(String... httpsHosts) throws Exception {
        HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName("stand-in portal");
        for (String host : httpsHosts)
            certificate.addSubjectAlternativeName(host);
        HeldCertificate held = certificate.build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(held).build();
        https.useHttps(server.sslSocketFactory(), true);
        https.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        https.setDispatcher(new Router() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        http.setDispatcher(new Router());
        http.start();
        https.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("portal", held.certificate());
        trustStore = File.createTempFile("portal", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, "portal".toCharArray());
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "portal");
        // The app builds its client once; a new one takes this trust store and an empty cookie jar.
        HttpHelper.client = null;
        return this;
    }

    public void stop() throws IOException {
        http.shutdown();
        https.shutdown();
        for (String property : PROXY_PROPERTIES)
            System.clearProperty(property);
        HttpHelper.client = null;
        if (trustStore != null)
            trustStore.delete();
    }

    /** Serves this answer for a url, with or without its query. */
    public StandInPortal serve(String url, MockResponse response) {
        pages.put(url, response);
        return this;
    }

    public StandInPortal page(String url, String html) {
        return serve(url, new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html));
    }

    /**
     * Logs the client in when a request to url carries each required field (a null value takes
     * any), and answers it with page.
     */
    public StandInPortal login(String url, Map<String, String> required, String page) {
        loginUrl = url;
        requiredFields = required;
        loginAnswer = new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
        return this;
    }

    public List<Hit> hitsTo(String url) {
        List<Hit> found = new ArrayList<Hit>();
        synchronized (hits) {
            for (Hit hit : hits) {
                if (hit.url.equals(url) || hit.url.startsWith(url + "?"))
                    found.add(hit);
            }
        }
        return found;
    }

    public static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty())
            return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    class Router extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equals(request.getMethod()))
                return new MockResponse();
            // Through a proxy the request line holds the whole url; inside a tunnel only the path.
            String target = request.getRequestLine().split(" ")[1];
            String url;
            if (target.startsWith("http")) {
                url = target;
            } else {
                String host = request.getHeader("Host").replaceFirst(":443$", "");
                url = "https://" + host + target;
            }
            URI uri = URI.create(url);
            String host = uri.getHost();
            String withoutQuery = uri.getScheme() + "://" + host + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
            String body = request.getBody().readUtf8();
            Map<String, String> fields = parseForm(uri.getRawQuery());
            String type = request.getHeader("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                fields.putAll(parseForm(body));
            Hit hit = new Hit(request.getMethod(), url, request.getHeaders(), body, fields);
            hits.add(hit);

            // A host listed in downHosts has its connection dropped once the request is read, so
            // the client gets no answer at all; the request is still recorded in hits above.
            if (downHosts.contains(host))
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            MockResponse probe = probe(url);
            if (probe != null)
                return probe;
            if (loginUrl != null && (url.equals(loginUrl) || withoutQuery.equals(loginUrl))) {
                for (Map.Entry<String, String> required : requiredFields.entrySet()) {
                    String sent = fields.get(required.getKey());
                    if (sent == null || (required.getValue() != null && !required.getValue().equals(sent)))
                        return new MockResponse().setResponseCode(403).setBody("missing field " + required.getKey());
                }
                login = hit;
                loggedIn = true;
                return loginAnswer;
            }
            MockResponse page = pages.get(url);
            if (page == null)
                page = pages.get(withoutQuery);
            return page != null ? page : new MockResponse().setResponseCode(404).setBody("no page at " + url);
        }

        /** A connectivity check: the portal's redirect before login, the service's answer after. */
        MockResponse probe(String url) {
            String answer;
            int code = 200;
            if (url.equals("http://detectportal.firefox.com/success.txt")) {
                answer = "success\n";
            } else if (url.equals("http://clients3.google.com/generate_204")) {
                answer = "";
                code = 204;
            } else if (url.equals("http://www.msftncsi.com/ncsi.txt")) {
                answer = "Microsoft NCSI";
            } else if (url.equals("http://www.thinkdifferent.us/")) {
                answer = "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>";
            } else {
                return null;
            }
            // Until loggedIn is set, every one of the four checks gets a 302 to portalUrl,
            // whichever service it names; the real services, with no portal in the way, answer
            // with the fixed body or the empty 204 set above.
            if (!loggedIn)
                return new MockResponse().setResponseCode(302).setHeader("Location", portalUrl);
            return new MockResponse().setResponseCode(code).setBody(answer);
        }
    }
}
