package com.prinonix.beaconlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web view action's page: the requestURL extra as HTML text or as a URL.
 */
public class TBWebViewActivity extends Activity {
    private String actionId;
    private String closeButton = "c";
    private TBWebViewParameters parameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        Intent intent = getIntent();
        actionId = intent.getStringExtra("action_id");
        String url = intent.getStringExtra("requestURL");
        // A missing or empty requestURL falls back to the bundled www/index.html.
        if (url == null || url.length() == 0)
            url = "file:///android_asset/www/index.html";
        parameters = new TBWebViewParameters(intent.getStringExtra("params"), this);
        if (url.contains("<"))
            webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        else
            webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        parameters.setHideTransition();
        super.onPause();
        Intent intent = new Intent("com.prinonix.service.action.close");
        intent.putExtra("actionId", actionId);
        intent.putExtra("closeButton", closeButton);
        sendBroadcast(intent);
    }
}
