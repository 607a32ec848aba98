/*
 * Settings screen built from a preference XML resource. On creation it may request fine location
 * when auto-login is on, and it stores a default ringtone preference if none exists. It then
 * attaches click and change handlers to named preferences and, when auto-login is enabled, asks
 * NotificationHelper to turn the auto-login service on. A denied location result shows a dialog
 * that opens the app's system settings page.
 */
package com.veldevia.macauwifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import androidx.activity.MainActivityRunnable;

import app.settings.PreferenceChangeHandler;
import app.settings.PreferenceClickHandler;
import app.settings.PermissionRationaleListener;
import app.wifi.NotificationHelper;

import compat.PermissionCompat;

import prefs.LocationPermissionHelper;
import prefs.RingtoneDefaults;

public class MainActivity extends PreferenceActivity {
    public static final int defaultCode = 0;
    public final PreferenceChangeHandler preferenceChangeListener;
    public final PreferenceClickHandler preferenceClickListener;

    /**
     * Each handler is given this activity, and one instance of each serves every preference wired
     * up in onCreate.
     */
    public MainActivity() {
        this.preferenceClickListener = new PreferenceClickHandler(this);
        this.preferenceChangeListener = new PreferenceChangeHandler(this);
    }

    /**
     * messageId and positiveButton are string resource ids. The listener runs when the single
     * positive button is pressed.
     */
    public final void showPermissionDialog(final int messageId, final int positiveButton, final DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Dialog_MinWidth).setTitle("Permission required").setPositiveButton(positiveButton, onClickListener).setMessage(messageId).create().show();
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        // The theme is set before super.onCreate so it applies to the views the activity builds.
        this.setTheme(android.R.style.Theme_Holo_Light);
        // Location is requested only when auto-login is on, on API 26 and later, and only if it is
        // not already granted.
        if (LocationPermissionHelper.isAutoLoginEnabled(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            // If the platform says a rationale should be shown, the dialog appears first and
            // PermissionRationaleListener runs on OK. Otherwise the permission is requested
            // directly.
            if (PermissionCompat.PermissionRationaleChecker.shouldShowRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                this.showPermissionDialog(R.string.permission_location_rationale, android.R.string.ok, new PermissionRationaleListener(this));
            }
            else {
                PermissionCompat.requestPermissions(this, new String[] { "android.permission.ACCESS_FINE_LOCATION" });
            }
        }
        super.onCreate(bundle);
        // Runs MainActivityRunnable, given this activity and the value 4, on a new thread instead
        // of the UI thread.
        new Thread(new MainActivityRunnable(this, 4)).start();
        // A default is stored only when the key is absent. A stored empty string counts as set, so
        // an existing choice is kept. If RingtoneDefaults.defaultRingtone is null, an empty string
        // is written instead.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("ringtone", null) == null) {
            final String defaultRingtone = RingtoneDefaults.defaultRingtone;
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("ringtone", defaultRingtone == null ? "" : defaultRingtone);
            editor.apply();
        }
        // The preferences must be inflated before findPreference runs. Each of the four keys must
        // exist in the XML, or findPreference returns null and the setter call throws.
        this.addPreferencesFromResource(R.xml.preferences);
        this.findPreference("about").setOnPreferenceClickListener(this.preferenceClickListener);
        this.findPreference("pccwfree_about").setOnPreferenceClickListener(this.preferenceClickListener);
        this.findPreference("configwifi").setOnPreferenceClickListener(this.preferenceClickListener);
        // A change listener runs before the new value is saved, so the handler sees each
        // auto-login toggle first.
        this.findPreference("enable_autologin").setOnPreferenceChangeListener(this.preferenceChangeListener);
        // Turns the auto-login service back on at every launch while the preference stays on.
        if (LocationPermissionHelper.isAutoLoginEnabled(this.getApplicationContext())) {
            NotificationHelper.setAutoLoginService(this.getApplicationContext(), true);
        }
    }

    /**
     * For a nested PreferenceScreen, the sub-screen's dialog gets a new drawable from this
     * window's background, so it matches the main screen. The result of super is ignored, and
     * false is always returned.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference != null && preference instanceof PreferenceScreen) {
            final PreferenceScreen subScreen = (PreferenceScreen)preference;
            if (subScreen.getDialog() != null) {
                subScreen.getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
            }
        }
        return false;
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 10 is handled, and only when the first result is a denial. An empty
        // results array, which Android delivers when a request is interrupted, is ignored.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionDialog(R.string.permission_location_denied, R.string.permission_settings, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    // Opens this package's app details page in system settings, where location can
                    // be granted by hand.
                    final Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", "com.veldevia.macauwifi", null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(intent);
                }
            });
        }
    }
}
