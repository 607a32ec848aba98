/*
 * Drives the app's wifi login flow end to end on Robolectric: a simulated wifi join feeds
 * WifiConnectReceiver, WifiConnectService talks to the scripted HTTP portal from PortalTestBase,
 * and each outcome is read back from the shadow notification and alarm managers. Each flow sets up
 * portal answers first, then joins a network, then runs the service. Assertions look at notice id
 * 1 and at alarms found by their action suffix. Receiver and wake-lock statics are cleared before
 * every test so no connection state carries over.
 */
package com.veldevia.macauwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.util.WakefulIntentService;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import app.settings.PreferenceChangeHandler;
import app.wifi.NotificationHelper;
import standin.PortalTestBase;

public class WifiFlowTest extends PortalTestBase {
    Application app;
    NotificationManager notifications;
    ShadowAlarmManager alarms;

    @Before
    public void resetDevice() {
        app = (Application) context;
        // WifiConnectReceiver and WakefulIntentService keep static fields that outlive a test
        // instance; without this reset a connection flag or wake lock from an earlier test would
        // leak into the next one.
        WifiConnectReceiver.stateLoaded = false;
        WifiConnectReceiver.connected = false;
        WakefulIntentService.lock = null;
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Sets the SSID the shadow WifiManager reports, then calls handleConnect so the app reacts as
     * if that network had just been joined.
     */
    void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        WifiConnectReceiver.handleConnect(app);
    }

    /**
     * Runs the service's create step so its onCreate is done before a test calls attemptLogin or
     * handleIntent on it directly, without going through a start command.
     */
    WifiConnectService loginService() {
        return Robolectric.buildService(WifiConnectService.class).create().get();
    }

    /** The wifigo portal's agreement page, logging in with a 30-minute session. */
    void wifigoPortal() {
        portal.portalUrl = "http://portal.example/agree";
        portal.page(portal.portalUrl, "<p>terms</p>");
        // sessionTime is in seconds: 1800 becomes the "30 minutes left" text and a reconnect alarm
        // about 31 minutes out.
        portal.login("http://wifi.gov.mo/GovAutoLogin", form("Agreement", "Agree"), "{\"sessionTime\":1800}");
    }

