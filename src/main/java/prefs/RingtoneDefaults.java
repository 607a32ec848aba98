package prefs;

import android.provider.Settings;

public final class RingtoneDefaults {
    public static final String DEFAULT_RINGTONE = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

    /**
     * The default notification sound stored for a first launch: the system's default until
     * MainActivity's background task replaces it with the device's actual one, if there is one.
     */
    public static String defaultRingtone = DEFAULT_RINGTONE;
}
