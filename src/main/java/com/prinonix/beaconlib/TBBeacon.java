/*
 * Holds one beacon's major and minor numbers, floor, location and measured power, together with a
 * time-ordered buffer of RSSI samples from which it derives signal statistics and an estimated
 * distance. addSample appends the newest readings at the end, and trimSamples drops readings older
 * than the shared sampleInterval from the front. The read methods walk backward from the newest
 * sample and stop at the first one older than their window, so they rely on samples arriving in
 * time order. Every method that touches the buffer is synchronized on the beacon; getDistance and
 * getProximity build on getRssi.
 */
package com.prinonix.beaconlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TBBeacon extends TBObject {
    public static enum CLProximity {
        CLProximityUnknown,
        CLProximityImmediate,
        CLProximityNear,
        CLProximityFar;
    }

    /**
     * Fallback measured power used when no "power" value is given; it is also the RSSI at which
     * getDistanceWithPower returns 1.
     */
    private static final int DEFAULT_POWER_LEVEL = -65;
    /**
     * Seconds of samples kept by trimSamples; because it is static, one value applies to every
     * beacon.
     */
    private static int       sampleInterval      = 10;

    private int      major          = 0;
    private int      minor          = 0;
    private String   floorId        = null;
    private GeoPoint location       = null;
    private double   measuredPower  = DEFAULT_POWER_LEVEL;
    /**
     * Window in seconds for getRssi, getMinRssi and getMaxRssi.
     */
    private int      latency        = 4;
    private List<BeaconSample> samples;


    /* package */ TBBeacon() {
        super();
        // Capacity hint only: the default interval gives 10 * 10 = 100, plus one for the sample
        // added before trimming; the list still grows if more samples arrive.
        int max = getSampleInterval() * 10;  // 10 samples a second
        samples = new ArrayList<BeaconSample>(max + 1);
    }

    /* package */ TBBeacon(JSONObject json)  throws JSONException {
        super(json);
        int max = getSampleInterval() * 10;  // 10 samples a second
        samples = new ArrayList<BeaconSample>(max + 1);
        floorId = json.optString("floor");
        if (json.has("latitude") && json.has("longitude"))
            location = new GeoPoint(json);
        else
            location = null;
        // Missing "power" and "latency" fall back to their defaults, but major and minor are
        // required, and getInt throws JSONException when either is absent.
        measuredPower = json.optDouble("power", DEFAULT_POWER_LEVEL);
        latency = json.optInt("latency", 4);
        major = json.getInt("major");
        minor = json.getInt("minor");
    }

    /* package */ TBBeacon(String objectId) {
        this();
        setObjectId(objectId);
    }

    TBBeacon(int major, int minor) {
        this();
        this.major = major;
        this.minor = minor;
        name      = "new beacon";
    }

    @Override
    public TBObjectType getObjectType() {
        return TBObjectType.TBObjectTypeBeacon;
    }

    /**
     * Example: major 1 and minor 2 give "1:2".
     */
    static /* package */ String TBBeaconMakeKey(int major, int minor) {
        return Integer.toString(major) + ":" + Integer.toString(minor);
    }

    public String getMMKey() {
        return TBBeaconMakeKey(major, minor);
    }


    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = super.toJSON();
        result.put("major", major);
        result.put("minor", minor);
        if (floorId != null)
            result.put("floor", floorId);
        // put with null removes the key in Android's org.json, so a beacon without a location has
        // no longitude or latitude field.
        if (location == null)
            result.put("longitude", null);
        else
            result.put("longitude", location.getLongitude());
        if (location == null)
            result.put("latitude", null);
        else
            result.put("latitude", location.getLatitude());
        result.put("power", measuredPower);
        result.put("latency", latency);
        // A snapshot of the strongest RSSI from the last latency seconds at the time of
        // serialising, or 0 when there is none.
        result.put("rssi", getRssi());

        return result;
    }


    /* package */ synchronized void addSample(BeaconSample sample) {
        // Trims after each add, so right after the call the buffer holds nothing older than
        // sampleInterval seconds at its oldest end.
        samples.add(sample);
        this.trimSamples();
    }

    /* package */ void addSample(int rssi, CLProximity proximity, double accuracy) {
        // An RSSI of 0 is treated as no reading and dropped, which keeps 0 free to mean "no data"
        // in getRssi and getDistance.
        if (rssi != 0) {
            BeaconSample sample = new BeaconSample(rssi);
            sample.setProximity(proximity);
            sample.setAccuracy(accuracy);
            this.addSample(sample);
        }
    }

    /* package */ void addSample(int rssi){
        this.addSample(rssi, CLProximity.CLProximityUnknown, 0);
    }
    
    public synchronized long getLastTime() {
        // Time of the newest sample in milliseconds, or 0 when the buffer is empty.
        return samples.size() > 0 ? samples.get(samples.size()-1).getTime() : 0;
    }

    public synchronized double getRssi() {
        // Returns the strongest (least negative) RSSI among samples from the last latency seconds,
        // or 0 when there are none. Example: the TestBeacon readings -65, -63, -69, -65, -67, all
        // within one second, give -63.
        double strongestRssi = 0;
        long   cutoff  = System.currentTimeMillis() - (latency * 1000);
        int    size    = samples.size();

        // i counts back from the newest sample, so the loop can stop at the first sample past the
        // cutoff.
        for (int i = 1; i <= size; i++) {
            BeaconSample sample = samples.get(samples.size() - i);
            if (sample.getTime() < cutoff)
                break;
            else if (strongestRssi == 0)
                strongestRssi = sample.getRssi();
            else
                strongestRssi = Math.max(strongestRssi, sample.getRssi());
        }
 
        return strongestRssi;
    }

    public synchronized int getMinRssi() {
        // Starts from 0, so the result is the weakest reading when all readings are negative, and
        // 0 when none are recent; the TestBeacon readings give -69.
        int minRssi = 0;
        double cutoff = System.currentTimeMillis() - (latency * 1000);

        int n = samples.size();
        for (int i = 1; i <= n; i++) {
            BeaconSample sample = samples.get(samples.size() - i);
            if (sample.getTime() < cutoff)
                break;
            minRssi = Math.min(minRssi, sample.getRssi());
        }

        return minRssi;
    }

    public synchronized int getMaxRssi() {
        // Starts from -100, so the result is never below -100 and is -100 when no sample falls
        // within latency seconds; the TestBeacon readings give -63.
        int maxRssi = -100;
        double cutoff = System.currentTimeMillis() - (latency * 1000);

        int n = samples.size();
        for (int i = 1; i <= n; i++) {
            BeaconSample sample = samples.get(samples.size() - i);
            if (sample.getTime() < cutoff)
                break;
            maxRssi = Math.max(maxRssi, sample.getRssi());
        }

        return maxRssi;
    }

    public synchronized double getAvgRssi() {
        // Uses a fixed 10-second window independent of latency; trimSamples keeps only
        // sampleInterval seconds, so the effective window is the shorter of the two. For
        // TestBeacon the result is -329 / 5 = -65.8.
        double sum = 0;
        int count = 0;
        int n = samples.size();
        final double cutoff = System.currentTimeMillis() - (10 * 1000);

        for (int i = 1; i <= n; i++) {
            BeaconSample sample = samples.get(samples.size() - i);
            if (sample.getTime() < cutoff)
                break;
            sum += sample.getRssi(); count++;
        }

        return count == 0 ? 0 : sum / count;
    }

    public synchronized double getStddev() {
        // Population standard deviation around the 10-second average: for the TestBeacon readings
        // the squared deviations sum to 20.8, 20.8 / 5 = 4.16, and the square root is about 2.04.
        // Calling the synchronized getAvgRssi here works because Java locks are reentrant.
        double avg = getAvgRssi();
        double sumsq;
        int   count = 0;

        sumsq = 0;
        int n = samples.size();
        final double cutoff = System.currentTimeMillis() - (10 * 1000);

        for (int i = 1; i <= n; i++) {
            BeaconSample sample = samples.get(n - i);
            if (sample.getTime() < cutoff)
                break;
            double t = sample.getRssi() - avg;
            sumsq += t * t; count++;
        }

        return count == 0 ? 0 : Math.sqrt(sumsq / count);
    }

    synchronized /* package */ void trimSamples() {
        // Removes samples from the oldest end until it reaches the first one within sampleInterval
        // seconds; an empty buffer also ends the loop.
        double cutoff = System.currentTimeMillis() - (getSampleInterval() * 1000);

        while (samples.size() > 0) {
            BeaconSample old = samples.get(0);
            if (old.getTime() < cutoff)
                samples.remove(0);
            else
                break;
        }
    }

    synchronized /* package */ void resetSamples() {
        samples.clear();
    }
    
    /**
     * Averages the last 10 seconds with weights that fall linearly from 10 for a sample taken now
     * to 0 at ten seconds old. Example: -60 just now (weight 10) and -70 five seconds ago (weight
     * 5) give (-600 - 350) / 15, about -63.3; with no recent samples the result is 0.
     */
    synchronized /* package */ double getWeightedAvgRssi() {
        double weightedSum = 0;
        final int n = samples.size();
        final double now = System.currentTimeMillis();
        int count = 0;
        double weightTotal = 0;

        for (int i = 1; i <= n; i++) {
            BeaconSample sample = samples.get(n - i);

            if (sample.getTime() < now - (10 * 1000))
                break;
            double weight = 10 - ((now - sample.getTime()) / 1000);
            weightedSum += sample.getRssi() * weight;
            count++;
            weightTotal += weight;
        }

        return count == 0 ? 0 : weightedSum / weightTotal;
    }

    public double getDistance() {
        // A 0 from getRssi means no recent reading and is returned as distance 0 instead of being
        // passed to the formula.
        double rssi = getRssi();

        return rssi == 0 ? 0 : getDistanceWithPower(rssi);
    }

    /**
     * Path-loss estimate: sqrt(10^((power - rssi)/10)) equals 10^((power - rssi)/20), so every 6
     * dB weaker roughly doubles the distance. With power -65, an RSSI of -65 gives 1 and -75 gives
     * about 3.16.
     */
    public double getDistanceWithPower(double rssi) {
        double rdb = getMeasuredPower() - rssi;
        final double rl = Math.pow(10, rdb/10.0);
        return Math.sqrt(rl);
    }

    /**
     * Inverse of getDistanceWithPower, power - 10 * log10(distance squared): with power -65,
     * distance 2 gives about -71.02.
     */
    public double getPowerAtDistance(double distance) {
        final double rl = distance * distance;
        double rdb = 10 * Math.log10(rl);
        return getMeasuredPower() - rdb;
    }
    
    /**
     * Immediate below distance 0.5, Near below 2, otherwise Far. With power -65 that means an RSSI
     * above about -58.98 for Immediate and above about -71.02 for Near, so -63 (distance about
     * 0.79) is Near; no recent reading gives Unknown.
     */
    public CLProximity getProximity() {
        CLProximity proximity;

        if (getRssi() == 0)
            proximity = CLProximity.CLProximityUnknown;
        else {
            double distance = getDistance();

            if (distance < 0.5)
                proximity = CLProximity.CLProximityImmediate;
            else if (distance < 2)
                proximity = CLProximity.CLProximityNear;
            else
                proximity = CLProximity.CLProximityFar;
        }

        return proximity;
    }

    public int getMajor() {
        return major;
    }

    /* package */ void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    /* package */ void setMinor(int minor) {
        this.minor = minor;
    }

    public String getFloorId() {
        return floorId;
    }

    /* package */ void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public GeoPoint getLocation() {
        return location;
    }

    /* package */ void setLocation(GeoPoint location) {
        this.location = location;
    }

    public double getMeasuredPower() {
        return measuredPower;
    }

    /* package */ void setMeasuredPower(double measuredPower) {
        this.measuredPower = measuredPower;
    }

    public int getLatency() {
        return latency;
    }

    /* package */ void setLatency(int latency) {
        this.latency = latency;
    }

    /* package */ List<BeaconSample> getSamples() {
        // Returns the internal list itself rather than a copy; this class's own methods read and
        // change it only while holding the beacon's lock.
        return samples;
    }

    /* package */ void setSamples(List<BeaconSample> samples) {
        // Replaces the buffer with the caller's list, which later addSample and trimSamples calls
        // change in place.
        this.samples = samples;
    }

    private static int getSampleInterval() {
        return sampleInterval;
    }

    public static void setSampleInterval(int sampleInterval) {
        // Changes the trim window of every beacon at once; each existing buffer is trimmed to the
        // new window on its next addSample, but capacity hints are only set at construction.
        TBBeacon.sampleInterval = sampleInterval;
    }




    /**
     * Logs statistics for a beacon with five samples from the last second: rssi -63, minrssi -69,
     * maxrssi -63, avgrssi -65.8 and stddev about 2.04, followed by the JSON with major 1 and
     * minor 2.
     */
    static /* package */ void TestBeacon() {
        TBBeacon beacon = new TBBeacon(1, 2);

        long now = System.currentTimeMillis();
        beacon.addSample(new BeaconSample(-65, now - 1000));
        beacon.addSample(new BeaconSample(-63, now - 900));
        beacon.addSample(new BeaconSample(-69, now - 800));
        beacon.addSample(new BeaconSample(-65, now - 700));
        beacon.addSample(new BeaconSample(-67, now - 600));

        Log.i("Beacon", "rssi " + beacon.getRssi());
        Log.i("Beacon", "minrssi " + beacon.getMinRssi());
        Log.i("Beacon", "maxrssi " + beacon.getMaxRssi());
        Log.i("Beacon", "avgrssi " + beacon.getAvgRssi());
        Log.i("Beacon", "stddev " + beacon.getStddev());
        try {
            String j = beacon.toJSON().toString(3);
            Log.i("Beacon", "json: " + j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


/* package */ static class BeaconSample {
    private int rssi;
    private long time;
    private CLProximity proximity;
    private double accuracy;

    /**
     * Stamps the sample with the current time in milliseconds, with unknown proximity and zero
     * accuracy; the two-argument constructor then overwrites the time, as TestBeacon does to place
     * readings in the past.
     */
    public BeaconSample(int rssi) {
        this.rssi = rssi;
        this.time = System.currentTimeMillis();
        this.accuracy = 0;
        this.proximity = CLProximity.CLProximityUnknown;
    }

    public BeaconSample(int rssi, long time) {
        this(rssi);
        this.time = time;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public CLProximity getProximity() {
        return proximity;
    }

    public void setProximity(CLProximity proximity) {
        this.proximity = proximity;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

}
