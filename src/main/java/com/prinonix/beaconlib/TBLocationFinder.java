/*
 * Estimates an indoor position from beacon ranging data and publishes it as one shared
 * TBLocationFix. updateLocation sorts fresh beacons into per-floor FloorLocation buckets keyed by
 * floor id. updateFloors and resetFloors rebuild those buckets. A Timer made by start() calls
 * findLocation once a second on its own thread. Each tick prunes stale beacons, localizes on the
 * floor heard most recently, averages the last 10 seconds of fixes on that floor and snaps the
 * result to the floor mask. The floorLocations map is the shared state, and every method that
 * touches it locks on it.
 */
package com.prinonix.beaconlib;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Internal class used to process TBRegions to find and return a current TBLocationFix
 * representing the current location based on observed iBeacons
 */
class TBLocationFinder {
    /**
     * Null until start(); stop() cancels it and sets it back to null.
     */
    Timer                   timer = null;
    // Used to load the floor masks
    private Context context;
    /**
     * Keyed by floor object id. This map is also the monitor that updateLocation, findLocation,
     * resetFloors and updateFloors lock on.
     */
    private final Map<String, FloorLocation> floorLocations = new HashMap<String, FloorLocation>();
    /**
     * The one fix handed out to callers. The timer thread rewrites it in place on each tick that
     * finds a newer reading.
     */
    private TBLocationFix locationFix = new TBLocationFix();
    /**
     * Raw copies of recent fixes, appended at the end so index 0 is the earliest added; read and
     * written only by findLocation.
     */
    private List<TBLocationFix> locationFixes;

    /**
     * Create TBLocationFinder
     */
    public TBLocationFinder(Context context) {
        this.context = context;
        locationFix.setName("indoorlocation");
        locationFixes = new ArrayList<TBLocationFix>();
    }

    /**
     * Start the the location finder timer
     */
    public void start() {
        timer = new Timer();
        // First run after 1000 ms, then every 1000 ms, on the Timer's background thread.
        timer.schedule(new TimerTask() {
            public void run() {
                findLocation();
            }
        }, 1000, 1000);
    }

    /**
     * Stop the timer
     */
    public void stop() {
        if(timer != null)
            timer.cancel();
        // A cancelled Timer cannot be scheduled again, so start() must build a new one.
        timer = null;
    }

    /**
     * Update beacon signal information using the supplied region as input
     * @param region        The TBRegion to use that holds updated beacon signal information
     */
    public void updateLocation(TBRegion region) {
        synchronized (floorLocations) {
            // Skip beacon updates older than 5 seconds
            long old = System.currentTimeMillis() - 5000;

            for(TBBeacon beacon : region.allBeacons()) {
                GeoPoint loc = beacon.getLocation();

                // Skips beacons with no or zero location, no floor id, or last seen more than 5 s
                // ago. For example, with now = 100000 ms, a beacon last seen at 94999 is dropped.
                if ((loc != null)
                        && !loc.isZero()
                        && (beacon.getFloorId().length() > 0)
                        && (beacon.getLastTime() >= old)) {
                    FloorLocation floorLocation = floorLocations.get(beacon.getFloorId());

                    // A floor not registered through updateFloors gets its bucket on the first
                    // beacon heard for it.
                    if (floorLocation == null) {
                        TBFloor floor = region.getFloorWithId(beacon.getFloorId());
                        floorLocation = new FloorLocation(floor, region);
                        floorLocations.put(beacon.getFloorId(), floorLocation);
                    }
                    // Replaces any earlier ring for the same beacon id.
                    floorLocation.addBeacon(beacon);
                }
            }
        }
    }

