package com.veldevia.macauwifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class NotifyActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify);
        WebView view = findViewById(R.id.notifyview);
        Intent intent = getIntent();
        // Renders the page carried in the "html" extra. No base URL is given.
        view.loadDataWithBaseURL(null, intent.getStringExtra("html"), "text/html", "UTF-8", null);
    }
}
