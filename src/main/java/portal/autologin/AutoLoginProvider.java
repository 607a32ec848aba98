/*
 * Defines the base for per-network captive portal login handlers. Each subclass supplies its
 * SSIDs, a label, an enabled check and a login request. The shared refreshConfigured compares
 * those SSIDs with the device's saved Wi-Fi networks and stores the result as a drawable id in
 * signalIcon, which callers read to show status.
 */
package portal.autologin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.veldevia.macauwifi.R;

import net.jalvovia.HttpResponse;

import java.util.Iterator;
import java.util.List;

public abstract class AutoLoginProvider {
	/**
	 * Integer.MIN_VALUE means the saved-network check has not run yet; after refreshConfigured
	 * this holds the done or the error drawable id.
	 */
	public int signalIcon = Integer.MIN_VALUE;
	
	public abstract String[] getSsids();
	
	/**
	 * Default of 999 for any body; some subclasses override it with 60 or 20.
	 */
	public int getThreshold(String body) {
		return 999;
	}
	
	public abstract String getLabel(Context context);

	// Shows whether any of the provider's SSIDs is among the configured networks
	public final void refreshConfigured(Context context) {
		boolean found = false;
		String[] ssids = getSsids();
		if (ssids != null) {
			for (String ssid : ssids) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// Without fine location permission the saved list is never read, so found stays
				// false and the error icon is stored.
				if (context.checkPermission(
						Manifest.permission.ACCESS_FINE_LOCATION,
						Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
					List<WifiConfiguration> list = wifiManager
							.getConfiguredNetworks();
					if (list != null) {
						Iterator<WifiConfiguration> iter = list.iterator();
						while (iter.hasNext()) {
							String s = iter.next().SSID;
							if (s != null) {
								// Saved SSIDs are wrapped in double quotes, so "KW-OPD" with
								// quotes becomes KW-OPD before the case-sensitive equals; an
								// unquoted SSID is compared as is.
								if (s.startsWith("\"") && s.endsWith("\"")) {
									s = s.substring(1, s.length() - 1);
								}
								if (ssid.equals(s)) {
									found = true;
									break;
								}
							}
						}
					}
				}

				if (found) {
					break;
				}
			}
		}
		if (found) {
			signalIcon = R.drawable.ic_done;
		} else {
			signalIcon = R.drawable.ic_error;
		}
	}

	public abstract boolean isEnabled(Context context);
	public abstract HttpResponse login(Context context);
	
	public void onReset() {
	}
}
