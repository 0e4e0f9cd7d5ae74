/*
 * Stores beacon regions with their beacons, areas and floors, plus actions with their settings and
 * selectors, an action queue, an activity log and action firing history, all in one SQLite
 * database. Region and action saves replace child rows wholesale, and selectors are also split
 * into keyword/value rows in selector_index so queryActionsForObject can find candidate selectors
 * with one indexed join before testing each with TBSelector.matches. Queue rows move through
 * status 0 (queued by queueActions), 1 (taken by dequeueAction), 2 (completed) and 3 (cancelled).
 * Activity rows move through uploaded 0, 1 and 2 between logActivity, outstandingActivity and
 * activityPosted. All instances share one static OpenHelper, and a version bump wipes the stored
 * data.
 */
package com.prinonix.beaconlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The write methods that take an SQLiteDatabase (saveRegion, saveAction, deleteAction,
 * deleteRegion) open no transaction. Their list or id overloads wrap them in one, commit only when
 * every step succeeded, and turn any exception into false.
 */
public class TBBeaconDb {

    private static final String TAG = "TBBeacon.BeaconDb";
    /**
     * Passed to SQLiteOpenHelper. Raising it makes the next open call onUpgrade, which discards
     * all stored rows and recreates the schema.
     */
    private static int TB_DATABASE_VERSION = 5;
    /**
     * Shared by every TBBeaconDb and created by the first constructor call. The Context given to
     * later constructors is not used, and all instances reach the same database through this
     * helper.
     */
    private static OpenHelper openHelper = null;

    public TBBeaconDb(Context context) {
        if (openHelper == null) {
            openHelper = new OpenHelper(context);
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        return openHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return openHelper.getReadableDatabase();
    }

    public void reset() {
        SQLiteDatabase db = getWritableDatabase();
        // Passing 0 as the old version runs the same destructive path as a schema upgrade: every
        // table is dropped and onCreate rebuilds them empty.
        openHelper.onUpgrade(db, 0, TB_DATABASE_VERSION);
    }

    /**
     * All regions are saved in one transaction. The first failed save stops the loop and nothing
     * is committed. An exception is printed, rolls the transaction back and gives false.
     */
    public boolean saveRegions(List<TBRegion> tbRegionList) {

        boolean status = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (TBRegion region : tbRegionList) {
                // The transaction's db handle is passed down so every insert and delete in
                // saveRegion joins this transaction.
                status = saveRegion(region, db);
                if (!status) break;
            }
            if (status) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }

        return status;
    }

