/*
 * Turns beacon events into app broadcasts for the actions they fire. queueActionsForEvent selects
 * stored actions for a trigger on an object, filtering them by trigger, date window and fire
 * condition, while triggerAction fires actions named by an incoming intent without those checks.
 * Both paths build TBQueueItems, record each firing in TBBeaconDb, and pass the items to
 * broadcastActions, which sends one ordered broadcast per item with its URL and params
 * macro-expanded. getState supplies the trigger, time, date and user class that selector queries
 * match against.
 */
package com.prinonix.beaconlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TBActionQueue {

	public final static String Tag = "TBBeacon.ActionQueue";
	
	private static final String MACRO_HEAD = "$(";
	private static final String MACRO_TAIL = ")";
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	/**
	 * Reads the action_sel, regionId and parameters extras; parameters are parsed as
	 * "name:value;..." and attached as JSON to every item.
	 */
	public static void triggerAction(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String actionSel = bundle.getString("action_sel");
		String regionId = bundle.getString("regionId");
		String parameters = bundle.getString("parameters");
		TBActionParameters params = new TBActionParameters(parameters, ";", ":");
		invokeAction(context, intent, actionSel, regionId, new JSONObject(params.parameters));
	}
	
	private static boolean invokeAction(Context context, Intent intent, String actionSel, String regionId, JSONObject parameters) 
	{
		List<TBQueueItem> actionItems = new ArrayList<TBQueueItem>();
		TBSettings settings = new TBSettings(context);
		TBBeaconDb database = new TBBeaconDb(context);
		TBRegion region = database.loadRegion(regionId);
		// An unknown region fires nothing, but broadcastActions still runs with the empty list and
		// false is returned.
		if (region != null) {		
			List<String> actions;
			// A selector starting with '.', '#' or '[' is looked up as a selector; anything else
			// is taken as one action id.
			if (".#[".contains(actionSel.substring(0,1)))
				actions = database.queryActionsMatchingSelector(actionSel, null);
			else {
				actions = new ArrayList<String>();
				actions.add(actionSel);
			}
			for (String actionId : actions) {
				TBAction action = database.loadAction(actionId);
				if (action != null) {
					TBQueueItem item = new TBQueueItem(action, null, region);
					item.setParameters(parameters);
					// Unlike getActionsForObject, no trigger, date or condition checks apply here;
					// the firing is still logged as an enter.
					database.logActionFired(action.getObjectId(), System.currentTimeMillis(), region.getObjectId(), TBObject.TBTrigger.TBTriggerEnter);
					actionItems.add(item);
					database.logActivity(TBObject.TBTrigger.TBTriggerEnter, action, "Action Triggered");
				}
			}
		}
		// The incoming intent's extras are copied into each broadcast.
		broadcastActions(context, settings, actionItems, intent.getExtras());		
		return actionItems.size() > 0;
	}
	
	public static void queueActionsForEvent(Context context, Bundle extras, TBObject.TBTrigger trigger, TBRegion region, TBObject obj) {
		TBSettings settings = new TBSettings(context);
		TBBeaconDb database = new TBBeaconDb(context);
		List<TBQueueItem> items = getActionsForObject(context, database, settings, region, obj, trigger);
		for (TBQueueItem item : items) {
			database.logActivity(trigger, item.getAction(), "Action Triggered");
		}
		broadcastActions(context, settings, items, extras);		
	}
	
	static List<TBQueueItem> getActionsForObject(Context context, TBBeaconDb database, TBSettings settings, TBRegion region, TBObject obj, TBObject.TBTrigger trigger) {
		
		// Guards against firing one action twice when several selectors point to it.
		Set<String> queuedActionIds = new HashSet<String>();
		
		Map<String,String> state = getState(settings, trigger);
		
		List<ActionSelector> actionSelectors;
		// Hot spots choose their own actions from the state; every other object is matched through
		// the database.
		if (obj instanceof TBHotSpot) {
			actionSelectors = ((TBHotSpot)obj).actionForState(state);
		} 
		else
			actionSelectors = database.queryActionsForObject(obj,state);
				
		List<TBQueueItem> items = new ArrayList<TBQueueItem>();
		long ts = System.currentTimeMillis();
		for (ActionSelector act : actionSelectors) {
			if (queuedActionIds.contains(act.actionId))
				continue;
			TBObject.TBTrigger selTrigger = act.selector.trigger();
			TBAction action = database.loadAction(act.actionId);
			// A selector whose action is no longer stored queues nothing.
			if (action == null) continue;
			// The selector's trigger must equal the event's, or be TBTriggerNew with the action's
			// own trigger equal to it. A zero min or max date means no bound; otherwise the
			// current time must fall inside.
			if (!(selTrigger == trigger || selTrigger == TBObject.TBTrigger.TBTriggerNew && action.trigger() == trigger) ||
					action.minDate() != 0 && ts < action.minDate() || action.maxDate() != 0 && ts > action.maxDate())
				continue;
			TBActionStatus fired = database.getActionFired(action.getObjectId());
			// Once fires only if no fired record exists; Always is held back for 10 seconds after
			// the last firing; Interval waits interval() seconds, so with interval 30 and a firing
			// 20 s ago the action is skipped.
			switch (action.condition()) {
			case ActionConditionOnce:
				if (fired != null) continue;
				break;
			case ActionConditionAlways:
				if (fired != null && fired.fired > (ts - 10 * 1000)) continue;
				break;
			case ActionConditionInterval:
				if (fired != null && fired.fired > (ts - action.interval() * 1000)) continue;
				break;
			}
			// An area is passed when the event object is a TBArea or an area's hot spot.
			TBArea area = (obj instanceof TBHotSpot) ? ((TBHotSpot)obj).getArea() : (obj instanceof TBArea) ? (TBArea)obj : null;
			items.add(new TBQueueItem(action, area, region));
			// Logging with the same ts lets the next event's condition check see this firing.
			database.logActionFired(action.getObjectId(), ts, obj.getObjectId(), trigger);
			queuedActionIds.add(action.getObjectId());
		}
		return items;
	}
	
	/**
	 * Resolves a macro name in this order: built-in item names, the item's JSON parameters, the
	 * action's settings, then the app settings. An unknown name returns the macro unchanged, so
	 * $(foo) stays $(foo).
	 */
	private static String 
	getMacroValue(Context context, TBSettings settings, TBQueueItem queueItem, String name)
	{
		String value;
		if (name.equals("actionId")) 
			value = queueItem.getAction().getObjectId();
		else
		if (name.equals("areaId"))
			value = queueItem.getAreaId();
		else
		if (name.equals("regionId"))
			value = queueItem.getRegionId();
		else
		if (name.equals("actionName"))
			value = queueItem.getAction().getName();
		else
		if (name.equals("areaName")) {
			// areaName needs both the region and an area with the item's area id; an event without
			// an area gives null, as areaId does.
			TBRegion region = queueItem.getRegion();
			TBArea area = region.getAreaWithId(queueItem.getAreaId());
			value = area != null ? area.getName() : null;
		}
		else 
		if (name.equals("regionName")) {
			TBRegion region = queueItem.getRegion();
			value = region.getName();
		}
		else
		if (name.equals("documentsDir"))
			value = Environment.getDataDirectory().getAbsolutePath();
		else
		if (name.equals("webDir"))
			value = "file:///android_asset/www";
		else 
		if (queueItem.getParameters() != null && queueItem.getParameters().has(name))
			value = queueItem.getParameters().optString(name);	
		else
		if (queueItem.getAction().getSetting(name) != null)
			value = queueItem.getAction().getSetting(name);
		else {
			value = settings.get(name);
			if (value == null)
				value = String.format("%s%s%s", MACRO_HEAD, name, MACRO_TAIL);
		}
		return value;
	}
	
	/**
	 * Copies the text between macros and replaces each $(name) with getMacroValue; with regionId
	 * r1, "a$(regionId)b" becomes "ar1b". A $( without a closing parenthesis ends the scan, and
	 * the rest, from $( on, is kept literally.
	 */
	private static String
	replaceMacros(Context context, TBSettings settings, TBQueueItem queueItem, String instr)
	{
		if (instr == null || instr.length() == 0) return instr;
		int start = 0;
		StringBuffer result = new StringBuffer();
		int r = instr.indexOf(MACRO_HEAD);
		while (r != -1) {
			result.append(instr.substring(start, r));
			start = r;
			int end = instr.indexOf(MACRO_TAIL, start);
			if (end == -1) break;
			String name = instr.substring(start + MACRO_HEAD.length(), end);
			result.append(getMacroValue(context, settings, queueItem, name));
			start = end + MACRO_TAIL.length();
			r = instr.indexOf(MACRO_HEAD, start);
		}
		result.append(instr.substring(start));
		return result.toString();
	}
	
	private static void 
	broadcastActions(Context context, TBSettings settings, List<TBQueueItem> items, Bundle originalExtras)
	{
		for (TBQueueItem queueItem : items) 
		{
			// broadcast an intent for each action
			TBAction action = queueItem.getAction();

			// setPackage keeps the broadcast inside this app, and ordered delivery lets receivers
			// run in priority order and stop it.
			Intent intent = new Intent("com.prinonix.enteraction");
			intent.setPackage(context.getPackageName());
			// Original extras go in first so the fields below override any with the same key.
			if (originalExtras != null)
				intent.putExtras(originalExtras);
			intent.putExtra("region_id", queueItem.getRegionId());
			intent.putExtra("area_id", queueItem.getAreaId());
			intent.putExtra("object_type", queueItem.getObjectType().toString());
			intent.putExtra("action_id", action.getObjectId());
			intent.putExtra("action_type", action.getTypeName());
			intent.putExtra("action_class", action.getClassTags());
			intent.putExtra("action_name", action.getName());
			// Only the URL and params get macro expansion; title and message are sent raw.
			intent.putExtra("requestURL", replaceMacros(context, settings, queueItem, queueItem.getAction().getSetting("message_url")));
			intent.putExtra("params", replaceMacros(context, settings, queueItem, queueItem.getAction().getSetting("params")));
			intent.putExtra("message_title", action.getSetting("message_title"));
			intent.putExtra("message", action.getSetting("message"));
			intent.putExtra("sound_name", action.getSoundName());
			intent.putExtra("trigger_time", queueItem.getTriggerTime());
			context.sendOrderedBroadcast(intent, null);
		}
	}

	/**
	 * Exit, exit-geofence and enter-geofence map to their own words; every other trigger,
	 * including TBTriggerNew, reports enter. The user key is added only when userClass is set.
	 */
	public static Map<String, String> getState(TBSettings settings, TBObject.TBTrigger trigger) {
		Date now = new Date();
		Map<String,String> state = new HashMap<String, String>();
		String trig;
		switch (trigger) {
		case TBTriggerExit:
			trig = "exit";
			break;
		case TBTriggerExitGeofence:
			trig = "exitgeofence";
			break;
		case TBTriggerEnterGeofence:
			trig = "entergeofence";
			break;
		default:
			trig = "enter";
			break;
		}
		state.put("trigger", trig);
		state.put("time", timeFormat.format(now));
		state.put("date", dateFormat.format(now));
		String user = settings.get("userClass");
		if (user != null) {
			state.put("user", user);
		}
		return state;
	}
	
	public static void resetFlags(Context context, TBSettings settings)
	{
		TBBeaconDb database = new TBBeaconDb(context);
		// Sets fired to 0 on every row of the actions table.
		database.getWritableDatabase().execSQL("update actions set fired=0");
	}
	
}
