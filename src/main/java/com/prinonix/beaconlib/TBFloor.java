/*
 * Models one floor: a floor-plan name, an optional mask name, two anchors that each tie a
 * geographic point to a point on the plan, and a coordinate system. These are read from and
 * written back to JSON under the same keys. coordinateConverter() builds a TBCoordinateConverter
 * from the anchors once, and only while the two anchors differ both geographically and on the
 * plan. loadFloorMask must be called with a Context before getFloorMask returns a mask.
 */
package com.prinonix.beaconlib;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TBFloor extends TBObject {
    private String floorPlanName;
    private String floorMaskName;
    private TBFloorMask floorMask;
    private TBCoordinateConverter.GeoAnchor anchor1;
    private TBCoordinateConverter.GeoAnchor anchor2;
    private TBCoordinateConverter coordinateConverter = null;
    private TBCoordinateConverter.TBCoordinateSystem coordinateSystem;

    /**
     * Both anchors start at the same zero points, so validCoordsys is false and no converter is
     * built until the anchors are set.
     */
    TBFloor() {
        floorPlanName = "";
        floorMaskName = "";
        anchor1 = TBCoordinateConverter.GeoAnchor.zero();
        anchor2 = TBCoordinateConverter.GeoAnchor.zero();
    }

    TBFloor(String objectId) {
        super(objectId);
        floorPlanName = "";
        floorMaskName = "";
        anchor1 = TBCoordinateConverter.GeoAnchor.zero();
        anchor2 = TBCoordinateConverter.GeoAnchor.zero();
    }

    /**
     * getString and getDouble throw JSONException for a missing or unconvertible key. optString
     * yields an empty mask name when mask_url is absent, which loadFloorMask treats as no mask.
     */
    TBFloor(JSONObject json) throws JSONException {
        super(json);
        floorPlanName = json.getString("url");
        floorMaskName = json.optString("mask_url");
        anchor1 = new TBCoordinateConverter.GeoAnchor();
        // GeoPoint takes longitude first, then latitude.
        GeoPoint geo = new GeoPoint(json.getDouble("anchor1_longitude"),
                                    json.getDouble("anchor1_latitude"));
        anchor1.setGeo(geo);
        XYPoint xy = new XYPoint(json.getDouble("anchor1_x"), json.getDouble("anchor1_y"));
        anchor1.setXy(xy);

        anchor2 = new TBCoordinateConverter.GeoAnchor();
        GeoPoint geoPoint = new GeoPoint(json.getDouble("anchor2_longitude"),
                                    json.getDouble("anchor2_latitude"));
        anchor2.setGeo(geoPoint);
        XYPoint xyPoint = new XYPoint(json.getDouble("anchor2_x"), json.getDouble("anchor2_y"));
        anchor2.setXy(xyPoint);

        // Any value other than exactly "meter" selects degrees, so an unknown value is written
        // back as "degree" by toJSON. A missing coordsys key throws.
        if (json.getString("coordsys").equals("meter")) {
            coordinateSystem = TBCoordinateConverter.TBCoordinateSystem.TBCoordinateMeter;
        }
        else {
            coordinateSystem = TBCoordinateConverter.TBCoordinateSystem.TBCoordinateDegree;
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("url", floorPlanName);
        // An empty string is written for a null name, so the result still parses back through the
        // JSON constructor.
        if (floorMaskName != null)
            json.put("mask_url", floorMaskName);
        else
            json.put("mask_url", "");
        // These keys match the ones the JSON constructor reads, so toJSON output can be turned
        // back into an equal floor.
        json.put("anchor1_latitude", anchor1.getGeo().getLatitude());
        json.put("anchor1_longitude", anchor1.getGeo().getLongitude());
        json.put("anchor1_x", anchor1.getXy().getX());
        json.put("anchor1_y", anchor1.getXy().getY());
        json.put("anchor2_latitude", anchor2.getGeo().getLatitude());
        json.put("anchor2_longitude", anchor2.getGeo().getLongitude());
        json.put("anchor2_x", anchor2.getXy().getX());
        json.put("anchor2_y", anchor2.getXy().getY());
        if (coordinateSystem == TBCoordinateConverter.TBCoordinateSystem.TBCoordinateMeter) {
            json.put("coordsys", "meter");
        }
        else {
            json.put("coordsys", "degree");
        }
        return json;
    }

    void getExternalUrls(List<String> urls) {

    }

    @Override
    public TBObjectType getObjectType() {
        return TBObjectType.TBObjectTypeFloor;
    }

    /**
     * Uses exact double equality. With equal geo points the converter's projected distance is zero
     * and its scale divides by zero; with equal plan points the scale and angle are zero. Example:
     * two GeoAnchor.zero() anchors fail the first check.
     */
    public boolean validCoordsys() {
        if (anchor1.getGeo().getLatitude() == anchor2.getGeo().getLatitude() &&
            anchor1.getGeo().getLongitude() == anchor2.getGeo().getLongitude())
            return false;
        if (anchor1.getXy().getX() == anchor2.getXy().getX() &&
            anchor1.getXy().getY() == anchor2.getXy().getY())
            return false;

        return true;
    }

    /**
     * Ensure that a coordinate converter is created from the given anchors and
     * coordinateSystem.
     */
    TBCoordinateConverter coordinateConverter() {
        // The converter is built once and cached. After the first successful call, later
        // setAnchor1, setAnchor2 or setCoordinateSystem calls don't change it. While the anchors
        // are invalid, this returns null.
        if (validCoordsys() && coordinateConverter == null) {
            TBCoordinateConverter.AnchorPair anchors=
                new TBCoordinateConverter.AnchorPair(anchor1, anchor2);
            // Passing true makes the converter negate plan y differences, so plan y grows in the
            // opposite direction to latitude.
            coordinateConverter = new TBCoordinateConverter(anchors, coordinateSystem, true);
        }

        return coordinateConverter;
    }

    /**
     * Load the floor mask image, if one is named. On failure no mask is set.
     */
    void loadFloorMask(Context context) {
        // An empty name clears the mask. Only an IOException from TBFloorMask is caught here;
        // other exceptions propagate.
        try {
            if (floorMaskName.length() != 0) {
                floorMask = new TBFloorMask(floorMaskName, context);
            }
            else {
                floorMask = null;
            }
        } catch (IOException e) {
            floorMask = null;
        }
    }

    public TBCoordinateConverter.TBCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    void setCoordinateSystem(TBCoordinateConverter.TBCoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    public String getFloorPlanName() {
        return floorPlanName;
    }

    void setFloorPlanName(String floorPlanName) {
        this.floorPlanName = floorPlanName;
    }

    public String getFloorMaskName() {
        return floorMaskName;
    }

    void setFloorMaskName(String floorMaskName) {
        this.floorMaskName = floorMaskName;
    }

    public TBCoordinateConverter.GeoAnchor getAnchor1() {
        return anchor1;
    }

    void setAnchor1(TBCoordinateConverter.GeoAnchor anchor1) {
        this.anchor1 = anchor1;
    }

    public TBCoordinateConverter.GeoAnchor getAnchor2() {
        return anchor2;
    }

    void setAnchor2(TBCoordinateConverter.GeoAnchor anchor2) {
        this.anchor2 = anchor2;
    }

    /**
     * Goes through the lazy builder, so this returns null while validCoordsys is false.
     */
    public TBCoordinateConverter getCoordinateConverter() {
        return coordinateConverter();
    }

    TBFloorMask getFloorMask() {
        return floorMask;
    }
}
