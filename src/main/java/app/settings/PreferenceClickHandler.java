/*
 * Handles clicks on three settings entries. The about entry opens a bundled, language-specific
 * asset page, and pccwfree_about opens an external page in a mapped language code. The configwifi
 * entry turns Wi-Fi on if needed and shows a dialog listing hotspots through HotspotAdapter. Other
 * keys do nothing.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.wifi.NotificationHelper;

import com.veldevia.macauwifi.MainActivity;
import com.veldevia.macauwifi.R;

import portal.autologin.HotspotAdapter;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    public final MainActivity activity;
    public PreferenceClickHandler(MainActivity _activity) {
        super();
        activity = _activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Dispatch is on the key's hash; each case re-checks with equals, so a different key with
        // a colliding hash just breaks out.
        switch (key.hashCode()) {
            case 92611469:
                if (key.equals("about")) {
                    // The asset name is built from the app_lang string resource; for example, the
                    // value hant gives about-hant.htm.
                    NotificationHelper.showAboutDialog(activity, "file:///android_asset/about-" + activity.getResources().getString(R.string.app_lang) + ".htm");
                    break;
                }
                break;
            case 465559777:
                if (key.equals("pccwfree_about")) {
                    String lang = activity.getResources().getString(R.string.app_lang);
                    // Only hant and hants are renamed, to tc and sc; any other app_lang value goes
                    // into the path unchanged.
                    if (lang.equals("hant"))
                        lang = "tc";
                    else if (lang.equals("hants"))
                        lang = "sc";
                    NotificationHelper.showAboutDialog(activity, "https://www.pccw-hkt.com/" + lang + "/Enjoy-free-Wi-Fi-access-for-HK-travelers/");

                }
                break;
            case 832553303:
                if (key.equals("configwifi")) {


                    WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // Wi-Fi is switched on only when it is off, before the hotspot dialog appears.
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }

                    LayoutInflater inflater = activity.getLayoutInflater();

                    View body = inflater.inflate(R.layout.wifihotspots, null);
                    ListView lv = body.findViewById(R.id.supported_hotspot_list);
                    lv.setAdapter(new HotspotAdapter(activity));
                    // The OK button has no listener, so pressing it only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Base_Theme_AppCompat_Dialog_MinWidth).setTitle(R.string.ui_config_wifi_label)
                            .setPositiveButton(android.R.string.ok, null)
                            .setView(body);
                    builder.create();


                    builder.show();


                }
                break;
        }
        // Returning false for every key, handled or not, leaves the click unconsumed, so the
        // Preference's default click handling still runs.
        return false;
    }
}
