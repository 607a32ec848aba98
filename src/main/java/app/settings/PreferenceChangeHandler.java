/*
 * Preference change listener that forwards only the enable_autologin value, cast to Boolean, to
 * NotificationHelper.setAutoLoginService with the application context.
 */
package app.settings;

import android.preference.Preference;

import app.wifi.NotificationHelper;

import com.veldevia.macauwifi.MainActivity;

public final class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
    public final MainActivity activity;
    public PreferenceChangeHandler(MainActivity _activity) {
        super();
        activity = _activity;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("enable_autologin"))
            NotificationHelper.setAutoLoginService(activity.getApplicationContext(), (Boolean) newValue);

        // Returning true for every key lets the preference store the new value; a non-Boolean
        // value for enable_autologin would already have thrown ClassCastException.
        return true;
    }
}
