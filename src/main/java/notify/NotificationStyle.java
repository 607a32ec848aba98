/*
 * An abstract base with no members; BigTextNotificationStyle extends it.
 */
package notify;

public abstract class NotificationStyle {
}
