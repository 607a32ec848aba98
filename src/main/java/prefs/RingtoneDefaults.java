package prefs;

import android.provider.Settings;

public final class RingtoneDefaults {
    /**
     * The device's default notification sound, stored by MainActivity's background task; null
     * until then or when there is none.
     */
    public static String defaultRingtone;

    public static final String DEFAULT_RINGTONE = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
}