    /**
     * Find the current location
     */
    private void findLocation() {
        // First filter out ranging information older than 5 seconds
        boolean found;
        FloorLocation latest = null;

        synchronized (floorLocations) {
            long old = System.currentTimeMillis() - 5000;

            for (FloorLocation floorLocation : floorLocations.values()) {

                // Drops rings older than 5 s, and sets latestTime to 0 on floors left empty.
                floorLocation.removeOldRings(old);

                // Keeps the floor with the newest beacon time. For example, floors at 1200 and
                // 1500 give the one at 1500; on a tie the first in map order stays.
                if ((latest == null)
                        || (latest.getLatestTime() < floorLocation.getLatestTime())) {
                    latest = floorLocation;
                }
            }

            // A missing floor, an emptied floor (latestTime 0) or a failed localization all count
            // as no location.
            if ((latest == null)
                    || (latest.getLatestTime() == 0)
                    || !latest.findLocation()) {
                found = false;
            } else {
                found = true;
            }
        }
        if (!found) {
            // Clears only a valid fix, so repeated misses leave an already cleared fix alone.
            if (locationFix.isValidLocation())
                locationFix.clear();
        } else if (locationFix.getLatestTime() != latest.getLatestTime()) {

            // Reached only when the chosen floor's beacon time differs from the published one, so
            // an unchanged reading adds no duplicate to the history.
            locationFix.setRegionId(latest.getRegion().getObjectId());
            locationFix.setFloorId(latest.getFloor().getObjectId());
            locationFix.setLocation(latest.getLocation());
            locationFix.setErrorRadius(latest.getErrorRadius());
            locationFix.setLatestTime(latest.getLatestTime());

            // The copy keeps the raw, unsmoothed position and radius; locationFix is overwritten
            // with the smoothed values below.
            TBLocationFix newFix = locationFix.copy();
            double oldTime = System.currentTimeMillis() - 10000;

            // Trims from the front while the earliest entry is more than 10 s older than now.
            while ((locationFixes.size() > 0) && (locationFixes.get(0).getLatestTime() < oldTime))
                locationFixes.remove(0);

            locationFixes.add(newFix);

            double avgLat = 0;
            double avgLon = 0;
            double avgRadius = 0;
            int n = 0;

            // Averages only fixes on the new fix's floor. n is at least 1 because newFix itself
            // matches. For example, latitudes 10 and 12 give 11.
            for (TBLocationFix fix : locationFixes) {
                if (fix.getFloorId().equals(newFix.getFloorId())) {
                    avgLat += fix.getLocation().getLatitude();
                    avgLon += fix.getLocation().getLongitude();
                    avgRadius += fix.getErrorRadius();
                    n += 1;
                }
            }

            // This GeoPoint constructor takes longitude first, then latitude.
            locationFix.setLocation(new GeoPoint(avgLon/n, avgLat/n));

            TBFloor floor = latest.getFloor();

            // With a floor mask, the averaged point goes to XY, the mask moves it to an allowed
            // cell, and the cell goes back to geo.
            if (floor.getFloorMask() != null) {
                XYPoint cell = floor.getCoordinateConverter().xyFromGeo(locationFix.getLocation());
                cell = floor.getFloorMask().maskLocation(cell);
                locationFix.setLocation(floor.getCoordinateConverter().geoFromXY(cell));
            }

            locationFix.setErrorRadius(avgRadius/n);
        }
    }

    /**
     * Flush out old floor localization information
     */
    public void resetFloors() {
        synchronized (floorLocations) {
            // Discards all rings. updateLocation recreates buckets lazily afterwards.
            floorLocations.clear();
        }
    }

    /**
     * Update active floor (localization) information
     * @param regions       TBRegions to update from
     */
    public void updateFloors(Collection<TBRegion> regions) {
        // The published fix is emptied whenever the floor set is refreshed.
        locationFix.clear();

        Set<String> floorIds = new HashSet<String>();
        for (TBRegion region : regions) {
            for (TBFloor floor : region.getFloors()) {
                floorIds.add(floor.getObjectId());
            }
        }

        // The map is changed under the lock that findLocation holds on the timer thread.
        synchronized (floorLocations) {
            // Drop floors that no longer belong to any region
            floorLocations.keySet().retainAll(floorIds);

            // Adds buckets only for floors with a valid coordinate system that lack one. Kept
            // buckets retain their rings.
            for(TBRegion region : regions) {

                for (TBFloor floor : region.getFloors()) {
                    if (floor.validCoordsys() && !floorLocations.containsKey(floor.getObjectId())) {
                        FloorLocation floorLocation = new FloorLocation(floor, region);
                        floorLocations.put(floor.getObjectId(), floorLocation);
                    }
                }
            }
        }
    }

    /**
     * Get an updated TBLocatationFix for the current location
     * @return     TBLocationFix
     */
    public TBLocationFix getLocationFix() {
        // Returns the live object, not a copy, so its fields change on later ticks.
        return locationFix;
    }

    /**
     * Pairs a beacon with the distance read when it was added. This is the sort key in
     * FloorLocation.findLocation.
     */
    class BeaconDistance {
        private double distance;
        private TBBeacon beacon;

        public BeaconDistance(double distance, TBBeacon beacon) {
            this.distance = distance;
            this.beacon = beacon;
        }

        public double getDistance() { return distance;}
        public TBBeacon getBeacon() { return beacon;}
        public void setBeacon(TBBeacon beacon) { this.beacon = beacon;}
    }

    /**
     * Class to hold localization information for a given floor
     */
    class FloorLocation {
        private GeoPoint location = null;
        private double errorRadius = 0;
        private long latestTime = 0;
        private TBFloor floor;
        private TBRegion region;
        /**
         * One entry per beacon id, holding only the latest reading for that beacon.
         */
        private Map<String, BeaconDistance> rings;     // beaconids -> BeaconDistance objects

