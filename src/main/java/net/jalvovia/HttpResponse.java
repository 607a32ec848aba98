package net.jalvovia;

import java.net.URL;

/**
 * The HttpResponse
 *
 * This class is just like a  struct
 * in C or C++ where it stores instances
 * of it's class enclosed data members
 * used for storage.
 *
 * This instance is returning when calling
 * HttpHelper's get(), post(), etc ...
 * methods.
 *
 */
public final class HttpResponse {
    /**
     * 999 marks a response whose request never completed; execute() overwrites it only when a
     * status is read, so exception paths keep 999.
     */
    public int statusCode = 999;
    public String body = "";
    public String cookie = "";
    public URL url = null;

    public StringBuilder text = new StringBuilder();

    public void appendBody() {
        try {
            // Each entry ends with a "=====" separator line so getText() shows the accumulated
            // bodies of a redirect chain one after another.
            text.append(body);
            text.append("\n=====\n");
        } catch (OutOfMemoryError err) {
        }
    }

    public void append(String str) {
        try {
            text.append(str);
            text.append("\n=====\n");
        } catch (OutOfMemoryError err) {
        }
    }

    /**
     * The separator goes in first so the string ends up before it, giving the same "text,
     * separator" order as append().
     */
    public void prepend(String str) {
        try {
            text.insert(0, "\n=====\n");
            text.insert(0, str);
        } catch (OutOfMemoryError err) {
        }
    }

    public String getText() {
        return text.toString();
    }

}
