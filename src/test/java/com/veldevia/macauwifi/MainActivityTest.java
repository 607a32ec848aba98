/*
 * Launches MainActivity under Robolectric and checks that its settings are bound to the activity's
 * shared listeners and that launch stores a ringtone only when none is set.
 */
package com.veldevia.macauwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheSettingsWithTheirHandlers() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // One click listener object serves the about, pccwfree_about and configwifi preferences,
        // while the change listener watches enable_autologin.
        assertSame(activity.preferenceClickListener, activity.findPreference("about").getOnPreferenceClickListener());
        assertSame(activity.preferenceClickListener, activity.findPreference("pccwfree_about").getOnPreferenceClickListener());
        assertSame(activity.preferenceClickListener, activity.findPreference("configwifi").getOnPreferenceClickListener());
        assertSame(activity.preferenceChangeListener, activity.findPreference("enable_autologin").getOnPreferenceChangeListener());
        // An unset ringtone is written at launch as the device's default notification sound.
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("ringtone", null));
    }

    @Test
    public void launchKeepsAChosenRingtone() {
        // The ringtone is stored before launch, so the launch must leave it unchanged.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ringtone", "content://chosen").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("content://chosen", PreferenceManager.getDefaultSharedPreferences(activity).getString("ringtone", null));
    }
}
