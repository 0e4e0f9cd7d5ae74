package com.prinonix.beaconlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hot Spot for PrinoNix SDK (internal).
 */
class TBHotSpot extends TBObject {
    private TBRegion region;      // TBRegion containing Area
    private TBArea area;          // Specifying the occupied space
    private TBBeacon beacon;      // Or Beacon for the HotSpot
    private List<ActionSelector> actions; // One or many actions to lookup

    /**
     * The flag is stored only. Callers decide when dwelling starts and ends.
     */
    private boolean dwelling = false;
    private long dwellTime = 0;     // Dwell time from ActionSelector
    private long enterTime = 0;     // Time user entered area (for dwelling)
    private long lastTime = 0;      // Last time user interacted with area
    private boolean inArea = false; // in polygon area

    // Construct hot spot for specified area and single action
    public TBHotSpot(TBArea area, TBRegion region, ActionSelector sel) {
        // The area's id becomes the hot spot's object id.
        super(area.getObjectId());
        this.area = area;
        beacon = null;
        this.region = region;
        actions = new ArrayList<>();
        if (sel != null) {
            actions.add(sel);
            // Only this selector's dwell time is kept. Actions added later do not change it.
            dwellTime = sel.selector.dwell();
        }
    }

    // Construct Hot Spot for specified beacon and single action
    // If ActionSelector specifies distance range, the hotspot is defined by distance
    // specified in range rather than at beacon zero distance.
    public TBHotSpot(TBBeacon beacon, TBRegion region, ActionSelector sel) {
        super(beacon.getObjectId());
        area = null;
        this.beacon = beacon;
        this.region = region;
        actions = new ArrayList<>();
        if (sel != null) {
            actions.add(sel);
            dwellTime = sel.selector.dwell();
        }

        // If specified, make area a ring surrounding RSSI as specified by the range, or beacon power
        TBRing ring = new TBRing();
        // Beacon hot spots always get a one-ring area under the beacon's id, so getObjectId still
        // reports the beacon id.
        area = new TBArea(beacon.getObjectId());     // HotSpot uses TBBeacon ObjectId for tracking
        if (sel != null) {
            TBSelector.DistanceRange range = sel.selector.distanceRange();
            // A farther distance gives a weaker signal, so the range maximum sets the ring's
            // minimum RSSI. A bound of 0 means unbounded: -100 at the low end, 0 at the high end.
            ring.setMinRssi(range.getMax() == 0 ? -100 : (int)beacon.getPowerAtDistance(range.getMax()));
            ring.setMaxRssi(range.getMin() == 0 ? 0 : (int)beacon.getPowerAtDistance(range.getMin()));
            // Produces names like "B1-distance(1,5)".
            area.setName(String.format("%s-distance(%.0f,%.0f)", beacon.getName(), range.getMin(), range.getMax()));
        } else {
            ring.setMinRssi(-100);      // non-specific distance, infinity
            ring.setMaxRssi(0);
            area.setName(beacon.getName());
        }

        ring.setBeacon(beacon);
        area.addRing(ring);
        area.setFloorId(beacon.getFloorId());
        area.setLocation(beacon.getLocation());
    }

    public List<ActionSelector> actionForState(Map<String,String> state) {
        List<ActionSelector> results = new ArrayList<>();
        for (ActionSelector act : actions)
            if (act.selector.matches(beacon != null ? beacon : area, state))
                results.add(act);
        return results;
    }

    public boolean hasAction() {
        return !actions.isEmpty();
    }

    public TBRegion getRegion() {
        return region;
    }

    public void setRegion(TBRegion region) {
        this.region = region;
    }

    public TBArea getArea() {
        return area;
    }

    public void setArea(TBArea area) {
        this.area = area;
    }

    public TBBeacon getBeacon() {
        return beacon;
    }

    public void setBeacon(TBBeacon beacon) {
        this.beacon = beacon;
    }

    public TBObject.TBObjectType getObjectType() {
        return TBObjectType.TBObjectTypeHotspot;
    }

    public String getObjectId() { return area != null ? area.getObjectId() : super.getObjectId(); }

    // Test for dwelling at Area with ActionSelector
    boolean isDwelling() { return dwelling; }
    boolean setDwelling(boolean dwell) { dwelling = dwell; return dwelling; }
    long getDwellTime() { return dwellTime; }
    long getEnterTime() { return enterTime; }
    void setEnterTime(long enterTime) {  this.enterTime = enterTime; }
    long getLastTime() { return lastTime; }
    void setLastTime(long lastTime) {  this.lastTime = lastTime; }
    /**
     * Leaving clears both timestamps so the next entry starts a fresh dwell.
     */
    void didExitArea() {  enterTime = 0; lastTime = 0; inArea = false; }
    void didEnterArea(long time) {  enterTime = time; inArea = true; }
    boolean isInArea() { return inArea; }

    boolean inArea(GeoPoint location, long currentTime) {
        boolean in = area.testAreaWithLocation(location);
        // lastTime is the last time this location tested inside, so a spot that stops testing
        // inside times out. inArea itself changes only through didEnterArea and didExitArea.
        if (in)
            lastTime = currentTime;
        return in;
    }
}
