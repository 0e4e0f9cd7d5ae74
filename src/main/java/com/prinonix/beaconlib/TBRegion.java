/*
 * Holds one beacon region's layout: beacons keyed by their major/minor key, areas keyed by object
 * id, and an ordered list of floors, each collection guarded by a lock on the collection itself.
 * The JSON constructor and toJSON use the same keys, so a region can be written out and read back,
 * as TestRegion does. Beacons are loaded before areas, and deleteBeacon strips a beacon's rings
 * from every area before dropping the beacon. The geofence fields and the inRegion flag are only
 * read and set through accessors here and are not serialised.
 */
package com.prinonix.beaconlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBRegion extends TBObject {

    /**
     * A region starts Outside; the state changes only through setGeofenceState.
     */
    enum GeofenceState {
        Outside, Inside, Departed
    }

    private String uuid;
    /**
     * Stored under "last_update"; 0 when the key is absent.
     */
    private double lastUpdate = 0;
    private GeoPoint location = new GeoPoint(0, 0);
    private int radius = 100;
    private String district;
    private String territory;
    /**
     * Keyed by getMMKey, so a second beacon with the same key replaces the first.
     */
    private Map<String, TBBeacon> beacons = new HashMap<String, TBBeacon>();
    /**
     * Keyed by area object id; adding an area with an id already present replaces the old one.
     */
    private Map<String, TBArea>areas = new HashMap<String, TBArea>();
    /**
     * addFloor keeps at most one floor per object id.
     */
    private ArrayList<TBFloor> floors = new ArrayList<TBFloor>();
    private boolean enabled;

    /**
     * None of the geofence fields below are written by toJSON; a parsed region starts Outside,
     * with crossing time 0 and trigger TBTriggerNew.
     */
    private GeofenceState geofenceState = GeofenceState.Outside;
    private long geofenceCrossingTime = 0;
    private boolean inRegion;
    private TBTrigger geofenceCrossing = TBTrigger.TBTriggerNew;

    /**
     * Location (0, 0) and radius 100 come from the field initialisers; only uuid, enabled,
     * district and territory are set here.
     */
    TBRegion() {
        super();
        this.uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
        this.enabled = true;
        this.district = "";
        this.territory = "";
    }

    TBRegion(String objectId) {
        super(objectId);
        this.uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
        this.enabled = true;
        this.district = "";
        this.territory = "";
    }

    /**
     * "uuid", "radius", "beacons", "areas" and "floors" are required and throw JSONException when
     * missing; the other keys fall back to defaults.
     */
    TBRegion(JSONObject from) throws JSONException {
        super(from);
        this.uuid = from.getString("uuid");
        // GeoPoint takes longitude first, then latitude, matching the getters used in toJSON.
        this.location = new GeoPoint(from.optDouble("longitude", 0), from.optDouble("latitude", 0));
        this.radius = from.getInt("radius");
        this.lastUpdate = from.optDouble("last_update", 0);
        this.enabled = from.optBoolean("enabled", true);
        this.district = from.optString("district", "");
        this.territory = from.optString("territory", "");

        // Beacons go in first so they are present when areas are built with this region; TBRing's
        // constructor resolves "beacon_id" through getBeaconWithId, which returns null for a
        // beacon not yet loaded.
        JSONArray jsonBeacons = from.getJSONArray("beacons");
        for(int i = 0; i < jsonBeacons.length(); i++) {
            TBBeacon beacon = new TBBeacon(jsonBeacons.getJSONObject(i));
            this.addBeacon(beacon);
        }
        JSONArray jsonAreas = from.getJSONArray("areas");
        for(int i = 0; i < jsonAreas.length(); i++) {
            TBArea area = new TBArea(jsonAreas.getJSONObject(i), this);
            this.addArea(area);
        }
        // A floor whose id repeats an earlier one replaces it through addFloor.
        JSONArray jsonFloors= from.getJSONArray("floors");
        for(int i = 0; i < jsonFloors.length(); i++) {
            TBFloor floor = new TBFloor(jsonFloors.getJSONObject(i));
            this.addFloor(floor);
        }
    }

    /**
     * Writes every key the JSON constructor reads; when location is null the coordinates are
     * omitted and a reparse falls back to (0, 0).
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("uuid", this.uuid);
        if (this.location != null) {
            json.put("longitude", this.location.getLongitude());
            json.put("latitude", this.location.getLatitude());
        }
        json.put("radius", this.radius);
        json.put("enabled", this.enabled);
        json.put("district", this.district);
        json.put("territory", this.territory);
        json.put("last_update", this.lastUpdate);

        JSONArray beaconArray = new JSONArray();
        for(TBBeacon beacon : this.allBeacons()) {
            beaconArray.put(beacon.toJSON());
        }
        json.put("beacons", beaconArray);

        JSONArray areaArray = new JSONArray();
        for(TBArea area : this.allAreas()) {
            areaArray.put(area.toJSON());
        }
        json.put("areas", areaArray);

        JSONArray floorArray = new JSONArray();
        for(TBFloor floor : this.floors) {
            floorArray.put(floor.toJSON());
        }
        json.put("floors", floorArray);

        return json;
    }

    public TBObjectType getObjectType() {
        return TBObjectType.TBObjectTypeRegion;
    }

    /**
     * Appends each floor's URLs to the caller's list in floor order without clearing it first.
     */
    public void getExternalUrls(List<String> urls) {
        for(TBFloor floor : floors) {
            floor.getExternalUrls(urls);
        }
    }

    /**
     * Returns null when no beacon is stored under the key built from major and minor.
     */
    public TBBeacon beaconWithMajor(int major, int minor) {
        return beaconWithKey(TBBeacon.TBBeaconMakeKey(major, minor));
    }

    public TBBeacon beaconWithKey(String key) {
        synchronized (beacons) {
            return this.beacons.get(key);
        }
    }

    /**
     * Linear scan by object id rather than by the map key; returns null when nothing matches.
     */
    public TBBeacon getBeaconWithId(String objectId) {
        synchronized (beacons) {
            Iterator<TBBeacon> iterator = beacons.values().iterator();
            while(iterator.hasNext()) {
                TBBeacon beacon = iterator.next();
                if (beacon.getObjectId().equals(objectId)) {
                    return beacon;
                }
            }
            return null;
        }
    }

    void addBeacon(TBBeacon beacon) {
        synchronized (beacons) {
            this.beacons.put(beacon.getMMKey(), beacon);
        }
    }

    void addArea(TBArea area) {
        synchronized (areas) {
            this.areas.put(area.getObjectId(), area);
        }
    }

    /**
     * Removing an id that is not present leaves the map unchanged.
     */
    void deleteArea(TBArea area) {
        synchronized (areas) {
            this.areas.remove(area.getObjectId());
        }
    }

    /**
     * Returns the map's live values view, not a copy, so later adds and deletes show through it.
     */
    public Collection<TBArea> allAreas() {
        synchronized (areas) {
            return this.areas.values();
        }
    }

    public TBArea getAreaWithId(String objectId) {
        synchronized (areas) {
            return this.areas.get(objectId);
        }
    }

    public Collection<TBBeacon> allBeacons() {
        synchronized (beacons) {
            return this.beacons.values();
        }
    }

    /**
     * The two locks are taken one after the other, never nested, and rings are matched by the
     * beacon's object id rather than by object identity.
     */
    void deleteBeacon(TBBeacon beacon) {
        synchronized (areas) {
            Iterator<TBArea> iterator = areas.values().iterator();
            while (iterator.hasNext()) {
                TBArea area = iterator.next();
                // A polygon area has no rings. A copy is walked, since removeRing changes the list.
                if (area.getRings() == null) continue;
                Iterator<TBRing> rIterator = new ArrayList<TBRing>(area.getRings()).iterator();
                while(rIterator.hasNext()) {
                    TBRing r = rIterator.next();
                    if (r.getBeacon() != null && r.getBeacon().getObjectId().equals(beacon.getObjectId())) {
                        area.removeRing(r);
                    }
                }
            }
        }
        synchronized (beacons) {
            this.beacons.remove(beacon.getMMKey());
        }
    }

    /**
     * Counts rings, not areas: if one area has two rings on the beacon and another area is a
     * polygon, the result is 2.
     */
    int beaconUseCount(TBBeacon beacon) {
        synchronized (areas) {
            int count = 0;
            Iterator<TBArea> iterator = areas.values().iterator();
            while (iterator.hasNext()) {
                TBArea area = iterator.next();
                // A polygon area has no rings.
                if (area.getRings() == null) continue;
                Iterator<TBRing> rIterator = area.getRings().iterator();
                while(rIterator.hasNext()) {
                    TBRing r = rIterator.next();
                    if (r.getBeacon() != null && r.getBeacon().getObjectId().equals(beacon.getObjectId())) {
                        count++;
                    }
                }
            }
            return count;
        }
    }

    void didEnterRegion() {
        inRegion = true;
    }
    void didExitRegion() {
        inRegion = false;
    }

    /**
     * The old floor is removed and the new one appended, so a replaced floor moves to the end of
     * the list; getFloorWithId re-enters the same intrinsic lock, which Java allows.
     */
    void addFloor(TBFloor newFloor) {
        synchronized (floors) {
            TBFloor oldFloor = this.getFloorWithId(newFloor.getObjectId());
            if (oldFloor != null) {
                this.floors.remove(oldFloor);
            }
            this.floors.add(newFloor);
        }
    }

    void deleteFloor(TBFloor floor) {
        synchronized (floors) {
            this.floors.remove(floor);
        }
    }

    /**
     * Calls floorId.equals, so floorId must not be null; a floor whose own id is null never
     * matches.
     */
    public TBFloor getFloorWithId(String floorId) {
        synchronized (floors) {
            Iterator<TBFloor> iterator = floors.iterator();
            while (iterator.hasNext()) {
                TBFloor floor = iterator.next();
                if (floorId.equals(floor.getObjectId())) {
                    return floor;
                }
            }
            return null;
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    double getLastUpdate() {
        return lastUpdate;
    }

    void setLastUpdate(double lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public GeoPoint getLocation() {
        return location;
    }

    void setLocation(GeoPoint location) {
        this.location = location;
    }

    public int getRadius() {
        return radius;
    }

    void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Returns the map itself, so callers that change it bypass addBeacon and deleteBeacon.
     */
    Map<String, TBBeacon> getBeacons() {
        return beacons;
    }

    Map<String, TBArea> getAreas() {
        return areas;
    }

    public ArrayList<TBFloor> getFloors() {
        return floors;
    }

    public String getDistrict() {
        return district;
    }

    void setDistrict(String district) {
        this.district = district;
    }

    public String getTerritory() {
        return territory;
    }

    void setTerritory(String territory) {
        this.territory = territory;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    GeofenceState getGeofenceState() {
        return geofenceState;
    }

    void setGeofenceState(GeofenceState geofenceState) {
        this.geofenceState = geofenceState;
    }

    TBTrigger getGeofenceCrossing() {
        return geofenceCrossing;
    }

    void setGeofenceCrossing(TBTrigger geofenceCrossing) {
        this.geofenceCrossing = geofenceCrossing;
    }

    long getGeofenceCrossingTime() {
        return geofenceCrossingTime;
    }

    void setGeofenceCrossingTime(long geofenceCrossingTime) {
        this.geofenceCrossingTime = geofenceCrossingTime;
    }


    /**
     * Builds a region with one floor, beacon (1, 1), one ring on that beacon and one area, then
     * serialises it, logs it and parses it back, which exercises both toJSON and the JSON
     * constructor.
     */
    static TBRegion TestRegion() {
        TBRegion region = new TBRegion();
        region.setUuid("DF7E1C79-43E9-44FF-886F-1D1F7DA6997A");
        region.setName("Hello world");

        TBFloor floor = new TBFloor();
        floor.setName("floor 1");
        floor.setAnchor1(new TBCoordinateConverter.GeoAnchor(new GeoPoint(0, 0), new XYPoint(0, 0)));
        floor.setAnchor2(new TBCoordinateConverter.GeoAnchor(new GeoPoint(1, 0), new XYPoint(1, 0)));
        region.addFloor(floor);

        TBBeacon beacon = new TBBeacon(1, 1);
        beacon.setFloorId(floor.getObjectId());
        beacon.setLocation(new GeoPoint(0.5, 0));
        beacon.setName("beacon1");
        region.addBeacon(beacon);

        TBRing ring = new TBRing();
        ring.setBeacon(beacon);

        TBArea area = new TBArea();
        area.setName("Area 1");
        area.addRing(ring);

        region.addArea(area);

        // Stays null if serialising or parsing throws JSONException.
        TBRegion result = null;
        try {
            JSONObject json = region.toJSON();
            // Indents the logged JSON by three spaces per level.
            String jsonStr = json.toString(3);
            Log.i("Beacon", "json: " + jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            result = new TBRegion(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
