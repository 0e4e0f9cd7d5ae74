package com.prinonix.beaconlib;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.simulator.BeaconSimulator;

/**
 * Beacon simulator for AltBeacon. While USE_SIMULATED_BEACONS is on, the scanner reports the
 * beacons last set as if they were seen.
 */
public class TimedBeaconSimulator implements BeaconSimulator {
    public boolean USE_SIMULATED_BEACONS = false;
    private List<Beacon> beacons = new ArrayList<Beacon>();

    public synchronized void setBeacons(List<Beacon> beacons) {
        this.beacons = new ArrayList<Beacon>(beacons);
    }

    @Override
    public synchronized List<Beacon> getBeacons() {
        return USE_SIMULATED_BEACONS ? new ArrayList<Beacon>(beacons) : new ArrayList<Beacon>();
    }
}
