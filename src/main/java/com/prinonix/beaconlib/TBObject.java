/*
 * Base for the library's model objects. Each object holds an id, a name, class tags, a changed
 * flag and a parent link. toJSON and the JSON constructor carry only id, name and class. Two
 * lazily built static tables map type names to TBObjectType and back. Subclasses supply
 * getObjectType, which getTypeName looks up in the reverse table.
 */
package com.prinonix.beaconlib;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TBObject {
    /**
     * TBObjectType enum uses to identify a TBObject subtype.
     */
    public static enum TBObjectType {
        /**
         * The set of subtypes a subclass may report from getObjectType.
         */
        TBObjectTypeObject,
        TBObjectTypeManager,
        TBObjectTypeRegion,
        TBObjectTypeArea,
        TBObjectTypeRing,
        TBObjectTypeBeacon,
        TBObjectTypeAction,
        TBObjectTypeActionMessage,
        TBObjectTypeActionURL,
        TBObjectTypeQueueItem,
        TBObjectTypeFloor,
        TBObjectTypeHotspot,
        TBObjectTypeLocationFix
    }

    /**
     * TBTrigger enum specifies triggers
     */
    public static enum TBTrigger {
        TBTriggerNew,
        TBTriggerEnter,
        TBTriggerExit,
        TBTriggerLoad,
        TBTriggerError,
        TBTriggerTrace,
        TBTriggerNotify,
        TBTriggerEnterGeofence,
        TBTriggerExitGeofence
    }

    // Lazily built type name maps

    static HashMap<String, TBObjectType> nameToTypeMap = null;

    /**
     * Covers only seven types. getTypeName gives null for the others, such as TBObjectTypeFloor or
     * TBObjectTypeLocationFix.
     */
    private static Map<TBObjectType, String> typeToNameMap = null;

    // Object attributes

    private String objectId;
    protected String name;
    private String classTags;

    // Object data

    private boolean changed;
    private TBObject parent;
    
    /**
     * Fresh objects get a random UUID id, so ids differ between instances unless set explicitly.
     */
    public TBObject() {
        classTags = "";
        objectId = UUID.randomUUID().toString();
        changed = false;
        parent = null;
        name = "name";
    }
    
    /**
     * Uses the caller's id as given, with the placeholder name "no name".
     */
    TBObject(String objectId) {
        classTags = "";
        this.objectId = objectId;
        changed = false;
        parent = null;
        name = "no name";
    }

    /**
     * "id" and "name" must be present, or getString throws JSONException. "class" is optional and
     * defaults to empty. changed and parent keep their field defaults.
     */
    TBObject(JSONObject json) throws JSONException {
        classTags = "";
        objectId = json.getString("id");
        name = json.getString("name");
        classTags = json.optString("class", "");
    }

    /**
     * A null name or class is written as an empty string, so all three keys are always present for
     * the JSON constructor to read back.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", objectId);
        json.put("name", name != null ? name : "");
        json.put("class", classTags != null ? classTags : "");
        return json;
    }

    /**
     * Convert string representation of TBObjectType to enum type
     *
     * @return the map
     */
    static Map<String, TBObjectType> nameToType() {
        // Built on the first call, after which every call returns the same map. Only five
        // lowercase names are recognized.
        if (nameToTypeMap == null) {
            nameToTypeMap = new HashMap<String, TBObjectType>();
            nameToTypeMap.put("region", TBObjectType.TBObjectTypeRegion);
            nameToTypeMap.put("area", TBObjectType.TBObjectTypeArea);
            nameToTypeMap.put("beacon", TBObjectType.TBObjectTypeBeacon);
            nameToTypeMap.put("action", TBObjectType.TBObjectTypeAction);
            nameToTypeMap.put("floor", TBObjectType.TBObjectTypeFloor);
        }

        return nameToTypeMap;
    }

    /**
     * Convert TBObjectType enum type to string
     *
     * @return the map
     */
    static Map <TBObjectType, String> typeToName() {
        if (typeToNameMap == null) {
            typeToNameMap = new HashMap<TBObjectType, String>();
            typeToNameMap.put(TBObjectType.TBObjectTypeObject, "object");
            typeToNameMap.put(TBObjectType.TBObjectTypeManager, "manager");
            typeToNameMap.put(TBObjectType.TBObjectTypeRegion, "region");
            typeToNameMap.put(TBObjectType.TBObjectTypeArea, "area");
            typeToNameMap.put(TBObjectType.TBObjectTypeRing, "ring");
            typeToNameMap.put(TBObjectType.TBObjectTypeBeacon, "beacon");
            typeToNameMap.put(TBObjectType.TBObjectTypeAction, "action");
        }

        return typeToNameMap;
    }

    public String getTypeName() {
        // Null when the subclass's type has no entry in typeToName.
        return typeToName().get(getObjectType());
    }

    /**
     * Get the object type
     *
     * @return (TBObjectType) the object type
     */
    public abstract TBObjectType getObjectType();
    
    void clearUpdated() {
        changed = false;
    }

    void updated() {
        changed = true;
    }

    /**
     * Static so it can be passed a null object, which it ignores.
     */
    static void clearParent(TBObject o) {
        if (o != null) o.parent = null;
    }

    public String getObjectId() { return objectId; }

    public void setObjectId(String objectId) { this.objectId = objectId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getClassTags() { return classTags; }
    public void setClassTags(String classTags) { this.classTags = classTags; }

    TBObject getParent() { return parent; }
    void setParent(TBObject parent) { this.parent = parent; }
}
