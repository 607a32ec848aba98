/*
 * Drives MainActivity's settings screen under Robolectric. It covers the about and hotspot
 * dialogs, configuring a hotspot, the location permission flow while auto-login is on, the
 * background of a nested screen, and NotifyActivity showing passed HTML.
 */
package com.veldevia.macauwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    Application app;
    MainActivity activity;

    /**
     * Each test starts from a freshly launched activity with auto-login left unset.
     */
    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Clicks a preference through the activity's shared listener, returns the dialog it opened,
     * and checks that the dialog uses the min-width AppCompat dialog theme.
     */
    AlertDialog clickFor(String key) {
        activity.preferenceClickListener.onPreferenceClick(activity.findPreference(key));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(R.style.Base_Theme_AppCompat_Dialog_MinWidth, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
        return dialog;
    }

    @Test
    public void aboutShowsTheLocalPageAndOpensLinksOutside() throws Exception {
        WebView page = clickFor("about").findViewById(R.id.about_content);
        // The about page is loaded from the bundled asset about-en.htm.
        assertEquals("file:///android_asset/about-en.htm", shadowOf(page).getLastLoadedUrl());
        try (InputStream about = app.getAssets().open("about-en.htm")) {
            // The asset exists and starts with a nonzero byte, since read returns -1 on an empty
            // stream.
            assertTrue(about.read() > 0);
        }
        // A hand-built request for an external link, clicked in the main frame.
        WebResourceRequest link = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.org/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // The client reports the link handled, so the WebView does not load it; instead an
        // ACTION_VIEW intent for the URL is started.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/", opened.getDataString());

        WebView pccw = clickFor("pccwfree_about").findViewById(R.id.about_content);
        // The pccwfree_about item loads a remote page instead of an asset.
        assertEquals("https://www.pccw-hkt.com/en/Enjoy-free-Wi-Fi-access-for-HK-travelers/", shadowOf(pccw).getLastLoadedUrl());
    }

    @Test
    public void configWifiListsTheHotspotsAndAddsOne() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first, so the assertion below shows that opening the dialog turns
        // it on.
        wifi.setWifiEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiConfiguration known = new WifiConfiguration();
        // Configured SSIDs are stored in quotes, which is why CCM-Guest and wifigo are written
        // that way.
        known.SSID = "\"CCM-Guest\"";
        wifi.addNetwork(known);

        ListView list = clickFor("configwifi").findViewById(R.id.supported_hotspot_list);
        assertTrue(wifi.isWifiEnabled());
        // The dialog lists 19 hotspots.
        assertEquals(19, list.getAdapter().getCount());
        TextView wifigo = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("FreeWiFi.MO by WiFiGO", wifigo.getText().toString());
        // The compound drawable at index 2 is the one at the end of the row: ic_error marks a
        // hotspot not yet configured, and ic_done marks CCM-Guest at row 4, which is configured.
        assertEquals(R.drawable.ic_error, shadowOf(wifigo.getCompoundDrawables()[2]).getCreatedFromResId());
        TextView ccm = (TextView) list.getAdapter().getView(4, null, list);
        assertEquals(R.drawable.ic_done, shadowOf(ccm.getCompoundDrawables()[2]).getCreatedFromResId());

        // Clicking a row adds the network, switches its icon to ic_done and shows the success
        // toast.
        wifigo.performClick();
        assertEquals(R.drawable.ic_done, shadowOf(wifigo.getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(app.getString(R.string.ui_configureok), ShadowToast.getTextOfLatestToast());
        boolean added = false;
        for (WifiConfiguration network : wifi.getConfiguredNetworks())
            added |= network.SSID.equals("\"wifigo\"");
        assertTrue(added);

        // From here on addNetwork fails, so the airport row at index 2 keeps ic_error and the
        // failure toast appears.
        shadowOf(wifi).setAddNetworkFailure();
        TextView airport = (TextView) list.getAdapter().getView(2, null, list);
        airport.performClick();
        assertEquals(R.drawable.ic_error, shadowOf(airport.getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(app.getString(R.string.ui_configurefail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationIsAskedAtLaunchWhileAutoLoginIsOn() {
        // With auto-login unset, launch asks for no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_autologin", true).commit();
        MainActivity asking = Robolectric.setupActivity(MainActivity.class);
        // With auto-login on, launch asks for location with request code 10.
        assertEquals(10, shadowOf(asking).getLastRequestedPermission().requestCode);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // When a rationale should be shown, launch shows the rationale dialog instead of asking.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_location_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button, which then makes the request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, shadowOf(controller.get()).getLastRequestedPermission().requestCode);

        // The -1 result means denied; the dialog that follows opens this app's details page in
        // system settings.
        asking.onRequestPermissionsResult(10, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { -1 });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(asking).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.veldevia.macauwifi", details.getDataString());
    }

    @Test
    public void aNestedScreenOpensWithThisWindowsBackground() {
        ColorDrawable background = new ColorDrawable(0xff123456);
        // A distinct colour makes it visible whether the nested screen reuses this window's
        // background.
        activity.getWindow().getDecorView().setBackground(background);
        PreferenceScreen hotspots = (PreferenceScreen) activity.findPreference("hotspots");
        hotspots.performClick(activity.getPreferenceScreen());
        View nested = hotspots.getDialog().getWindow().getDecorView();
        // The nested screen's dialog gets its own drawable object carrying the same colour, not
        // the activity's instance.
        assertNotSame(background, nested.getBackground());
        assertEquals(0xff123456, ((ColorDrawable) nested.getBackground()).getColor());
    }

    @Test
    public void notifyActivityShowsTheGivenPage() {
        // The HTML travels in the "html" extra, and NotifyActivity loads it into its WebView with
        // loadDataWithBaseURL.
        Intent intent = new Intent(app, NotifyActivity.class).putExtra("html", "<p>portal said no</p>");
        NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, intent).setup().get();
        WebView view = notify.findViewById(R.id.notifyview);
        assertEquals("<p>portal said no</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }
}
