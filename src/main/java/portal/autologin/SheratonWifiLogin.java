package portal.autologin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.veldevia.macauwifi.R;

/**
 * Gives the inherited portal login two SSIDs, a label and a preference switch, default on; the
 * login flow itself comes from the superclass GenericAutologin.
 */
public final class SheratonWifiLogin extends GenericAutologin {
	public static String[] ssids = { "FREE WIFI@Sheraton", "WIFI@Sheraton" };
	
	@Override
	public final String[] getSsids() {
		return ssids;
	}
	
	@Override
	public final String getLabel(Context context) {
		return context.getResources().getString(
				R.string.ui_enable_autologin_sheratonwifi_label);
	}
	
	@Override
	public final boolean isEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("enable_sheratonwifi_autologin", true);
	}
}
