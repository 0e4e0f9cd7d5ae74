/*
 * Shows a Cordova web view for a beacon action. onCreate reads the region, action, URL and
 * parameters from the launching intent and registers TBBeaconPlugin if it is absent. It then loads
 * the URL, or the bundled start page when none is given. Each pause broadcasts a close event that
 * carries the action id and close button value.
 */
package com.prinonix.cordova;

import android.content.Intent;
import android.os.Bundle;

import com.prinonix.beaconlib.TBWebViewParameters;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;

public class CordovaWebViewActivity extends CordovaActivity {

    private String regionId;
    private String actionId;
    private String url;
    private String closeButton = "c";
    private TBWebViewParameters parameters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appView is used only after init has run.
        super.init();
        CordovaWebViewEngine cwe = appView.getEngine();
        cwe.getCordovaWebView();
        cwe.getView();

        Intent intent = getIntent();
        regionId = intent.getStringExtra("region_id");
        actionId = intent.getStringExtra("action_id");
        url      = intent.getStringExtra("requestURL");
        // A null or empty URL falls back to the bundled asset page.
        if (url == null || url.length() == 0) {
            url = "file:///android_asset/www/index.html";
        }
        parameters = new TBWebViewParameters(intent.getStringExtra("params"), this);

        // add TBBeaconPlugin if it doesn't already exist
        if (appView.getPluginManager().getPlugin("TBBeaconPlugin") == null) {
            appView.getPluginManager().addService(new PluginEntry("TBBeaconPlugin","com.prinonix.cordova.TBBeaconPlugin", true));
        }

        setLayout();
        homeAction();
    }

    private void setLayout() {
    }

    private void closeAction(String button) {
        closeButton = button;
        onBackPressed();
    }

    private boolean isHTML() {
        return (url.contains("<"));
    }

    private void homeAction() {
        super.loadUrl(url);
    }

    /**
     * Runs on every pause, not only when closing, so the close broadcast can be sent more than
     * once; closeButton keeps its initial value unless it has been changed.
     */
    @Override
    public void onPause() {
        parameters.setHideTransition();
        super.onPause();

        Intent intent = new Intent("com.prinonix.service.action.close");
        intent.putExtra("actionId", actionId);
        intent.putExtra("closeButton", closeButton);
        sendBroadcast(intent);
    }
}
