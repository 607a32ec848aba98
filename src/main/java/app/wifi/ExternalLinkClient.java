/*
 * Makes a WebView open links in another app: each URL the page navigates to is sent out as an
 * ACTION_VIEW intent instead of being loaded in place.
 */
package app.wifi;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldevia.macauwifi.MainActivity;

public final class ExternalLinkClient extends WebViewClient {

    public final Activity activity;

    public ExternalLinkClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(request.getUrl()));
        // Returning true tells the WebView that the load was handled, so it stays on the current
        // page.
        return true;
    }
}
