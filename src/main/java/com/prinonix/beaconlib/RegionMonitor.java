/*
 * Keeps the set of active regions for geofence and beacon monitoring and reacts to app-local
 * broadcasts about them. addRegion either loads a region from the local database or fetches it
 * from the server, falling back to the database on failure. It then stores the region in the
 * shared map, restarts tracking on the area monitor, beacon monitor and indoor location finder,
 * and rebroadcasts the geofence entry. The registered receivers turn enter and exit broadcasts
 * into queued actions, answer active-beacon queries and configure a beacon simulator. Every access
 * to the region map is synchronized on the map itself.
 */
package com.prinonix.beaconlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.prinonix.service.BeaconService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PrinoNix geofence and beacon SDK.
 */

public class RegionMonitor {
    private static final String TAG = "TBBeacon.RegionMonitor";
    /**
     * Keyed by each region's object id; every method here locks the map before reading or changing
     * it.
     */
    private Map<String, TBRegion> regions;
    Context context;
    private AreaMonitor areaMonitor;
    private BeaconMonitor beaconMonitor;
    private TBLocationFinder locationFinder;

    public RegionMonitor(Context context)
    {
        this.context = context;
        regions = new HashMap<String, TBRegion>();
        areaMonitor = new AreaMonitor(context, this);
        beaconMonitor = new BeaconMonitor(context, this);
        locationFinder = new TBLocationFinder(context);
        managerService = new TBBeaconManagerService(context);
        // Matches the broadcast sent by didEnterGeofence, so entering a geofence here leads to its
        // actions being queued.
        IntentFilter filter = new IntentFilter("com.prinonix.entergeofence");
        // For ordered broadcasts a lower priority runs later, so receivers at the default priority
        // 0 handle the event before this one.
        filter.setPriority(-1); // put the handler to the end.
        BeaconService.registerAppReceiver(context, triggerEnterGeofenceActions, filter);

        filter = new IntentFilter("com.prinonix.exitgeofence");
        filter.setPriority(-1); // put the handler to the end.
        BeaconService.registerAppReceiver(context, triggerExitGeofenceActions, filter);

        filter = new IntentFilter("com.prinonix.exitregion");
        filter.setPriority(-1); // put the handler to the end.
        BeaconService.registerAppReceiver(context, triggerExitRegionActions, filter);

        filter = new IntentFilter("com.prinonix.enterregion");
        filter.setPriority(-1); // put the handler to the end.
        BeaconService.registerAppReceiver(context, triggerEnterRegionActions, filter);

        filter = new IntentFilter("com.prinonix.service.getactivebeacons");
        BeaconService.registerAppReceiver(context, getActiveBeaconsReceiver, filter);

        filter = new IntentFilter("com.prinonix.service.setbeaconsimulator");
        BeaconService.registerAppReceiver(context, setSimulator, filter);

        // The sampleSize setting, default 10, is passed to TBBeacon as its sample interval once,
        // at construction.
        TBSettings settings = new TBSettings(context);
        int sampleSize = settings.intForKey("sampleSize", 10);
        TBBeacon.setSampleInterval(sampleSize);
    }

