/*
 * Singleton entry point that seeds the app's settings from the tbconfig resource, starts and stops
 * the beacon service, and offers helpers for regions, actions, location and pending messages. Most
 * methods build a fresh TBSettings or TBBeaconDb from the stored context on each call instead of
 * keeping one open. start() resets the database and update timestamps, clears pending messages,
 * registers the device, sets trackingEnabled and then starts BeaconService. The constructor calls
 * start() again when trackingEnabled was left true, so tracking resumes after a restart. Talk with
 * the running service goes through broadcasts that use the action strings declared here.
 */
package com.prinonix.beaconlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import com.prinonix.service.BeaconService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBBeaconManager {
	/**
	 * Holds the single instance; volatile so the double-checked lock in getInstance hands other
	 * threads a fully built object.
	 */
	static volatile TBBeaconManager beaconManager = null;
	Context context = null;
	
	public final static String TAG = "TBBeacon.Manager";
	
	// events
	public final static String EnterArea = "com.prinonix.enterarea";
	public final static String ExitArea = "com.prinonix.exitarea";
	public final static String RangedBeacons = "com.prinonix.rangedbeacons";
	public final static String StartedRegionService = "com.prinonix.startedregionservice";
	public final static String StoppedRegionService = "com.prinonix.stoppedregionservice";
	public final static String DidReload = "com.prinonix.didreload";
	public final static String EnterRegion = "com.prinonix.enterregion";
	public final static String ExitRegion = "com.prinonix.exitregion";
	public final static String EnterGeofence = "com.prinonix.entergeofence";
	public final static String ExitGeofence = "com.prinonix.exitgeofence";
	public final static String EnterAction = "com.prinonix.enteraction";
	public final static String ExitAction = "com.prinonix.exitaction";
	public final static String BeforeEnterGeofence = "com.prinonix.beforeentergeofence";
	public final static String BeforeExitGeofence = "com.prinonix.beforeexiteofence";
	
	// commands
	public final static String StopRegionService = "com.prinonix.stopregionservice";
	public final static String GetActiveBeacons = "com.prinonix.service.getactivebeacons";
	public final static String SetBeaconSimulator = "com.prinonix.service.setbeaconsimulator";
	
	// action commands
	public final static String ActionFire = "com.prinonix.service.action.fire";
	
	/**
	 * Only the context of the first call is kept; later calls return the existing manager and
	 * ignore their argument.
	 */
	public static TBBeaconManager getInstance(Context context) {
		if (beaconManager == null) {
			synchronized (TBBeaconManager.class) {
				// The outer check skips locking once the instance exists; this second check inside
				// the lock stops two threads that both saw null from building two managers.
				if (beaconManager == null) {
					beaconManager = new TBBeaconManager(context);
				}
			}
		}
	    return beaconManager;
	}
	
	private TBBeaconManager(Context context) {
		this.context = context;
		
		// read config info from the raw tbconfig resource
		TBSettings settings = new TBSettings(context);
		TBConfig config = new TBConfig(context);
		// A key is copied only when the settings lack it and the config has a value, so a value
		// set at run time is never replaced by the file.
		final String[] settingKeys = new String[] {
				"merchantid", "username", "password", "apiKey", "setupMode", "autostart", "storeId", "serviceURL",
				"geofence_update_period", "activity_log_update_period"
		};
		for (String key: settingKeys) {
			String val = config.get(key);
			if (!settings.containsKey(key) && val != null) {
				settings.put(key, val);
			}
		}
		settings.saveToFile();
		
		// initialize DB
		new TBBeaconDb(context);
		
		// if service was running before, start it now
		if (settings.boolForKey("trackingEnabled")) start();
	}
	
	public void setValue(String name, String value) {
		TBSettings settings = new TBSettings(context);
		settings.put(name, value);
		settings.saveToFile();
	}
	
	public String getValue(String name) {
		TBSettings settings = new TBSettings(context);
		return settings.get(name);
	}
	
	public void setValues(Bundle data) {
		TBSettings settings = new TBSettings(context);
		// put(Bundle) returns the settings, so the chained saveToFile writes every bundle entry in
		// one save.
		settings.put(data).saveToFile();
	}
	
	public void start() {
		Log.d("TBBeaconManager", "Get settings");
		TBSettings settings = new TBSettings(context);
		Log.d("TBBeaconManager", "Open db");
		TBBeaconDb db = new TBBeaconDb(context);
		// The reset and the two timestamps set to 0 both happen before registration, so the
		// service starts from a fresh store and treats both updates as never done.
		db.reset();
		settings.setLongForKey("lastMapUpdate", 0L)
			.setLongForKey("lastSystemUpdate", 0L);

		Log.d("TBBeaconManager", "Register device");
		// The same settings object is passed on, so the cleared set and any deviceId that
		// registerDevice stores are written by the single saveToFile below.
		clearPendingMessages(settings); // clear all pending messages
		TBBeaconManagerService.registerDevice(context, settings);
		
		// trackingEnabled is the flag the constructor reads to restart the service on the next
		// launch.
		settings.setBoolForKey("trackingEnabled", true)
					.put("locationAccuracy", "low")
					.saveToFile();
		Log.d("TBBeaconManager", "Start service");
		BeaconService.start(context.getApplicationContext());
	}
	
	public boolean isStopped() {
		TBSettings settings = new TBSettings(context);
		return !settings.boolForKey("trackingEnabled");
	}
	
	public void stop() {
		TBSettings settings = new TBSettings(context);
		settings.setBoolForKey("trackingEnabled", false).saveToFile();
		// Passing null makes clearPendingMessages load its own settings instance.
		clearPendingMessages(null); // clear all pending messages
		BeaconService.stop(context);
	}

	/**
	 * Returns null when loading throws SQLException, which is only logged; getAction below has no
	 * such catch.
	 */
	public TBRegion getRegion(String objectId) {
		TBRegion region = null;
		TBBeaconDb db = new TBBeaconDb(context);
		try {
			region = db.loadRegion(objectId);
		}
		catch (SQLException e) {
			Log.e(TAG, "load region failed", e);
		}
		return region;
	}
	
	public TBAction getAction(String objectId) {
		return new TBBeaconDb(context).loadAction(objectId);
	}
	
	BroadcastReceiver runActionReceiver = null;
	Activity activityPopups = null;
	/**
	 * Replaces any earlier popup activity; passing null only removes the current receiver and
	 * registers none.
	 */
	public void setActivityPopups(Activity activity) {
		// The receiver of an earlier call goes first, so only one shows popups.
		if (runActionReceiver != null)
			context.unregisterReceiver(runActionReceiver);
		runActionReceiver = null;
		activityPopups = activity;
		if (activityPopups != null) {
			runActionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// abortBroadcast ends an ordered broadcast here, so receivers after this one
					// don't also handle the same action.
					abortBroadcast();
					String actionType = intent.getStringExtra("action_type");
					TBActionUIFactory factory = 
							TBActionUIFactory.getFactory(actionType);
					// The factory is chosen by the intent's action_type and draws its UI on the
					// activity stored when this receiver was made.
					factory.showActionUI(activityPopups, intent);
				}
			};
			IntentFilter raif = new IntentFilter(TBBeaconManager.EnterAction);
			BeaconService.registerAppReceiver(context, runActionReceiver, raif);
		}

	}
	
	public Activity getActivityPopups() { return activityPopups; }
	
	public void setLastLocation(GeoPoint pt) {
		TBSettings settings = new TBSettings(context);
		// A null point is stored as longitude 0.0 and latitude 0.0.
		settings.setDoubleForKey("fixed_location.longitude", (pt != null) ? pt.getLongitude() : 0.0)
			.setDoubleForKey("fixed_location.latitude", (pt != null) ? pt.getLatitude() : 0.0)
			.saveToFile();
	}
	
	public GeoPoint getLastLocation() {
		TBSettings settings = new TBSettings(context);
		// Missing keys read as 0.0, so with nothing stored the result is a point at 0.0, 0.0,
		// passed as longitude then latitude.
		double lon = settings.doubleForKey("location.longitude", 0.0);
		double lat = settings.doubleForKey("location.latitude", 0.0);
		return new GeoPoint(lon, lat);
	}
	
	/**
	 * Beacons and powers are matched by index, so powers must be at least as long as beacons; e.g.
	 * two beacons with powers -60 and -75 give two objects with rssi -60 and -75. A beacon whose
	 * JSON fails is skipped and the rest still go out, and without a region the intent carries no
	 * region_id.
	 */
	public void setBeaconSimulator(List<TBBeacon> beacons, List<Number> powers, TBRegion region) {
		JSONArray jbeacons = new JSONArray();
		for (int i=0; i<beacons.size(); ++i) {
			TBBeacon beacon;
			try {
				beacon = beacons.get(i);
				JSONObject jbeacon = beacon.toJSON();
				jbeacon.put("rssi", powers.get(i));
				jbeacons.put(jbeacon);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(SetBeaconSimulator);
		if (region != null)
			intent.putExtra("region_id", region.getObjectId());
		intent.putExtra("beacons", jbeacons.toString());
		context.sendBroadcast(intent);
	}
	
	public void getActiveBeacons(String regionId, Callback<JSONArray> callback) {
		Intent request = new Intent(GetActiveBeacons);
		request.putExtra("region_id", regionId);
		// The ordered broadcast starts with "[]" as result data; a receiver of GetActiveBeacons
		// can replace it with its own JSON, and this final receiver parses what is left, so with
		// no responder the callback gets an empty array.
		context.sendOrderedBroadcast(request, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String json = getResultData();
				try {
					callback.run(new JSONArray(json != null ? json : "[]"));
				} catch (JSONException e) {
					Log.e(TAG, "JSON error", e);
				}
			}
		}, null, 0, "[]", null);
	}
	
	/**
	 * Empties the pending_messages set and puts it back with putStringSet; nothing is written when
	 * the set is already empty.
	 */
	public void clearPendingMessages(TBSettings settings) {
		if (settings == null) settings = new TBSettings(context);
		Set<String> set = settings.getStringSet("pending_messages", new HashSet<String>());
		if (set.size() > 0) {
			Log.d(TAG, "Deleted " + set.size() + " pending messages");
			set.clear();
			settings.putStringSet("pending_messages", set);
		}
	}
	
	/**
	 * Stamps the bundle with pending_time in milliseconds, turns it into JSON and adds it to the
	 * set; a bundle whose conversion fails is dropped.
	 */
	public static void savePendingMessage(TBSettings settings, Bundle bundle) {
		if (bundle != null) {
			bundle.putLong("pending_time", System.currentTimeMillis());
			String strBundle = bundleToJson(bundle);
			if (strBundle != null) settings.addToSet("pending_messages", strBundle);
		}
	}
	
	/**
	 * Returns only messages younger than one minute; older ones stay in the set but are left out.
	 * E.g. at 1,000,000 ms the cutoff is 940,000, so a message stamped 950,000 is kept and one
	 * stamped 930,000 or exactly 940,000 is not.
	 */
	public List<Bundle> getPendingMessages(TBSettings settings) {
		Set<String> set = settings.getStringSet("pending_messages", new HashSet<String>());
		List<Bundle> list = new ArrayList<Bundle>();
		for (String str: set) {
			Bundle bundle = bundleFromJson(str);
			if (bundle == null) continue;
			// Every value comes back from JSON as a string, the time stamp too.
			long time = Long.parseLong(bundle.getString("pending_time", "0"));
			if (time > (System.currentTimeMillis() - 60000*1)) // 1 minute
				list.add(bundle);
		}
		return list;
	}
	
	/**
	 * Each bundle value goes into the JSON as is; a JSONException from any value drops the whole
	 * bundle by returning null.
	 */
	private static String bundleToJson(Bundle bundle) {
		String s = null;
		try {
			JSONObject j = new JSONObject();
			for (String key: bundle.keySet()) {
				j.put(key, bundle.get(key));
			}
			s = j.toString();
		} catch (JSONException e) {}
		return s;
	}
	
	/**
	 * Every value is read back with getString, so numbers come back as strings; invalid JSON
	 * yields null, which getPendingMessages skips.
	 */
	private static Bundle bundleFromJson(String s) {
		Bundle bundle;
		try {
			JSONObject j = new JSONObject(s);
			bundle = new Bundle();
			Iterator<?> keys = j.keys();
	        while (keys.hasNext()) {
	            String key = (String)keys.next();
        		bundle.putString(key, j.getString(key));
	        }
		} catch (JSONException e) {
			bundle = null;
		}
		return bundle;
	}
	
	/**
	 * Gives the object ids of the regions BeaconService reports as active, or an empty list when
	 * it reports null.
	 */
	public List<String> activeRegions() {
		List<String> list = new ArrayList<String>();
		Collection<TBRegion> active = BeaconService.ActiveRegions();
		if (active != null) {
			for (TBRegion r: active) {
				list.add(r.getObjectId());
			}
		}
		return list;
	}
}
