/*
 * Runs a once-a-second timer that takes the latest indoor position and, for each region, steps
 * every hot spot of that region through enter, dwell and exit states, sending an event on each
 * change. Hot spot lists are built per region by createActiveAreas and held in activeAreas under
 * that map's lock, keyed by region object id. startTrackingRegions clears old state, builds the
 * lists and starts the timer only when some list exists; removeRegion stops the timer once the
 * last region is gone. A transition goes out either as an ordered broadcast plus an activity log
 * entry or, for hot spots with an action, through the action queue.
 */
package com.prinonix.beaconlib;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.prinonix.service.BeaconService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Check the last location against interesting areas, generating events when the user has entered
 * or dwelled in an area.
 */

class AreaMonitor {
    private static final String tag = "TBBeacon.AreaMonitor";

    private Context context;
    private RegionMonitor regionMonitor;
    private Map<String, List<TBHotSpot>> activeAreas;
    private Timer timer = null;
    private long areaTimeout;

    public AreaMonitor(Context ctx, RegionMonitor regionMonitor) {
        context = ctx;
        this.regionMonitor = regionMonitor;
        activeAreas = new HashMap<>();
        TBSettings settings = new TBSettings(context);
        // The setting is in seconds with a default of 5 and is stored in ms, so 5 becomes 5000; a
        // spot counts as exited once its last hit is older than this.
        areaTimeout = settings.longForKey("areaTimeout", 5L) * 1000L;
    }