    /**
     * Answers a query for a region's beacons with a JSON array string holding each beacon's fields
     * plus last time, RSSI and estimated distance.
     */
    BroadcastReceiver getActiveBeaconsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String regionId = intent.getStringExtra("region_id");
            TBRegion region = getRegion(regionId);
            JSONArray activeBeacons = new JSONArray();
            // An unknown or missing region_id yields an empty array "[]" rather than no answer.
            if (region != null)
            {
                for (TBBeacon tbBeacon : region.allBeacons())
                {
                    try {
                        JSONObject b = tbBeacon.toJSON();
                        b.put("lasttime", tbBeacon.getLastTime());
                        // The RSSI is read once so the reported distance is computed from the same
                        // value that is reported.
                        double rssi = tbBeacon.getRssi();
                        b.put("rssi", rssi);
                        b.put("distance", tbBeacon.getDistanceWithPower(rssi));
                        activeBeacons.put(b);
                    } catch (JSONException e) {
                        // A beacon that fails to serialize is left out; the rest are still
                        // returned.
                        Log.e(TAG, "JSON error", e);
                    }
                }
            }
            // The result data reaches the sender only when the broadcast was sent ordered.
            setResultData(activeBeacons.toString());
        }
    };

    /**
     * Parses the "beacons" extra as a JSON array and hands it to the beacon monitor. The simulator
     * is scoped to the region's UUID, or to null when the region is not known.
     */
    BroadcastReceiver setSimulator = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String regionId = intent.getStringExtra("region_id");
            String beacons = intent.getStringExtra("beacons");
            TBRegion region = getRegion(regionId);

            try
            {
                JSONArray beacs = new JSONArray(beacons);
                beaconMonitor.setBeaconSimulator(beacs, region != null ? region.getUuid() : null);
            }
            catch (JSONException e)
            {
                // Unparseable JSON leaves the simulator unchanged.
                Log.e(TAG, "bad json", e);
            }

        }
    };


    BroadcastReceiver triggerEnterGeofenceActions = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A repeat entry (enter_again true) queues no actions, so actions fire only on the
            // first entry.
            boolean enteredAgain = intent.getBooleanExtra("enter_again", false);
            if (!enteredAgain) {
                String regionId = intent.getStringExtra("region_id");
                TBRegion region = getRegion(regionId);
                // Broadcasts for regions not in the map are ignored.
                if (region != null) {
                    TBActionQueue.queueActionsForEvent(context, intent.getExtras(), TBObject.TBTrigger.TBTriggerEnterGeofence, region, region);
                }
            }
        }
    };

    /**
     * On a first exit, queues the exit actions and then drops the region. Dropping it restarts
     * tracking and may stop the region service.
     */
    BroadcastReceiver triggerExitGeofenceActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean exitAgain = intent.getBooleanExtra("exit_again", false);
            if (!exitAgain)
            {
                String regionId = intent.getStringExtra("region_id");
                TBRegion region = getRegion(regionId);
                if (region != null) {
                    TBActionQueue.queueActionsForEvent(context, intent.getExtras(), TBObject.TBTrigger.TBTriggerExitGeofence, region, region);
                    removeRegion(region.getObjectId());
                }
            }
        }
    };

    BroadcastReceiver triggerEnterRegionActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the geofence receiver, this queues actions even when the region is not in the
            // map, passing null as the region.
            boolean enteredAgain = intent.getBooleanExtra("enter_again", false);
            if (!enteredAgain)
            {
                String regionId = intent.getStringExtra("region_id");
                TBRegion region = getRegion(regionId);
                TBActionQueue.queueActionsForEvent(context, intent.getExtras(), TBObject.TBTrigger.TBTriggerEnter, region, region);
            }
        }
    };

    BroadcastReceiver triggerExitRegionActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean exitAgain = intent.getBooleanExtra("exit_again", false);
            if (!exitAgain) {
                String regionId = intent.getStringExtra("region_id");
                TBRegion region = getRegion(regionId);
                TBActionQueue.queueActionsForEvent(context, intent.getExtras(), TBObject.TBTrigger.TBTriggerExit, region, region);

            }
        }
    };

    /**
     * Same as the region-enter receiver, but the target handed to the action queue is the hot spot
     * matching the area_id extra.
     */
    BroadcastReceiver triggerEnterAreaActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enteredAgain = intent.getBooleanExtra("enter_again", false);
            if (!enteredAgain)
            {
                String regionId = intent.getStringExtra("region_id");
                TBRegion region = getRegion(regionId);
                TBActionQueue.queueActionsForEvent(context, intent.getExtras(), TBObject.TBTrigger.TBTriggerEnter, region,
                        areaMonitor.getHotSpot(region, intent.getStringExtra("area_id")));
            }
        }
    };

    /**
     * Exit counterpart of the area-enter receiver, targeting the hot spot for area_id.
     */
    BroadcastReceiver triggerExitAreaActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean exitAgain = intent.getBooleanExtra("exit_again", false);
            if (!exitAgain) {
                String regionId = intent.getStringExtra("region_id");
                TBRegion region = getRegion(regionId);
                TBActionQueue.queueActionsForEvent(context, intent.getExtras(), TBObject.TBTrigger.TBTriggerExit, region,
                        areaMonitor.getHotSpot(region, intent.getStringExtra("area_id")));

            }
        }
    };


    public void stop() {
        context.unregisterReceiver(setSimulator);
        context.unregisterReceiver(getActiveBeaconsReceiver);
        context.unregisterReceiver(triggerEnterGeofenceActions);
        context.unregisterReceiver(triggerExitGeofenceActions);
        context.unregisterReceiver(triggerEnterRegionActions);
        context.unregisterReceiver(triggerExitRegionActions);
        // The map is cleared before startTrackingRegions so the monitors get an empty collection
        // and the location finder is stopped and not restarted.
        synchronized (regions) {
            regions.clear();
        }
        startTrackingRegions();
        // Announces the reload with an empty region id and added false.
        didReload(context, "", false);
        areaMonitor.close();
        beaconMonitor.close();
    }

    public boolean hasRegion(String regionId) {
        synchronized(regions) {
            return regions.containsKey(regionId);
        }
    }

    /**
     * A repeat entry reuses the region stored in the local database; a first entry fetches a fresh
     * copy from the server.
     */
    public void addRegion(final String regionId, final Intent intent) {
        Log.i(TAG, "Adding Region " + regionId);
        TBSettings settings = new TBSettings(context);
        boolean enteredAgain = intent.getBooleanExtra("enter_again", false);
        if (enteredAgain)
        {
            loadRegion(regionId, intent);
        }
        else
        {
            fetchRegion(regionId, intent, settings);
        }
    }

    /**
     * If the database has no such region, nothing is tracked and no entry is broadcast.
     */
    private void loadRegion(String regionId, Intent intent)
    {
        TBBeaconDb database = new TBBeaconDb(context);
        TBRegion r = database.loadRegion(regionId);

        // Adding the region, restarting tracking and broadcasting the entry happen in that order,
        // so the entry broadcast finds the region in the map.
        if (r != null)
        {
            synchronized (regions) {
                regions.put(r.getObjectId(), r);
            }
            startTrackingRegions();
            didEnterGeofence(context, intent);
        }
    }

    private TBBeaconManagerService managerService;

    /**
     * Builds the request path from the region id, deviceId and the optional userClass and userId
     * settings. For example, region "r1", device "d" and user "u" with no user class give
     * "regions/r1?device=d&userid=u".
     */
    private void fetchRegion(final String regionId, final Intent intent, final TBSettings settings)
    {
        String uc = settings.get("userClass");
        if (uc == null) uc = "";
        else uc = "&userclass=" + uc;
        String uid = settings.get("userId");
        if (uid == null) uid = "";
        else uid = "&userid=" + uid;

        String r = String.format("regions/%s?device=%s%s%s", regionId, settings.get("deviceId"), uc, uid);

        TBJsonRequest request = TBBeaconManagerService.makeJsonRequest(TBHttpRequest.Method.GET, r, settings);

        request.send(null,
                new Callback<JSONObject>() {
                    @Override
                    public void run(JSONObject parameter) {
                        // Only status 1 counts as success. Any other status, a JSON error or the
                        // error callback falls back to the local database copy.
                        int status = parameter.optInt("status");
                        if (status != 1) {
                            Log.e(TAG, "fetchRegion failed with status " + parameter.optInt("status"));
                            loadRegion(regionId, intent);
                        } else {
                            try {
                                Log.d(TAG, "Region received: " + parameter.toString(3));
                                TBRegion region = new TBRegion(parameter.getJSONObject("region"));
                                // The fetched region is saved first, so a later repeat entry can
                                // load it with loadRegion.
                                saveRegion(region);
                                synchronized(regions) {
                                    regions.put(region.getObjectId(), region);
                                }
                                // Tracking and the entry broadcast happen after the region's
                                // actions are loaded.
                                loadActionsForRegion(region, intent);
                            } catch(JSONException e) {
                                Log.e(TAG, "fetchRegion failed " + e.getMessage());
                                loadRegion(regionId, intent);
                            }
                        }
                    }
                },
                new Callback<String>() {
                    @Override
                    public void run(String parameter) {
                        Log.e(TAG, "fetchRegion failed " + parameter);
                        loadRegion(regionId, intent);
                    }
                });
    }

    /**
     * Passes one snapshot of the regions to both monitors and the location finder. The finder is
     * stopped and its floors updated before it is restarted, and it stays stopped when no regions
     * remain.
     */
    private void startTrackingRegions() {
        Collection<TBRegion> values = getRegions();
        areaMonitor.startTrackingRegions(values);
        beaconMonitor.startTrackingRegions(values);
        // The indoor location runs on the tracked regions' floors while any region is tracked.
        locationFinder.stop();
        locationFinder.updateFloors(values);
        if (!values.isEmpty()) locationFinder.start();
    }

    /**
     * Called with a region whose beacons were just ranged.
     */
    void updateIndoorLocation(TBRegion region) {
        locationFinder.updateLocation(region);
    }

    /**
     * The database API takes a list, so the single region is wrapped in a one-element list.
     */
    private void saveRegion(TBRegion region) {
        TBBeaconDb database = new TBBeaconDb(context);
        List<TBRegion> dbRegions = new ArrayList<TBRegion>();
        dbRegions.add(region);
        database.saveRegions(dbRegions);
    }

    /**
     * Logs an exit only for a known region. The region is still removed and the reload still
     * broadcast for an unknown id.
     */
    public void removeRegion(String regionId) {
        TBRegion region = getRegion(regionId);
        if (region != null) {
            TBActivityLog.logActivity(context, TBObject.TBTrigger.TBTriggerExitGeofence, region, "exit geofence");
        }
        int remain;
        // The size is read under the same lock as the removal, so remain reflects this removal
        // even if other threads change the map.
        synchronized(regions) {
            regions.remove(regionId);
            remain = regions.size();
        }
        startTrackingRegions();
        didReload(context, regionId, false);
        // When the last region is gone, asks the region service to stop.
        if (remain == 0) {
            BeaconService.broadcast(context, "com.prinonix.stopregionservice", null);
        }
    }

    /**
     * Success and failure take the same path, so a region whose actions fail to load is still
     * tracked and its entry still broadcast.
     */
    private void loadActionsForRegion(final TBRegion region, final Intent intent) {
        managerService.loadActionsForRegion(region,
                new Callback<TBRegion>() {
                    @Override
                    public void run(TBRegion r) {
                        startTrackingRegions();
                        didEnterGeofence(context, intent);
                    }
                },
                new Callback<String>() {
                    @Override
                    public void run(String parameter) {
                        Log.e(TAG, parameter);
                        startTrackingRegions();
                        didEnterGeofence(context, intent);
                    }
                });
    }

    /**
     * Returns null instead of a fix that is not a valid location.
     */
    public TBLocationFix lastIndoorLocation() {
        TBLocationFix fix = locationFinder.getLocationFix();
        return fix.isValidLocation() ? fix : null;
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    public Collection<TBRegion> getRegions() {
        synchronized (regions) {
            return new ArrayList<TBRegion>(regions.values());
        }
    }

    private TBRegion getRegion(String regionId) {
        synchronized (regions) {
            return regions.get(regionId);
        }
    }

    private BroadcastReceiver exitGeofenceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
       {}
    };

    /**
     * Rebroadcasts the original extras as an entry event limited to this app's package, which
     * triggerEnterGeofenceActions receives. Because enter_again is carried over, a repeat entry
     * loaded from the database queues no actions.
     */
    private void didEnterGeofence(Context context, Intent intent) {
        Intent enterRegion = new Intent("com.prinonix.entergeofence");
        enterRegion.putExtras(intent.getExtras());
        enterRegion.setPackage(context.getPackageName());
        context.sendBroadcast(enterRegion);
        didReload(context, intent.getStringExtra("region_id"), true);

        // The region is looked up again here, so it may be null if the region was not stored.
        TBRegion region = getRegion(intent.getStringExtra("region_id"));
        TBActivityLog.logActivity(context, TBObject.TBTrigger.TBTriggerEnterGeofence, region, "enter geofence");
    }

    /**
     * Tells this app's receivers that the region set changed. added is true after an entry and
     * false after a removal or stop.
     */
    private void didReload(Context context, String regionId, boolean added) {
        Intent newintent = new Intent("com.prinonix.didreload");
        newintent.putExtra("region_id", regionId);
        newintent.putExtra("added", added);
        newintent.setPackage(context.getPackageName());
        context.sendBroadcast(newintent);
    }
}
