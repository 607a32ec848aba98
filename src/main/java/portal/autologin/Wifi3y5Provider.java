/*
 * Supplies one open hotspot's settings to the shared GenericAutologin flow: its single SSID, an
 * on/off preference, a fixed threshold of 35 that ignores the response body, and a localized UI
 * label.
 */
package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.R;

public final class Wifi3y5Provider extends GenericAutologin {

    public static String[] ssids = {
            "  _FREE 3Y5 AdWiFi",
    };

    @Override
    public final boolean isEnabled(Context context) {
        // The preference defaults to true, so the provider counts as enabled until the user turns
        // it off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_3y5wifi_autologin", true);
    }

    @Override
    public final String[] getSsids() {
        return ssids;
    }

    @Override
    public final int getThreshold(String firstResponseBody) {
        return 35;
    }

    @Override
    public final String getLabel(Context context) {
        return context.getResources().getString(R.string.ui_enable_autologin_3y5wifi_label);
    }
}