    /**
     * Ticks start after 1 s and repeat every 1 s on the Timer's own thread; a null fix passes a
     * null location to each spot.
     */
    public void start() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TBLocationFix locationFix = regionMonitor.lastIndoorLocation();
                GeoPoint location = null;
                if (locationFix != null) {
                    location = locationFix.getLocation();
                }
                Collection<TBRegion> regions = regionMonitor.getRegions();
                for (TBRegion region : regions) {
                    testAreas(region, location);
                }

            }
        }, 1000, 1000);
    }

    public void close() {
        stop();
        synchronized (activeAreas) {
            activeAreas.clear();
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * close() drops every earlier region and cancels the timer before rebuilding, so regions
     * absent from the new collection stop being tracked.
     */
    public void startTrackingRegions(Collection<TBRegion> regions) {
        close();
        for (TBRegion region : regions) {
            createActiveAreas(region);
        }
        if (!activeAreas.isEmpty()) {
            start();
        }
    }

    /**
     * Each area yields one hot spot per queried action plus one action-less spot that produces the
     * plain area broadcasts; beacons yield spots only for their actions. The new list replaces any
     * earlier one for the same region id.
     */
    public void createActiveAreas(TBRegion region) {
        List<TBHotSpot> spots = new ArrayList<>();
        TBBeaconDb database = new TBBeaconDb(context);

        Collection<TBArea> areas = region.allAreas();
        for (TBArea area : areas) {
            List<ActionSelector> actions = database.queryActionsForObject(area, null);
            for (ActionSelector action : actions) {
                spots.add(new TBHotSpot(area, region, action));
            }
            spots.add(new TBHotSpot(area, region, null));
        }
        Collection<TBBeacon> beacons = region.getBeacons().values();
        for (TBBeacon beacon : beacons) {
            List<ActionSelector> actions = database.queryActionsForObject(beacon, null);
            for (ActionSelector action : actions) {
                spots.add(new TBHotSpot(beacon, region, action));
            }
        }
        synchronized (activeAreas) {
            activeAreas.put(region.getObjectId(), spots);
        }
    }

    /**
     * Removing the last region cancels the timer; tracking resumes only through a later
     * startTrackingRegions.
     */
    public void removeRegion(TBRegion region) {
        synchronized (activeAreas) {
            activeAreas.remove(region.getObjectId());
            if (activeAreas.isEmpty()) {
                stop();
            }
        }
    }

    /**
     * Each spot moves from outside to inside on a hit, to dwelling after its dwell time, and back
     * outside once no hit has come for areaTimeout. Example with dwell time 30000 ms: a spot
     * entered at t=10000 turns dwelling on the first tick after t=40000; with timeout 5000 and
     * last hit at t=60000 it exits on the first tick after t=65000.
     */
    public void testAreas(TBRegion tbRegion, GeoPoint location) {
        List<TBHotSpot> hotSpots;
        long currentTime = System.currentTimeMillis();

        Log.v(tag, "testAreas");

        synchronized (activeAreas) {
            hotSpots = activeAreas.get(tbRegion.getObjectId());
        }
        if (hotSpots != null) {
            for (TBHotSpot spot : hotSpots) {
                boolean inArea = spot.inArea(location, currentTime);

                if (!spot.isInArea()) {
                    if (inArea) {
                        Log.i(tag, "inArea");

                        spot.didEnterArea(currentTime);
                        // With no dwell time the spot is marked dwelling at once, so enter and
                        // dwell coincide; the enter event is sent only when setDwelling returns
                        // true.
                        if (spot.setDwelling(spot.getDwellTime() == 0)) {
                            sendTransition(tbRegion, spot, TBObject.TBTrigger.TBTriggerEnter, "enter area");
                        }
                    }
                } else {
                    // check if we have exited the area
                    if (spot.getLastTime() != 0 && spot.getLastTime() < (currentTime - areaTimeout)) {
                        Log.i(tag, "exitArea");
                        // An exit event goes out only if the spot had reached dwelling;
                        // didExitArea is called whether or not one was sent.
                        if (spot.isDwelling()) {
                            spot.setDwelling(false);
                            sendTransition(tbRegion, spot, TBObject.TBTrigger.TBTriggerExit, "exit area");
                        }
                        spot.didExitArea();
                    } else {
                        // check if we have become dwelling
                        if (!spot.isDwelling() && spot.getDwellTime() != 0
                                && spot.getEnterTime() < (currentTime - spot.getDwellTime())) {
                            spot.setDwelling(true);
                            // Reaching the dwell time is reported with the enter trigger and the
                            // note "dwell area".
                            sendTransition(tbRegion, spot, TBObject.TBTrigger.TBTriggerEnter, "dwell area");
                        }
                    }
                }
            }
        }
    }

    /**
     * dwell_time is last hit minus entry time, e.g. entered at 10000 and last seen at 45000 gives
     * 35000 ms.
     */
    private void sendTransition(TBRegion tbRegion, TBHotSpot spot, TBObject.TBTrigger trigger, String note) {
        Bundle values = new Bundle();

        values.putString("area_id", spot.getArea().getObjectId());
        values.putString("region_id", tbRegion.getObjectId());
        values.putLong("entry_time", spot.getEnterTime());
        values.putLong("last_time", spot.getLastTime());
        values.putLong("dwell_time", spot.getLastTime() - spot.getEnterTime());
        // Spots without an action send an ordered enter-area or exit-area broadcast and log it;
        // spots with an action hand the same values to the action queue instead.
        if (!spot.hasAction()) {
            BeaconService.orderedBroadcast(context,
                    (trigger == TBObject.TBTrigger.TBTriggerEnter) ? "com.prinonix.enterarea"
                            : "com.prinonix.exitarea",
                    values);
            TBActivityLog.logActivity(context, trigger, spot, note);
        } else {
            TBActionQueue.queueActionsForEvent(context, values, trigger, tbRegion, spot);
        }
    }

    /**
     * Returns the first spot whose object id matches; action spots are added before an area's
     * action-less spot, so an area with actions yields its first action spot.
     */
    public TBHotSpot getHotSpot(TBRegion region, String areaId) {
        synchronized (activeAreas) {
            List<TBHotSpot> spots = activeAreas.get(region.getObjectId());
            if (spots != null) {
                for (TBHotSpot spot : spots) {
                    if (spot.getObjectId().equals(areaId)) {
                        return spot;
                    }
                }
            }
        }
        return null;
    }
}
