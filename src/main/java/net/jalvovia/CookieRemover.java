/*
 * Removes each element handed to accept from the set it wraps, for use with forEach.
 */
package net.jalvovia;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class CookieRemover implements Consumer {
    public final Set cookies;

    public CookieRemover(HashSet cookies) {
        this.cookies = cookies;
    }

    @Override
    public void accept(Object x) {
        cookies.remove(x);
    }
}
