/*
 * Watches beacon UUIDs through the AltBeacon BeaconManager and turns its monitor and ranging
 * callbacks into enter-region, exit-region and ranged-beacon broadcasts for every TBRegion sharing
 * the UUID. Each tracked UUID has a MonitoredRegion in activeRegions, whose flags and last-ping
 * time are shared between the manager's callbacks and a once-a-second timer thread. An enter is
 * sent on the first enter report, ranging then keeps the last-ping time fresh, and the timer sends
 * the exit once the monitor has reported an exit and no ranging result has come for 20 s.
 * startTrackingRegions may run before the manager connects; onBeaconServiceConnect then starts
 * monitoring whatever was queued.
 */
package com.prinonix.beaconlib;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.prinonix.service.BeaconService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.altbeacon.beacon.AltBeacon;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use BeaconManager to look for the beacons in a region
 */
class BeaconMonitor implements BeaconConsumer {

    /**
     * Per-UUID tracking state. lastPing is the ms time of the latest enter report or non-empty
     * ranging result; isActive is true from the enter broadcast until the timer's exit broadcast;
     * isEntered mirrors the monitor's latest enter or exit report; rangeBeacons becomes true on
     * the first enter and is never cleared here.
     */
    static class MonitoredRegion {
        AtomicLong lastPing = new AtomicLong(0);
        boolean isActive = false;
        boolean rangeBeacons = false;
        boolean isEntered = false;
        Region region;

        MonitoredRegion(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
            // The unique id is the UUID string itself, which is both the activeRegions key and
            // what getRegionsWithUUID matches; the null second and third identifiers let any
            // beacon with this UUID match.
            region = new Region(uniqueId, id1, id2, id3);
        }
    }

    protected static final String TAG = "TBBeacon.BeaconMonitor";
    /**
     * Keyed by UUID string and guarded by its own monitor; callers copy the values out before
     * calling the manager, so the lock is not held across those calls.
     */
    final Map<String, MonitoredRegion> activeRegions = new HashMap<>();
    private boolean managerConnected = false;
    Timer timer = null;
    Context ctx;
    private BeaconManager beaconManager;
    private RegionMonitor regionMonitor;
    TimedBeaconSimulator simulator;

    BeaconMonitor(Context ctx, RegionMonitor regionMonitor) {
        this.ctx = ctx;
        this.regionMonitor = regionMonitor;

        this.beaconManager = BeaconManager.getInstanceForApplication(ctx);
        // Registers a layout whose second and third identifiers are later read as integer major
        // and minor in didRangeBeaconsInRegion.
        this.beaconManager.getBeaconParsers()
                .add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Binding completes asynchronously; nothing is monitored until onBeaconServiceConnect
        // runs.
        this.beaconManager.bind(this);

        simulator = new TimedBeaconSimulator();
        simulator.USE_SIMULATED_BEACONS = true;
        // The simulator is set through a static BeaconManager method, and setBeaconSimulator later
        // supplies the beacons it reports.
        BeaconManager.setBeaconSimulator(simulator);
    }

