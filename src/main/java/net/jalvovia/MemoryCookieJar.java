package net.jalvovia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import k2.h_2;
import k2.i_2;
import k2.o_2;

public final class MemoryCookieJar implements i_2 {
    public final HashSet cookies = new HashSet<>();

    @Override
    public synchronized void a(o_2 url, List<h_2> list) {
        // drop stored cookies equal to the incoming ones so the new ones take their place
        list.forEach(new CookieRemover(cookies));
        cookies.addAll(list);
    }

    @Override
    public synchronized List<h_2> e(o_2 url) {
        ArrayList<h_2> matching = new ArrayList<>();
        Iterator<h_2> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            h_2 cook = iterator.next();
            // Expired cookies are purged while scanning, so the set only shrinks during lookups
            // and never returns stale entries.
            if (cook.c_3 < System.currentTimeMillis()) // expired
            {
                iterator.remove();
            } else if (cook.a(url)) { // and not expired
                matching.add(cook);
            }
        }
        return matching;
    }
}
