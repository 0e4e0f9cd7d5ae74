/*
 * Describes one ring: a beacon paired with an inclusive RSSI window and an optional string of
 * calibration samples. inRing tests the beacon's current RSSI against the window. setSamples and
 * samples convert between a sample list and the compact string that is stored under "samples".
 */
package com.prinonix.beaconlib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TBRing extends TBObject {

    /**
     * toJSON dereferences this beacon, so it must be set before serialising.
     */
    private TBBeacon beacon;
    private int minRssi;
    private int maxRssi;
    private boolean enabled;
    private String sampleString;

    /**
     * The defaults accept any reading from -100 to -1 inclusive.
     */
    TBRing() {
        super();
        this.minRssi = -100;
        this.maxRssi = -1;
        this.enabled = true;
        this.sampleString = "";
    }

    TBRing(String objectId) {
        super(objectId);
    }

    /**
     * "beacon_id" is resolved among the region's already loaded beacons and gives null when none
     * match; "rssi_min" and "rssi_max" are required.
     */
    TBRing(JSONObject from, TBRegion region) throws JSONException {
        super(from);
        this.beacon = region.getBeaconWithId(from.getString("beacon_id"));
        this.minRssi = from.getInt("rssi_min");
        this.maxRssi= from.getInt("rssi_max");
        this.enabled = from.optBoolean("enabled", true);
        this.sampleString = from.optString("samples", "");
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("beacon_id", beacon.getObjectId());
        json.put("rssi_min", this.minRssi);
        json.put("rssi_max",this.maxRssi);
        json.put("enabled",this.enabled);
        json.put("samples", this.sampleString != null ? this.sampleString : "");
        return json;
    }

    public TBObjectType getObjectType() {
        return TBObjectType.TBObjectTypeRing;
    }

    /**
     * A reading of 0 counts as no signal. The RSSI is truncated to int and both bounds are
     * inclusive, so with the defaults -70 is in the ring and -101 is not.
     */
    public boolean inRing() {
        if (this.enabled == false) {
            return false;
        }

        int current = (int) beacon.getRssi();
        if (current == 0) {
            return false;
        }

        return (current >= this.minRssi && current <= this.maxRssi);
    }

    void setBeacon(TBBeacon beacon) {
        this.beacon = beacon;
    }

    // Format: "time=rssi;" per sample; the first time is absolute, later ones are offsets from it (ms)
    void setSamples(List<TBBeacon.BeaconSample> calibrationSamples) {

        StringBuilder builder = new StringBuilder();
        long startTime = 0;

        // getTime is scaled by 1000. For times 100 and 102 with RSSI -60 and -65, the string
        // becomes "100000=-60;2000=-65;".
        for(TBBeacon.BeaconSample sample : calibrationSamples) {
            builder.append(sample.getTime() * 1000L - startTime + "=" + sample.getRssi() + ";");
            if (startTime == 0) {
                startTime = sample.getTime() * 1000L;
            }
        }
        this.sampleString = builder.toString();
    }

    /**
     * A null string yields null. An empty string yields an empty list, because split returns one
     * empty piece, which is then skipped.
     */
    List<TBBeacon.BeaconSample> samples() {

        String[] samples = this.sampleString != null ? this.sampleString.split(";") : new String[0];
        if (samples.length == 0) {
            return null;
        }
        List<TBBeacon.BeaconSample> result = new ArrayList<TBBeacon.BeaconSample>();
        long start = 0;
        for(String sample : samples) {
            String[] parts = sample.split("=");
            // Pieces without exactly one "=" are skipped; non-numeric parts throw
            // NumberFormatException.
            if (parts.length == 2) {
                // Reverses setSamples: "100000=-60;2000=-65;" gives 100000/1000 = 100, then start
                // is set to 100000, so the next piece gives (2000+100000)/1000 = 102.
                long time = (Long.parseLong(parts[0]) + start) / 1000;
                TBBeacon.BeaconSample s = new TBBeacon.BeaconSample(Integer.parseInt(parts[1]), time);
                if (start == 0) {
                    start = Long.parseLong(parts[0]);
                }
                result.add(s);
            }
        }
        return result;
    }

    public int getMinRssi() {
        return minRssi;
    }

    void setMinRssi(int minRssi) {
        this.minRssi = minRssi;
    }

    public int getMaxRssi() {
        return maxRssi;
    }

    void setMaxRssi(int maxRssi) {
        this.maxRssi = maxRssi;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    String getSampleString() {
        return sampleString;
    }

    void setSampleString(String sampleString) {
        this.sampleString = sampleString;
    }

    public TBBeacon getBeacon() {
        return beacon;
    }

}
