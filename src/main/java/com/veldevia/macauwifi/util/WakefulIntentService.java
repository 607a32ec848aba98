package com.veldevia.macauwifi.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under one partial wake lock shared by the process; the lock is
 * taken by the starter and released once the intent is handled.
 */
public abstract class WakefulIntentService extends IntentService {
    public static PowerManager.WakeLock lock;

    public WakefulIntentService() {
        super("WakefulIntentService");
    }

    public static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "macauwifi:login");
        }
        return lock;
    }

    public abstract void handleIntent(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            handleIntent(intent);
        } finally {
            PowerManager.WakeLock wakeLock = getLock(getApplicationContext());
            if (wakeLock.isHeld())
                wakeLock.release();
        }
    }
}
