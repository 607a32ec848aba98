/*
 * Supplies one hotspot's settings to the shared GenericAutologin flow: its single SSID, an enable
 * preference that defaults to true, a fixed threshold of 30 that ignores the response body, and a
 * localized UI label.
 */
package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.R;

public final class WifiguideMoProvider extends GenericAutologin {

    public static String[] ssids = {
            "-WIFIGUIDE.MO-",
    };

    @Override
    public final boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_wifiguidemowifi_autologin", true);
    }

    @Override
    public final String[] getSsids() {
        return ssids;
    }

    @Override
    public final int getThreshold(String firstResponseBody) {
        return 30;
    }


    @Override
    public final String getLabel(Context context) {
        return context.getResources().getString(R.string.ui_enable_autologin_wifiguidemowifi_label);
    }
}