    /**
     * Only one timer exists at a time; calls while it runs do nothing.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTick();
                }
            }, 1000, 1000);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stops ranging and monitoring for every region and forgets them; RemoteExceptions are caught
     * per region so the loop still reaches the rest.
     */
    void stop() {
        stopTimer();
        synchronized (activeRegions) {
            for (MonitoredRegion r : activeRegions.values()) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(r.region);
                    beaconManager.stopMonitoringBeaconsInRegion(r.region);
                } catch (RemoteException e) {
                }
            }
            activeRegions.clear();
        }
    }

    void close() {
        stop();
        beaconManager.unbind(this);
    }

    /**
     * Stops only the regions whose UUID is absent from the new collection, so a UUID tracked
     * before and after keeps its state and monitoring without a fresh enter event. The timer is
     * stopped here and restarted by startTrackingRegions if any region remains.
     */
    private void stopTrackingBeacons(Collection<TBRegion> regions) {
        stopTimer();
        Set<String> uuids = new HashSet<>();
        for (TBRegion region : regions) {
            uuids.add(region.getUuid());
        }
        List<MonitoredRegion> active;
        synchronized (activeRegions) {
            active = new ArrayList<>(activeRegions.values());
        }
        for (MonitoredRegion r : active) {
            if (!uuids.contains(r.region.getUniqueId())) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(r.region);
                    beaconManager.stopMonitoringBeaconsInRegion(r.region);
                } catch (RemoteException e) {
                }
                synchronized (activeRegions) {
                    activeRegions.remove(r.region.getUniqueId());
                }
            }
        }
    }

    void startTrackingRegions(Collection<TBRegion> regions) {
        stopTrackingBeacons(regions);

        Set<String> uuids = new HashSet<>();
        synchronized (activeRegions) {
            for (MonitoredRegion r : activeRegions.values()) {
                uuids.add(r.region.getUniqueId());
            }
        }
        // Only UUIDs not yet tracked get a new MonitoredRegion; adding each to uuids also folds
        // TBRegions that share a UUID into one monitored region.
        for (TBRegion tbr : regions) {
            String u = tbr.getUuid();
            if (!uuids.contains(u)) {
                uuids.add(u);
                // Create a "region" of beacons we're interested in finding

                Identifier beaconUUID = Identifier.parse(u);
                MonitoredRegion r = new MonitoredRegion(u, beaconUUID, null, null);

                synchronized (activeRegions) {
                    activeRegions.put(u, r);
                }

                // Before the manager connects the region is only queued; startMonitoringBeacons
                // picks it up on connect.
                if (managerConnected) {
                    try {
                        beaconManager.startMonitoringBeaconsInRegion(r.region);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
        if (!activeRegions.isEmpty()) {
            startTimer();
        }
    }

    private void startMonitoringBeacons() {
        if (managerConnected) {
            ArrayList<MonitoredRegion> list;
            synchronized (activeRegions) {
                list = new ArrayList<>(activeRegions.values());
            }
            for (MonitoredRegion r : list) {
                try {
                    beaconManager.startMonitoringBeaconsInRegion(r.region);
                } catch (RemoteException ignored) {
                }
            }
        }
    }

    /**
     * Several TBRegions may share a UUID, so each event is fanned out to all of them.
     */
    private List<TBRegion> getRegionsWithUUID(String uuid) {
        List<TBRegion> list = new ArrayList<>();

        Collection<TBRegion> regions = regionMonitor.getRegions();
        for (TBRegion r : regions) {
            if (r.getUuid().equals(uuid)) {
                list.add(r);
            }
        }
        return list;
    }

    private void timerTick() {
        // Example: at now=100000 the cutoff is 80000, so a region last pinged at 79000 qualifies
        // for exit while one pinged at 81000 does not.
        long cutoffTime = System.currentTimeMillis() - 20000;
        ArrayList<MonitoredRegion> list;
        synchronized (activeRegions) {
            list = new ArrayList<>(activeRegions.values());
        }
        for (MonitoredRegion region : list) {
            // An exit needs both the monitor's exit report (isEntered false) and no ranging for 20
            // s. didExitRegion alone sends nothing. The flags are checked and set under the
            // region's lock, so an enter on another thread waits.
            synchronized (region) {
                if (region.isActive && !region.isEntered && (region.lastPing.longValue() < cutoffTime)) {
                    // Haven't seen a beacon in a while, declare that we've exited
                    region.isActive = false;
                    // didExitRegion runs on each matching TBRegion before its exit broadcast and
                    // log entry.
                    List<TBRegion> regions = getRegionsWithUUID(region.region.getUniqueId());
                    for (TBRegion tbRegion : regions) {
                        tbRegion.didExitRegion();
                        // Send out an Exit event
                        Bundle values = new Bundle();
                        values.putString("region_id", tbRegion.getObjectId());
                        BeaconService.orderedBroadcast(ctx, "com.prinonix.exitregion", values);
                        TBActivityLog.logActivity(ctx, TBObject.TBTrigger.TBTriggerExit, tbRegion, "exit region");
                    }
                }
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {

        // Respond to app switching between seeing/not seeing a beacon in a region
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                // The manager hands back the Region it was given, whose unique id is the UUID used
                // as the activeRegions key.
                String regionId = region.getUniqueId();
                Log.v(TAG, "I just saw an beacon for the first time in region " + regionId);

                MonitoredRegion myRegion;
                synchronized (activeRegions) {
                    myRegion = activeRegions.get(regionId);
                }
                if (myRegion != null) {
                    // The flags are checked and set under the region's lock, as timerTick does.
                    synchronized (myRegion) {
                        // Each enter report restarts the 20 s window, and setting isEntered blocks
                        // a pending exit.
                        myRegion.lastPing.set(System.currentTimeMillis());
                        myRegion.isEntered = true;
                        // Enter events go out only on the inactive-to-active change, so a repeat
                        // enter report while still active sends nothing.
                        if (!myRegion.isActive) {
                            myRegion.isActive = true;
                            myRegion.rangeBeacons = true;
                            List<TBRegion> regions = getRegionsWithUUID(regionId);
                            for (TBRegion tbRegion : regions) {
                                tbRegion.didEnterRegion();
                                // Send out an Entry event
                                Bundle values = new Bundle();
                                values.putString("region_id", tbRegion.getObjectId());
                                BeaconService.orderedBroadcast(ctx, "com.prinonix.enterregion", values);
                                TBActivityLog.logActivity(ctx, TBObject.TBTrigger.TBTriggerEnter, tbRegion, "enter region");
                            }
                        }
                    }
                    // Once rangeBeacons is set, ranging is started on every enter report; its
                    // results keep lastPing fresh while beacons stay in view.
                    if (myRegion.rangeBeacons) {
                        try {
                            beaconManager.startRangingBeaconsInRegion(region);
                        } catch (RemoteException ignored) {
                        }
                    }
                }
            }

            @Override
            public void didExitRegion(Region region) {
                String regionId = region.getUniqueId();
                Log.v(TAG, "I no longer see a beacon in the region " + regionId);

                MonitoredRegion myRegion;
                synchronized (activeRegions) {
                    myRegion = activeRegions.get(regionId);
                }
                if (myRegion != null) {
                    // Clearing isEntered and stopping ranging freezes lastPing, so timerTick sends
                    // the exit 20 s after the last ping unless a new enter report comes first.
                    myRegion.isEntered = false;
                    try {
                        beaconManager.stopRangingBeaconsInRegion(region);
                    } catch (RemoteException ignored) {
                    }
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                Log.v(TAG, "I have just switched from seeing/not seeing beacons: " + state
                        + " region " + region.getUniqueId());
            }
        });
        // Respond to app ranging data for beacons

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> rangedBeacons, Region region) {
                // Empty ranging results are ignored, so they neither refresh lastPing nor trigger
                // a broadcast.
                if (rangedBeacons.size() > 0) {
                    String regionId = region.getUniqueId();
                    MonitoredRegion myRegion;
                    synchronized (activeRegions) {
                        myRegion = activeRegions.get(regionId);
                    }
                    if (myRegion != null) {
                        myRegion.lastPing.set(System.currentTimeMillis());
                        List<TBRegion> regions = getRegionsWithUUID(regionId);
                        for (TBRegion tbRegion : regions) {
                            int numAdded = 0;
                            for (Beacon beacon : rangedBeacons) {
                                int rssi = beacon.getRssi();
                                // Readings with RSSI 0 are not added as samples and do not count
                                // toward numAdded.
                                if (rssi != 0) {
                                    int major = beacon.getId2().toInt();
                                    int minor = beacon.getId3().toInt();
                                    // Beacons are matched by major and minor; an unseen pair is
                                    // added to the region so later samples build up on the same
                                    // TBBeacon.
                                    TBBeacon tbBeacon = tbRegion.beaconWithKey(TBBeacon.TBBeaconMakeKey(major, minor));
                                    if (tbBeacon == null) {
                                        tbBeacon = new TBBeacon(major, minor);
                                        tbRegion.addBeacon(tbBeacon);
                                    }
                                    tbBeacon.addSample(rssi);
                                    numAdded++;
                                }
                            }
                            // Only send ranged beacons if we have some
                            if (numAdded > 0) {
                                // The indoor location update runs once per TBRegion per ranging
                                // result, after all of its samples are added; this broadcast is
                                // plain, unlike the ordered enter and exit ones.
                                regionMonitor.updateIndoorLocation(tbRegion);
                                Bundle values = new Bundle();
                                values.putString("region_id", tbRegion.getObjectId());
                                BeaconService.broadcast(ctx, "com.prinonix.rangedbeacons", values);
                            }
                        }
                    }
                }
            }
        });
        // The notifiers are installed before managerConnected is set and monitoring starts, so the
        // first callbacks reach them; regions queued before connecting start here.
        managerConnected = true;
        startMonitoringBeacons();
    }

    @Override
    public Context getApplicationContext() {
        return ctx;
    }

    /**
     * These BeaconConsumer hooks let the manager bind and unbind its service through the stored
     * Context.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        ctx.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return ctx.bindService(intent, serviceConnection, i);
    }

    /**
     * A null uuid leaves the list empty, clearing the simulated beacons. Each entry needs integer
     * major, minor, rssi and power fields; a missing one throws JSONException before setBeacons
     * runs, so the simulator keeps its previous beacons.
     */
    void setBeaconSimulator(JSONArray myBeacons, String uuid) throws JSONException {
        List<Beacon> beacons = new ArrayList<>();
        if (uuid != null) {
            for (int i = 0; i < myBeacons.length(); i++) {
                JSONObject b = myBeacons.getJSONObject(i);
                beacons.add(new AltBeacon.Builder()
                        .setId1(uuid)
                        .setId2("" + b.getInt("major"))
                        .setId3("" + b.getInt("minor"))
                        .setRssi(b.getInt("rssi"))
                        .setTxPower(b.getInt("power"))
                        .build()
                );
            }
        }
        simulator.setBeacons(beacons);
    }

}
