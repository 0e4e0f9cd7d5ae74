/*
 * Connects Cordova JavaScript calls to the beacon library's manager and passes the library's
 * geofence, region, area and action broadcasts back to JavaScript through callbacks that are kept
 * open. execute sends each action name to a private handler; slow work runs on Cordova's thread
 * pool and view work runs on the UI thread. The receivers are registered on initialize and resume
 * and unregistered on pause and destroy, and the registered flag keeps these calls balanced.
 * Subscriptions live in callbacks as EventCallback entries, and doCallback matches them against
 * each object the receivers resolve. Action bundles from launch or new intents wait in
 * pendingMessages and are sent two seconds after a resume or hook, unless the ten-second cleanup
 * that connect starts clears them first.
 */
package com.prinonix.cordova;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.prinonix.beaconlib.GeoPoint;
import com.prinonix.beaconlib.TBAction;
import com.prinonix.beaconlib.TBActionUIFactory;
import com.prinonix.beaconlib.TBBeaconManager;
import com.prinonix.beaconlib.TBLocationFix;
import com.prinonix.beaconlib.TBObject;
import com.prinonix.beaconlib.TBRegion;
import com.prinonix.beaconlib.TBSelector;
import com.prinonix.service.BeaconService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBBeaconPlugin extends CordovaPlugin {
    private static final String TAG = "TBBeaconPlugin";
    /**
     * Lets initialize and onResume both call registerReceivers, and onPause and onDestroy both
     * call unregisterReceivers, without registering twice or unregistering a receiver that is not
     * registered.
     */
    private boolean registered = false;
    /**
     * Set in initialize; while it is null, execute refuses every action except connect.
     */
    TBBeaconManager beaconManager = null;
    /**
     * Assigned only by connect, and only when the manager does not exist yet.
     */
    CallbackContext initCallback = null;
    /**
     * Copy-on-write, so doCallback can iterate on receiver threads while hookEvent adds entries
     * and unhookEvent removes them; each hook adds a new entry even when its key repeats.
     */
    List<EventCallback> callbacks = new CopyOnWriteArrayList<EventCallback>();
    /**
     * Remembered across pauses: unregisterReceivers clears popups in the manager but leaves this
     * flag, so registerReceivers can restore popups on resume.
     */
    boolean enablePopups = false;
    Activity activity;
    /**
     * Created and discarded only on the UI thread by showBeaconPanel; null means no panel is
     * shown.
     */
    BeaconPanel beaconPanel = null;
    /**
     * Action bundles that wait for a listener; onNewIntent may add null when an intent has no
     * extras. Access is synchronized because receivers, lifecycle calls and timer threads all
     * reach it.
     */
    List<Bundle> pendingMessages = Collections.synchronizedList(new ArrayList<Bundle>());

    /**
     * Pairs the arguments as key, value, key, value; a trailing odd argument is dropped by the i+1
     * bound. For example, makeObject("isStarted", true) yields {"isStarted":true}. Every key must
     * be a String because of the cast, and a pair whose put throws JSONException is skipped
     * silently.
     */
    private JSONObject makeObject(Object ... params) {
        JSONObject o = new JSONObject();
        for (int i=0; (i+1) < params.length; i+=2) {
            try {
                o.put((String)params[i], params[i+1]);
            } catch (JSONException e) {
            }
        }
        return o;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Must run first so the inherited cordova and webView fields are set before the handlers
        // use them.
        super.initialize(cordova, webView);

        activity = cordova.getActivity();
        beaconManager = TBBeaconManager.getInstance(activity);
        // Records the host activity's class and package as manager settings; the page URL is added
        // below under HomeActivityURL.
        beaconManager.setValue("HomeActivity", activity.getClass().getName());
        beaconManager.setValue("HomeActivityPackage", activity.getApplicationContext().getPackageName());
        // Web view actions open in this app's Cordova activity.
        TBActionUIFactory.setWebViewFactory(new CordovaWebViewActionFactory());
        // The web view is read on the UI thread, so HomeActivityURL is stored asynchronously,
        // possibly after initialize has returned.
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    beaconManager.setValue("HomeActivityURL", webView.getUrl());
                }
            });

        // Registers at once; when onResume later calls this again, the registered flag makes that
        // call do nothing.
        registerReceivers();

        // A launch intent with action_type carries an action to deliver; its extras wait in the
        // queue until beginPendingCallbacks runs after a resume or hookEvent.
        Intent intent = activity.getIntent();
        if (intent.getStringExtra("action_type") != null)
            pendingMessages.add(intent.getExtras());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        // Covers teardown even if onPause did not unregister; the flag makes a second call do
        // nothing.
        unregisterReceivers();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "start");
    }

    @Override
    public void onStop() {
        Log.d(TAG, "stop");
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "new intent");
        // Queues the extras without checking them; delivery starts with the next onResume or
        // hookEvent, and null or already-handled bundles are skipped at that point.
        pendingMessages.add(intent.getExtras());
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Registers the receivers again after a pause, then restarts the two-second delivery timer
        // for queued action bundles.
        registerReceivers();
        beginPendingCallbacks();
    }

    private void registerReceivers() {
        if (!registered) {
            Log.d(TAG, "register receivers");
            registered = true;
            registerAppReceiver(enterGeofenceReceiver, new IntentFilter("com.prinonix.entergeofence"));
            registerAppReceiver(exitGeofenceReceiver, new IntentFilter("com.prinonix.exitgeofence"));
            registerAppReceiver(enterRegionReceiver, new IntentFilter("com.prinonix.enterregion"));
            registerAppReceiver(exitRegionReceiver, new IntentFilter("com.prinonix.exitregion"));
            registerAppReceiver(enterAreaReceiver, new IntentFilter("com.prinonix.enterarea"));
            registerAppReceiver(exitAreaReceiver, new IntentFilter("com.prinonix.exitarea"));
            registerAppReceiver(enterActionReceiver, new IntentFilter("com.prinonix.enteraction"));
            // Shows popups over this activity only while the flag is set.
            beaconManager.setActivityPopups(enablePopups ? activity : null);
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Only broadcasts from inside this app reach these receivers, on every API level.
        BeaconService.registerAppReceiver(activity, receiver, filter);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // While paused, none of this plugin's receivers get broadcasts and popups are detached
        // from the activity.
        unregisterReceivers();
    }

    private void unregisterReceivers() {
        if (registered) {
            Log.d(TAG, "unregister receivers");
            // Each call must pass the same receiver instance that was registered; Android throws
            // IllegalArgumentException for an unregistered receiver, and the registered flag
            // prevents that.
            activity.unregisterReceiver(enterActionReceiver);
            activity.unregisterReceiver(exitAreaReceiver);
            activity.unregisterReceiver(enterAreaReceiver);
            activity.unregisterReceiver(exitRegionReceiver);
            activity.unregisterReceiver(enterRegionReceiver);
            activity.unregisterReceiver(exitGeofenceReceiver);
            activity.unregisterReceiver(enterGeofenceReceiver);
            beaconManager.setActivityPopups(null);
            registered = false;
        }
    }

    /**
     * Executes the request.
     *
     * @param action        The action to execute.
     * @param args          JSONArray of arguments for the plugin.
     * @param callbackContext   The callback context used when calling back into JavaScript.
     * @return              True if the action was valid, or false if not.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Returns true even on error, so Cordova does not report the action as unknown; connect is
        // allowed because it handles a missing manager itself.
        if (beaconManager == null && !action.equals("connect")) {
            callbackContext.error("Beacon library not initialized");
            return true;
        }
        // Every known action's handler returns true; an unknown name falls through to false, which
        // Cordova reports as an invalid action.
        return action.equals("connect") ? connect(callbackContext) :
            action.equals("start") ? start(args, callbackContext) :
            action.equals("stop") ? stop(callbackContext) :
            action.equals("putSetting") ? putSetting(args, callbackContext) :
            action.equals("getSetting") ? getSetting(args, callbackContext) :
            action.equals("hookEvent") ? hookEvent(args, callbackContext) :
            action.equals("unhookEvent") ? unhookEvent(args, callbackContext) :
            action.equals("getObject") ? getObject(args, callbackContext) :
            action.equals("getRegion") ? getRegion(args, callbackContext) :
            action.equals("getRegions") ? getRegions(callbackContext) :
            action.equals("closeWebView") ? closeWebView(args, callbackContext) :
            action.equals("findRoute") ? findRoute(args, callbackContext) :
            action.equals("enablePopups") ? enablePopups(args, callbackContext) :
            action.equals("getLastLocation") ? getLastLocation(callbackContext) :
            action.equals("setLastLocation") ? setLastLocation(args, callbackContext) :
            action.equals("showBeaconPanel") ? showBeaconPanel(args, callbackContext) :
            action.equals("registerNotifications") ? registerNotifications(callbackContext) :
            false;
    }

    /**
     * With a manager, connect answers at once with isStarted, which is the inverse of isStopped;
     * it then restarts the ten-second window after which queued action bundles are discarded.
     */
    private boolean connect(CallbackContext callbackContext) {
        if (beaconManager != null) {
            callbackContext.success(makeObject("isStarted", !beaconManager.isStopped()));
        } else {
            initCallback = callbackContext;
        }
        scheduleCleanup();
        return true;
    }

    /**
     * Succeeds without calling the manager.
     */
    private boolean registerNotifications(CallbackContext callbackContext) {
        callbackContext.success();
        return true;
    }

    /**
     * Rejects the call while the manager is running. Option keys longitude and latitude set the
     * last location only when both are present; every other key is stored as a string setting. For
     * example, {"mode":1,"longitude":13.4,"latitude":52.5} stores mode as "1" and sets
     * GeoPoint(13.4, 52.5). After a JSONException the manager is not started, but settings already
     * applied remain.
     */
    private boolean start(JSONArray args, final CallbackContext callbackContext) {
        if (!beaconManager.isStopped()) {
            callbackContext.error("Beacon manager can not be started because it is not stopped");
        } else {
            if (args.length() > 0) {
                try {
                    JSONObject options = args.getJSONObject(0);
                    Double lon = null, lat = null;
                    Iterator<String> iter = options.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (key.equals("longitude"))
                            lon = options.getDouble(key);
                        else if (key.equals("latitude"))
                            lat = options.getDouble(key);
                        else
                            beaconManager.setValue(key, options.get(key).toString());
                    }
                    if (lon != null && lat != null)
                        beaconManager.setLastLocation(new GeoPoint(lon, lat));
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return true;
                }
            }

            // Starts off the web-core thread, and success is sent only after start returns.
            cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        beaconManager.start();
                        callbackContext.success();
                    }
                });
        }
        return true;
    }

    /**
     * Stops without checking the manager's state, unlike start.
     */
    private boolean stop(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    beaconManager.stop();
                    callbackContext.success();
                }
            });
        return true;
    }

    private boolean putSetting(JSONArray args, final CallbackContext callbackContext) {
        // The null defaults turn a missing argument into null, which triggers the argument error.
        final String name = args.optString(0, null), value = args.optString(1, null);
        if (name == null || value == null)
            callbackContext.error("Argument missing error.");
        else
            cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        beaconManager.setValue(name, value);
                        callbackContext.success();
                    }
                });
        return true;
    }

    private boolean getSetting(JSONArray args, final CallbackContext callbackContext) {
        final String name = args.optString(0);
        if (name == null)
            callbackContext.error("Argument missing error.");
        else
            cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        // A null value from the manager means the setting is unknown.
                        String value = beaconManager.getValue(name);
                        if (value == null)
                            callbackContext.error("Unknown setting.");
                        else
                            callbackContext.success(value);
                    }
                });
        return true;
    }

    /**
     * Sends NO_RESULT with keepCallback, so the JavaScript callback stays open for later OK
     * results from doCallback. It then restarts the pending-delivery timer so queued action
     * bundles can reach this new listener.
     */
    private boolean hookEvent(JSONArray args, CallbackContext callbackContext) {
        String eventName = args.optString(0), sel = args.optString(1);
        if (eventName == null || sel == null)
            callbackContext.error("Argument missing error.");
        else {
            callbacks.add(new EventCallback(eventName, sel, callbackContext));
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            beginPendingCallbacks();
        }
        return true;
    }

    private boolean unhookEvent(JSONArray args, CallbackContext callbackContext) {
        String eventName = args.optString(0), sel = args.optString(1);
        if (eventName == null || sel == null)
            callbackContext.error("Argument missing error.");
        else {
            int matched = 0;
            // Built exactly like EventCallback.key, from the raw selector before any rewriting, so
            // unhooking must pass the same string that was hooked.
            String key = eventName + ":" + sel;
            // Walks backward so that removing index i does not shift the entries not yet visited.
            // For example, hooking ("enterArea","lobby") twice and then unhooking removes both and
            // counts matched as 2.
            for (int i=callbacks.size()-1; i>=0; i--) {
                EventCallback cb = callbacks.get(i);
                if (cb.key.equals(key)) {
                    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                    // A final NO_RESULT without keepCallback closes the subscriber's JavaScript
                    // callback.
                    result.setKeepCallback(false);
                    cb.context.sendPluginResult(result);
                    callbacks.remove(i);
                    ++matched;
                }
            }
            if (matched != 0)
                callbackContext.success();
            else
                callbackContext.error("Key not found");
        }
        return true;
    }

    private boolean getObject(JSONArray args, final CallbackContext callbackContext) {
        String regionId = args.optString(0), objectId = args.optString(1);
        if (regionId == null || objectId == null)
            callbackContext.error("Argument missing error.");
        else
            cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        TBObject o;
                        // Searches in this order: the region itself, then a floor, an area and a
                        // beacon of that region; the first hit is serialized.
                        TBRegion region = beaconManager.getRegion(regionId);
                        if (region != null) {
                            if (region.getObjectId().equals(objectId))
                                o = region;
                            else
                                o = null;
                            if (o == null)
                                o = region.getFloorWithId(objectId);
                            if (o == null)
                                o = region.getAreaWithId(objectId);
                            if (o == null)
                                o = region.getBeaconWithId(objectId);
                            if (o != null) {
                                try {
                                    callbackContext.success(o.toJSON());
                                } catch (JSONException e) {
                                    callbackContext.error("Unable to comvert object");
                                }
                                // Returns so the not-found error below is not also sent for a
                                // found object.
                                return;
                            }
                        }
                        callbackContext.error("Object not found.");
                    }
                });
                
        return true;
    }

    private boolean getRegion(JSONArray args, final CallbackContext callbackContext) {
        String regionId = args.optString(0);
        if (regionId == null)
            callbackContext.error("Argument missing error.");
        else
            cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        // A null region means the id is unknown to the manager.
                        TBRegion region = beaconManager.getRegion(regionId);
                        if (region == null)
                            callbackContext.error("Region not found");
                        else
                            try {
                                callbackContext.success(region.toJSON());
                            } catch (JSONException e) {
                                callbackContext.error("Unable to convert region");
                            }
                    }
                });
                
        return true;
    }

    private boolean getRegions(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Answers with an error on a pool thread without calling the manager.
                    callbackContext.error("getRegions not supported");
                }
            });
                
        return true;
    }

    private boolean closeWebView(JSONArray args, final CallbackContext callbackContext) {
        // Success is sent before finish, while the activity still exists.
        callbackContext.success();
        activity.finish();
        return true;
    }

    private boolean findRoute(JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Answers with an error without calling the manager.
                    callbackContext.error("not implemented");
                }
            });
        return true;
    }

    private boolean enablePopups(JSONArray args, CallbackContext callbackContext) {
        // optBoolean yields false when the argument is missing or not a boolean; the flag is
        // stored so that registerReceivers applies it again after each resume.
        enablePopups = args.optBoolean(0);
        beaconManager.setActivityPopups(enablePopups ? activity : null);
        callbackContext.success();
        return true;
    }

    /**
     * Accepts {longitude, latitude} or the same pair nested under location. For example,
     * {"location":{"longitude":2.35,"latitude":48.85}} gives GeoPoint(2.35, 48.85). If the first
     * argument is not an object, pt stays null and null is passed to setLastLocation.
     */
    private boolean setLastLocation(JSONArray args, CallbackContext callbackContext) {
        if (args.length() < 1)
            callbackContext.error("Missing argument");
        else {
            GeoPoint pt = null;
            JSONObject geoPt = args.optJSONObject(0);
            if (geoPt != null)
                try {
                    if (geoPt.has("location"))
                        geoPt = geoPt.getJSONObject("location");
                    pt = new GeoPoint(geoPt.getDouble("longitude"), geoPt.getDouble("latitude"));
                } catch (JSONException e) {
                    callbackContext.error("Object does not contain location");
                    return true;
                }
            beaconManager.setLastLocation(pt);
            callbackContext.success();
        }
        return true;
    }

    private boolean getLastLocation(CallbackContext callbackContext) {
        GeoPoint pt = beaconManager.getLastLocation();
        // Wraps the point in a TBLocationFix so the reply has that type's JSON form; this runs on
        // the calling thread.
        TBLocationFix fix = new TBLocationFix();
        fix.setLocation(pt);
        try {
            callbackContext.success(fix.toJSON());
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    private boolean showBeaconPanel(JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 1)
            callbackContext.error("Missing argument");
        else {
            // The default of true applies when the first argument is not a boolean.
            final boolean show = args.optBoolean(0, true);
            // Panel work runs on the UI thread because it builds views over the web view; success
            // is sent only after that.
            activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (show) {
                            // Showing again while a panel exists keeps the current panel and still
                            // reports success.
                            if (beaconPanel == null) {
                                beaconPanel = new BeaconPanel(activity, webView.getView());
                                beaconPanel.onConnected(beaconManager);
                            }
                        } else if (beaconPanel != null) {
                            // Stops the panel, unhooks it and drops the reference so the next show
                            // builds a new one.
                            beaconPanel.onStop();
                            beaconPanel.unhook();
                            beaconPanel = null;
                        }
                        callbackContext.success();
                    }
                });
        }
        return true;
    }

    /**
     * A null object, such as a region that could not be resolved from its id, matches nothing and
     * returns false. Matches are gathered on the calling thread, and each one gets an OK result on
     * the UI thread with keepCallback, so it can receive later events. The return value reports
     * only that a match existed; the results are sent later.
     */
    private boolean doCallback(String eventName, final TBObject object) {
        boolean found = false;
        final ArrayList<EventCallback> matches = new ArrayList<EventCallback>();
        if (object != null) {
            for (EventCallback cb : callbacks)
                if (cb.matches(eventName, object))
                    matches.add(cb);
            if (!matches.isEmpty())
                activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (EventCallback cb : matches) {
                                try {
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, object.toJSON());
                                    result.setKeepCallback(true);
                                    cb.context.sendPluginResult(result);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    });
            if (!matches.isEmpty())
                found = true;
        }
        return found;
    }

    /**
     * Pairs an event name and an optional selector with the JavaScript callback; a null selector
     * accepts every object for that event.
     */
    class EventCallback {
        String key, eventType;
        CallbackContext context;
        TBSelector selector = null;

        EventCallback(String eventType, String sel, CallbackContext context) {
            this.eventType = eventType;
            this.key = eventType + ":" + sel;
            this.context = context;
            // An empty selector or "*" leaves selector null. A selector that starts with #, [ or .
            // is used unchanged. Any other selector is a name: "lobby" becomes "[name=lobby]", and
            // "lob*" becomes "[name^=lob]"; text after the first star is dropped, so "lob*by" also
            // becomes "[name^=lob]".
            if (sel != null && sel.length() > 0 && !sel.equals("*")) {
                if (!"#[.".contains(sel.substring(0, 1))) {
                    int i = sel.indexOf('*');
                    if (i == -1)
                        sel = String.format("[name=%s]", sel);
                    else
                        sel = String.format("[name^=%s]", sel.substring(0, i));
                }
                selector = new TBSelector(sel);
            }
        }

        boolean matches(String event, TBObject object) {
            // The event name must match exactly; the selector is evaluated with null as its second
            // argument.
            return eventType.equals(event) && (selector == null || selector.matches(object, null));
        }
    }

    /**
     * Resolves the id as an area first and then as a beacon in that region; an unknown region or
     * id sends nothing.
     */
    private void doTransitionArea(String regionId, String areaId, String eventName) {
        TBRegion region = beaconManager.getRegion(regionId);
        if (region != null) {
            TBObject area = region.getAreaWithId(areaId);
            if (area == null)
                area = region.getBeaconWithId(areaId);
            if (area != null)
                doCallback(eventName, area);
        }
    }
    
    private boolean doActionCallback(Bundle values) {
        return doCallback("enterAction", new ActionQueueItem(values));
    }

    /**
     * An unknown region_id resolves to null, and doCallback then sends nothing; the other three
     * region receivers work the same way.
     */
    BroadcastReceiver enterGeofenceReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            String regionId = intent.getStringExtra("region_id");
            TBRegion region = beaconManager.getRegion(regionId);
            doCallback("enterGeofence", region);
        }
    };

    BroadcastReceiver exitGeofenceReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            String regionId = intent.getStringExtra("region_id");
            TBRegion region = beaconManager.getRegion(regionId);
            doCallback("exitGeofence", region);
        }
    };

    BroadcastReceiver enterRegionReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            String regionId = intent.getStringExtra("region_id");
            TBRegion region = beaconManager.getRegion(regionId);
            doCallback("enterRegion", region);
        }
    };
                
    BroadcastReceiver exitRegionReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            String regionId = intent.getStringExtra("region_id");
            TBRegion region = beaconManager.getRegion(regionId);
            doCallback("exitRegion", region);
        }
    };
                
    BroadcastReceiver enterAreaReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            doTransitionArea(intent.getStringExtra("region_id"), intent.getStringExtra("area_id"), "enterArea");
        }
    };

    BroadcastReceiver exitAreaReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            doTransitionArea(intent.getStringExtra("region_id"), intent.getStringExtra("area_id"), "exitArea");
        }
    };

    BroadcastReceiver enterActionReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            // When a JavaScript listener matched, the broadcast is aborted so later receivers of
            // this ordered broadcast do not handle it. Otherwise the result extras pass
            // event_received on to those receivers.
            if (doActionCallback(intent.getExtras()))
                abortBroadcast();
            else {
                Bundle results = getResultExtras(true);
                results.putBoolean("event_received", true);
                setResultExtras(results);
            }
        }
    };

    /**
     * Turns an action bundle into a TBObject so action events go through the same selector
     * matching and JSON serialization as regions and areas. It is static, so it holds no reference
     * to the plugin.
     */
    static class ActionQueueItem extends TBObject {
        String regionId, areaId;
        long triggerTime;
        TBAction action;
        String parentId = "";

        ActionQueueItem(Bundle values) {
            // Reads the action fields from the bundle's string extras; requestURL is stored under
            // the message_url setting.
            action = new TBAction(values.getString("action_type"));
            action.setObjectId(values.getString("action_id"));
            action.setClassTags(values.getString("action_class"));
            action.setName(values.getString("action_name"));
            action.putSetting("message_url", values.getString("requestURL"));
            action.putSetting("params", values.getString("params"));
            action.putSetting("message_title", values.getString("message_title"));
            action.putSetting("message", values.getString("message"));
            action.setSoundName(values.getString("sound_name"));
            // Fills the inherited name so that "[name=...]" selectors built by EventCallback can
            // match actions.
            name = action.getName();
            // The item carries the action's id and classes, so selectors such as "#id" or ".class"
            // match it.
            setObjectId(action.getObjectId());
            setClassTags(action.getClassTags());
            regionId = values.getString("region_id");
            areaId = values.getString("area_id");
            // Defaults to 0 when the bundle has no trigger_time.
            triggerTime = values.getLong("trigger_time", 0);
        }

        public TBObjectType getObjectType() {
            return TBObjectType.TBObjectTypeObject;
        }

        /**
         * Adds the region and area ids, an empty parentId, the trigger time and the nested action
         * to the base JSON.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = super.toJSON();
            json.put("areaId", areaId);
            json.put("regionId", regionId);
            json.put("parentId", parentId);
            json.put("triggerTime", triggerTime);
            json.put("action", action.toJSON());
            return json;
        }
    };

    Timer cleanupTimer = null;

    /**
     * Each call cancels the previous timer, so only the latest ten-second window counts; cancel
     * also ends that Timer's thread.
     */
    private void scheduleCleanup() {
        if (cleanupTimer != null)
            cleanupTimer.cancel();

        cleanupTimer = new Timer();
        cleanupTimer.schedule(new TimerTask() {
                public void run() {
                    // Ten seconds after the last connect, queued bundles are dropped unless
                    // beginPendingCallbacks cancelled this timer first.
                    cleanupTimer = null;
                    pendingMessages.clear();
                }
            }, 10000);
    }

    Timer pendingCallbacksTimer = null;

    /**
     * Works like a debounce: each call cancels the earlier timer, so delivery runs 2000 ms after
     * the last resume or hook. For example, hooks at 0 s and 1.5 s deliver at 3.5 s.
     */
    private void beginPendingCallbacks() {
        if (pendingCallbacksTimer != null)
            pendingCallbacksTimer.cancel();

        pendingCallbacksTimer = new Timer();
        pendingCallbacksTimer.schedule(new TimerTask() {
                public void run() {
                    // Delivery is about to run, so the cleanup is stopped from racing it and
                    // clearing the queue.
                    if (cleanupTimer != null) {
                        cleanupTimer.cancel();
                        cleanupTimer = null;
                    }
                    pendingCallbacksTimer = null;
                    // Null bundles (an onNewIntent with no extras) and bundles already marked
                    // event_received are skipped. The list is held while it is sent and cleared.
                    synchronized (pendingMessages) {
                        // The result of doActionCallback is ignored, so the queue is emptied
                        // whether or not any listener matched.
                        for (Bundle bundle : pendingMessages)
                            if (bundle != null && !bundle.getBoolean("event_received", false))
                                doActionCallback(bundle);
                        pendingMessages.clear();
                    }
                }
            }, 2000);
    }
}
