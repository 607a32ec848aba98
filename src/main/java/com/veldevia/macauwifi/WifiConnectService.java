/*
 * Runs captive-portal login for the current wifi network from wakeful intents. attemptLogin loops
 * up to a retry count set in preferences. Each pass reads the SSID and stops if it is unknown or
 * the receiver reports a disconnect. It then picks an AutoLoginProvider for the SSID, probes
 * reachability, and either confirms access or logs in through the provider and GenericAutologin.
 * handleIntent sends a null action to a login attempt, ".reconnect" to a provider reset plus fresh
 * login, and ".recheck" to a report-mode attempt. Both named actions are deferred while the device
 * is idle.
 */
package com.veldevia.macauwifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.activity.AppHelper;

import com.veldevia.macauwifi.util.WakefulIntentService;

import net.jalvovia.HttpResponse;
import net.jalvovia.HttpHelper;

import portal.autologin.AutoLoginProvider;
import portal.autologin.GenericAutologin;

import app.wifi.NotificationHelper;
import app.wifi.SsidFileCleaner;
import app.wifi.WifiNetworkHelper;

public class WifiConnectService extends WakefulIntentService {
    /**
     * isReport is true for rechecks. When access already works, the existing notification is left
     * alone and no success notification is shown.
     */
    public final void attemptLogin(boolean isReport) {
        Resources resources;
        HttpResponse response;
        int maxretryconnecttimes;
        String prefString;
        SharedPreferences sp;
        Intent intent;
        String title;
        String message;
        NotificationManager notificationManager;
        int autoLoginRemainTime;
        resources = getResources();
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        response = null;
        // The default of 10 stands when the preference is missing or not an integer. A value of 0
        // or less skips the loop and goes straight to the final response check.
        maxretryconnecttimes = 10;
        try
        {
            prefString = sp.getString("maxretryconnecttimes", null);

            if(prefString != null) {
                maxretryconnecttimes = Integer.parseInt(prefString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        SharedPreferences detectPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // The detection method defaults to 1 and is passed unchanged to HttpHelper.isConnected.
        int internetdetectmethod = 1;
        try
        {
            prefString = detectPrefs.getString("internetdetectmethod", null);

            if (prefString != null) {
                internetdetectmethod = Integer.parseInt(prefString);
            }
        }
        catch (NumberFormatException e)
        {
        }
        // Blank SSIDs return before the comparison below, so the first pass always replaces this
        // placeholder with the real SSID.
        String ssid = "   ";
        boolean reachable = true;
        // Ensures notification id 1 is posted at most once across retries, and tells the early
        // exits whether there is one to cancel.
        boolean progressShown = false;

        for (int attempt = 1; attempt <= maxretryconnecttimes; attempt++) {

            String[] ss = WifiNetworkHelper.getWifiSsidAndBssid(this.getApplicationContext());
            // Null, "0x" and the platform's "<unknown ssid>" all mean no SSID is readable. The
            // attempt ends at once without any notification.
            boolean unknown_ssid = ss[0] == null || ss[0].equals("0x");
            if (!unknown_ssid) {
                unknown_ssid = ss[0].equals("<unknown ssid>");
            }

            if (unknown_ssid) {
                return;
            }

            if (ss[0].trim().equals("")) {
                return;
            }

            String currentSsid = ss[0];
            if (!ss[0].equals(ssid)) {
                ssid = currentSsid;
            }

            // Stops if the receiver has since recorded a disconnect, so login does not continue on
            // a dropped network.
            if (!WifiConnectReceiver.isConnected(this.getApplicationContext())) {
                return;
            }

            AutoLoginProvider provider = AppHelper.providerFor(ssid);
            WifiNetworkHelper.bindToWifiNetwork(getApplicationContext());

            // Probe up to three times; any 2xx answer means requests get through
            int statusCode = HttpHelper.get("http://detectportal.firefox.com/success.txt").statusCode;
            if ((statusCode >= 200) && (statusCode < 300)) {
                reachable = true;
            } else {
                statusCode = HttpHelper.get("http://detectportal.firefox.com/success.txt").statusCode;
                if ((statusCode >= 200) && (statusCode < 300)) {
                    reachable = true;
                } else {
                    statusCode = HttpHelper.get("http://detectportal.firefox.com/success.txt").statusCode;
                    reachable = (statusCode >= 200) && (statusCode < 300);
                }
            }

            // With no 2xx answer after three probes, this pass skips login entirely and sleeps
            // before the next attempt.
            if (reachable) {
                // When HttpHelper.isConnected already reports access for the chosen method, no
                // login is attempted.
                if (HttpHelper.isConnected(internetdetectmethod)) {
                    if (!isReport) {
                        NotificationHelper.cancelNotification(this.getApplicationContext());
                    }

                    SsidFileCleaner.deleteSsidFiles(getApplicationContext());

                    // Provider-specific networks get a scheduled recheck and, outside report mode,
                    // a success notification naming the SSID. The generic provider gets neither.
                    if (!(provider instanceof GenericAutologin)) {
                        NotificationHelper.scheduleRecheck(getApplicationContext());
                        if (!isReport) {
                            NotificationHelper.showNotification(getApplicationContext(), false,
                                    resources.getString(R.string.notif_login_success_title, ssid),
                                    resources.getString(R.string.notif_login_success_desc, ssid));
                        }
                    }
                    return;
                }

                // A disabled provider ends the attempt. Both branches behave the same, cancelling
                // the progress notification only if this call posted it.
                if (!provider.isEnabled(getApplicationContext())) {
                    if (provider instanceof GenericAutologin) {
                        if (progressShown) {
                            NotificationHelper.cancelNotification(getApplicationContext());
                        }

                        return;
                    } else {
                        if (progressShown) {
                            NotificationHelper.cancelNotification(getApplicationContext());
                        }
                        return;
                    }
                } else if (!progressShown) {
                    // The first pass that needs a login posts notification id 1, which opens
                    // MainActivity when tapped.
                    intent = new Intent(this.getApplicationContext(), MainActivity.class);
                    Context applicationContext = this.getApplicationContext();
                    title = resources.getString(R.string.notif_login_title, ssid);
                    message = resources.getString(R.string.notif_login_message, ssid);
                    notificationManager = (NotificationManager) applicationContext.getSystemService(NOTIFICATION_SERVICE);
                    Notification notification = NotificationHelper.buildNotification(applicationContext, false, false, title, message, intent);
                    notificationManager.notify(1, notification);
                    progressShown = true;
                }




                // response is null on the first login pass, so the provider's own login runs. On
                // later passes, a generic provider continues from the previous portal response
                // instead.
                if (provider instanceof GenericAutologin && response != null) {
                    response = GenericAutologin.loginPortal(getApplicationContext(), response);
                } else {
                    response = provider.login(getApplicationContext());
                }

                // If the first login did not give access, GenericAutologin gets a second try using
                // the response just returned.
                if (!HttpHelper.isConnected(internetdetectmethod)) {
                    response = GenericAutologin.loginPortal(getApplicationContext(), response);



                }
                if (HttpHelper.isConnected(internetdetectmethod)) {

                    ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).reportNetworkConnectivity(WifiNetworkHelper.boundNetwork, true);

                    // Both 999 checks are exact matches. A status of 999 skips the notification,
                    // and a threshold of 999 shows the plain success text instead of a remaining
                    // time.
                    if (response.statusCode != 999) {
                        autoLoginRemainTime = provider.getThreshold(response.body);
                        if (autoLoginRemainTime != 999) {
                            // The reconnect is scheduled at the remaining time plus one, so a
                            // threshold of 30 schedules 31 and shows 30 in the message.
                            NotificationHelper.scheduleReconnect(getApplicationContext(), autoLoginRemainTime + 1);
                            NotificationHelper.showNotification(getApplicationContext(), true, resources.getString(R.string.notif_login_success_title, ssid), resources.getString(R.string.notif_remain_time_min, autoLoginRemainTime));
                        } else {
                            NotificationHelper.showNotification(getApplicationContext(), true, resources.getString(R.string.notif_login_success_title, ssid), resources.getString(R.string.notif_login_success_desc, ssid));
                        }
                    }

                    NotificationHelper.scheduleRecheck(getApplicationContext());
                    SsidFileCleaner.deleteSsidFiles(getApplicationContext());
                    return;
                }
            }



            try {
                // Waits two seconds between passes. An interrupt only cuts the wait short, and the
                // loop continues.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

        }

        // Reached once the retries run out. If no login response was ever recorded, a single GET
        // supplies a body to test.
        if (response == null) {
            response = HttpHelper.get("http://www.thinkdifferent.us");
        }

        // A 200 with that exact page, or a body of "success", counts as success and shows nothing.
        // Anything else shows the failure notification, whose plural form is chosen by the retry
        // count.
        if (response.statusCode == 200 && "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>".equals(response.body)) {
        } else if ("success".equals(response.body)) {
        } else {
            NotificationHelper.showNotification(getApplicationContext(), true, resources.getString(R.string.notif_login_fail_title),
                    resources.getQuantityString(R.plurals.notif_login_fail_desc, maxretryconnecttimes, ssid, maxretryconnecttimes));
        }


    }

    @Override
    public final void handleIntent(Intent intent) {
        String action = intent.getAction();

        // WifiConnectReceiver.handleConnect starts this service with an intent that has no action,
        // so that path lands here.
        if (action == null) {
            this.attemptLogin(false);
            return;
        }

        // Actions are prefixed with the package name, so only intents built with this app's
        // package name match.
        if (action.equals(this.getPackageName() + ".reconnect")) {
            PowerManager powerManager = (PowerManager) this.getApplicationContext().getSystemService(POWER_SERVICE);
            boolean isDeviceIdleMode = powerManager.isDeviceIdleMode();
            
            // In device idle mode the reconnect is rescheduled with the value 3 instead of running
            // now.
            if (isDeviceIdleMode) {
                NotificationHelper.scheduleReconnect(this.getApplicationContext(), 3);
            } else {
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
                boolean isWifiEnabled = wifiManager.isWifiEnabled();

                if (isWifiEnabled) {
                    String[] ssid_bssid = WifiNetworkHelper.getWifiSsidAndBssid(this.getApplicationContext());
                    boolean networkError = false;
                    // The same unknown-SSID tests as in attemptLogin, without the blank check.
                    if (ssid_bssid[0] == null || ssid_bssid[0].equals("0x")) {
                        networkError = true;
                    }else if (ssid_bssid[0].equals("<unknown ssid>")) {
                        networkError = true;
                    }

                    if (networkError) {
                        return;
                    }

                    WifiNetworkHelper.bindToWifiNetwork(this.getApplicationContext());
                    AutoLoginProvider autoLoginProvider = AppHelper.providerFor(ssid_bssid[0]);

                    // Generic-provider networks are not reset or logged in here. Others call
                    // onReset, wait two seconds, then log in again.
                    if (!(autoLoginProvider instanceof GenericAutologin)) {
                        autoLoginProvider.onReset();

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }

                        this.attemptLogin(false);
                    }
                }
                
            }
            
            return;
        }

        if (action.equals(this.getPackageName() + ".recheck")) {
            PowerManager powerManager = (PowerManager) this.getApplicationContext().getSystemService(POWER_SERVICE);
            boolean isDeviceIdleMode = powerManager.isDeviceIdleMode();

            // While idle, the recheck is only rescheduled. Otherwise it runs attemptLogin in
            // report mode.
            if (isDeviceIdleMode) {
                NotificationHelper.scheduleRecheck(this.getApplicationContext());
            } else {
                this.attemptLogin(true);
                return;
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The notification is cleared only when the stored state says disconnected, so a login
        // result stays visible while still connected.
        if (!WifiConnectReceiver.isConnected(this.getApplicationContext())) {
            NotificationHelper.cancelNotification(this.getApplicationContext());
        }

        super.onDestroy();
    }
}
