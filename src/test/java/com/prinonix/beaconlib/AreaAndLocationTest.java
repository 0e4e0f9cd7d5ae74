/*
 * Exercises region geometry and monitoring on region 0 of the demo data. It covers ring RSSI
 * bounds, area entry and exit broadcasts from AreaMonitor, actions held back until a dwell time
 * has passed, floor coordinate conversion, indoor location fixes, and a full service run against a
 * stub server. Readings are fed in with addSample, and broadcasts are collected by action name
 * through sent. The code's timers read the real clock, so the tests wait with host.waitMs.
 */
package com.prinonix.beaconlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prinonix.examples.PluginHost;
import com.prinonix.service.BeaconService;
import com.prinonix.stubs.ServiceStub;

import java.lang.reflect.Field;
import java.util.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AreaAndLocationTest {
    PluginHost host;
    TBRegion region;

    @Before public void setUp() throws Exception {
        host = new PluginHost();
        region = ActionQueueTest.demoRegion(host, 0);
    }

    @After public void tearDown() { host.close(); }

    /** The extra of each broadcast sent so far with this action. */
    List<String> sent(String action, String extra) {
        // Values are in send order, with null where a matching broadcast lacks the extra.
        List<String> values = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if (action.equals(i.getAction())) values.add(i.getStringExtra(extra));
        return values;
    }

    /**
     * GeoPoint is built with longitude first, as the points below show (13.40… then 52.52…).
     */
    static void assertNear(GeoPoint expected, GeoPoint actual, double eps) {
        assertEquals(expected.getLongitude(), actual.getLongitude(), eps);
        assertEquals(expected.getLatitude(), actual.getLatitude(), eps);
    }

    @Test public void ringBounds() {
        TBRing ring = region.getAreaWithId("AR1").getRings().get(0);
        TBBeacon b1 = ring.getBeacon();
        // B1 belongs to exactly one ring in the demo region.
        assertEquals(1, region.beaconUseCount(b1));
        b1.addSample(-70);
        // -70 is inside this ring and -71 is not, so -70 is its lower bound. A reading of 0 is
        // outside as well.
        assertTrue(ring.inRing());
        b1.resetSamples();
        b1.addSample(-71);
        assertFalse(ring.inRing());
        b1.resetSamples();
        b1.addSample(0);
        assertFalse(ring.inRing());
        ring.setMaxRssi(-60);
        b1.addSample(-59);
        // After setMaxRssi(-60), the reading -59 lies above the ring's upper bound.
        assertFalse(ring.inRing());

        // a deleted beacon takes its rings with it
        region.deleteBeacon(b1);
        assertTrue(region.getAreaWithId("AR1").getRings().isEmpty());
    }

    @Test public void ringAndPolygonAreasEnterAndExit() {
        // areaTimeout is stored as the string "1"; both areas exit after the 2500 ms wait further
        // down.
        new TBSettings(host.app).put("areaTimeout", "1");
        TBBeacon b1 = region.getBeaconWithId("B1");
        b1.setLatency(1);
        AreaMonitor monitor = new AreaMonitor(host.app, null);
        monitor.createActiveAreas(region);

        // -80 does not enter AR1 but -65 does. The location 13.4040 stays outside AP1, while
        // 13.4050 enters it. Each entry is broadcast once, so the list grows by one each time.
        b1.addSample(-80);
        monitor.testAreas(region, null);
        assertEquals(0, sent("com.prinonix.enterarea", "area_id").size());
        b1.addSample(-65);
        monitor.testAreas(region, null);
        assertEquals(Arrays.asList("AR1"), sent("com.prinonix.enterarea", "area_id"));
        monitor.testAreas(region, new GeoPoint(13.4040, 52.5200));
        assertEquals(1, sent("com.prinonix.enterarea", "area_id").size());
        monitor.testAreas(region, new GeoPoint(13.4050, 52.5200));
        assertEquals(Arrays.asList("AR1", "AP1"), sent("com.prinonix.enterarea", "area_id"));

        // no readings, no location: both areas exit once areaTimeout has passed
        host.waitMs(2500);
        monitor.testAreas(region, null);
        assertEquals(new TreeSet<>(Arrays.asList("AP1", "AR1")), new TreeSet<>(sent("com.prinonix.exitarea", "area_id")));
    }

    @Test public void areaActionWaitsForDwell() throws Exception {
        // dwell=1 holds the action back: entering AR1 sends enterarea at once, but the enteraction
        // waits.
        ActionQueueTest.saveActions(host, "R1", "{'id':'dw1','name':'Linger','typename':'Message',"
                + "'condition':0,'selectors':['area#AR1[trigger=enter][dwell=1]']}");
        AreaMonitor monitor = new AreaMonitor(host.app, null);
        monitor.createActiveAreas(region);
        TBBeacon b1 = region.getBeaconWithId("B1");

        b1.addSample(-60);
        monitor.testAreas(region, null);
        assertEquals(Arrays.asList("AR1"), sent("com.prinonix.enterarea", "area_id"));
        assertEquals(0, sent("com.prinonix.enteraction", "action_id").size());
        host.waitMs(1200);
        // After 1200 ms a fresh sample keeps B1 in range, and the dwell action goes out with the
        // area id AR1.
        b1.addSample(-60);
        monitor.testAreas(region, null);
        assertEquals(Arrays.asList("dw1"), sent("com.prinonix.enteraction", "action_id"));
        assertEquals(Arrays.asList("AR1"), sent("com.prinonix.enteraction", "area_id"));
    }

    @Test public void floorConverterMapsAnchorsBothWays() throws Exception {
        TBFloor f1 = region.getFloorWithId("F1");
        TBCoordinateConverter c = f1.getCoordinateConverter();
        XYPoint a2 = c.xyFromGeo(f1.getAnchor2().getGeo());
        // Anchor 2 of floor F1 maps to about pixel (676, 1111), within one pixel. Beacon B2
        // survives a geo→xy→geo round trip within 1e-9 degrees.
        assertEquals(676, a2.getX(), 1);
        assertEquals(1111, a2.getY(), 1);
        GeoPoint b2 = region.getBeaconWithId("B2").getLocation();
        assertNear(b2, c.geoFromXY(c.xyFromGeo(b2)), 1e-9);

        // a plan turned a quarter: east on the ground is down the image
        TBFloor turned = new TBFloor(new JSONObject("{'id':'FT','name':'turned','url':'','coordsys':'degree',"
                + "'anchor1_longitude':13.4045,'anchor1_latitude':52.5205,'anchor1_x':0,'anchor1_y':0,"
                + "'anchor2_longitude':13.4055,'anchor2_latitude':52.5205,'anchor2_x':0,'anchor2_y':676}"));
        // Anchor 2 lies due east of anchor 1 on the ground but straight below it in the image, so
        // x stays 0 and y is 676.
        XYPoint t2 = turned.getCoordinateConverter().xyFromGeo(turned.getAnchor2().getGeo());
        assertEquals(0, t2.getX(), 1);
        assertEquals(676, t2.getY(), 1);
    }

    @Test public void indoorFixIsNearestBeaconOrCentroid() throws Exception {
        TBLocationFinder nearest = new TBLocationFinder(host.app);
        nearest.updateFloors(Arrays.asList(region));
        region.getBeaconWithId("B2").addSample(-50);   // immediate
        region.getBeaconWithId("B3").addSample(-85);   // far
        nearest.updateLocation(region);

        // A second parse of region 0 gives independent beacon objects, so the samples of the two
        // finders don't mix.
        TBRegion far = ActionQueueTest.demoRegion(host, 0);
        TBLocationFinder centroid = new TBLocationFinder(host.app);
        centroid.updateFloors(Arrays.asList(far));
        for (TBBeacon b : far.allBeacons()) b.addSample(-85);
        centroid.updateLocation(far);

        // Both finders compute their fixes while running; 1800 ms of running is allowed before the
        // fixes are read.
        nearest.start();
        centroid.start();
        host.waitMs(1800);
        nearest.stop();
        centroid.stop();

        // three far beacons: their centroid, error radius a quarter of their box's diagonal (m)
        TBLocationFix fix = centroid.getLocationFix();
        // The expected latitude is the mean of the three beacon latitudes, and the error radius is
        // about 18.7 m within 0.2.
        assertNear(new GeoPoint(13.4049, (52.5197 + 52.5202 + 52.5203) / 3), fix.getLocation(), 1e-7);
        assertEquals(18.7, fix.getErrorRadius(), 0.2);
        fix = nearest.getLocationFix();
        assertTrue(fix.isValidLocation());
        assertEquals("R1", fix.getRegionId());
        assertEquals("F1", fix.getFloorId());
        // With B2 strong (-50) and B3 weak (-85), the fix lands exactly on B2 in region R1, floor
        // F1.
        assertNear(region.getBeaconWithId("B2").getLocation(), fix.getLocation(), 1e-9);
    }

    @Test public void polygonAreaFiresFromRangedBeacons() throws Exception {
        // The stub serves the demo data, and serviceURL points the manager at it.
        host.stub = ServiceStub.start("examples/demo-data.json");
        TBBeaconManager manager = TBBeaconManager.getInstance(host.app);
        manager.setValue("serviceURL", host.stub.baseUrl());
        // the notifications' home activity, which the plugin records
        manager.setValue("HomeActivity", "com.prinonix.cordova.CordovaWebViewActivity");
        manager.setValue("HomeActivityPackage", host.app.getPackageName());
        manager.start();   // what the plugin's start call runs
        // settle and alarms run queued work and due alarms; location then sets the device position
        // inside polygon AP1.
        host.settle();
        host.alarms();
        host.location(13.4050, 52.5200);
        TBRegion r1 = manager.getRegion("R1");
        // Simulated readings: B2 at -50 and B3 at -60, both in R1.
        manager.setBeaconSimulator(
                Arrays.asList(r1.getBeaconWithId("B2"), r1.getBeaconWithId("B3")), Arrays.<Number>asList(-50, -60), r1);
        host.settle();
        // At most three scan rounds, 1200 ms apart; the loop ends early once AP1 has been entered.
        for (int i = 0; i < 3 && !sent("com.prinonix.enterarea", "area_id").contains("AP1"); i++) {
            host.scan();
            host.waitMs(1200);
        }
        assertEquals(Arrays.asList("AP1"), sent("com.prinonix.enterarea", "area_id"));

        // regionMonitor is a static field, so get(null) reads it. The last indoor fix confirms the
        // ranged beacons placed the device on R1/F1.
        Field f = BeaconService.class.getDeclaredField("regionMonitor");
        f.setAccessible(true);
        TBLocationFix fix = ((RegionMonitor) f.get(null)).lastIndoorLocation();
        assertEquals("R1", fix.getRegionId());
        assertEquals("F1", fix.getFloorId());
    }
}
