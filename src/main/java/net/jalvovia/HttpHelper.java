/*
 * Sends synchronous HTTP requests through one shared OkHttp client and flattens each result into
 * an HttpResponse. get, getWithReferer, getWithHeaders and post build or take a header map and
 * hand it to execute, which adds a default User-Agent, sends the call and follows redirects itself
 * by calling itself again with a hop count. A malformed URL, an I/O error, TLS setup errors and
 * rejected arguments are not thrown to the caller; they come back as a response whose body names
 * the exception and whose status keeps its default. The client that getClient builds lazily keeps
 * cookies in one MemoryCookieJar, so cookies carry over between requests. probeConnectivity and
 * isConnected build on get, and the remaining static methods are string helpers.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The HttpHelper
 *
 * A genuine HTTP library for sending GET and POST requests to web servers.
 *
 * NOTE: It follows a synchronous design pattern. Make sure to call methods
 * from a background thread on Android to avoid network on main thread:
 * android.os.NetworkOnMainThreadException
 *
 * Some methods:
 *
 * HttpHelper.get()
 * Get a response by url in string
 *
 * HttpHelper.post()
 * Send a form-encoded POST request
 *
 */
public final class HttpHelper {
    public static final MediaType JSON_TYPE = MediaType.get("application/json");
    /**
     * Largest hop count execute accepts; the call whose redirects equals this throws on a further
     * redirect, so at most 20 redirects are followed.
     */
    public static final int MAX_REDIRECTS = 20;

    public static final MediaType FORM_TYPE = MediaType.get("application/x-www-form-urlencoded");

    /**
     * Built on first use by getClient and reused afterwards; volatile so the unlocked read there
     * sees a fully built client.
     */
    public static volatile OkHttpClient client = null;

    /**
     * A new mutable map is passed each time because execute writes User-Agent and, on redirects,
     * Referer into it.
     */
    public static HttpResponse get(String url) {
        HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
        return execute("GET", url, headers, null);
    }

    /**
     * Sends prev's final URL as Referer; prev.url must be non-null, and it stays null when prev
     * came from a URL that failed to parse.
     */
    public static HttpResponse getWithReferer(String url, HttpResponse prev) {
        LinkedHashMap<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        headers.put("Referer", Collections.singletonList(prev.url.toString()));
        return execute("GET", url, headers, null);
    }

    /**
     * Joins the entries in the map's iteration order as name=value pairs, each side encoded with
     * URLEncoder, which writes a space as '+'; for example {"a b": "x&y"} gives "a+b=x%26y". An
     * empty map gives an empty string.
     */
    public static String encodeForm(Map<String, String> body) {
        StringBuilder formBody = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = body.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String name = entry.getKey();
            String value = entry.getValue();
            try {
                // A null name or value skips encoding and StringBuilder.append writes it as the
                // text null.
                if (name != null)
                    name = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            formBody.append(name).append('=');
            try {
                if (value != null)
                    value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            formBody.append(value);
            // '&' goes only between pairs, never after the last one.
            if (iterator.hasNext())
                formBody.append('&');
        }

        return formBody.toString();
    }

    /**
     * The given headers map gets User-Agent added when absent and Referer on redirects, so it must
     * be mutable.
     */
    public static HttpResponse post(String url, Map<String, List<String>> headers, Map<String, String> body) {
        String formBody = encodeForm(body);
        return execute("POST", url, headers, RequestBody.create(formBody, FORM_TYPE));
    }

    public static String unescapeUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;

        url = url.replaceAll("(?i)\\%25", "%");
        url = url.replaceAll("\\%20", " ");
        url = url.replaceAll("\\%22", "\"");
        url = url.replaceAll("(?i)\\%3C", "<");
        url = url.replaceAll("(?i)\\%3E", ">");
        url = url.replaceAll("(?i)\\%7B", "{");
        url = url.replaceAll("(?i)\\%7D", "}");
        url = url.replaceAll("(?i)\\%5B", "[");
        url = url.replaceAll("(?i)\\%5D", "]");
        url = url.replaceAll("(?i)\\%5E", "^");
        url = url.replaceAll("(?i)\\%7E", "~");
        url = url.replaceAll("\\%60", "`");
        url = url.replaceAll("(?i)\\%3A", ":");
        url = url.replaceAll("(?i)\\%2F", "/");
        url = url.replaceAll("(?i)\\%3F", "?");
        url = url.replaceAll("(?i)\\%3D", "=");

        return url;
    }

