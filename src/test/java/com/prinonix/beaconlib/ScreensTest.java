/*
 * Drives the coupon list and web view activities under Robolectric. Actions saved to the database
 * appear as rows of the list, and a row click opens TBWebViewActivity with that action's extras.
 * The web view loads data, a URL or a default page depending on requestURL. Pausing it broadcasts
 * a close, with an exit transition taken from the action's params.
 */
package com.prinonix.beaconlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prinonix.examples.PluginHost;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    PluginHost host;

    @Before public void setUp() throws Exception { host = new PluginHost(); }

    @After public void tearDown() { host.close(); }

    @Test public void couponListShowsCouponsAndOpensDetails() throws Exception {
        ActionQueueTest.saveActions(host, "R1",
                "{'id':'c1','name':'Ten','typename':'Coupon','message_url':'http://127.0.0.1/c1.html'}",
                "{'id':'c2','name':'Img','typename':'WebView','message_url':'http://127.0.0.1/c2.html',"
                        + "'parameters':'coupon_image:http://127.0.0.1/c2.png'}",
                "{'id':'m1','name':'Hello','typename':'Message','message_url':''}",
                "{'id':'c3','name':'Stored','typename':'Coupon','message_url':'<html><img src=\\'c3.png\\'></html>'}");
        TBCouponViewActivity list = (TBCouponViewActivity) host.startActivity(new Intent(host.app, TBCouponViewActivity.class));

        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < list.listAdapter.getCount(); i++) {
            TBAction coupon = (TBAction) list.listAdapter.getItem(i);
            shown.add(coupon.getObjectId());
            // a rewritten coupon's stored HTML is given to its row as data
            WebView row = ((TBCouponViewActivity.CouponView) list.listAdapter.getView(i, null, list.couponList)).webview;
            if (coupon.getObjectId().equals("c3"))
                assertEquals(coupon.getSetting("message_url"), shadowOf(row).getLastLoadData().data);
        }
        assertEquals("[c1, c2, c3]", shown.toString());
        TBAction first = (TBAction) list.listAdapter.getItem(0);
        // Clicking the first row opens details; settle lets the new activity start before
        // host.front is read.
        list.couponList.getChildAt(0).performClick();
        host.settle();
        assertTrue(host.front() instanceof TBWebViewActivity);
        Intent details = host.front().getIntent();
        assertEquals(first.getObjectId(), details.getStringExtra("action_id"));
        // Opened from the list, the details screen gets an empty region id.
        assertEquals("", details.getStringExtra("region_id"));
        assertEquals(first.getSetting("message_url"), details.getStringExtra("requestURL"));
    }

    WebView show(String url) throws Exception {
        Intent intent = new Intent(host.app, TBWebViewActivity.class).putExtra("requestURL", url);
        TBWebViewActivity a = (TBWebViewActivity) host.startActivity(intent);
        // The WebView is the first child of the activity's content root.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void webViewShowsHtmlUrlOrDefaultPage() throws Exception {
        String html = "<html><body>Hi</body></html>";
        // HTML text goes through loadDataWithBaseURL, an http URL through loadUrl, and an empty
        // string falls back to the app's www/index.html asset.
        assertEquals(html, shadowOf(show(html)).getLastLoadDataWithBaseURL().data);
        assertEquals("http://127.0.0.1/p.html", shadowOf(show("http://127.0.0.1/p.html")).getLastLoadedUrl());
        assertEquals("file:///android_asset/www/index.html", shadowOf(show("")).getLastLoadedUrl());
    }

    ActivityController<TBWebViewActivity> paused(String params) {
        Intent intent = new Intent(host.app, TBWebViewActivity.class).putExtra("action_id", "w1").putExtra("params", params);
        // setup runs create, start and resume, and then pause triggers the close broadcast.
        return Robolectric.buildActivity(TBWebViewActivity.class, intent).setup().pause();
    }

    @Test public void webViewSendsCloseOnPauseWithItsTransition() {
        ActivityController<TBWebViewActivity> screen = paused("hide_transition:abc_fade_out");
        Intent close = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if (i.getAction().equals("com.prinonix.service.action.close")) close = i;
        assertEquals("w1", close.getStringExtra("actionId"));
        // The close reports the action id and closeButton "c".
        assertEquals("c", close.getStringExtra("closeButton"));
        // hide_transition names an anim resource, which becomes the pending exit animation.
        assertEquals(R.anim.abc_fade_out, shadowOf(screen.get()).getPendingTransitionExitAnimationResourceId());

        // The default is read from an activity that never paused. Both missing params and an
        // unknown animation name must leave that default unchanged.
        int dflt = shadowOf(Robolectric.buildActivity(TBWebViewActivity.class).get()).getPendingTransitionExitAnimationResourceId();
        assertEquals(dflt, shadowOf(paused(null).get()).getPendingTransitionExitAnimationResourceId());
        assertEquals(dflt, shadowOf(paused("hide_transition:nosuchanim").get()).getPendingTransitionExitAnimationResourceId());
    }
}
