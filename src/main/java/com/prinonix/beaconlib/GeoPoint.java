/*
 * A mutable longitude/latitude pair that can be copied and converted to and from JSON objects.
 * Both directions use the keys "longitude" and "latitude", so toJSON output can be read back by
 * the JSON constructor.
 */
package com.prinonix.beaconlib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geographic location given by longitude and latitude.
 */
public class GeoPoint {
    private double longitude;
    private double latitude;

    public GeoPoint()
    {
        longitude = 0.0;
        latitude = 0.0;
    }

    public GeoPoint(double longitude, double latitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public GeoPoint(GeoPoint c) {
        this.longitude = c.longitude;
        this.latitude = c.latitude;
    }

    /**
     * Missing or non-numeric keys fall back to 0.0, so a point built from an empty object reports
     * isZero as true.
     */
    GeoPoint(JSONObject pt)
    {
        longitude = pt.optDouble("longitude", 0.0);
        latitude = pt.optDouble("latitude", 0.0);
    }

    /**
     * Uses exact comparison, so a point at longitude 0.0 and latitude 1e-9 is not zero.
     */
    public boolean isZero()
    {
        return longitude == 0.0 && latitude == 0.0;
    }

    /**
     * Longitude of point in decimal degrees.
     */
    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * Latitude of point in decimal degrees.
     */
    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    /**
     * Writes the same two keys the JSON constructor reads.
     */
    JSONObject toJSON()
            throws JSONException {
        JSONObject p = new JSONObject();
        p.put("longitude", longitude);
        p.put("latitude", latitude);
        return p;
    }
}
