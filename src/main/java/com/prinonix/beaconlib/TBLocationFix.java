package com.prinonix.beaconlib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TBLocationFix represents the current location in realtime as localized by the
 * beacon ranging service and configured TBRegions.
 */
public class TBLocationFix extends TBObject {
    /**
     * Location represntation
     */
    private GeoPoint location = null;
    /**
     * Estimated error radius
     */
    private double errorRadius = 0;
    /**
     * Time last updated
     */
    private long latestTime = 0;
    /**
     * Objectid of TBFloor
     */
    private String floorId = null;
    /**
     * Objectid of TBRegion
     */
    private String regionId = null;

    /**
     * Serialize to JSON
     * @return JSONObject representing this
     * @throws JSONException
     */
    public JSONObject toJSON() throws JSONException {
        // A null location leaves the key out. org.json also drops keys whose value is null, so a
        // cleared fix has no floor or region keys.
        JSONObject json = super.toJSON();
        if(location != null)
            json.put("location", location.toJSON());
        json.put("radius", errorRadius);
        json.put("time", latestTime);
        json.put("floor", floorId);
        json.put("region", regionId);
        return json;
    }
    /**
     * Clear to default state
     */
    void clear() {
        // Resets everything but id and name. isValidLocation is false afterwards.
        latestTime = 0;
        location = null;
        errorRadius = 0;
        floorId = null;
        regionId = null;
    }

    /**
     * Test if last localization was valid
     * @return Boolean true if valid
     */
    public boolean isValidLocation() {
        // Validity rests only on location being non-null. Radius and time are not checked.
        return location != null;
    }

    /**
     * Get the object type
     *
     * @return (TBObjectType) the object type
     */
    public TBObjectType getObjectType() {
        return TBObjectType.TBObjectTypeLocationFix;
    }

    /**
     * Create a copy of this object
     * @return TBLocationFix copy
     */
    TBLocationFix copy() {
        // The copy gets a fresh random objectId and empty class tags from the TBObject
        // constructor.
        TBLocationFix c = new TBLocationFix();

        c.name = name;
        // The copy owns its own GeoPoint, so history entries do not share the live fix's point.
        c.location = location != null ? new GeoPoint(location) : null;
        c.errorRadius = errorRadius;
        c.latestTime = latestTime;
        c.floorId = floorId;
        c.regionId = regionId;
        return c;
    }

    /**
     * Get the location representation
     * @return GeoPoint
     */
    public GeoPoint getLocation() {
        return location;
    }

    /**
     * Set the location representation
     * @param location Geopoint
     */
    public void setLocation(GeoPoint location) {
        // Stores the reference as given, without copying.
        this.location = location;
    }

    /**
     * Get the estimated location error radius
     * @return double distance
     */
    public double getErrorRadius() {
        return errorRadius;
    }

    /**
     * Set the localization error radius
     * @param errorRadius Double distance
     */
    void setErrorRadius(double errorRadius) {
        this.errorRadius = errorRadius;
    }

    /**
     * Get the latest update time
     * @return Long last update time
     */
    public long getLatestTime() {
        return latestTime;
    }

    /**
     * Set the latest update time
     * @param latestTime
     */
    public void setLatestTime(long latestTime) {
        this.latestTime = latestTime;
    }

    /**
     * Get the objectid of the floor where localization occurred
     * @return String objectid
     */
    public String getFloorId() {
        return floorId;
    }

    /**
     * Set objectid of floor where localization occurred
     * @param floorId String objectid
     */
    void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    /**
     * Get objectid of region where localization occurred
     * @return String objectid
     */
    public String getRegionId() {
        return regionId;
    }

    /**
     * Set objectid of region where localization occurred
     * @param regionId
     */
    void setRegionId(String regionId) {
        this.regionId = regionId;
    }

}
