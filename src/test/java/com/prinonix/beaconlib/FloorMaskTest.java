/*
 * Tests floor masks and route finding on a tiny generated plan image. plan writes an 8x5 PNG with
 * one light wall column, and floor wraps it in a TBFloor in meter coordinates whose anchors map 10
 * units to 10 pixels. The mask is loaded through the host. Points that fall off dark pixels are
 * moved onto walkable ones, and TBRouteFinder paths must go round the wall.
 */
package com.prinonix.beaconlib;

import static org.junit.Assert.*;

import com.prinonix.examples.PluginHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloorMaskTest {
    PluginHost host;

    @Before public void setUp() throws Exception { host = new PluginHost(); }

    @After public void tearDown() { host.close(); }

    /**
     * An 8x5 plan, dark where one can walk: a wall at x=3 from the top down to row 3,
     * open at the bottom row unless closed. Written as PNG under a name without an image extension.
     */
    String plan(boolean closed) throws Exception {
        // A new TYPE_INT_RGB image is all black, so every pixel is walkable until it is set white.
        BufferedImage img = new BufferedImage(8, 5, BufferedImage.TYPE_INT_RGB);
        // && binds tighter than ||: rows 0–3 are always white, and row 4 only when closed, which
        // seals the wall from top to bottom.
        for (int y = 0; y < 4 || closed && y < 5; y++) img.setRGB(3, y, 0xffffff);
        // The name ends in mask.bin, so the loader cannot tell the format from an image extension.
        File f = File.createTempFile("plan", "mask.bin");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f.toURI().toString();
    }

    TBFloor floor(String maskUrl) throws Exception {
        TBFloor floor = new TBFloor(new JSONObject("{'id':'F9','name':'plan','url':'','coordsys':'meter',"
                + "'anchor1_longitude':0,'anchor1_latitude':0,'anchor1_x':0,'anchor1_y':0,"
                + "'anchor2_longitude':10,'anchor2_latitude':10,'anchor2_x':10,'anchor2_y':10,'mask_url':'" + maskUrl + "'}"));
        floor.loadFloorMask(host.app);
        // The mask is read only after settle has run the host's pending work.
        host.settle();
        return floor;
    }

    @Test public void maskLoadsAndMovesPointsOntoDarkPixels() throws Exception {
        TBFloorMask mask = floor(plan(true)).getFloorMask();
        assertEquals(8, mask.getFloorMask().maskWidth);
        // (3.2, 1.5) on the wall column moves to the pixel (2.0, 1.0) left of it. A walkable point
        // and one past the 8-pixel width come back as the same instance.
        XYPoint moved = mask.maskLocation(new XYPoint(3.2, 1.5));
        assertEquals("2.0 1.0", moved.getX() + " " + moved.getY());
        XYPoint walkable = new XYPoint(5.5, 2.5);
        assertSame(walkable, mask.maskLocation(walkable));
        XYPoint outside = new XYPoint(20, 2);
        assertSame(outside, mask.maskLocation(outside));

        // a name without a scheme is a www asset or a drawable
        assertNotNull(floor("notification_icon").getFloorMask().getFloorMask());
        assertNull(floor("nosuchmask").getFloorMask().getFloorMask());

        // With the wall closed, a point on its bottom-row pixel still moves left, to (2.0, 4.0).
        moved = mask.maskLocation(new XYPoint(3.5, 4.5));   // on the wall in the bottom row
        assertEquals("2.0 4.0", moved.getX() + " " + moved.getY());
    }

    @Test public void routeGoesRoundTheWallInFloorUnits() throws Exception {
        TBFloor floor = floor(plan(false));
        // With mask scale 2, floor units are pixels×2. The goal (14, 0) is pixel (7, 0), the wall
        // sits at x 6.0, and the open bottom row is y 8.0.
        floor.getFloorMask().setMaskScale(2);
        TBRouteFinder route = new TBRouteFinder(floor);
        assertTrue(route.findPathFrom(new XYPoint(0, 0), new XYPoint(14, 0)));
        List<Object> path = route.pathAsJSON();
        // The path is listed from goal to start: first (14, 0), last (0, 0).
        assertEquals("14.0 0.0", path.get(0));
        assertEquals("0.0 0.0", path.get(path.size() - 1));
        assertTrue(path.contains("6.0 8.0"));
        for (Object p : path) {
            String[] xy = p.toString().split(" ");
            // No step may lie on the wall column above the gap in the bottom row.
            assertFalse(p + " is in the wall", xy[0].equals("6.0") && Double.parseDouble(xy[1]) < 8);
        }

        // With the wall closed there is no way across, so the search reports false.
        assertFalse(new TBRouteFinder(floor(plan(true))).findPathFrom(new XYPoint(0, 0), new XYPoint(7, 0)));

        // a second search on the same finder is as short as the first
        AStar astar = new AStar(new ByteImage(new byte[9], 3, 3));
        // On a 3x3 zero-filled image, a corner-to-corner route has 3 points. Repeating the search
        // on the same AStar must give the same count.
        assertEquals(3, astar.findRoute(new AStar.APoint(0, 0), new AStar.APoint(2, 2)).size());
        assertEquals(3, astar.findRoute(new AStar.APoint(0, 0), new AStar.APoint(2, 2)).size());
    }
}
