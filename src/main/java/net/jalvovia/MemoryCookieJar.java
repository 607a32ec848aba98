/*
 * Keeps OkHttp cookies in an in-memory set for the lifetime of the client; both methods are
 * synchronized, so concurrent calls see one consistent set.
 */
package net.jalvovia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class MemoryCookieJar implements CookieJar {
    /**
     * CookieRemover works on this same set object, not a copy.
     */
    public final HashSet cookies = new HashSet<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        // drop stored cookies equal to the incoming ones so the new ones take their place
        list.forEach(new CookieRemover(cookies));
        cookies.addAll(list);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        ArrayList<Cookie> matching = new ArrayList<>();
        Iterator<Cookie> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            Cookie cook = iterator.next();
            // Expired cookies leave the set only here, during a lookup, not when saved.
            if (cook.expiresAt() < System.currentTimeMillis()) // expired
            {
                iterator.remove();
            } else if (cook.matches(url)) { // and not expired
                matching.add(cook);
            }
        }
        return matching;
    }
}
