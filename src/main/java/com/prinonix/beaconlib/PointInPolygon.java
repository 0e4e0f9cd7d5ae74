package com.prinonix.beaconlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class PointInPolygon {

    /* Ray casting: count crossings of a ray running from the point towards increasing longitude. */
    static boolean pointInPolygon(GeoPoint loc, List<GeoPoint> polygonPoints)
    {
        int nodes = 0;

        for (int i = 0; i < polygonPoints.size(); i++)
        {
            GeoPoint p1 = polygonPoints.get(i);
            GeoPoint p2 = polygonPoints.get((i + 1) % polygonPoints.size());


            if (p1.getLatitude() == loc.getLatitude()) {
                return pointInPolygon(new GeoPoint(loc.getLongitude(), loc.getLatitude() + 0.000001), polygonPoints); // Nudge the point so the ray does not pass through a vertex.
            }

            // Only edges that straddle the point's latitude can cross the ray.
            if ((p1.getLatitude() < loc.getLatitude() && p2.getLatitude() > loc.getLatitude() ) || (p1.getLatitude() > loc.getLatitude() && p2.getLatitude() < loc.getLatitude()))
            {
                // Both ends lie to the right of the point, so the edge crosses the ray.
                if ((p1.getLongitude() > loc.getLongitude()) && (p2.getLongitude() > loc.getLongitude()))
                {
                    nodes++;
                }
                // Both ends lie to the left of the point, so the edge cannot cross the ray.
                else if (p1.getLongitude() < loc.getLongitude() && p2.getLongitude() < loc.getLongitude())
                {
                    // not an intersection
                }
                // The edge spans the point's longitude: compute the longitude where it meets the point's latitude.
                else
                {
                    double deltaX = p2.getLongitude() - p1.getLongitude();
                    double deltaY = p2.getLatitude() - p1.getLatitude();
                    double deltaYLoc = loc.getLatitude() - p1.getLatitude();
                    double pointX = p1.getLongitude() + deltaYLoc * deltaX / deltaY ;

                    if (pointX == loc.getLongitude()) { // The point lies on the edge.
                        return true;
                    }
                    if (pointX > loc.getLongitude()) {
                        nodes++;
                    }
                }
            }
        }

        return nodes % 2 != 0;
    }

    static void testPointInPolygon()
    {
        List<GeoPoint> poly = new ArrayList<GeoPoint>();
        poly.add(new GeoPoint(0, 0));
        poly.add(new GeoPoint(1, 0));
        poly.add(new GeoPoint(1, 1));
        poly.add(new GeoPoint(0, 1));
        Log.i("0,0", "" + pointInPolygon(new GeoPoint(0, 0), poly));
        Log.i("1,1", "" + pointInPolygon(new GeoPoint(1, 1), poly));
        Log.i("0.5,0.5", "" + pointInPolygon(new GeoPoint(0.5, 0.5), poly));
        Log.i("0.5,1", "" + pointInPolygon(new GeoPoint(0.5, 1), poly));
        Log.i("1,0.5", "" + pointInPolygon(new GeoPoint(1, 0.5), poly));

        List<GeoPoint> poly1 = new ArrayList<GeoPoint>();
        poly1.add(new GeoPoint(0, 0));
        poly1.add(new GeoPoint(1, 0));
        poly1.add(new GeoPoint(0.5, 1));
        Log.i("0,0", "" + pointInPolygon(new GeoPoint(0, 0), poly1));
        Log.i("1,1", "" + pointInPolygon(new GeoPoint(1, 1), poly1));
        Log.i("0.5,0.5", "" + pointInPolygon(new GeoPoint(0.5, 0.5), poly1));
        Log.i("0.5,1", "" + pointInPolygon(new GeoPoint(0.5, 1), poly1));
        Log.i("1,0.5", "" + pointInPolygon(new GeoPoint(1, 0.5), poly1));
    }
}