    /**
     * Upserts one region row, then replaces its beacons, areas and floors by deleting every row
     * with its region_id and inserting the region's current lists. It runs on the caller's db and
     * opens no transaction, so partial writes are only undone if the caller rolls back. Each stage
     * runs only while status is true, so the first failed write skips everything after it.
     */
    public boolean saveRegion(TBRegion region, SQLiteDatabase db) {

        boolean status = true;
        ContentValues values = TableValues.regionValues(region);
        // cleanRegions compares this stamp against its 24-hour cutoff, so a region saved again
        // within that window survives the cleanup.
        values.put("updated", System.currentTimeMillis());

        boolean exists = false;
        // The existence check chooses between update and insert, which keeps region_id unique as
        // the table's primary key requires.
        Cursor cursor = db.rawQuery("select 1 from regions where region_id=?", new String[]{region.getObjectId()});
        if ((cursor != null) && (cursor.moveToFirst())) {
            exists = true;
        }
        cursor.close();

        if (exists) {
            status = db.update("regions", values, "region_id=?", new String[]{region.getObjectId()}) != -1;
        } else {
            status = db.insert("regions", null, values) != -1;
        }

        if (status) {

            // delete existing beacons for this region
            status = db.delete("beacons", "region_id = ?", new String[]{region.getObjectId()}) != -1;
            // The loop condition tests status before hasNext, so a failed insert ends the loop
            // before the next beacon is read.
            for (Iterator<TBBeacon> it = region.allBeacons().iterator(); status && it.hasNext(); ) {
                TBBeacon beacon = it.next();
                values = TableValues.beaconValues(beacon, region);
                status = db.insert("beacons", null, values) != -1;
            }

            if (status) {
                // delete existing areas
                status = db.delete("areas", "region_id = ?", new String[]{region.getObjectId()}) != -1;
                for (Iterator<TBArea> it = region.allAreas().iterator(); status && it.hasNext(); ) {
                    TBArea tba = it.next();
                    values = TableValues.areaValues(tba, region);
                    status = db.insert("areas", null, values) != -1;
                }

                if (status) {
                    // delete existing floors
                    status = db.delete("floors", "region_id = ?", new String[]{region.getObjectId()}) != -1;
                    for (Iterator<TBFloor> it = region.getFloors().iterator(); status && it.hasNext(); ) {
                        TBFloor floor = it.next();
                        values = TableValues.floorValues(floor, region);
                        status = db.insert("floors", null, values) != -1;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Uses the same all-or-nothing pattern as saveRegions for actions. Every action is saved under
     * the given regionId in one transaction, and the first failure or exception rolls all of them
     * back.
     */
    public boolean saveActions(List<TBAction> tbActionList, String regionId) {

        boolean status = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (TBAction action : tbActionList) {
                status = saveAction(action, regionId, db);
                if (!status) break;
            }
            if (status) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }

        return status;
    }

    /**
     * Rewrites one action and everything derived from it: settings, selectors and selector_index
     * keys. Like saveRegion, it relies on the caller's transaction. The action row is stamped with
     * updated and the given regionId, and cleanActions later uses both to remove it.
     */
    public boolean saveAction(TBAction action, String regionId, SQLiteDatabase db) {

        boolean status = true;

        String actionId = action.getObjectId();
        // delete existing stuff
        status = db.delete("action_settings", "action_id = ?", new String[]{actionId}) != -1;

        if (status) {
            ContentValues values = TableValues.actionValues(action);
            values.put("updated", System.currentTimeMillis());
            values.put("region_id", regionId);

            // getLong returns null when the select finds no row, which here means the action is
            // new and must be inserted.
            Long exists = getLong("select 1 from actions where action_id=?", new String[]{actionId});
            if (exists != null) {
                status = db.update("actions", values, "action_id=?", new String[]{actionId}) != -1;
            } else {
                status = db.insert("actions", null, values) != -1;
            }

            if (status) {
                // settings
                for (Iterator<String> it = action.getSettingsKeys().iterator(); status && it.hasNext(); ) {
                    String key = it.next();
                    values = new ContentValues();
                    values.put("action_id", action.getObjectId());
                    values.put("name", key);
                    values.put("value", action.getSetting(key));
                    status = db.insert("action_settings", null, values) != -1;
                }

                if (status) {
                    // delete existing selector indexes
                    status = db.delete("selector_index", "selector_id IN (SELECT selector_id FROM selectors WHERE action_id=?)", new String[]{actionId}) != -1;
                    if (status) {
                        // delete existing selectors
                        status = db.delete("selectors", "action_id = ?", new String[]{actionId}) != -1;
                        if (status) {
                            // build new selector
                            for (String selector : action.getSelectors()) {
                                values = new ContentValues();
                                values.put("action_id", actionId);
                                values.put("selector", selector);
                                // selector_id is an INTEGER PRIMARY KEY, so the rowid returned by
                                // insert is the new selector's id. That id links the
                                // selector_index rows written below.
                                long selectorId = db.insert("selectors", null, values);
                                if (selectorId == -1) {
                                    status = false;
                                } else {
                                    // Parsing yields the class, id, name and type keys the
                                    // selector names. Each key becomes one selector_index row with
                                    // the matching keyword.
                                    TBSelector sel = new TBSelector(selector);
                                    List<String> classes = sel.classes();
                                    List<String> ids = sel.idStrings();
                                    List<String> names = sel.nameStrings();
                                    List<String> types = sel.typeStrings();

                                    // The && chain stops at the first kind of key whose insert
                                    // fails, leaving status false.
                                    status = insertSelectorKeys(db, selectorId, "class", classes) &&
                                            insertSelectorKeys(db, selectorId, "id", ids) &&
                                            insertSelectorKeys(db, selectorId, "name", names) &&
                                            insertSelectorKeys(db, selectorId, "type", types);

                                    // selectors without any class, id, name or type keys get a '*' type
                                    // entry so that they are looked up for every object.
                                    if (status && ((classes.size() + ids.size() + names.size() + types.size()) == 0)) {
                                        insertSelectorKey(db, selectorId, "type", "*");
                                    }
                                }
                                // A failed selector ends the loop, and the false result lets the
                                // caller's transaction roll back.
                                if (!status) break;
                            }
                        }
                    }

                }
            }
        }
        return status;
    }

    /**
     * Inserts one index row per key, all with the same keyword. An empty list inserts nothing and
     * returns true.
     */
    private boolean insertSelectorKeys(SQLiteDatabase db, long selectorId, String type, List<String> keys) {
        boolean status = true;
        for (String key : keys) {
            status = insertSelectorKey(db, selectorId, type, key);
            if (!status) break;
        }
        return status;
    }

    private boolean insertSelectorKey(SQLiteDatabase db, long selectorId, String type, String key) {
        ContentValues values = new ContentValues();
        // The id is stored as the text of the long. SQLite's INTEGER affinity on selector_id
        // converts integer-looking text back to a number, so the join with selectors still
        // matches.
        values.put("selector_id", Long.toString(selectorId));
        values.put("keyword", type);
        values.put("value", key);
        return db.insert("selector_index", null, values) != -1;
    }

    /**
     * Wraps the db overload in a transaction so the four deletes commit together or not at all.
     * Exceptions are printed and give false.
     */
    public boolean deleteAction(String actionId) {

        boolean status = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            status = deleteAction(actionId, db);

            if (status) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }

        return status;
    }

    /**
     * Removes an action's index rows, selectors, settings and the action row, in that order, on
     * the caller's db. The first delete's subquery needs the selectors rows to still be present.
     */
    public boolean deleteAction(String actionId, SQLiteDatabase db) {

        boolean status;
        // all the selector stuff
        status = db.delete("selector_index", "selector_id IN (SELECT selector_id FROM selectors WHERE action_id=?)", new String[]{actionId}) != -1;
        if (status) {
            status = db.delete("selectors", "action_id = ?", new String[]{actionId}) != -1;
            if (status) {
                status = db.delete("action_settings", "action_id = ?", new String[]{actionId}) != -1;
                if (status) {
                    status = db.delete("actions", "action_id = ?", new String[]{actionId}) != -1;
                }
            }
        }
        return status;
    }

    public List<TBRegion> loadRegionsForLocation(Location location, double radius) {
        SQLiteDatabase db = getReadableDatabase();
        return loadRegionsForLocation(location, radius, db);
    }

    /**
     * Scans every region and keeps those whose stored lat/lon lies within radius metres of
     * location, because Location.distanceTo measures in metres. A null location keeps them all.
     * For example, with radius 500 a region 320 m away is loaded with its children and one 800 m
     * away is skipped. Each kept region costs three more queries in loadRegion.
     */
    public List<TBRegion> loadRegionsForLocation(Location location, double radius, SQLiteDatabase db) {
        List<TBRegion> regionList = null;
        Cursor cursor = db.rawQuery("SELECT * FROM regions", null);
        if (cursor != null) {
            try {
                regionList = new ArrayList<TBRegion>();

                while (cursor.moveToNext()) {
                    TableRow regRow = new TableRow(cursor);
                    Location locationA = regRow.getLocation("lat", "lon");
                    if ((location == null) || (locationA.distanceTo(location) <= radius)) {
                        TBRegion region = loadRegion(db, regRow);
                        regionList.add(region);
                    }
                }

            } finally {
                cursor.close();
            }
        }

        return regionList;
    }

    /**
     * Returns the first matching region with its children, or null when no row matches or loading
     * throws. A thrown exception is logged, not rethrown.
     */
    public TBRegion loadRegion(String regionId) {
        TBRegion region = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM regions where region_id=?", new String[]{regionId});
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    TableRow regRow = new TableRow(cursor);
                    region = loadRegion(db, regRow);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to load region", e);
            } finally {
                cursor.close();
            }
        }
        return region;
    }

    /**
     * Builds the region from its row, then attaches the beacons, areas and floors that share its
     * region_id. Areas get the region passed to their row reader; beacons and floors do not. The
     * method neither moves nor closes regRow's cursor.
     */
    private TBRegion loadRegion(SQLiteDatabase db, TableRow regRow) {
        TBRegion region;
        region = regRow.getRegion();
        Cursor beaconRs = db.query("beacons", null, "region_id =?", new String[]{region.getObjectId()}, null, null, null, null);
        if (beaconRs != null) {
            while (beaconRs.moveToNext()) {
                TBBeacon beacon = new TableRow(beaconRs).getBeacon();
                region.addBeacon(beacon);
            }
            beaconRs.close();
        }
        Cursor areaRs = db.query("areas", null, "region_id =?", new String[]{region.getObjectId()}, null, null, null, null);
        if (areaRs != null) {
            while (areaRs.moveToNext()) {
                TBArea area = new TableRow(areaRs).getArea(region);
                region.addArea(area);
            }
            areaRs.close();
        }
        Cursor floorRS = db.query("floors", null, "region_id =?", new String[]{region.getObjectId()}, null, null, null, null);
        if (floorRS != null) {
            while (floorRS.moveToNext()) {
                TBFloor floor = new TableRow(floorRS).getFloor();
                region.addFloor(floor);
            }
            floorRS.close();
        }
        return region;
    }

    public List<ActionSelector> queryActionsForObject(TBObject object, Map<String, String> state) {
        SQLiteDatabase db = getReadableDatabase();
        return queryActionsForObject(object, db, state);
    }

    /**
     * Finds matching actions in two steps. An indexed SQL lookup first gathers every selector that
     * mentions one of the object's class tags, its name, its id, its type, or the '*' type. Each
     * distinct selector is then parsed and checked with TBSelector.matches against object and
     * state. The result holds one ActionSelector per matching (action, selector) pair.
     */
    public List<ActionSelector> queryActionsForObject(TBObject object, SQLiteDatabase db, Map<String, String> state) {
        List<String> args = new ArrayList<String>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * from selector_index JOIN selectors ON selector_index.selector_id=selectors.selector_id WHERE ");

        // The class section is only added when the object has class tags. The tags are split on
        // single spaces and each becomes one bound parameter; for example, tags "a b" add
        // (keyword='class' AND value IN (?,?)) with args a and b.
        if (object.getClassTags().length() != 0) {
            String[] classes = object.getClassTags().split(" ");
            if (classes.length != 0) {
                query.append("(selector_index.keyword='class' AND selector_index.value IN (");
                for (int i = 0; i < classes.length; i++) {
                    if (i > 0) {
                        query.append(",");
                    }
                    query.append("?");
                    args.add(classes[i]);
                }
                query.append(")) OR ");
            }
        }

        if (object.getName().length() != 0) {
            query.append("(selector_index.keyword='name' AND selector_index.value=?) OR ");
            args.add(object.getName());
        }

        // The id, type and '*' terms are always appended, so the WHERE clause never ends on a
        // dangling OR. Args follow the placeholder order: classes, name, id, type.
        query.append("(selector_index.keyword='id' AND selector_index.value=?) OR (selector_index.keyword='type' AND selector_index.value=?) OR (selector_index.keyword='type' AND selector_index.value='*') ORDER BY selectors.action_id");
        args.add(object.getObjectId());
        args.add(object.getTypeName());

        List<ActionSelector> actionSelectors = new ArrayList<ActionSelector>();
        String[] argsArray = args.toArray(new String[args.size()]);
        Cursor rs = db.rawQuery(query.toString(), argsArray);
        // build unique sets
        Set<String> found = new HashSet<String>();
        if (rs != null) {
            while (rs.moveToNext()) {
                String actionId = rs.getString(rs.getColumnIndex("action_id"));
                String selector = rs.getString(rs.getColumnIndex("selector"));
                String pair = actionId + selector;
                if (!found.contains(pair)) {
                    found.add(pair);
                    TBSelector sel = new TBSelector(selector);
                    // The index lookup only narrows the candidates. matches applies the full
                    // selector, including any part that depends on state.
                    if (sel.matches(object, state)) {
                        actionSelectors.add(new ActionSelector(actionId, sel));
                    }
                }
            }
            rs.close();
        }
        return actionSelectors;
    }

    /**
     * Loads each action with its settings and selectors, so every row costs two more queries in
     * loadActionResult.
     */
    public List<TBAction> loadActionsForRegion(TBRegion region) {
        SQLiteDatabase db = getReadableDatabase();
        List<TBAction> result = new ArrayList<TBAction>();
        // A null region gives the actions of every region.
        Cursor cursor = region == null ? db.rawQuery("SELECT * FROM actions", null)
                : db.rawQuery("SELECT * FROM actions WHERE region_id=?", new String[]{region.getObjectId()});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(loadActionResult(cursor, db));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Works the other way round from queryActionsForObject: the given selector is tested against
     * each stored action, loaded in full, and the ids of the matching actions are returned. No
     * index is used here, so every action row and its settings and selectors are read.
     */
    public List<String> queryActionsMatchingSelector(String selector, Map<String, String> state) {
        TBSelector sel = new TBSelector(selector);
        SQLiteDatabase db = getReadableDatabase();

        List<String> actionIds = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT * from actions", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TBAction action = loadActionResult(cursor, db);
                if (sel.matches(action, state)) {
                    actionIds.add(action.getObjectId());
                }
            }
            cursor.close();
        }
        return actionIds;
    }

