/*
 * Runs the service against a stub server through JobsTestBase, which provides host, track, events,
 * requests, put, stopService and assertAlarm. The tests cover region fetch with fallback to the
 * stored region, coupon pages rewritten into stored HTML, beacon-driven region entry and exit, the
 * activity log's upload and retry alarms, and TBHttpRequest body decoding. The code's timers read
 * the real clock, so lastSeenAgo rewinds beacon sightings instead of the test sleeping.
 */
package com.prinonix.beaconlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.prinonix.service.BeaconService;
import com.prinonix.service.JobsTestBase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends JobsTestBase {

    TBBeaconManager manager() {
        return TBBeaconManager.getInstance(host.app);
    }

    List<String> activeRegions() {
        List<String> ids = new ArrayList<String>();
        // ActiveRegions can be null, and then the list stays empty.
        if (BeaconService.ActiveRegions() != null)
            for (TBRegion r : BeaconService.ActiveRegions()) ids.add(r.getObjectId());
        return ids;
    }

    /** The code's timer reads the real clock: the region's last sighting is moved back instead of waiting. */
    void lastSeenAgo(long ms) throws Exception {
        // Two reflective steps: the static regionMonitor of BeaconService, then that monitor's
        // beaconMonitor instance field.
        Field rm = BeaconService.class.getDeclaredField("regionMonitor"), bm = RegionMonitor.class.getDeclaredField("beaconMonitor");
        rm.setAccessible(true);
        bm.setAccessible(true);
        BeaconMonitor monitor = (BeaconMonitor) bm.get(rm.get(null));
        for (BeaconMonitor.MonitoredRegion r : monitor.activeRegions.values())
            r.lastPing.set(System.currentTimeMillis() - ms);
    }

    @Test
    public void regionFetchTracksRegionOrFallsBackToStoredOne() throws Exception {
        host.stub(GEO);
        track("R1", false);
        assertEquals("Demo Store", manager().getRegion("R1").getName());
        assertEquals("You are nearby", manager().getAction("geo1").getSetting("message"));
        assertEquals(Arrays.asList("R1"), activeRegions());
        // Tracking R1 enters its geofence and then queues action geo1, in that order.
        assertEquals(Arrays.asList("entergeofence R1", "enteraction geo1 ordered"), events);

        track("R9", false); // status 0, nothing stored
        // An unknown region gives one 200 answer without a region, leaves the active regions
        // unchanged and stores nothing.
        assertEquals(1, requests("-> 200 no region R9"));
        assertEquals(Arrays.asList("R1"), activeRegions());
        assertNull(manager().getRegion("R9"));

        stopService();
        // The service URL now points at a missing path; the fetch fails, the stored R1 is used,
        // and both events repeat.
        put("serviceURL", host.stub.baseUrl() + "none/");
        track("R1", false);
        assertEquals(1, requests("GET /none/regions/R1?"));
        assertEquals(Arrays.asList("R1"), activeRegions()); // the stored one
        assertEquals(Arrays.asList("entergeofence R1", "enteraction geo1 ordered", "entergeofence R1", "enteraction geo1 ordered"), events);

        stopService();
        track("R1", true); // an entry flagged as repeated within 1 s: no fetch, no actions
        // The request count stays at the two earlier R1 fetches, and the only new event is tagged
        // "again".
        assertEquals(2, requests("/regions/R1?"));
        assertEquals(Arrays.asList("entergeofence R1 again"), events.subList(4, events.size()));
        assertEquals(Arrays.asList("R1"), activeRegions());
    }

    @Test
    public void couponPageIsRewrittenIntoStoredHtml() throws Exception {
        host.stub(DEMO);
        track("R1", false);
        // The coupon page is fetched once, and its content is stored as HTML in the action's
        // message_url.
        assertEquals(1, requests("GET /coupon.html?action=coupon -> 200"));
        String html = manager().getAction("coupon1").getSetting("message_url");
        assertTrue(html, html.startsWith("<html><head><style>"));
        assertTrue(html, html.contains("id=\"card_front\"") && html.contains("10% off") && html.contains("Show this coupon"));
        assertTrue(html, html.contains("id=\"logo_div\"") && html.contains("Today only"));
        // The login parts of the page are not expected in the stored HTML.
        assertFalse(html, html.contains("coupon_login") || html.contains("Log in to save it"));
        for (String id : new String[] { "msg1", "web1", "svc1", "none1" }) assertNotNull(id, manager().getAction(id));
    }

    @Test
    public void beaconScanEntersRangesAndExitsAfterGrace() throws Exception {
        host.stub(DEMO);
        track("R1", false);
        TBRegion r1 = manager().getRegion("R1");
        manager().setBeaconSimulator(Arrays.asList(r1.getBeaconWithId("B1")), Arrays.<Number>asList(-65), r1);
        host.settle();
        host.scan();
        // One scan with B1 simulated at -65 must enter R1.
        assertTrue(events.toString(), events.contains("enterregion R1 ordered"));
        final List<JSONArray> got = new ArrayList<JSONArray>();
        manager().getActiveBeacons("R1", new Callback<JSONArray>() {
            @Override
            public void run(JSONArray beacons) {
                got.add(beacons);
            }
        });
        // getActiveBeacons answers through its callback, so settle runs before got is read.
        host.settle();
        JSONObject b1 = null;
        for (int i = 0; i < got.get(0).length(); i++)
            if (got.get(0).getJSONObject(i).getString("id").equals("B1")) b1 = got.get(0).getJSONObject(i);
        assertEquals(-65, b1.getDouble("rssi"), 0);

        manager().setBeaconSimulator(Collections.<TBBeacon>emptyList(), Collections.<Number>emptyList(), r1);
        host.settle();
        host.scan();
        lastSeenAgo(15000);
        host.waitMs(1200);
        assertFalse(events.toString(), events.contains("exitregion R1 ordered"));
        lastSeenAgo(21000);
        host.waitMs(1200);
        // With no readings, R1 has not exited 15 s after the last sighting but has exited by 21 s,
        // which puts the grace time between the two.
        assertTrue(events.toString(), events.contains("exitregion R1 ordered"));
    }

    int activityRows(String where) {
        // try-with-resources closes the cursor after the count is read.
        try (Cursor c = new TBBeaconDb(host.app).getReadableDatabase().rawQuery("select count(*) from activity where " + where, null)) {
            c.moveToNext();
            return c.getInt(0);
        }
    }

    List<String> uploaded() throws Exception {
        List<String> messages = new ArrayList<String>();
        // The stub's list is copied before it is iterated.
        for (JSONObject rec : new ArrayList<JSONObject>(host.stub.activities)) messages.add(rec.getString("message"));
        return messages;
    }

    @Test
    public void activityLogUploadsOnceAndRetriesIn300s() throws Exception {
        host.stub(DEMO);
        host.call("start", "[{}]");
        TBActivityLog.logActivity(host.app, TBObject.TBTrigger.TBTriggerTrace, null, "first");
        host.settle();
        long t = System.currentTimeMillis();
        host.alarms();
        assertEquals(Arrays.asList("first"), uploaded());
        // After a successful upload the next one is scheduled an hour (3600000 ms) after t.
        assertAlarm(TBActivityLog.class, 3600000, t);
        TBActivityLog.logActivity(host.app, TBObject.TBTrigger.TBTriggerTrace, null, "second");
        host.settle();
        host.alarms();
        assertEquals(Arrays.asList("first", "second"), uploaded());

        put("password", "wrong");
        TBActivityLog.logActivity(host.app, TBObject.TBTrigger.TBTriggerTrace, null, "third");
        host.settle();
        t = System.currentTimeMillis();
        host.alarms();
        assertEquals(1, requests("PUT /activities/" + manager().getValue("deviceId") + " -> 401"));
        assertEquals(2, uploaded().size());
        // After the 401 an error record "POST activities returned …" is logged with uploaded=0,
        // the "third" row is marked uploaded=1, and a retry is set 300000 ms after t.
        assertEquals(1, activityRows("status='TBTriggerError' and message like 'POST activities returned %' and uploaded=0"));
        assertEquals(1, activityRows("message='third' and uploaded=1"));
        assertAlarm(TBActivityLog.class, 300000, t);
        put("password", "demo");
        host.alarms();
        // With the password restored, the next run sends "third" and then the error record.
        assertEquals(Arrays.asList("third", "POST activities returned Unauthorized"), uploaded().subList(2, uploaded().size()));

        // a stored last upload ten minutes ago puts the next one 50 minutes from now
        t = System.currentTimeMillis();
        new TBSettings(host.app).setLongForKey("lastLogUpdate", t - 600000 + 500);
        TBActivityLog.registerForUpdates(host.app, new TBSettings(host.app));
        // The hour interval minus the 600000 ms already gone gives 3000000 ms.
        assertAlarm(TBActivityLog.class, 3000000, t);
    }

    @Test
    public void httpRequestReadsBodiesAndReportsFailures() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                // Both paths answer 200 with the 4-byte "body"; /bad names a charset that does not
                // exist.
                x.getResponseHeaders().set("Content-Type", x.getRequestURI().getPath().equals("/bad") ? "text/plain; charset=nosuch" : "text/plain");
                x.getResponseHeaders().set("Content-Encoding", "identity");
                x.sendResponseHeaders(200, 4);
                x.getResponseBody().write("body".getBytes("UTF-8"));
                x.close();
            }
        });
        server.start();
        // The callbacks may run off the test thread, so the list is synchronized.
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String path : new String[] { "/ok", "/bad" })
            new TBHttpRequest(TBHttpRequest.Method.GET, base + path).send(new Callback<String>() {
                @Override
                public void run(String body) {
                    got.add("ok " + body);
                }
            }, new Callback<String>() {
                @Override
                public void run(String message) {
                    got.add("error");
                }
            });
        host.settle();
        server.stop(0);
        // a content encoding is no charset; an undecodable 2xx body is an error
        assertEquals(Arrays.asList("ok body", "error"), got);
    }
}
