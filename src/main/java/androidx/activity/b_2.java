package androidx.activity;

import android.media.RingtoneManager;
import android.net.Uri;

import com.veldevia.macauwifi.MainActivity;

import prefs.RingtoneDefaults;

/**
 * Background work started by MainActivity; kind 4 stores the system's default notification sound.
 */
public final class b_2 implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public b_2(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 4) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
            RingtoneDefaults.defaultRingtone = uri == null ? null : uri.toString();
        }
    }
}
