/*
 * Keeps the local geofences table in step with the server through a one-shot alarm that
 * reschedules itself. Each alarm runs getUpdate on a worker thread, which asks for fences changed
 * since lastSystemUpdate and upserts the reply through loadGeofences. After success the next alarm
 * is set one update period ahead, and after any failure it is set 5 s ahead. The public scheduler
 * aims at lastMapUpdate plus the period, but never less than 2 s away. resetFlags empties the
 * table and zeroes both timestamps, so the next request sends lastupdate 0.
 */
package com.prinonix.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prinonix.beaconlib.Callback;
import com.prinonix.beaconlib.TBBeaconDb;
import com.prinonix.beaconlib.TBBeaconManagerService;
import com.prinonix.beaconlib.TBHttpRequest;
import com.prinonix.beaconlib.TBJsonRequest;
import com.prinonix.beaconlib.TBSettings;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUpdater extends BroadcastReceiver {

	public static final String TAG = "TBBeacon.MapUpdater";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		// The pending result is finished in the success or error callback of the request.
		final PendingResult result = goAsync();
		getUpdate(context, result);
	}

	/**
	 * One hour in milliseconds, 3,600,000.
	 */
	static final long OneHour = 3600*1000;

	
	
	public static void registerForUpdates(final Context context,
			TBSettings settings) {

		long updatePeriod = settings.longForKey("geofence_update_period", OneHour); 
		long lastAlarmTime = updatePeriod + settings.longForKey("lastMapUpdate");
		// For example, with a one-hour period and a last update 1,000,000 ms ago, the delay is
		// 2,600,000 ms. If the last update is older than the period, the delay is 2,000 ms.
		long msFromNow = Math.max(lastAlarmTime - System.currentTimeMillis(), 2000);

		registerForUpdates(context, settings, msFromNow);

	}

	private static void registerForUpdates(final Context context,
			TBSettings settings, long msFromNow) {

		long nextTime = System.currentTimeMillis() + msFromNow;

		// Using the same intent and request code each time means a new alarm replaces the earlier
		// one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, new Intent(context, MapUpdater.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// enable a single shot update.
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
		Log.d(TAG, "Update Alarm set " + new Date(nextTime));

	}

	public static void stopUpdates(Context context) {
		// This builds a PendingIntent equal to the scheduled one, so cancel matches the pending
		// alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, new Intent(context, MapUpdater.class), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public static void getUpdate(final Context context, final PendingResult result) {

		Thread thread = new Thread() {
			public void run() {
				TBSettings settings = new TBSettings(context);
				

				// Holds the highest server "updated" value seen so far, not a time from the local
				// clock.
				long lastUpdate = settings
						.longForKey("lastSystemUpdate");

				TBJsonRequest req = TBBeaconManagerService.makeJsonRequest(
						TBHttpRequest.Method.GET, "geofences", settings);

				if (settings.containsKey("userClass"))
					req.putParam("userclass", settings.get("userClass"));
				if (settings.containsKey("userId"))
					req.putParam("userid", settings.get("userId"));
				req.putParam("lastupdate", Long.toString(lastUpdate));

				// The URL is built only for the log line.
				String url = String.format("%s%s",
						settings.get("serviceURL"),
						"geofences");

				Log.d(TAG, String.format("getUpdate(%s,%s)", url,
						settings.get("username")));

				req.send(null, new Callback<JSONObject>() {

					@Override
					public void run(JSONObject response) {

						try {
							// Only a status of 1 counts as success.
							if (response.getInt("status") == 1) {

								JSONArray geofences = response.getJSONArray("geofences");
								Log.d(TAG, "Received geofences: "
										+ geofences.toString(3));

								loadGeofences(context, settings, geofences);

								registerForUpdates(context, settings, settings
										.longForKey("geofence_update_period",
												OneHour));

							} else {
								// A reply that is not a success is retried in 5 s too.
								registerForUpdates(context, settings, 5 * 1000);
							}

						} catch (JSONException ex) {
							// A parse error partway through loadGeofences leaves earlier rows
							// written but keeps the old timestamps, so the retry asks from the
							// older lastupdate.
							Log.e(TAG, ex.getMessage());
							registerForUpdates(context, settings, 5 * 1000);
						}

						// Result code 1 marks a reply that was handled, and the error path below
						// reports 0.
						result.setResultCode(1);
						result.finish();

					}
				}, new Callback<String>() {

					@Override
					public void run(String str) {
						Log.e(TAG, str);
						registerForUpdates(context, settings, 5 * 1000);
						result.setResultCode(0);
						result.finish();

					}
				});

			}

		};
		thread.start();

	}

	/**
	 * Each fence is upserted by region_id: updated if present, otherwise inserted. The inside and
	 * crossing-time columns are never touched, and fences missing from the reply stay in the
	 * table.
	 */
	private static void loadGeofences(Context context, TBSettings settings,
			JSONArray geofences) throws JSONException {
		Log.i(TAG, "Updating map");
		TBBeaconDb database = new TBBeaconDb(context);
		try {
			long lastUpdate = settings
					.longForKey("lastSystemUpdate");
			SQLiteDatabase db = database.getWritableDatabase();

			for(int p= 0; p<geofences.length(); ++p) {
				JSONObject geofence = geofences.getJSONObject(p);
				ContentValues values = new ContentValues();
				String regionid = geofence.getString("id");
				values.put("lon", geofence.getDouble("lon"));
				values.put("lat", geofence.getDouble("lat"));
				values.put("radius", geofence.getDouble("radius"));
				values.put("last_update", geofence.getLong("updated"));
				if (db.update("geofences", values, "region_id=?",
						new String[] { regionid }) == 0) {
					values.put("region_id", regionid);
					db.insert("geofences", null, values);
				}
				// For example, with a stored value of 100 and rows updated at 120 and 90, the
				// saved value becomes 120.
				lastUpdate = Math.max(lastUpdate, geofence.getLong("updated"));
				
			}

			settings.setLongForKey("lastSystemUpdate",
					lastUpdate)
					.setLongForKey("lastMapUpdate",
							System.currentTimeMillis()).saveToFile();

		} catch (SQLException ex) {
			Log.e(TAG, ex.getMessage());
		}

	}

	/**
	 * Deletes every stored fence and zeroes both timestamps, so the next scheduling call fires
	 * after 2 s.
	 */
	public static void resetFlags(Context context, TBSettings settings) {

		TBBeaconDb database = new TBBeaconDb(context);
		try {
			SQLiteDatabase db = database.getWritableDatabase();
			db.execSQL("delete from geofences");
			settings.setLongForKey("lastSystemUpdate", 0L)
					.setLongForKey("lastMapUpdate", 0L)
					.saveToFile();

		} catch (SQLException ex) {
			Log.e(TAG, ex.getMessage());
		}

	}

}
