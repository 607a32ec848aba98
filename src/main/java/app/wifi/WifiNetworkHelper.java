/*
 * Reads the SSID and BSSID of the current Wi-Fi connection and binds the whole process to a Wi-Fi
 * network. The network that was bound is kept in a shared static field.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiNetworkHelper {

    /**
     * Stays null until bindToWifiNetwork finds a Wi-Fi network, and keeps the last one bound after
     * that.
     */
    public static Network boundNetwork;

    public static String[] getWifiSsidAndBssid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info.getSSID();
        // The platform reports SSIDs in double quotes, for example "\"Cafe\"", which becomes Cafe
        // here. Unquoted values are returned as they are.
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return new String[]{ssid, info.getBSSID()};
    }

    public static void bindToWifiNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // Only the first network with Wi-Fi transport is used; after binding, the process's
            // sockets go through it.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectivityManager.bindProcessToNetwork(network);
                boundNetwork = network;
                break;
            }
        }
    }
}