        /**
         * Create FloorLocation object
         * @param floor     TBFloor associated with a FloorLocation
         * @param region    TBRegion associated with a FloorLocation
         */
        public FloorLocation(TBFloor floor, TBRegion region) {
            this.floor = floor;
            this.region = region;
            this.rings = new HashMap<String, BeaconDistance>();
            // The floor mask is loaded every time a bucket is built for the floor.
            floor.loadFloorMask(context);
        }

        /**
         * Add a beacon to the list used to perform localization
         * @param beacon        TBBeacon object
         */
        public void addBeacon(TBBeacon beacon) {
            double d = beacon.getDistance();
            BeaconDistance beaconDistance = new BeaconDistance(d, beacon);
            rings.put(beacon.getObjectId(), beaconDistance);
            // latestTime only grows here. It returns to 0 only when removeOldRings empties the
            // map.
            latestTime = Math.max(latestTime, beacon.getLastTime());
        }

        /**
         * Remove old beacon data because we aren't seeing them anymore.
         * @param oldTime    Time beyond which beacon data is considered old and ignored
         */
        public void removeOldRings(double oldTime) {
            // Iterates over a copy of the keys so entries can be removed from rings during the
            // loop.
            List<String> beaconIds = new ArrayList<String>(rings.keySet());
            for (String beaconId : beaconIds) {
                double latest = rings.get(beaconId).getBeacon().getLastTime();
                if(latest < oldTime) {
                    rings.remove(beaconId);
                }
            }
            if (rings.size() == 0)
                latestTime = 0;
        }

        /**
         * Use the beacon information to localize
         * @return a boolean, true if localization was successful
         */
        public boolean findLocation() {
            boolean found;

            if (rings.size() == 0) {
                found = false;
            } else {
                found = true;
                ArrayList<BeaconDistance> sortedRings = new ArrayList<BeaconDistance>(rings.values());
                Collections.sort(sortedRings, new Comparator<BeaconDistance>() {
                    @Override
                    public int compare(BeaconDistance obj1, BeaconDistance obj2) {
                        // Orders by increasing distance, so index 0 holds the nearest beacon.
                        return obj1.getDistance() < obj2.getDistance() ? -1 : (obj1.getDistance() > obj2.getDistance() ? 1 : 0);
                    }
                });
                TBBeacon nearestBeacon = sortedRings.get(0).getBeacon();
                // With one beacon, or a nearest beacon at immediate or near proximity, its
                // position is used and its distance becomes the error radius.
                if(sortedRings.size() == 1
                        || nearestBeacon.getProximity() == TBBeacon.CLProximity.CLProximityImmediate
                        || nearestBeacon.getProximity() == TBBeacon.CLProximity.CLProximityNear) {

                    location = nearestBeacon.getLocation();
                    errorRadius = nearestBeacon.getDistance();
                } else {
                    // Otherwise the position is the centroid of up to three nearest beacons in
                    // projected XY. The radius is a quarter of their bounding-box diagonal. For
                    // example, (0,0), (4,0), (0,3) give centroid (1.33,1), diagonal 5 and radius
                    // 1.25.
                    double x = 0;
                    double y = 0;

                    int n = Math.min(3, sortedRings.size());
                    // Sentinel bounds that the first beacon always overwrites.
                    double minX = 1E36;
                    double minY = 1E36;
                    double maxX = -1E36;
                    double maxY = -1E36;
                    for(int i = 0; i < n; ++i) {
                        TBBeacon beacon = sortedRings.get(i).getBeacon();
                        XYPoint xy = floor.coordinateConverter().ProjectedPointForCoordinate(beacon.getLocation());
                        x += xy.getX();
                        y += xy.getY();
                        minX = Math.min(minX, xy.getX());
                        maxX = Math.max(maxX, xy.getX());
                        minY = Math.min(minY, xy.getY());
                        maxY = Math.max(maxY, xy.getY());
                    }
                    XYPoint foundPt = new XYPoint(x/n, y/n);
                    location = floor.coordinateConverter().CoordinateForProjectedPoint(foundPt);
                    errorRadius = Math.sqrt((maxX-minX)*(maxX-minX) + (maxY-minY)*(maxY-minY))/4.0;
                }
            }
            return found;
        }

        public GeoPoint getLocation() {
            return location;
        }

        public void setLocation(GeoPoint location) {
            this.location = location;
        }

        public double getErrorRadius() {
            return errorRadius;
        }

        public long getLatestTime() {
            return latestTime;
        }

        public TBFloor getFloor() {
            return floor;
        }

        public void setFloor(TBFloor floor) {
            this.floor = floor;
        }

        public TBRegion getRegion() {
            return region;
        }

        public void setRegion(TBRegion region) {
            this.region = region;
        }
    }
}
