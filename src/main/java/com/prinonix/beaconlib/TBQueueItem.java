package com.prinonix.beaconlib;

import org.json.JSONObject;

/**
 * Queue item is a representation of an action that is currently in progress
 * with a given area and region.  The
 * parameters dictionary holds state information for the action.
 */
class TBQueueItem extends TBObject {
    private String     regionId;
    private String     areaId;
    private TBAction   action;
    private long       triggerTime;
    private long       expiryTime;
    private long       fireTime;
    private TBRegion   region;
    private JSONObject parameters;

    /**
     * Objecttype of a queue item
     *
     * @return objecttype constant
     */
    public TBObjectType objectType() {
        // Same result as getObjectType, which is the override of the abstract method.
        return TBObjectType.TBObjectTypeQueueItem;
    }

    /**
     * Creates a queue item for an action triggered in a region, with an optional area
     *
     * @param action (TBAction) to initialize with
     * @param area   (TBArea), nullable.
     * @param region (TBRegion)
     */
    public TBQueueItem(TBAction action, TBArea area, TBRegion region)
    {
        this.region = region;
        // region and action must be non-null, since both are dereferenced here.
        this.regionId = region.getObjectId();
        this.action = action;
        // With no area the id is a single space, not null or empty.
        this.areaId = area != null ? area.getObjectId() : " ";
        // Times are in milliseconds since the epoch.
        this.triggerTime = System.currentTimeMillis();
        // The expiry is in seconds, and 0 means 60. Examples: 30 gives trigger + 30000 ms, and 0
        // gives trigger + 60000 ms.
        this.expiryTime = this.triggerTime + (action.expiry() != 0 ? action.expiry() : 60)*1000;
        // Stays 0 until setFireTime is called.
        this.fireTime = 0;
    }

    /**
     * Initialize TBQueueItem with specified objectid
     *
     * @param objectid String objectid
     */
    public TBQueueItem(String objectid) {
        // Leaves region, action, area and parameters null and all times 0.
        super(objectid);
    }

    /**
     * Get objecttype of trigger queue item
     *
     * @return objecttype
     */
    public TBObjectType getObjectType() {
        return TBObjectType.TBObjectTypeQueueItem;
    }

    /**
     * Get action that is queued
     *
     * @return TBAction
     */
    public TBAction getAction() {
        return action;
    }

    /**
     * Set TBAction
     *
     * @param action TBAction
     */
    public void setAction(TBAction action) {
        this.action = action;
    }

    /**
     * Get objectid of region that triggered this action
     *
     * @return String objectid
     */
    public String getRegionId() {
        return regionId;
    }

    /**
     * Set objectid of region that triggered this action
     *
     * @param regionId String objectid
     */
    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * Get objectid of area that triggered this action
     *
     * @return String objectid
     */
    public String getAreaId() {
        return areaId;
    }

    /**
     * Set objectid of area that triggered this action
     *
     * @param areaId String objectid
     */
    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    /**
     * Get trigger time of queue action
     *
     * @return Long queue action trigger time
     */
    public long getTriggerTime() {
        return triggerTime;
    }

    /**
     * Set trigger time of queue action
     *
     * @param triggerTime Long queue action trigger time
     */
    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    /**
     * Get action expiry time
     *
     * @return Long action expiry time
     */
    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * Set action expiry time
     *
     * @param expiryTime Long action expiry time
     */
    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    /**
     * Get fire time of TBAction
     *
     * @return Long action firetime
     */
    public long getFireTime() {
        return fireTime;
    }

    /**
     * Set time action fired
     *
     * @param fireTime Long action firetime
     */
    public void setFireTime(long fireTime) {
        this.fireTime = fireTime;
    }

    /**
     * Get parameters of action
     *
     * @return JSONObject representing action parameters
     */
    public JSONObject getParameters() {
        return parameters;
    }

    /**
     * Set parameters of action
     *
     * @param parameters parameters of TBAction
     */
    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    /**
     * Get TBRegion
     *
     * @return TBRegion
     */
    public TBRegion getRegion() {
        return this.region;
    }
}
