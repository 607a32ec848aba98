package notify;

public final class NotificationExtras {
    public static final Object lock = new Object();
}
