package androidx.activity;

import android.media.RingtoneManager;
import android.net.Uri;

import com.veldevia.macauwifi.MainActivity;

import prefs.RingtoneDefaults;

/**
 * Background work started by MainActivity; kind 4 stores the device's actual default notification sound, if there is one.
 */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 4) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
            if (uri != null) {
                RingtoneDefaults.defaultRingtone = uri.toString();
            }
        }
    }
}
