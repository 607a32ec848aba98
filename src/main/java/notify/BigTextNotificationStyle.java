/*
 * A NotificationStyle that carries a single piece of text, bigText, and nothing else.
 */
package notify;

public final class BigTextNotificationStyle extends NotificationStyle {
    public CharSequence bigText;
}
