/*
 * Posts or updates a notification by id through the service's NotificationManager when run. A
 * later notify with the same id replaces the earlier one.
 */
package foreground;

import android.app.Notification;

import androidx.work.impl.foreground.SystemForegroundService;

public final class NotifyRunnable implements Runnable {
    public final SystemForegroundService service;
    public final int notificationId;
    public final Notification notification;

    public NotifyRunnable(SystemForegroundService systemForegroundService, int notificationId, Notification notification) {
        this.service = systemForegroundService;
        this.notificationId = notificationId;
        this.notification = notification;
    }

    @Override
    public final void run() {
        this.service.mNotificationManager.notify(this.notificationId, this.notification);
    }
}
