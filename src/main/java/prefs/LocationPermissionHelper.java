/*
 * Reads the enable_autologin switch from the default shared preferences; an unset value reads as
 * false.
 */
package prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public final class LocationPermissionHelper {

    public static boolean isAutoLoginEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_autologin", false);
    }
}