    static String text(Notification notification) {
        // Joins title and text with " / " so one assertion checks both; a missing extra shows up
        // as the word null.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent action is the package name plus the
     * given suffix, such as ".reconnect", or null when none is pending, so a cancelled alarm reads
     * as null.
     */
    ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(app.getPackageName() + action))
                return alarm;
        }
        return null;
    }

    @Test
    public void theSwitchStartsAndStopsTheWatch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowApplication shadowApp = shadowOf(app);
        // Two routes are exercised: a fresh PreferenceChangeHandler here and the activity's own
        // listener below. The started and stopped queues are read oldest first, so
        // ForegroundService must come before WifiConnectService each time.
        new PreferenceChangeHandler(activity).onPreferenceChange(activity.findPreference("enable_autologin"), true);
        assertEquals(ForegroundService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(WifiConnectService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertTrue(WifiConnectReceiver.isConnected(app));

        activity.preferenceChangeListener.onPreferenceChange(activity.findPreference("enable_autologin"), false);
        assertEquals(ForegroundService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(WifiConnectService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertFalse(WifiConnectReceiver.isConnected(app));

        // With the switch already stored as on and location permission granted, creating the
        // activity alone must start ForegroundService, with no preference change.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_autologin", true).commit();
        shadowApp.grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(ForegroundService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theForegroundServiceWatchesWifiUntilDestroyed() {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        // The foreground notice uses id 99 and the AutoLogin channel, and its small icon is
        // compared by raw resource id.
        assertEquals(99, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("WifiDuck Working / Waiting for wifi connection.", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals("AutoLogin", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(2131230810, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        List<ShadowApplication.Wrapper> receivers = shadowOf(app).getRegisteredReceivers();
        // Exactly one receiver is registered, the static connectReceiver, and it covers both
        // network-state and supplicant changes; onDestroy must unregister it.
        assertEquals(1, receivers.size());
        assertSame(ForegroundService.connectReceiver, receivers.get(0).broadcastReceiver);
        assertTrue(receivers.get(0).intentFilter.hasAction(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertTrue(receivers.get(0).intentFilter.hasAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
        service.onDestroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    Intent networkState(NetworkInfo.State state) {
        // Wraps a NetworkInfo in the given coarse state inside a NETWORK_STATE_CHANGED broadcast;
        // the detailed state stays IDLE whatever coarse state is passed.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.IDLE, 1, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void theReceiverStartsTheLoginOncePerConnection() {
        WifiConnectReceiver receiver = new WifiConnectReceiver();
        ShadowApplication shadowApp = shadowOf(app);
        // CONNECTING starts nothing.
        receiver.onReceive(app, networkState(NetworkInfo.State.CONNECTING));
        assertNull(shadowApp.getNextStartedService());
        // CONNECTED followed by a supplicant-connected broadcast must still start
        // WifiConnectService only once, which the null after it proves.
        receiver.onReceive(app, networkState(NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        assertEquals(WifiConnectService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
        // The connection flag is persisted in the Connect_Status preferences, and a wake lock is
        // left held.
        assertTrue(app.getSharedPreferences("Connect_Status", Context.MODE_PRIVATE).getBoolean("isConnect", false));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A pending recheck alarm and notice id 1 are put in place so the disconnect below can be
        // seen to clear both.
        NotificationHelper.scheduleRecheck(app);
        NotificationHelper.showNotification(app, false, "title", "text");
        receiver.onReceive(app, networkState(NetworkInfo.State.DISCONNECTED));
        // This supplicant broadcast carries no connected extra; together with DISCONNECTED it must
        // stop the service exactly once.
        receiver.onReceive(app, new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
        assertEquals(WifiConnectService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStoppedService());
        assertFalse(app.getSharedPreferences("Connect_Status", Context.MODE_PRIVATE).getBoolean("isConnect", true));
        assertNull(alarmFor(".recheck"));
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void aLoginIsPostedWithTheTimeLeftAndItsAlarms() throws Exception {
        wifigoPortal();
        // A one-element array lets the anonymous dispatcher hand back the notice text seen when
        // the GovAutoLogin request reaches the server, before any login answer exists. Every
        // request is then passed on to the original dispatcher.
        final String[] during = new String[1];
        final Dispatcher router = portal.http.getDispatcher();
        portal.http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getRequestLine().contains("GovAutoLogin"))
                    during[0] = text(shadowOf(notifications).getNotification(1));
                return router.dispatch(request);
            }
        });
        // After the login only kept.txt must remain, so the SSID-prefixed file is expected to be
        // removed.
        new File(app.getFilesDir(), "SSID-wifigo").createNewFile();
        new File(app.getFilesDir(), "kept.txt").createNewFile();
        joinWifi("wifigo");
        long start = System.currentTimeMillis();
        loginService().attemptLogin(false);

        assertEquals("Logging in to wifigo / Signing in to the wifigo portal…", during[0]);
        assertTrue(portal.loggedIn);
        Notification done = shadowOf(notifications).getNotification(1);
        assertEquals("Connected to wifigo / 30 minutes left", text(done));
        // Worked timing: the 1800-second session gives 30 minutes, so the reconnect alarm is due
        // 31 × 60000 = 1860000 ms after start and the recheck 3 × 60000 = 180000 ms after. Each
        // check allows 5000 ms for the time the login itself takes.
        long reconnect = alarmFor(".reconnect").triggerAtTime - start;
        assertTrue(String.valueOf(reconnect), reconnect >= 31 * 60000L && reconnect < 31 * 60000L + 5000);
        long recheck = alarmFor(".recheck").triggerAtTime - start;
        assertTrue(String.valueOf(recheck), recheck >= 3 * 60000L && recheck < 3 * 60000L + 5000);
        assertEquals("[kept.txt]", Arrays.toString(app.fileList()));
    }

    @Test
    public void anOnlineNetworkIsOnlyReported() {
        // With the portal already logged in, connectivity succeeds before any login form is sent.
        portal.loggedIn = true;
        // The generic provider gets neither a notice nor an alarm.
        joinWifi("Cafe");
        loginService().attemptLogin(false);
        assertNull(shadowOf(notifications).getNotification(1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // For wifigo the same online state posts a notice and schedules a recheck, yet sends no
        // login, leaving portal.login null.
        joinWifi("wifigo");
        loginService().attemptLogin(false);
        assertNull(portal.login);
        assertEquals("Connected to wifigo / wifigo is online.", text(shadowOf(notifications).getNotification(1)));
        assertTrue(alarmFor(".recheck") != null);
    }

    @Test
    public void aSwitchedOffProviderOrAnUnreadableSsidPostsNothing() {
        wifigoPortal();
        // Turning off the per-provider switch enable_wifigo_autologin stops both the login and any
        // notice, even though the portal is ready.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_wifigo_autologin", false).commit();
        joinWifi("wifigo");
        loginService().attemptLogin(false);
        assertFalse(portal.loggedIn);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        joinWifi("<unknown ssid>");
        // For the placeholder SSID the hit count before and after must match, so not even a probe
        // goes out.
        int asked = portal.hits.size();
        loginService().attemptLogin(false);
        assertEquals(asked, portal.hits.size());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void roundsWithoutSuccessEndInTheFailureNotice() {
        wifigoPortal();
        // The portal requires a field the app never sends, so every round fails. The retry limit
        // is a string preference; with "1" the notice speaks of a single try.
        portal.requiredFields.put("never", "sent");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("maxretryconnecttimes", "1").commit();
        joinWifi("wifigo");
        loginService().attemptLogin(false);
        assertFalse(portal.loggedIn);
        assertEquals("Login failed / Could not log in to wifigo after 1 try.", text(shadowOf(notifications).getNotification(1)));
    }

    @Test
    public void reconnectAndRecheckWaitInIdleModeElseRunAgain() {
        wifigoPortal();
        joinWifi("wifigo");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // In device idle mode neither action goes to the network: the reconnect is pushed back
        // about three minutes, a recheck is rescheduled, and the portal sees no request.
        shadowOf(power).setIsDeviceIdleMode(true);
        WifiConnectService service = loginService();
        long start = System.currentTimeMillis();
        service.handleIntent(new Intent(app.getPackageName() + ".reconnect"));
        service.handleIntent(new Intent(app.getPackageName() + ".recheck"));
        long reconnect = alarmFor(".reconnect").triggerAtTime - start;
        assertTrue(String.valueOf(reconnect), reconnect >= 3 * 60000L && reconnect < 3 * 60000L + 5000);
        assertTrue(alarmFor(".recheck") != null);
        assertTrue(portal.hits.isEmpty());

        // Out of idle mode and with wifi on, a reconnect first logs out once through GovLogout and
        // then logs in again.
        shadowOf(power).setIsDeviceIdleMode(false);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        service.handleIntent(new Intent(app.getPackageName() + ".reconnect"));
        assertEquals(1, portal.hitsTo("http://wifi.gov.mo/GovLogout").size());
        assertTrue(portal.loggedIn);

        // A recheck while still online must leave notice id 1 exactly as it was.
        NotificationHelper.showNotification(app, false, "kept", "as it was");
        service.handleIntent(new Intent(app.getPackageName() + ".recheck"));
        assertEquals("kept / as it was", text(shadowOf(notifications).getNotification(1)));
    }

    String soundOf(Notification notification) {
        // On channel-based Android the sound belongs to the notification channel, so it is read
        // from the channel the notice names; null means that channel is silent.
        android.net.Uri sound = notifications.getNotificationChannel(notification.getChannelId()).getSound();
        return sound == null ? null : sound.toString();
    }

    @Test
    public void noticesPlayTheSoundSetWhenPostedAndKeepTheOngoingTap() throws Exception {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        wifigoPortal();
        joinWifi("wifigo");
        loginService().attemptLogin(false);
        Notification quack = shadowOf(notifications).getNotification(1);
        // The login notice uses the bundled quack sound, a yellow light and auto-cancel, while the
        // foreground notice's channel is silent; sending its tap intent must not throw.
        assertEquals("android.resource://com.veldevia.macauwifi/" + R.raw.quack, soundOf(quack));
        assertEquals(android.graphics.Color.YELLOW, quack.ledARGB);
        assertTrue((quack.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNull(soundOf(ongoing));
        ongoing.contentIntent.send();

        // Once app sound is off and a ringtone is chosen, the next notice plays that ringtone. The
        // earlier notice's channel still reports quack, so the two notices must sit on different
        // channels.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_appsound", false).putString("ringtone", "content://media/tone").commit();
        portal.loggedIn = false;
        loginService().attemptLogin(false);
        assertEquals("content://media/tone", soundOf(shadowOf(notifications).getNotification(1)));
        assertEquals("android.resource://com.veldevia.macauwifi/" + R.raw.quack, soundOf(quack));
        ongoing.contentIntent.send();
        quack.contentIntent.send();
    }
}
