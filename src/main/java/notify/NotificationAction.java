/*
 * Has no fields or methods; NotificationBuilder keeps separate lists of it for visible and
 * invisible actions.
 */
package notify;

public final class NotificationAction {
}