    /**
     * Reads the cursor's current row without moving the cursor, then loads that action's settings
     * and selectors with two more queries. They are added through putSetting and addSelector in
     * the order the queries return them.
     */
    private TBAction loadActionResult(Cursor cursor, SQLiteDatabase db) {
        TableRow actionRow = new TableRow(cursor);
        String actionId = actionRow.getString("action_id");
        String typename = actionRow.getString("typename");
        TBAction action = new TBAction(typename, actionId);
        action.setName(actionRow.getString("name"));
        action.setStatus(actionRow.getInt("status"));
        action.setClassTags(actionRow.getString("class"));

        Cursor rsSettings = db.rawQuery("SELECT name,value from action_settings WHERE action_id=?", new String[]{actionId});
        if (rsSettings != null) {
            while (rsSettings.moveToNext()) {
                String key = rsSettings.getString(0);
                String value = rsSettings.getString(1);
                action.putSetting(key, value);
            }
            rsSettings.close();
        }

        Cursor rsSel = db.rawQuery("SELECT selector from selectors WHERE action_id=?", new String[]{actionId});
        if (rsSel != null) {
            while (rsSel.moveToNext()) {
                action.addSelector(rsSel.getString(0));
            }
            rsSel.close();
        }
        return action;
    }

    /**
     * Gives null both for null input and for text that fails to parse as a JSON object, so callers
     * cannot tell the two apart.
     */
    private JSONObject fromJSON(String json) {
        JSONObject result = null;
        if (json != null) {
            try {
                result = new JSONObject(json);
            } catch (JSONException e) {

            }
        }
        return result;
    }

