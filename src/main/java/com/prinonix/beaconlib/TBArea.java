/*
 * Models an area as either a set of beacon rings or a polygon of GeoPoints, plus an optional
 * location and floor id, and converts it to and from JSON. setType keeps at most one of rings and
 * polygon non-null, and getType reports which by checking rings, so addRing and setPolygon switch
 * the mode and drop the other geometry. testAreaWithLocation decides membership. For rings it uses
 * each ring's own inRing state, requiring any ring when isUnion is set and all rings otherwise;
 * for a polygon it runs a point-in-polygon test on the given location.
 */
package com.prinonix.beaconlib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class   TBArea        extends TBObject {
    private ArrayList<TBRing>   rings = null;
    private List<GeoPoint>      polygon = null;
    private GeoPoint            location = null;
    private String              floorId = null;
    /**
     * False by default, so a ring area requires every ring to match.
     */
    private boolean             isUnion;

    /* package */ TBArea () {
    }

    /* package */ TBArea(TBBeacon beacon) {
        // Builds a one-ring area from a beacon: the ring's minimum RSSI is the beacon's 10-second
        // average cast to int, which truncates toward zero (-67.8 becomes -67), and its maximum is
        // 0.
        name     = beacon.name;
        location = beacon.getLocation();
        floorId  = beacon.getFloorId();

        TBRing       ring       = new TBRing();
        ring.setName(beacon.name);
        ring.setBeacon(beacon);
        ring.setMinRssi((int) beacon.getAvgRssi());
        ring.setMaxRssi(0);
        ring.setEnabled(true);
        this.addRing(ring);
    }

    /* package */ TBArea(String objectId) {
        super(objectId);
        this.setType("rings");
    }

    /* package */ TBArea(JSONObject json, TBRegion region)  throws JSONException {
        // Location is kept only when both latitude and longitude are present; a missing floor
        // becomes "" through optString, while a missing geometry object makes getJSONObject throw.
        super(json);
        if (json.has("latitude") && json.has("longitude"))
            location  = new GeoPoint(json);
        else
            location = null;
        floorId   = json.optString("floor");
        setGeometryJSON(json.getJSONObject("geometry"), region);
    }
    
    @Override
    public TBObjectType getObjectType() {
        return TBObjectType.TBObjectTypeArea;
    }

    /* package */ void setGeometryJSON(JSONObject geometry, TBRegion region) throws JSONException {
        // A "rings" key selects ring mode and appends each parsed ring to any rings already held;
        // otherwise a "polygon" array is required, and its points replace the previous ones after
        // clear.
        if (geometry.has("rings")) {
            setType("rings");
            JSONArray jsonRings = geometry.getJSONArray("rings");

            for (int j = 0; j < jsonRings.length(); j++) {
                TBRing        ring = new TBRing(jsonRings.getJSONObject(j), region);
                addRing(ring);
            }
        }
        else {
            setType("polygon");
            polygon.clear();
            JSONArray geometryPoly = geometry.getJSONArray("polygon");
            for (int j = 0; j < geometryPoly.length(); j++) {
                JSONObject point = geometryPoly.getJSONObject(j);
                polygon.add(new GeoPoint(point));
            }
        }
    }

    /**
     * Switching to rings discards the polygon and switching to any other type discards the rings;
     * an existing list of the chosen kind is kept.
     */
    synchronized /* package */ void setType(String type) {
        if (type.equals("rings")) {
            polygon = null;
            if (rings == null)
                rings = new ArrayList<TBRing>();
        }
        else {
            rings   = null;
            if (polygon == null)
                polygon = new ArrayList<GeoPoint>();
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject result = super.toJSON();

        // A null floor id is written as an empty string, the same value the JSON constructor reads
        // back when the key is absent.
        result.put("floor",    floorId != null ? floorId : "");
        // With Android's org.json, put with a null value removes the key, so an area without a
        // location has no latitude or longitude fields rather than JSON nulls.
        if (location == null) {
            result.put("latitude", null);
            result.put("longitude", null);
        }
        else {
            result.put("latitude", location.getLatitude());
            result.put("longitude", location.getLongitude());
        }
        result.put("geometry", geometryJSON());
        result.put("type",     getType());

        return result;
    }

    /* package */ JSONObject geometryJSON() throws JSONException {
        JSONObject geometry = new JSONObject();

        // Ring mode is detected by rings being non-null, and the result carries exactly one of
        // "rings" or "polygon".
        if (rings != null) {
            JSONArray jsonRings = new JSONArray();
            for (TBRing ring : rings)
                jsonRings.put(ring.toJSON());

            geometry.put("rings", jsonRings);
        }
        else {
            JSONArray jsonPolygon = new JSONArray();
            for (GeoPoint point : polygon)
                jsonPolygon.put(point.toJSON());

            geometry.put("polygon", jsonPolygon);
        }

        return geometry;
    }

    synchronized /* package */ void addRing(TBRing ring) {
        this.setType("rings");
        // The parent is set even when an equal ring is already present, but contains keeps
        // duplicates out of the list.
        ring.setParent(this);
        if (!this.rings.contains(ring))
            this.rings.add(ring);
    }

    synchronized /* package */ void removeRing(TBRing ring) {
        this.clearParent(ring);
        this.rings.remove(ring);
    }

    /**
     * The location argument is only used for polygons; ring areas ignore it and ask each ring
     * whether it is currently in range.
     */
    synchronized /* package */ boolean testAreaWithLocation(GeoPoint location) {
        boolean result = false;

        if (rings != null) {
            if (isUnion) {
                // Any-ring mode returns true at the first ring in range, and false for an empty
                // list.
                result = false;
                for (TBRing ring : rings) {
                    if (ring.inRing()) {
                        result = true;
                        break;
                    }
                }
            }
            else {
                // All-rings mode starts true only when there is at least one ring, so an empty
                // list never matches; with ring A in range and ring B out of range, the loop stops
                // at B and returns false.
                result = (rings.size() > 0);
                for (TBRing ring : rings) {
                    if (!ring.inRing()) {
                        result = false;
                        break;
                    }
                }
            }
        }
        else if (polygon != null && location != null) {
            result =  PointInPolygon.pointInPolygon(location, polygon);
        }

        return result;
    }

    public boolean isUnion() {
        return isUnion;
    }

    /* package */ void setUnion(boolean union) {
        isUnion = union;
    }

    public ArrayList<TBRing> getRings() {
        return rings;
    }

    public GeoPoint getLocation() {
        return location;
    }

    /* package */ void setLocation(GeoPoint location) {
        this.location = location;
    }

    public String getFloorId() {
        return floorId;
    }

    /* package */ void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    /**
     * Stores the caller's list itself and clears rings, leaving the area in polygon mode even when
     * the list is null.
     */
    synchronized /* package */ void setPolygon(List<GeoPoint> polygon) {
        this.polygon = polygon;
        this.rings   = null;
    }

    public List<GeoPoint> getPolygon() {
        return polygon;
    }

    public String getType() {
        // Derived rather than stored: any area without a rings list, including one whose polygon
        // is also null, reports "polygon".
        return rings != null ? "rings" : "polygon";
    }
}