    /**
     * Fetches one known probe endpoint chosen by urlID and returns true only when the status, the
     * body where checked, and the final URL all match; a redirect, as a captive portal would send,
     * changes the final URL and gives false. A failure inside execute leaves statusCode at 999,
     * which also gives false. IDs other than 1, 2, 3 and 10 use the default case.
     */
    public static boolean probeConnectivity(int urlID) {
        boolean state = false;

        switch (urlID) {
            case 1:
                HttpResponse gooState = get("http://clients3.google.com/generate_204");
                // Only the 204 status and the unchanged URL are checked here; the body is not
                // read.
                if (gooState.statusCode == 204) {
                    if (gooState.url.toString().equals("http://clients3.google.com/generate_204"))
                        state = true;
                    else state = false;
                } else {
                    state = false;
                }
                break;

            case 2:
                HttpResponse catState = get("http://www.thinkdifferent.us");
                if (catState.statusCode == 200) {
                    if ("<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>".equals(catState.body)) {
                        // The expected URL ends in a slash because OkHttp gives a bare host the
                        // path "/", so the final URL prints with it.
                        if (catState.url.toString().equals("http://www.thinkdifferent.us/"))
                            state = true;
                        else state = false;
                    } else state = false;
                } else {
                    state = false;
                }
                break;


            case 3:
                HttpResponse winState = get("http://www.msftncsi.com/ncsi.txt");
                if (winState.statusCode == 200) {
                    if ("Microsoft NCSI".equals(winState.body)) {
                        if (winState.url.toString().equals("http://www.msftncsi.com/ncsi.txt"))
                            state = true;
                        else state = false;
                    } else state = false;
                } else {
                    state = false;
                }
                break;

            case 10:
                HttpResponse fireState = get("http://detectportal.firefox.com/success.txt");
                if (fireState.statusCode == 200) {
                    // The body is trimmed here, so a trailing newline still matches.
                    if ("success".equals(fireState.body.trim())) {
                        if (fireState.url.toString().equals("http://detectportal.firefox.com/success.txt"))
                            state = true;
                        else state = false;
                    } else state = false;
                } else {
                    state = false;
                }
                break;

            default:
                HttpResponse defaultState = get("http://detectportal.firefox.com/success.txt");
                if (defaultState.statusCode == 200) {
                    // Unlike case 10 the body is not trimmed, so it must be exactly "success".
                    if ("success".equals(defaultState.body)) {
                        if (defaultState.url.toString().equals("http://detectportal.firefox.com/success.txt"))
                            state = true;
                        else state = false;
                    } else state = false;
                } else {
                    state = false;
                }
                break;
        }

        return state;
    }

    /**
     * Probes urlID; if the first two probes pass, a third decides the result with no fallback. If
     * either of the first two fails, it returns probe 10's result or, only when that fails, probe
     * 3's. Example: urlID 1 failing its first probe skips the second and goes straight to the
     * fallback.
     */
    public static boolean isConnected(int urlID) {
        if (probeConnectivity(urlID) && probeConnectivity(urlID))
            return probeConnectivity(urlID);
        return probeConnectivity(10) || probeConnectivity(3);
    }

    /**
     * execute writes into headers, so pass a mutable map.
     */
    public static HttpResponse getWithHeaders(String url, Map<String, List<String>> headers) {
        return execute("GET", url, headers, null);
    }

