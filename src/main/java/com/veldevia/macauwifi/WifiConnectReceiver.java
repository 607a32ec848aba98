/*
 * Turns wifi broadcasts into connect and disconnect transitions backed by a persisted flag.
 * isConnected loads the flag from the Connect_Status preferences once per process. Each handler
 * acts only when the state actually changes. Connect stores true, takes a wake lock and starts
 * WifiConnectService. Disconnect stores false, stops that service, cancels the recheck alarm and
 * clears the notification.
 */
package com.veldevia.macauwifi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.veldevia.macauwifi.util.WakefulIntentService;

import app.wifi.NotificationHelper;

public class WifiConnectReceiver extends BroadcastReceiver {
    /**
     * In-memory copy of the stored flag. It is only meaningful once stateLoaded is true.
     */
    public static boolean connected;
    public static boolean stateLoaded;

    /**
     * After a process restart, stateLoaded is false, so the first call reads isConnect from disk
     * (default false). Later calls return the cached value.
     */
    public static boolean isConnected(Context context) {
        if (!stateLoaded) {
            connected = context.getSharedPreferences("Connect_Status", Context.MODE_PRIVATE)
                               .getBoolean("isConnect", false);
            stateLoaded = true;
        }
        return connected;
    }

    public static void handleDisconnect(Context context) {
        // Repeated disconnect broadcasts return here, so teardown runs once per connection.
        if (!isConnected(context))
            return;
        connected = false;
        SharedPreferences.Editor editor = context.getSharedPreferences("Connect_Status", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isConnect", connected);
        editor.apply();
        context.stopService(new Intent(context, WifiConnectService.class));
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent recheckIntent = NotificationHelper.getRecheckPendingIntent(appContext);
        // Cancels using the PendingIntent that NotificationHelper builds for rechecks.
        // AlarmManager matches it against the scheduled alarm.
        alarmManager.cancel(recheckIntent);
        NotificationHelper.cancelNotification(context.getApplicationContext());
    }

    public static void handleConnect(Context context) {
        if (isConnected(context))
            return;
        connected = true;
        SharedPreferences.Editor editor = context.getSharedPreferences("Connect_Status", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isConnect", connected);
        editor.apply();
        Intent intent = new Intent(context, WifiConnectService.class);
        PowerManager.WakeLock wl = WakefulIntentService.getLock(context.getApplicationContext());
        // The 180000 ms (three minute) timeout releases the lock on its own even if it is never
        // released explicitly.
        wl.acquire(180000);
        context.startService(intent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // NetworkInfo states other than CONNECTED and DISCONNECTED, such as CONNECTING, cause no
        // change.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                handleDisconnect(context);
            } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                handleConnect(context);
            }
        } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            // A missing extra defaults to false and is treated as a disconnect.
            boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            if (isConnected)
                handleConnect(context);
            else
                handleDisconnect(context);
        }
    }
}
