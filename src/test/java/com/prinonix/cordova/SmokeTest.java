package com.prinonix.cordova;

import static org.junit.Assert.*;

import org.apache.cordova.CallbackContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void connect() throws Exception {
        CordovaWebViewActivity a = Robolectric.buildActivity(CordovaWebViewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field f = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView"); f.setAccessible(true);
        org.apache.cordova.CordovaWebView appView = (org.apache.cordova.CordovaWebView) f.get(a);
        TBBeaconPlugin p = (TBBeaconPlugin) appView.getPluginManager().getPlugin("TBBeaconPlugin");
        assertNotNull(p);
        final String[] out = new String[1];
        p.execute("connect", new org.json.JSONArray(), new CallbackContext("c1", appView) {
            @Override public void sendPluginResult(org.apache.cordova.PluginResult r) { out[0] = r.getMessage(); }
        });
        assertEquals("{\"isStarted\":false}", out[0]);
    }
}