    /**
     * Splits on '&', trims each part and matches "n=" ignoring case; a later match overwrites an
     * earlier one and the value is not percent-decoded. Example: "a=1&B=2&b=3" with n "b" gives
     * "3"; a null string or no match gives "".
     */
    public static String getQueryParam(String str, String n) {
        if (str == null) {
            return "";
        }
        String result = "";
        String[] arr = str.split("&");

        for (String part : arr) {
            part = part.trim();
            if (part.toLowerCase(Locale.ENGLISH).startsWith(n.toLowerCase(Locale.ENGLISH) + "=")) {
                result = part.substring(n.length() + 1);
            }
        }
        return result;
    }

    /**
     * Starts the redirect count at zero.
     */
    public static HttpResponse execute(String method, String url1, Map<String, List<String>> headers, RequestBody body) {
        return execute(method, url1, headers, body, 0);
    }

    /**
     * redirects counts the hops already followed; past MAX_REDIRECTS the chain is reported as an
     * IOException.
     */
    private static HttpResponse execute(String method, String url1, Map<String, List<String>> headers, RequestBody body, int redirects) {
        // statusCode 999, empty body and cookie stay as the result when an exception skips the
        // assignments below.
        HttpResponse response = new HttpResponse();

        // The key is looked up with this exact case, and put writes into the caller's map.
        if (headers.get("User-Agent") == null) {
            headers.put("User-Agent", Collections.singletonList(
                    "Mozilla/5.0 (Linux; U; Android 4.1.2; zh-tw; GT-I9300 Build/JZO54K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
            ));
        }

        try {
            // A malformed URL throws here and ends in the MalformedURLException branch below.
            java.net.URL url = new java.net.URL(url1);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // OkHttp rejects a body on GET and a missing body on POST with
            // IllegalArgumentException, which the last catch turns into the response body.
            requestBuilder.method(method, body);

            Set<String> keys = headers.keySet();
            // Each value of a key becomes its own header line through addHeader, so a list of two
            // values sends the header twice.
            for (String key : keys) {
                List<String> values = headers.get(key);
                for (String value : values)
                    requestBuilder.addHeader(key, value);
            }

            Request request = requestBuilder.build();

            // Set before the call so a response from a failed send still reports the requested
            // URL.
            response.url = url;

            // The client's cookie jar attaches stored cookies to this call and saves its
            // Set-Cookie answers, apart from the cookie string built below.
            Response urlResponse = getClient().newCall(request).execute();

            // When a request with a body gets a non-2xx status that is not a redirect, its cookie is
            // not kept.
            if (body != null && !(urlResponse.code() >= 200 && urlResponse.code() <= 299) && urlResponse.isRedirect() == false) {
                response.statusCode = urlResponse.code();
                response.url = toUrl(urlResponse.request().url());
                // string() reads the whole body into memory; appendBody then logs it with a
                // separator.
                response.body = urlResponse.body().string();
                response.appendBody();

                urlResponse.body().close();
            } else {
                // header() yields a single value even when several Set-Cookie lines arrive, so
                // only one reaches response.cookie.
                String cookie = urlResponse.header("Set-Cookie");
                if (cookie == null) {
                    cookie = "";
                }

                String location = urlResponse.header("Location");
                // A redirect without a Location header is answered like any other page.
                if (urlResponse.isRedirect() && location != null) {
                    location = location.trim();
                    // The redirect body is closed unread, so its content never enters the text
                    // log.
                    urlResponse.body().close();
                    // On the 21st redirect the ProtocolException, an IOException, is caught in
                    // this same call; the caller then copies its body "IOException:Too many
                    // redirects: 20" and status 999 as the final result.
                    if (redirects == MAX_REDIRECTS)
                        throw new java.net.ProtocolException("Too many redirects: " + redirects);

                    // Resolved against the URL actually requested, so a relative Location such as
                    // /next keeps that request's scheme and host.
                    URL url2 = new URL(toUrl(urlResponse.request().url()), location);
                    // Not a copy: the Referer put below also lands in the caller's map and in
                    // every deeper hop.
                    Map<String, List<String>> nextHeaders = headers;

                    nextHeaders.put("Referer", Collections.singletonList(urlResponse.request().url().toString()));

                    HttpResponse subResponse;
                    // 307 and 308 repeat the method and body; any other redirect status is retried
                    // as a GET with no body.
                    if (urlResponse.code() == 308 || urlResponse.code() == 307)  // method + body
                        subResponse = execute(method, url2.toString(), nextHeaders, body, redirects + 1);
                    else  // method == 'GET'
                        subResponse = execute("GET", url2.toString(), nextHeaders, null, redirects + 1);
                    // Cookies gather in hop order, each followed by ';'. Example: hops setting
                    // "a=1" then "b=2" then a final page with none give "a=1;b=2;".
                    String combine = "";
                    if (cookie.equals("") == false)
                        combine += cookie + ";";

                    // The deeper call's whole log is appended, so every hop adds one more
                    // separator after the final body.
                    response.append(subResponse.getText());
                    response.body = subResponse.body;
                    response.statusCode = subResponse.statusCode;
                    response.url = subResponse.url;
                    response.cookie = combine + subResponse.cookie;
                } else {
                    response.body = urlResponse.body().string();
                    response.cookie = cookie;
                    response.statusCode = urlResponse.code();
                    response.url = toUrl(urlResponse.request().url());
                    response.appendBody();
                }
            }
        } catch (java.net.MalformedURLException e) {
            // Each caught exception becomes body text prefixed with its type and is logged; status
            // stays 999 and cookie empty.
            response.body = "MalformedURLException:" + e.getMessage();
            response.appendBody();
        } catch (IOException e) {
            response.body = "IOException:" + e.getMessage();
            response.appendBody();
        } catch (NoSuchAlgorithmException e) {
            response.body = "NoSuchAlgorithmException:" + e.getMessage();
            response.appendBody();
        } catch (KeyManagementException e) {
            response.body = "KeyManagementException:" + e.getMessage();
            response.appendBody();
        } catch (IllegalArgumentException e) {
            response.body = "IllegalArgumentException:" + e.getMessage();
            response.appendBody();
        }

        return response;
    }

