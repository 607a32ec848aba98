/*
 * Checks the small runnables used by the foreground work service: posting, cancelling and
 * promoting a notification on a SystemForegroundService, and deciding which stored work specs a
 * SystemForegroundDispatcher starts tracking. Each runnable is built with its target and run
 * directly. Its effect is then read from the service's notification manager or from the
 * dispatcher's map and constraints tracker.
 */
package foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.foreground.SystemForegroundService;

import java.util.Collections;

import model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundRunnablesTest {

    @Test
    public void theRunnablesPostCancelAndPromote() {
        SystemForegroundService service = Robolectric.buildService(SystemForegroundService.class).create().get();
        // The work channel is created before the notification is built for that channel id.
        service.mNotificationManager.createNotificationChannel(new NotificationChannel("work", "work", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(service, "work").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("working").build();
        // The same id 7 is posted and then cancelled, which shows the cancel removes exactly that
        // notice.
        new NotifyRunnable(service, 7, notification).run();
        assertSame(notification, shadowOf(service.mNotificationManager).getNotification(7));
        new CancelNotificationRunnable(service, 7).run();
        assertNull(shadowOf(service.mNotificationManager).getNotification(7));
        // Promoting under id 8 must hand the very same notification object to the foreground call.
        new StartForegroundRunnable(service, 8, notification, 0).run();
        assertEquals(8, shadowOf(service).getLastForegroundNotificationId());
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void onlyASpecWithConstraintsIsTracked() {
        WorkDatabase database = new WorkDatabase();
        SystemForegroundDispatcher dispatcher = new SystemForegroundDispatcher();
        // Spec a carries one constraint and spec b an empty set, while the id "missing" has no
        // entry at all.
        WorkSpec constrained = new WorkSpec("a", Collections.singleton("network"));
        database.workSpecDao.workSpecs.put("a", constrained);
        database.workSpecDao.workSpecs.put("b", new WorkSpec("b", Collections.<String>emptySet()));

        // A missing id and a spec without constraints must both leave the dispatcher's map and the
        // tracker empty.
        new WorkCheckRunnable(dispatcher, database, "missing").run();
        new WorkCheckRunnable(dispatcher, database, "b").run();
        assertTrue(dispatcher.mWorkSpecById.isEmpty());
        assertTrue(dispatcher.mConstraintsTracker.tracked.isEmpty());

        // Only the constrained spec is stored by id and passed to the tracker, as a one-element
        // list.
        new WorkCheckRunnable(dispatcher, database, "a").run();
        assertSame(constrained, dispatcher.mWorkSpecById.get("a"));
        assertEquals(Collections.singletonList(constrained), dispatcher.mConstraintsTracker.tracked);
    }
}