    /**
     * Counterpart of fromJSON for queue parameters; null stays null.
     */
    private String toJSON(JSONObject data) {
        String result = null;

        if (data != null) {
            result = data.toString();
        }

        return result;
    }

    public TBAction loadAction(String actionId) {
        SQLiteDatabase db = getReadableDatabase();
        return loadAction(actionId, db);
    }

    /**
     * Returns null when no action has this id, and loadQueueItem depends on that null to skip
     * queue rows whose action is gone.
     */
    private TBAction loadAction(String actionId, SQLiteDatabase db) {
        TBAction action = null;

        Cursor cursor = db.rawQuery("SELECT * from actions WHERE action_id=?", new String[]{actionId});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                action = loadActionResult(cursor, db);
            }
            cursor.close();
        }
        return action;
    }

    /**
     * Sets only the fired column and reports nothing back. An unknown id simply updates no row.
     */
    public void actionFired(String actionId, long time) {
        ContentValues values = new ContentValues();
        values.put("fired", time);
        SQLiteDatabase db = this.getReadableDatabase();
        db.update("actions", values, "action_id=?", new String[]{actionId});
    }

    /**
     * Moves every new record (0) into the send batch (1) and returns the whole batch. Call
     * activityPosted after a successful upload; until then the same rows are returned again by
     * each call, together with any newly logged ones.
     */
    public List<Map<String, Object>> outstandingActivity() {
        SQLiteDatabase db = this.getWritableDatabase();
        // by doing this, we will grab unsent and failed records in one go
        db.execSQL("UPDATE activity set uploaded=1 where uploaded=0");
        return getRecords("SELECT * FROM activity WHERE uploaded = 1", null);
    }

    /**
     * Appends one record with uploaded 0, which countOutstandingActivity counts and the next
     * outstandingActivity picks up. With a null object, both object columns are stored as SQL
     * NULL.
     */
    public void logActivity(TBObject.TBTrigger status, TBObject object, String message) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("status", status.toString());
        if (object != null)
            values.put("objectType", object.getObjectType().toString());
        else
            values.putNull("objectType");
        if (object != null)
            values.put("objectId", object.getObjectId());
        else
            values.putNull("objectId");
        values.put("message", message);
        values.put("uploaded", "0");
        db.insert("activity", null, values);

    }

    public void activityPosted() {
        // records marked '1' were in the posted batch and are now marked '2' (uploaded);
        // records still at '0' are new.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE activity set uploaded=2 where uploaded=1");
    }

    /**
     * Counts only records still at 0; rows already taken into a batch (1) are not included.
     */
    public int countOutstandingActivity() {

        Long result = getLong("SELECT count(*) FROM activity WHERE uploaded = 0", null);
        return result != null ? result.intValue() : 0;
    }

    /**
     * Marks taken queue items (status 1) as cancelled (3), except those whose ids are in
     * runningItems. For items q1 and q2 the where clause becomes status=1 AND queue_id NOT IN
     * (?,?), bound to their ids. An empty list leaves bindings null and cancels every status 1
     * item.
     */
    public boolean cleanQueue(List<TBQueueItem> runningItems) {
        StringBuilder sql = new StringBuilder();
        sql.append("status=1");
        String[] bindings = null;
        if (runningItems.size() > 0) {
            List<String> ids = new ArrayList<String>();
            StringBuilder marks = new StringBuilder();
            for (TBQueueItem item : runningItems) {
                if (marks.length() > 0) {
                    marks.append(",");
                }
                marks.append("?");
                ids.add(String.valueOf(item.getObjectId()));
            }
            sql.append(String.format(" AND queue_id NOT IN (%s)", marks.toString()));
            bindings = ids.toArray(new String[ids.size()]);
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", "3");
        return db.update("queue", values, sql.toString(), bindings) != -1;
    }

    /**
     * Queues every item in one transaction. Before each insert, any queued (0) row for the same
     * action is cancelled, so at most one waiting row per action remains. If a taken row (1, no
     * dequeueTime) already exists for that action, no new row is added. The actions row must
     * exist, because its fired update must touch exactly one row or the whole batch rolls back.
     */
    public boolean queueActions(List<TBQueueItem> actions) {
        boolean status = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (TBQueueItem item : actions) {
                String[] actionId = {item.getAction().getObjectId()};
                // deal with queue, cancel any existing non-running items for this action
                ContentValues statusValues = new ContentValues();
                statusValues.put("status", 3);
                // The row count of this update is not checked, since touching zero rows is the
                // normal case.
                db.update("queue", statusValues, "actionId=? AND status=0", actionId);

                // find an existing running item so we don't double log
                Long pending = getLong("SELECT 1 FROM queue WHERE actionId=? AND dequeueTime IS NULL AND status=1", actionId);
                if (pending == null) {
                    // not currently running, so add to queue
                    ContentValues queueValues = new ContentValues();
                    queueValues.put("queue_id", item.getObjectId());
                    queueValues.put("status", 0);
                    queueValues.putNull("dequeueTime");
                    // dequeueAction orders by queueTime, so items with earlier trigger times are
                    // taken first.
                    queueValues.put("queueTime", item.getTriggerTime());
                    queueValues.put("expiryTime", item.getExpiryTime());
                    queueValues.put("regionId", item.getRegionId());
                    queueValues.put("actionId", item.getAction().getObjectId());
                    queueValues.put("areaId", item.getAreaId());
                    if (item.getParameters() != null) {
                        queueValues.put("parameters", toJSON(item.getParameters()));
                    } else {
                        queueValues.putNull("parameters");
                    }
                    // consider actions as fired on queue
                    ContentValues firedValues = new ContentValues();
                    firedValues.put("fired", item.getTriggerTime());
                    status = db.insert("queue", null, queueValues) != -1;
                    if (status) {
                        // fire!
                        status = db.update("actions", firedValues, "action_id=?", actionId) == 1;
                    }
                }
                if (!status) break;
            }

            if (status) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }
        return status;
    }

    /**
     * Returns null when the queue row's action no longer exists, so no item is built without an
     * action.
     */
    private TBQueueItem loadQueueItem(Cursor cursor, SQLiteDatabase db) {
        TBQueueItem item = null;

        TableRow queueRow = new TableRow(cursor);
        String regionId = queueRow.getString("regionId");
        String actionId = queueRow.getString("actionId");
        TBAction action = loadAction(actionId, db);
        if (action != null) {
            item = new TBQueueItem(queueRow.getString("queue_id"));
            item.setTriggerTime(queueRow.getLong("queueTime"));
            item.setExpiryTime(queueRow.getLong("expiryTime"));
            item.setAreaId(queueRow.getString("areaId"));
            item.setRegionId(regionId);
            item.setAction(action);
            item.setParameters(fromJSON(queueRow.getString("parameters")));
        }
        return item;
    }

    /**
     * Takes the oldest unexpired queued item in any of the listed regions and marks it taken (1).
     * Such an item has status 0, no dequeueTime, and an expiryTime at or after now. An empty list
     * returns null without querying. The current time is formatted into the SQL as a number, while
     * region ids are bound.
     */
    public TBQueueItem dequeueAction(List<String> regionList) {
        TBQueueItem item = null;

        if (regionList.size() > 0) {
            StringBuilder marks = new StringBuilder();
            String[] bindings = new String[regionList.size()];
            for (int i = 0; i < regionList.size(); i++) {
                if (i > 0) {
                    marks.append(",");
                }
                marks.append("?");
                bindings[i] = String.valueOf(regionList.get(i));
            }
            String sql = String.format("SELECT * from queue WHERE expiryTime >= %d AND dequeueTime IS NULL AND status=0 AND regionId IN (%s) ORDER BY queueTime LIMIT 1",
                    System.currentTimeMillis(), marks.toString());
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor rs = db.rawQuery(sql, bindings);
            if (rs != null) {
                if (rs.moveToNext()) {
                    item = loadQueueItem(rs, db);
                    if (item != null) {
                        ContentValues status = new ContentValues();
                        status.put("status", "1");
                        // dequeueTime stays null at this point. completeAction sets it, and
                        // requeueItem can return the item to status 0.
                        db.update("queue", status, "queue_id= ?", new String[]{item.getObjectId()});
                    }
                }
                rs.close();
            }
        }
        return item;
    }

    /**
     * True when an unexpired, still-queued (0) item exists for the action; taken items (1) do not
     * count. SQLite applies expiryTime's integer affinity to the bound text, so the time
     * comparison is numeric.
     */
    public boolean actionIsPending(String actionId) {
        Long isPending = getLong("SELECT 1 from queue WHERE expiryTime >= ? AND dequeueTime IS NULL AND status=0 AND actionId=? LIMIT 1 ",
                new String[]{String.valueOf(System.currentTimeMillis()), actionId});

        return (isPending != null);
    }

    /**
     * Loads an item by id whatever its status or expiry, or null if the id or its action is
     * missing. Unlike dequeueAction, it leaves the row unchanged.
     */
    public TBQueueItem getQueueItem(String queueId) {
        TBQueueItem item = null;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor rs = db.rawQuery("SELECT * from queue WHERE queue_id=? ", new String[]{queueId});
        if (rs != null) {
            if (rs.moveToNext()) {
                item = loadQueueItem(rs, db);
            }
            rs.close();
        }
        return item;
    }

    /**
     * Uses one timestamp for both the item's fire time and the row's dequeueTime, and sets status
     * to 2. Returns true only if exactly one row had this queue_id.
     */
    public boolean completeAction(TBQueueItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        long now = System.currentTimeMillis();
        item.setFireTime(now);
        ContentValues values = new ContentValues();
        values.put("dequeueTime", String.valueOf(now));
        values.put("status", "2");
        return db.update("queue", values, "queue_id=?", new String[]{item.getObjectId()}) == 1;
    }

    /**
     * Puts an item back to queued and clears dequeueTime. queueTime is kept, so the item keeps its
     * place in dequeueAction's ordering.
     */
    public boolean requeueItem(String queueId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull("dequeueTime");
        values.put("status", "0");
        return db.update("queue", values, "queue_id=?", new String[]{queueId}) == 1;

    }

    /**
     * Counts items still waiting: status 0, not taken, and expiring strictly after now. An item
     * whose expiryTime equals now therefore counts as pending for actionIsPending but is not
     * counted here.
     */
    public int queueSize() {
        long now = System.currentTimeMillis();
        Long size = getLong("SELECT count(*) from queue WHERE dequeueTime IS NULL AND expiryTime > ? AND status=0", new String[]{String.valueOf(now)});
        return size != null ? size.intValue() : 0;
    }

    public boolean deleteRegion(TBRegion region) {
        boolean status = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            status = deleteRegion(region.getObjectId(), db);

            if (status) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }

        return status;
    }

    /**
     * Deletes the region's floors, areas and beacons, then the region row, on the caller's db;
     * each step runs only if the one before succeeded. Actions stored under this region id are
     * left in place, and cleanActions removes those by region id.
     */
    public boolean deleteRegion(String regionId, SQLiteDatabase db) {
        boolean status = true;
        // delete existing floors
        status = db.delete("floors", "region_id=?", new String[]{regionId}) != -1;
        if (status) {
            // delete existing areas
            status = db.delete("areas", "region_id = ?", new String[]{regionId}) != -1;
            if (status) {
                // delete existing beacons
                status = db.delete("beacons", "region_id = ?", new String[]{regionId}) != -1;
                if (status) {
                    status = db.delete("regions", "region_id = ?", new String[]{regionId}) != -1;
                }
            }
        }

        return status;

    }

    /**
     * Removes regions not saved for more than a day, with their floors, areas and beacons. The
     * cutoff is now minus 86,400,000 ms (1000*60*60*24, which fits in int arithmetic). For
     * example, with now = 100,000,000 the cutoff is 13,600,000, so a region whose updated is
     * 13,599,999 is removed.
     */
    public boolean cleanRegions() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        boolean status = false;

        try {
            String[] binding = {Long.toString(System.currentTimeMillis() - 1000 * 60 * 60 * 24)};
            // Child rows go first because their subquery reads regions.updated. If the regions
            // were deleted first, the children would have nothing left to match.
            status = db.delete("floors", "region_id in (SELECT region_id from regions where updated < ?)", binding) != -1;
            if (status) {
                status = db.delete("areas", "region_id in (SELECT region_id from regions where updated < ?)", binding) != -1;
                if (status) {
                    status = db.delete("beacons", "region_id in (SELECT region_id from regions where updated < ?)", binding) != -1;
                    if (status) {
                        status = db.delete("regions", "updated < ?", binding) != -1;
                    }
                }
            }
            if (status) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }

        return status;
    }

    /**
     * Removes actions not saved for more than a day, plus every action of regionId whatever its
     * age, together with their index rows, selectors and settings. The same two bindings, cutoff
     * then region id, fill the two placeholders of each statement in order. The dependent deletes
     * run before the actions delete because each of their subqueries reads the actions table.
     */
    public boolean cleanActions(String regionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        boolean status = false;

        try {
            String[] binding = {Long.toString(System.currentTimeMillis() - 1000 * 60 * 60 * 24), regionId};
            status = db.delete("selector_index", "selector_id IN (SELECT selector_id FROM selectors WHERE action_id in (SELECT action_id from actions where updated < ? or region_id=?) )", binding) != -1;
            if (status) {
                status = db.delete("selectors", "action_id in (SELECT action_id from actions where updated < ? or region_id=?)", binding) != -1;
                if (status) {
                    status = db.delete("action_settings", "action_id in (SELECT action_id from actions where updated < ? or region_id=?)", binding) != -1;
                    if (status) {
                        status = db.delete("actions", "updated < ? or region_id=?", binding) != -1;
                    }
                }
            }
            if (status) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }

        return status;
    }


    /**
     * Returns the ids of all stored regions, with no ORDER BY.
     */
    public List<String> getAllRegions() {
        return getList("select region_id from regions", null);
    }

    /**
     * Returns the first column of the first row as a Long, or null when the query returns no rows.
     * Callers use it both for existence checks (select 1) and for counts.
     */
    Long getLong(String sql, String[] bindings) {
        SQLiteDatabase db = getReadableDatabase();
        Long result = null;
        Cursor cursor = db.rawQuery(sql, bindings);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns each row as a map built by TableRow.getRecord; an empty result gives an empty list.
     */
    List<Map<String, Object>> getRecords(String sql, String[] bindings) {
        SQLiteDatabase db = getReadableDatabase();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Cursor cursor = db.rawQuery(sql, bindings);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(new TableRow(cursor).getRecord());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the first column of each row as a string. Any exception is printed, and whatever was
     * read before it is returned, which may be an empty list.
     */
    List<String> getList(String sql, String[] bindings) {
        List<String> list = new ArrayList<String>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor res = db.rawQuery(sql, bindings);
            if (res != null) {
                while (res.moveToNext()) {
                    list.add(res.getString(0));
                }
                res.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Appends one history row per call and never updates or deduplicates, so getActionFired picks
     * the newest row by fired.
     */
    public boolean logActionFired(String actionId, long fired, String objectId, TBObject.TBTrigger trigger) {

        boolean status = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("action_id", actionId);
            values.put("fired", fired);
            values.put("object_id", objectId);
            values.put("trigger", trigger.toString());
            status = db.insert("action_history", null, values) != -1;
            if (status) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }

        return status;


    }

    /**
     * Returns the row with the largest fired value for the action, or null if it never fired.
     * logActionFired stores trigger via toString, and it is read back here with TBTrigger.valueOf.
     */
    public TBActionStatus getActionFired(String actionId) {
        TBActionStatus result = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from action_history where action_id=? order by fired desc limit 1", new String[]{actionId});
        if (rs != null) {
            if (rs.moveToNext()) {
                result = new TBActionStatus();
                result.actionId = rs.getString(rs.getColumnIndex("action_id"));
                result.fired = rs.getLong(rs.getColumnIndex("fired"));
                result.objectId = rs.getString(rs.getColumnIndex("object_id"));
                result.trigger = TBObject.TBTrigger.valueOf(rs.getString(rs.getColumnIndex("trigger")));
            }
            rs.close();
        }
        return result;
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        private OpenHelper(Context context) {
            // The version is read from TB_DATABASE_VERSION when the helper is built.
            super(context, "TBBeaconManager.db", null, TB_DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS activity (id INTEGER PRIMARY KEY, time INTEGER, status INTEGER, objectType INTEGER, objectId TEXT, message TEXT, uploaded INTEGER)");
                db.execSQL("CREATE INDEX IF NOT EXISTS activity_uploaded ON activity (uploaded)");
                db.execSQL("CREATE TABLE IF NOT EXISTS queue(queue_id TEXT PRIMARY KEY, queueTime INTEGER, expiryTime INTEGER, dequeueTime INTEGER, regionId TEXT," +
                        "actionId TEXT, areaId TEXT, status INTEGER, parameters TEXT)");
                db.execSQL("CREATE INDEX IF NOT EXISTS queue_action ON queue (actionId)");
                db.execSQL("CREATE INDEX IF NOT EXISTS queue_expiry ON queue (expiryTime)");
                db.execSQL("CREATE TABLE IF NOT EXISTS regions(region_id TEXT PRIMARY KEY, uuid TEXT, region_name TEXT," +
                        "lon REAL, lat REAL, radius INTEGER, enabled INTEGER," +
                        "class TEXT, district TEXT, territory TEXT, updated INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS floors(floor_id TEXT PRIMARY KEY, region_id TEXT, floor_name TEXT, url TEXT, maskUrl TEXT," +
                        "anchor1_latitude REAL, anchor1_longitude REAL, anchor1_x REAL, anchor1_y REAL," +
                        "anchor2_latitude REAL, anchor2_longitude REAL, anchor2_x REAL, anchor2_y REAL," +
                        "class TEXT, coordsys INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS beacons(beacon_id TEXT PRIMARY KEY, region_id TEXT, beacon_name TEXT, major INTEGER, minor INTEGER," +
                        "floor_id TEXT, latitude REAL, longitude REAL, power INTEGER, latency INTEGER, class TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS areas(area_id TEXT PRIMARY KEY, area_name TEXT, region_id TEXT," +
                        "floor_id TEXT, latitude REAL, longitude REAL, class TEXT, geometry BLOB)");
                db.execSQL("CREATE TABLE IF NOT EXISTS actions(action_id TEXT PRIMARY KEY, region_id TEXT, name TEXT, typename TEXT," +
                        "fired INTEGER, status INTEGER, class TEXT, updated INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS action_settings(action_id TEXT, name TEXT, value TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS selectors(selector_id INTEGER PRIMARY KEY, action_id TEXT, selector TEXT)");
                db.execSQL("CREATE INDEX  IF NOT EXISTS selector_action ON selectors (action_id)");
                // selector_index has no key. The (keyword,value) index serves
                // queryActionsForObject's lookups, and the selector_id index serves the join and
                // the delete subqueries.
                db.execSQL("CREATE TABLE IF NOT EXISTS selector_index(selector_id INTEGER, keyword TEXT, value TEXT)");
                db.execSQL("CREATE INDEX  IF NOT EXISTS selector_id ON selector_index (selector_id)");
                db.execSQL("CREATE INDEX  IF NOT EXISTS selector_word ON selector_index (keyword,value)");
                db.execSQL("CREATE INDEX  IF NOT EXISTS region_update ON regions (updated)");
                db.execSQL("CREATE INDEX  IF NOT EXISTS action_update ON actions (updated)");
                db.execSQL("CREATE TABLE IF NOT EXISTS geofences(region_id TEXT PRIMARY KEY, lon REAL, lat REAL, radius REAL, last_update INTEGER, inside INTEGER DEFAULT 0, entry_time INTEGER DEFAULT 0, exit_time INTEGER DEFAULT 0) ");
                db.execSQL("CREATE INDEX IF NOT EXISTS geofence_lon ON geofences (lon)");
                db.execSQL("CREATE INDEX IF NOT EXISTS geofence_lat ON geofences (lat)");
                db.execSQL("CREATE INDEX IF NOT EXISTS geofence_in ON geofences (inside)");
                db.execSQL("CREATE INDEX IF NOT EXISTS geofence_update on geofences (last_update)");
                // records when actions fired
                db.execSQL("CREATE TABLE IF NOT EXISTS action_history (action_id TEXT, fired INTEGER, object_id TEXT, trigger TEXT)");
                db.execSQL("CREATE INDEX  IF NOT EXISTS action_fired ON action_history (action_id, fired)");
            }catch(SQLiteException e){
                e.printStackTrace();
                Log.e("Exception occur", e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // upgrades are destructive: every table, including activity, is dropped and recreated.
                db.execSQL("DROP TABLE IF EXISTS areas");
                db.execSQL("DROP TABLE IF EXISTS settings");
                db.execSQL("DROP TABLE IF EXISTS activity");
                db.execSQL("DROP TABLE IF EXISTS queue");
                db.execSQL("DROP TABLE IF EXISTS regions");
                db.execSQL("DROP TABLE IF EXISTS floors");
                db.execSQL("DROP TABLE IF EXISTS beacons");
                db.execSQL("DROP TABLE IF EXISTS areas");
                db.execSQL("DROP TABLE IF EXISTS rings");
                db.execSQL("DROP TABLE IF EXISTS actions");
                db.execSQL("DROP TABLE IF EXISTS action_settings");
                db.execSQL("DROP TABLE IF EXISTS selectors");
                db.execSQL("DROP TABLE IF EXISTS selector_index");
                db.execSQL("DROP TABLE IF EXISTS geofences");
                db.execSQL("DROP TABLE IF EXISTS action_history");
                // Rebuilds the schema after the drops, so the database is left with empty tables.
                onCreate(db);
            }catch(SQLException e){
                e.printStackTrace();
                Log.e("Exception occur", e.toString());
            }
        }
    }
}