    /**
     * Converts OkHttp's URL type to java.net.URL, rethrowing a MalformedURLException unchecked so
     * callers need not declare it.
     */
    private static URL toUrl(HttpUrl httpUrl) {
        try {
            return new URL(httpUrl.toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps scheme and authority only, so port and user info remain but path and query are
     * dropped; a URL on port 8080 keeps ":8080".
     */
    public static String getOrigin(URL url) {
        return url.getProtocol() + "://" + url.getAuthority();
    }

    /**
     * Can throw only while building the first client; later calls return the stored one.
     */
    public static OkHttpClient getClient() throws KeyManagementException, NoSuchAlgorithmException {
        // The null test is repeated inside the lock, so only one client and cookie jar is built.
        if (client == null) {
            synchronized (HttpHelper.class) {
                if (client != null)
                    return client;
                OkHttpClient.Builder okClient = new OkHttpClient.Builder();

                // redirects are followed by execute() itself
                okClient.followRedirects(false);
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // 10000 ms gives ten seconds for connecting and for each read.
                okClient.connectTimeout(10000, unit);
                okClient.readTimeout(10000, unit);

                // platform default trust store
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                try {
                    trustManagerFactory.init((KeyStore) null);
                } catch (KeyStoreException e) {
                    // Wrapped so the method keeps just its two declared exceptions.
                    throw new KeyManagementException(e);
                }
                // The first trust manager is cast to X509TrustManager, which OkHttp takes
                // alongside the socket factory to check certificate chains.
                X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);

                okClient.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

                // One jar lives as long as the client, so cookies persist across all requests
                // until client is replaced.
                okClient.cookieJar(new MemoryCookieJar());
                client = okClient.build();
            }
        }
        return client;
    }

    /**
     * Appends str to a new builder and returns it even if an OutOfMemoryError was thrown while
     * appending; a null str is written as null.
     */
    public static StringBuilder newStringBuilder(String str) {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(str);
        } catch (OutOfMemoryError err) {
        }
        return builder;
    }

}
