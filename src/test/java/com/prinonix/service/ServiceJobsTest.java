/*
 * Tests the background jobs. These include geofence sync by alarm, the geofence table, entry to
 * and exit from geofences with the one-second rule, the fire broadcast, notifications per action
 * type, and restart on boot. Most tests start the plugin with stub data, run alarms or feed
 * positions, then compare the recorded broadcasts, stub requests, table rows, alarms and
 * notifications.
 */
package com.prinonix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.prinonix.beaconlib.TBActionUIFactory;
import com.prinonix.beaconlib.TBActivityLog;
import com.prinonix.beaconlib.TBBeaconDb;
import com.prinonix.beaconlib.TBCouponViewActivity;
import com.prinonix.beaconlib.TBSettings;
import com.prinonix.beaconlib.TBWebViewActivity;
import com.prinonix.cordova.CordovaWebViewActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends JobsTestBase {

    void start(String data) throws Exception {
        host.stub(data);
        // An empty options object starts the manager without any settings or pinned location.
        host.call("start", "[{}]");
    }

    /** A fix from the provider, which spaces them by the 5 s the code requested. */
    void fix(double lon, double lat) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        host.location(lon, lat);
    }

    String geofences() {
        StringBuilder s = new StringBuilder();
        // Reads each row as "region_id lon lat radius inside;", ordered by id. R1 in the demo data
        // gives "R1 13.405 52.52 200 0;".
        try (Cursor c = new TBBeaconDb(host.app).getReadableDatabase()
                .rawQuery("select region_id, lon, lat, radius, inside from geofences order by region_id", null)) {
            while (c.moveToNext())
                for (int i = 0; i < 5; i++) s.append(c.getString(i)).append(i < 4 ? " " : ";");
        }
        return s.toString();
    }

    void fire(String sel, String region) {
        // The selector goes in action_sel. "#msg1" and a plain "msg1" both name the action by id.
        // The parameters "a:1" travel on to the action broadcast.
        host.app.sendBroadcast(new Intent("com.prinonix.service.action.fire").putExtra("action_sel", sel)
                .putExtra("regionId", region).putExtra("parameters", "a:1"));
        host.settle();
    }

    /** Posted notifications as "title / text" to the class their tap opens. */
    Map<String, String> notifications() {
        Map<String, String> m = new HashMap<String, String>();
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // A tap intent without a component maps to "", as for an action that opens nothing.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // Keyed by title and text, so the same notification posted twice shows up only once.
            m.put(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT),
                    tap.getComponent() == null ? "" : tap.getComponent().getClassName());
        }
        return m;
    }

    @Test
    public void geofenceSyncFillsTableAndWaitsFullPeriod() throws Exception {
        start(DEMO);
        long t = System.currentTimeMillis();
        host.alarms();
        // The first sync asks from lastupdate 0 and stores both geofences with their inside flags
        // at 0. The next sync is then due a full hour later (3600000 ms).
        assertEquals(1, requests("GET /geofences?lastupdate=0 -> 200 2 geofences"));
        assertEquals("R1 13.405 52.52 200 0;R2 13.3777 52.5163 150 0;", geofences());
        assertAlarm(MapUpdater.class, 3600000, t);
        host.alarms();
        // The second run no longer asks from 0 and gets no geofences.
        assertEquals(1, requests("GET /geofences?lastupdate=1700000100000 -> 200 0 geofences"));
    }

    @Test
    public void geofenceSyncRetriesIn5sAfterMalformedOrFailedReply() throws Exception {
        start(GEO);
        put("serviceURL", host.stub.baseUrl() + "bad/");
        long t = System.currentTimeMillis();
        host.alarms();
        // "bad/" answers 200 with a body the sync cannot use, and "none/" answers 404. Both
        // reschedule the sync in 5 s, and both leave the table empty.
        assertEquals(1, requests("GET /bad/geofences?lastupdate=0 -> 200"));
        assertAlarm(MapUpdater.class, 5000, t);
        put("serviceURL", host.stub.baseUrl() + "none/");
        t = System.currentTimeMillis();
        host.alarms();
        assertEquals(1, requests("GET /none/geofences?lastupdate=0 -> 404"));
        assertAlarm(MapUpdater.class, 5000, t);
        assertEquals("", geofences());
    }

    @Test
    public void locationFixesEnterAndLeaveGeofence() throws Exception {
        start(DEMO);
        host.alarms();
        TBSettings settings = new TBSettings(host.app);
        // Accuracy stays low while far away and turns high about 1.1 km from R1, without any
        // broadcast.
        assertEquals("low", settings.get("locationAccuracy"));
        fix(13.4050, 52.5300); // 1.1 km north of R1: near, not inside
        assertEquals("high", settings.get("locationAccuracy"));
        assertEquals(Collections.emptyList(), events);

        // Entering sends entergeofence, fetches region R1 and starts tracking it.
        fix(13.4050, 52.5200);
        assertEquals(Arrays.asList("entergeofence R1"), events);
        assertEquals(1, requests("GET /regions/R1"));
        assertTrue(BeaconService.IsTrackingRegion("R1"));

        // Waits past the one-second hold so that leaving counts as an exit.
        host.waitMs(1100);
        fix(13.0, 52.0);
        // The exit broadcast is ordered, tracking stops, R1's inside flag is back to 0 and
        // accuracy drops to low.
        assertEquals(Arrays.asList("entergeofence R1", "exitgeofence R1 ordered"), events);
        assertFalse(BeaconService.IsTrackingRegion("R1"));
        assertTrue(geofences().startsWith("R1 13.405 52.52 200 0;"));
        assertEquals("low", settings.get("locationAccuracy"));
    }

    @Test
    public void crossingsWithinOneSecondAreHeldBackOrFlagged() throws Exception {
        start(GEO);
        host.alarms();
        put("serviceURL", host.stub.baseUrl() + "none/"); // the region fetch fails: R1 stays untracked
        fix(13.4050, 52.5200);
        host.waitMs(1100);
        fix(13.4050, 52.5200); // still inside and untracked: entered anew
        // Each new entry fetches the region once more. Here there are two fetches so far.
        assertEquals(2, requests("GET /none/regions/R1"));
        fix(13.4051, 52.5201); // within 1 s of that entry: flagged, the stored region is looked up instead
        assertEquals(2, requests("GET /none/regions/R1"));

        host.waitMs(1100);
        fix(13.4050, 52.5200);
        // After another 1.1 s the same position counts as a new entry, making the third fetch.
        assertEquals(3, requests("GET /none/regions/R1"));
        fix(13.0, 52.0); // left within 1 s of the entry: not exited yet
        assertEquals(Collections.emptyList(), events);
        host.waitMs(1100);
        fix(13.0, 52.0);
        // Only the second exit, more than 1 s after the entry, is sent. Entries that found no
        // region send nothing.
        assertEquals(Arrays.asList("exitgeofence R1 ordered"), events);
        assertEquals("R1 13.405 52.52 200 0;", geofences());
    }

    @Test
    public void fireCommandRunsActionBySelectorOrId() throws Exception {
        host.stub(DEMO);
        // Tracking R1 sends entergeofence R1 before anything is fired.
        track("R1", false);
        fire("#msg1", "R1");
        fire("msg1", "R1");
        // R9 is unknown, so this third fire produces no enteraction.
        fire("msg1", "R9");
        assertEquals(Arrays.asList("entergeofence R1", "enteraction msg1 ordered", "enteraction msg1 ordered"), events);
        Intent first = actions.get(0);
        // The action broadcast carries the region, the action type and the parameters passed to
        // fire.
        assertEquals("R1", first.getStringExtra("region_id"));
        assertEquals("Message", first.getStringExtra("action_type"));
        assertEquals("a:1", first.getStringExtra("parameters"));
        // msg1 fired twice still yields a single entry because of the map key, and its tap opens
        // the Cordova view.
        assertEquals(Collections.singletonMap("Demo Store / Welcome to the Demo Store", CordovaWebViewActivity.class.getName()),
                notifications());
    }

    @Test
    public void actionNotificationsPerType() throws Exception {
        host.stub(DEMO);
        track("R1", false);
        fire("web1", "R1");
        assertEquals(CordovaWebViewActivity.class.getName(), notifications().get("Demo Store / Today's offers"));
        TBActionUIFactory.setWebViewFactory(null); // as without the Cordova plugin
        // With no web view factory, web1 opens TBWebViewActivity instead. coupon1 opens the coupon
        // list. none1 posts text that opens nothing. svc1 posts nothing and makes one checkin
        // request naming the action and the region.
        for (String id : new String[] { "msg1", "web1", "coupon1", "none1", "svc1" }) fire(id, "R1");
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("Demo Store / Welcome to the Demo Store", CordovaWebViewActivity.class.getName());
        expected.put("Demo Store / Today's offers", TBWebViewActivity.class.getName());
        expected.put("Coupon / 10% off today", TBCouponViewActivity.class.getName());
        expected.put("Demo Store / See you soon", "");
        assertEquals(expected, notifications());
        assertEquals(1, requests("GET /checkin.json?"));
        assertEquals(1, requests("action=svc1"));
        assertEquals(1, requests("region=R1"));
    }

    @Test
    public void bootRestartsTrackingOnlyWhenEnabled() throws Exception {
        TBSettings settings = new TBSettings(host.app);
        // Without trackingEnabled, a boot schedules no alarm and a later position is not stored.
        host.boot();
        assertEquals(0, alarmCount());
        fix(13.4050, 52.5200);
        assertFalse(settings.containsKey("location.longitude"));

        settings.setBoolForKey("trackingEnabled", true); // as an earlier run left it
        long t = System.currentTimeMillis();
        host.boot();
        // Once enabled, a boot schedules the geofence sync in 2 s and the activity log in 5 s, and
        // positions are stored again.
        assertAlarm(MapUpdater.class, 2000, t);
        assertAlarm(TBActivityLog.class, 5000, t);
        fix(13.4050, 52.5200);
        assertEquals(13.405, settings.doubleForKey("location.longitude", 0), 1e-4);
    }
}
