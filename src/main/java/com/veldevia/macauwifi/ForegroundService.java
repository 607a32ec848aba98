/*
 * Keeps the app running as a foreground service that listens for wifi broadcasts. Each start posts
 * a persistent notification and registers the shared static receiver for network state and
 * supplicant connection changes. Destroying the service unregisters that receiver.
 */
package com.veldevia.macauwifi;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.wifi.NotificationHelper;

public class ForegroundService extends Service {
    /**
     * One static instance, so onDestroy unregisters the same object that onStartCommand
     * registered.
     */
    public static final WifiConnectReceiver connectReceiver;

    static {
        connectReceiver = new WifiConnectReceiver();
    }

    @Override // android.app.Service
    public final IBinder onBind(final Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onDestroy() {
        unregisterReceiver(ForegroundService.connectReceiver);
        super.onDestroy();
    }

    @Override // android.app.Service
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        startForeground(99, NotificationHelper.buildNotification(this, false, false, "WifiDuck Working", "Waiting for wifi connection.", new Intent(this, MainActivity.class)));
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        this.registerReceiver(ForegroundService.connectReceiver, filter);
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
        // is killed.
        return START_REDELIVER_INTENT;
    }
}
