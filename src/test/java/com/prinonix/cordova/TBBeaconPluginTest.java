/*
 * Drives the Cordova plugin end to end under Robolectric through a PluginHost. The host starts the
 * app, serves a stub data file, records every callback line, and feeds in locations, scans, alarms
 * and taps. Each test calls an action by name with a JSON argument array, keeps the callback id
 * that host.call returns, then reads either that callback's last reply or all of its OK event
 * lines. The helpers build on each other: startAndEnterStore puts the device inside geofence R1,
 * and switchOn then makes one of R1's beacons visible. State lives in the host and in the
 * TBBeaconManager instance, so every test gets a new host and closes it afterwards.
 */
package com.prinonix.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.prinonix.beaconlib.R;
import com.prinonix.beaconlib.TBBeaconManager;
import com.prinonix.beaconlib.TBRegion;
import com.prinonix.examples.PluginHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TBBeaconPluginTest {
    /**
     * The centre of geofence R1 in the demo data. Longitude comes first to match the argument
     * order of host.location(lon, lat).
     */
    static final double STORE_LON = 13.4050, STORE_LAT = 52.5200;
    /**
     * A new host is created for each test, so recorded lines, settings and manager state do not
     * carry over from one test to the next.
     */
    PluginHost host;

    /**
     * startApp runs before any host.call so the plugin has an app to act on.
     */
    @Before public void setUp() throws Exception { host = new PluginHost(); host.startApp(); }
    @After public void tearDown() { host.close(); }

    /** The last reply to a call, as "STATUS message". */
    String reply(String cb) {
        // Keeps the last matching line, so a callback that answered more than once yields its
        // latest answer. For cb "c3", the line "c3 OK \"OK\"" gives "OK \"OK\"". With no match it
        // returns null, and json() then throws.
        String last = null;
        // host.lines is a shared list, so it is read while holding its lock.
        synchronized (host.lines) {
            for (String l : host.lines) if (l.startsWith(cb + " ")) last = l.substring(cb.length() + 1);
        }
        return last;
    }

    List<String> events(String cb) {
        // Collects only OK lines and keeps each one whole, prefix included. The size is the number
        // of deliveries to a hook, and ERROR replies are never counted.
        List<String> found = new ArrayList<String>();
        synchronized (host.lines) {
            for (String l : host.lines) if (l.startsWith(cb + " OK ")) found.add(l);
        }
        return found;
    }

    JSONObject json(String cb) throws Exception {
        // Strips the leading "OK " and parses the rest as an object. An ERROR reply, or a reply
        // that is not an object, throws instead.
        return new JSONObject(reply(cb).substring("OK ".length()));
    }

    void startAndEnterStore() throws Exception {
        // Loads the demo data, starts the manager, and runs the due alarms so the geofence table
        // is filled before the device is placed at the store.
        host.stub("examples/demo-data.json");
        host.call("start", "[]");
        host.alarms();
        host.location(STORE_LON, STORE_LAT);
    }

    void switchOn(String beaconId) {
        TBBeaconManager manager = TBBeaconManager.getInstance(host.app);
        // The beacon is looked up in R1, so R1 must already be known, which startAndEnterStore
        // ensures.
        TBRegion region = manager.getRegion("R1");
        // Hands the simulator one beacon paired with the one value -75, then settles the host so
        // the queued work runs.
        manager.setBeaconSimulator(Collections.singletonList(region.getBeaconWithId(beaconId)),
                Collections.<Number>singletonList(-75), region);
        host.settle();
    }

    double lastLongitude() throws Exception {
        return json(host.call("getLastLocation", "[]")).getJSONObject("location").getDouble("longitude");
    }

    boolean dialogShown(String message) {
        // The message passes through String.valueOf, so a dialog with no message becomes "null"
        // and never matches.
        for (Dialog d : ShadowAlertDialog.getShownDialogs())
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return true;
        return false;
    }

    List<String> notifications() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<String>();
        // Each notification contributes its EXTRA_TEXT. A notification without text shows up as
        // "null".
        for (Notification n : shadowOf(nm).getAllNotifications())
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return texts;
    }

    @Test
    public void startAndStopAsConnectReports() throws Exception {
        // Before start, connect reports the manager as not started.
        assertEquals("OK {\"isStarted\":false}", reply(host.call("connect", "[]")));
        host.stub("examples/demo-data.json");
        // Each key of the start options object becomes a setting. The number 3 is read back as the
        // string "3".
        assertEquals("OK \"OK\"", reply(host.call("start", "[{\"appVersion\":\"1.0\",\"retries\":3}]")));
        assertEquals("OK \"1.0\"", reply(host.call("getSetting", "[\"appVersion\"]")));
        assertEquals("OK \"3\"", reply(host.call("getSetting", "[\"retries\"]")));
        // Starting registers exactly one device with the stub server.
        assertEquals(1, host.stub.devices.size());
        assertFalse(TBBeaconManager.getInstance(host.app).isStopped());
        assertEquals("OK {\"isStarted\":true}", reply(host.call("connect", "[]")));
        // A second start is refused while the manager is running.
        assertEquals("ERROR \"Beacon manager can not be started because it is not stopped\"",
                reply(host.call("start", "[]")));

        // After stop, connect reports not started again.
        assertEquals("OK \"OK\"", reply(host.call("stop", "[]")));
        assertEquals("OK {\"isStarted\":false}", reply(host.call("connect", "[]")));
    }

    @Test
    public void startWithCoordinatesFixesTheReportedLocation() throws Exception {
        host.stub("examples/demo-data.json");
        // Coordinates passed to start pin the reported point, so a later position at the store
        // still reads longitude 13.3777.
        host.call("start", "[{\"longitude\":13.3777,\"latitude\":52.5163}]");
        host.location(STORE_LON, STORE_LAT);
        assertEquals(13.3777, lastLongitude(), 1e-4);
    }

    @Test
    public void putSettingAndGetSetting() throws Exception {
        assertEquals("OK \"OK\"", reply(host.call("putSetting", "[\"appId\",\"demo-app\"]")));
        assertEquals("OK \"demo-app\"", reply(host.call("getSetting", "[\"appId\"]")));
        // A name that was never stored gives an error, not an empty value.
        assertEquals("ERROR \"Unknown setting.\"", reply(host.call("getSetting", "[\"nosuchsetting\"]")));
    }

    /** Fails until putSetting checks that both arguments are present (see the report). */
    @Test
    public void putSettingWithoutValueIsRejected() throws Exception {
        // Stores a value first, so the check below can show that a call missing its value leaves
        // that value untouched.
        host.call("putSetting", "[\"appId\",\"demo-app\"]");
        assertEquals("ERROR \"Argument missing error.\"", reply(host.call("putSetting", "[\"appId\"]")));
        assertEquals("OK \"demo-app\"", reply(host.call("getSetting", "[\"appId\"]")));
    }

    @Test
    public void geofenceHooksMatchByNameAndStopAfterUnhook() throws Exception {
        // Four hooks on the same event: the exact name, the prefix "Demo*", another prefix, and
        // "#R2", which selects by region id. Only the first two fit R1, "Demo Store".
        String exact = host.call("hookEvent", "[\"enterGeofence\",\"Demo Store\"]");
        String prefix = host.call("hookEvent", "[\"enterGeofence\",\"Demo*\"]");
        String otherName = host.call("hookEvent", "[\"enterGeofence\",\"Cafe*\"]");
        String otherId = host.call("hookEvent", "[\"enterGeofence\",\"#R2\"]");
        startAndEnterStore();
        assertEquals(1, events(exact).size());
        assertTrue(events(exact).get(0).contains("\"name\":\"Demo Store\""));
        assertEquals(1, events(prefix).size());
        assertTrue(events(otherName).isEmpty());
        assertTrue(events(otherId).isEmpty());

        // Unhooking needs the same event and key used when hooking. The second attempt finds
        // nothing to remove.
        assertEquals("OK \"OK\"", reply(host.call("unhookEvent", "[\"enterGeofence\",\"Demo Store\"]")));
        assertEquals("ERROR \"Key not found\"", reply(host.call("unhookEvent", "[\"enterGeofence\",\"Demo Store\"]")));
        // leave the geofence and come back (a crossing counts after a second)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // (1.0, 10.0) lies far outside every geofence. The clock moves on 2 s before each crossing
        // so that each one counts.
        host.location(1.0, 10.0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        host.location(STORE_LON, STORE_LAT);
        // After re-entry the unhooked exact hook stays at one event, while the prefix hook gets
        // its second.
        assertEquals(1, events(exact).size());
        assertEquals(2, events(prefix).size());
    }

    @Test
    public void enterActionHookTakesOnlyTheMatchingAction() throws Exception {
        // ".hooked" selects by action class: web1 has class hooked, while the greeting msg1 does
        // not.
        String hook = host.call("hookEvent", "[\"enterAction\",\".hooked\"]");
        startAndEnterStore();
        switchOn("B1");
        host.scan();
        List<String> received = events(hook);
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("\"id\":\"web1\""));
        // The hooked action goes to the hook and posts no notification ("Today's offers" is web1's
        // text), while msg1 is still posted as usual.
        List<String> posted = notifications();
        assertTrue(posted.contains("Welcome to the Demo Store"));
        assertFalse(posted.contains("Today's offers"));
    }

    @Test
    public void regionAndObjectLookups() throws Exception {
        startAndEnterStore();
        // getRegion returns the region as JSON and an error for an unknown id.
        assertEquals("Demo Store", json(host.call("getRegion", "[\"R1\"]")).getString("name"));
        assertEquals("ERROR \"Region not found\"", reply(host.call("getRegion", "[\"R9\"]")));
        // getObject takes a region id and an object id. It resolves the region itself, floor F1,
        // area AR1 and beacon B2. An unknown id in either place gives "Object not found.".
        assertEquals("Demo Store", json(host.call("getObject", "[\"R1\",\"R1\"]")).getString("name"));
        assertEquals("Ground floor", json(host.call("getObject", "[\"R1\",\"F1\"]")).getString("name"));
        assertEquals("Entrance zone", json(host.call("getObject", "[\"R1\",\"AR1\"]")).getString("name"));
        assertEquals("Checkout", json(host.call("getObject", "[\"R1\",\"B2\"]")).getString("name"));
        assertEquals("ERROR \"Object not found.\"", reply(host.call("getObject", "[\"R1\",\"B9\"]")));
        assertEquals("ERROR \"Object not found.\"", reply(host.call("getObject", "[\"R9\",\"B1\"]")));
    }

    @Test
    public void setLastLocationFixesAndClearsTheReportedPoint() throws Exception {
        host.stub("examples/demo-data.json");
        host.call("start", "[]");
        host.alarms();
        // Calling with no argument at all is refused.
        assertEquals("ERROR \"Missing argument\"", reply(host.call("setLastLocation", "[]")));
        assertEquals("OK \"OK\"",
                reply(host.call("setLastLocation", "[{\"location\":{\"longitude\":13.3777,\"latitude\":52.5163}}]")));
        // an object without a location leaves the fixed point as it was
        assertEquals("ERROR \"Object does not contain location\"", reply(host.call("setLastLocation", "[{\"x\":1}]")));
        // Once a point is set, a position far away still reports the set longitude.
        host.location(1.0, 10.0);
        assertEquals(13.3777, lastLongitude(), 1e-4);
        // near the geofences, tracking asked for fixes anew, so the next fix comes through
        host.call("setLastLocation", "[null]");
        // With the set point cleared by null, the very next position is reported as it is.
        host.location(1.0, 10.0);
        assertEquals(1.0, lastLongitude(), 1e-4);
    }

    @Test
    public void popupsShowMessagesAndOpenWebViewsOnTheActivity() throws Exception {
        // With popups enabled, actions open as dialogs and activities instead of being posted as
        // notifications.
        assertEquals("OK \"OK\"", reply(host.call("enablePopups", "[true]")));
        startAndEnterStore();
        switchOn("B1");
        host.scan();
        assertTrue(dialogShown("Welcome to the Demo Store"));
        assertFalse(notifications().contains("Welcome to the Demo Store"));
        // The hooked web action launches CordovaWebViewActivity with its class and id in the
        // extras. The match is on a prefix because more extras follow.
        assertTrue(host.printed("activity: com.prinonix.cordova.CordovaWebViewActivity {action_class=hooked, action_id=web1,"));
        // the Coupon popup opens the coupon list, holding the coupon
        assertTrue(host.front() instanceof com.prinonix.beaconlib.TBCouponViewActivity);
        assertEquals("coupon1", host.front().getIntent().getStringExtra("action_id"));
        assertEquals(1, ((ListView) host.front().findViewById(R.id.couponlist)).getCount());
    }

    /** Fails until TBBeaconManager.setActivityPopups drops its earlier receiver (see the report). */
    @Test
    public void popupsStayOffAfterRepeatedEnable() throws Exception {
        // Two enables followed by one disable must leave popups off, so the action below is
        // expected as a notification and not as a dialog.
        host.call("enablePopups", "[true]");
        host.call("enablePopups", "[true]");
        host.call("enablePopups", "[false]");
        startAndEnterStore();
        switchOn("B1");
        host.scan();
        assertFalse(dialogShown("Welcome to the Demo Store"));
        assertTrue(notifications().contains("Welcome to the Demo Store"));
    }

    @Test
    public void beaconPanelListsAndSimulatesTheRegionsBeacons() throws Exception {
        // showBeaconPanel needs its on/off argument.
        assertEquals("ERROR \"Missing argument\"", reply(host.call("showBeaconPanel", "[]")));
        // "#R1" hooks entry to beacon region R1 by id.
        String entered = host.call("hookEvent", "[\"enterRegion\",\"#R1\"]");
        startAndEnterStore();
        assertEquals("OK \"OK\"", reply(host.call("showBeaconPanel", "[true]")));
        // The 1.5 s wait gives the panel time to open and fill its list.
        host.waitMs(1500);
        ListView list = (ListView) host.front().findViewById(R.id.beaconlist);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTv)).getText().toString());
        // The expected names are R1's three beacons, in the order the rows are laid out.
        assertEquals(Arrays.asList("Checkout", "Entrance", "Shelves"), names);

        // Switching on the second row's beacon makes one beacon visible, so the next scan enters
        // R1 once and prints "beacons 1".
        host.click("toggleId", 1);
        host.scan();
        assertEquals(1, events(entered).size());
        assertTrue(host.printed("beacons 1"));

        // Hiding the panel removes the list and ends the simulation, so the next scan sees no
        // beacons.
        assertEquals("OK \"OK\"", reply(host.call("showBeaconPanel", "[false]")));
        assertNull(host.front().findViewById(R.id.beaconlist));
        host.scan();
        assertTrue(host.printed("beacons 0"));
    }

    @Test
    public void fixedAnswersAndCloseWebView() throws Exception {
        // These actions give fixed answers. An unknown action name gets the INVALID_ACTION status.
        assertEquals("OK \"OK\"", reply(host.call("registerNotifications", "[]")));
        assertEquals("ERROR \"getRegions not supported\"", reply(host.call("getRegions", "[]")));
        assertEquals("ERROR \"not implemented\"", reply(host.call("findRoute", "[\"R1\",\"B1\",\"B2\"]")));
        assertEquals("INVALID_ACTION \"Invalid action\"", reply(host.call("noSuchAction", "[]")));
        assertEquals("OK \"OK\"", reply(host.call("closeWebView", "[]")));
        // closeWebView finishes the Cordova activity.
        assertTrue(host.cordovaActivity().isFinishing());
    }

    /** Fails until the host's settle stops waiting out Cordova's page-load watchdog (see the report). */
    @Test
    public void launchFromNotificationDeliversTheActionToHooks() throws Exception {
        startAndEnterStore();
        switchOn("B1");
        host.scan();
        // Tapping the posted notification opens CordovaWebViewActivity carrying the greeting msg1.
        host.tap("Welcome to the Demo Store");
        assertTrue(host.printed("activity: com.prinonix.cordova.CordovaWebViewActivity {action_class=greeting, action_id=msg1,"));

        // The hook is added only after the launch. After 2.5 s it is expected to have received
        // msg1 exactly once.
        String hook = host.call("hookEvent", "[\"enterAction\",\"*\"]");
        host.waitMs(2500);
        assertEquals(1, events(hook).size());
        assertTrue(events(hook).get(0).contains("\"id\":\"msg1\""));
    }
}
