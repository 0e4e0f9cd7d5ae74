/*
 * Receives location fixes from LocationManager and checks them against the geofences table on a
 * worker thread. Each fix first has its exits handled: fences that have been inside for more than
 * a second and are now out of range are broadcast as exits and marked outside. Next, fences within
 * a roughly 3.2 km box around the fix that are now in range start BeaconService with the entry
 * details and are marked inside. The number of fences in that box decides whether the location
 * request switches to high or low accuracy, and the choice is stored as locationAccuracy. A static
 * isRunning flag drops any fix that arrives while a check is still in progress.
 */
package com.prinonix.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.prinonix.beaconlib.TBBeaconDb;
import com.prinonix.beaconlib.TBSettings;
import com.prinonix.beaconlib.TableRow;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocationReceiver extends BroadcastReceiver {

	private static final String TAG = "TBBeacon.LocReceiver";

	/**
	 * Rows entered less than this long ago are not checked for exit, and a crossing within this
	 * window of the previous one is flagged as happening again.
	 */
	private static final long CrossingLatency = 1000; // 1s Count an
														// enter/exit first
														// before sending the
														// message

	public static final String HIGH_ACCURACY = "high";
	public static final String LOW_ACCURACY = "low";
	private static final long HighAccuracyTime = 5 * 1000; // 5 seconds

	private static final float HighAccuracyDistance = 0;
	private static final long LowAccuracyTime = 5 * 1000; // 5 seconds

	private static final float LowAccuracyDistance = 0;

	/**
	 * Approximate metres in one degree of latitude.
	 */
	private static final double latScale = 111111.0d;

	/**
	 * Half-width of the search box in metres.
	 */
	private static final double SearchRadius = 3200.0;// = 2 miles

	@Override
	public void onReceive(Context context, Intent intent) {

		String locationKey = LocationManager.KEY_LOCATION_CHANGED;

		// Fixes that arrive during a running check are dropped, not queued.
		if (intent.hasExtra(locationKey) && !isRunning) {

			isRunning = true;

			Location loc = (Location) intent.getExtras().get(locationKey);

			// The worker thread finishes this result once the check is done.
			final PendingResult result = goAsync();

			checkFences(context, loc, result);
		}

	}

	private static boolean isRunning = false;

	/**
	 * From API 31 a PendingIntent states its mutability; the location one must stay mutable so the
	 * fix can be added to it.
	 */
	private static final int MUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? PendingIntent.FLAG_MUTABLE : 0;

	private static void checkFences(final Context context, final Location loc,
			final PendingResult result) {

		Thread thread = new Thread() {
			public void run() {
				TBSettings settings = new TBSettings(context);
				double forceLon = settings.doubleForKey("fixed_location.longitude", 0.0);
				double forceLat = settings.doubleForKey("fixed_location.latitude", 0.0);
				// The stored fixed location defaults to 0.0 for both values, and in that case the
				// real fix is used. A forced point at exactly 0,0 therefore cannot be set.
				if ((forceLon == 0) && (forceLat == 0))
					Log.i(TAG, "Location Received " + loc.toString());
				else {
					loc.setLongitude(forceLon);
					loc.setLatitude(forceLat);
					Log.i(TAG, "Location Forced " + loc.toString());
				}
				settings.setDoubleForKey("location.longitude", loc.getLongitude());
				settings.setDoubleForKey("location.latitude", loc.getLatitude());
				TBBeaconDb database = new TBBeaconDb(context);
				try {
					Set<String> needsExit = new HashSet<String>();
					SQLiteDatabase db = database.getWritableDatabase();

					// Selects only fences marked inside whose entry is older than CrossingLatency.
					Cursor c = db
							.rawQuery(
									"SELECT * from geofences where inside = 1 and entry_time < ?",
									new String[] { Long
											.toString(System
													.currentTimeMillis()
													- CrossingLatency) });
					if (null != c)
						try {
							while (c.moveToNext()) {
								TableRow row = new TableRow(c);
								Location p = row.getLocation("lat", "lon");
								float dist = p.distanceTo(loc);
								// distanceTo returns metres, so with a radius of 100 a distance of
								// 150 counts as an exit.
								if (dist > row.getDouble("radius")) {

									needsExit.add(row.getString("region_id"));
									Bundle msg = new Bundle();
									msg.putInt("inside", 0);
									msg.putLong("exit_time",
											System.currentTimeMillis());
									// True when this fence was last exited within the past second.
									msg.putBoolean(
											"exit_again",
											row.getLong("exit_time") > (System
													.currentTimeMillis() - CrossingLatency));

									msg.putString("region_id",
											row.getString("region_id"));

									BeaconService.orderedBroadcast(context,
											"com.prinonix.exitgeofence", msg);
									Log.i(TAG, "ExitGeoFence "
											+ row.getString("region_id"));
								}
							}
						} finally {
							c.close();
						}
					// Marks every exited fence outside in one update, with exit_time set to now.
					updateFences(db, 0, needsExit);

					Set<String> needsEnter = new HashSet<String>();
					double lat = loc.getLatitude();
					double lon = loc.getLongitude();
					// A degree of longitude shrinks with cos(lat). At lat 60 it is about 55,555 m,
					// so the box spans ±0.0576° of longitude against ±0.0288° of latitude.
					double lonDegreeDistanceForLat = latScale
							* Math.cos(Math.PI * lat / 180);
					double llx = lon - SearchRadius / lonDegreeDistanceForLat;
					double lly = lat - SearchRadius / latScale;
					double ulx = lon + SearchRadius / lonDegreeDistanceForLat;
					double uly = lat + SearchRadius / latScale;
					int greyRegionItems = 0;

					// The box compares only fence centres with strict bounds, so a fence centred
					// outside the box is skipped even if its radius reaches the fix.
					c = db.rawQuery(
							"SELECT * from geofences where lon > ? AND lon < ? AND lat > ? AND lat < ?",
							new String[] { Double.toString(llx),
									Double.toString(ulx), Double.toString(lly),
									Double.toString(uly) });
					if (null != c)
						try {

							while (c.moveToNext()) {
								// Counts every fence in the box, inside or not, and this count
								// alone chooses the accuracy.
								greyRegionItems++;
								TableRow row = new TableRow(c);
								String regionId = row.getString("region_id");
								// A fence qualifies if it was not just exited in this pass, and is
								// either marked outside or marked inside but not tracked by
								// BeaconService, which includes the case where the service has no
								// monitor.
								if (!needsExit.contains(regionId)
										&& ((row.getInt("inside") == 0) || (!BeaconService.IsTrackingRegion(row.getString("region_id"))))) {

									float dist = row.getLocation("lat", "lon")
											.distanceTo(loc);
									// A fix exactly at the radius counts as inside, which matches
									// the exit test using strictly greater.
									if (dist <= row.getDouble("radius")) {
										needsEnter.add(row
												.getString("region_id"));
										Bundle msg = new Bundle();
										msg.putInt("inside", 1);
										msg.putLong("entry_time",
												System.currentTimeMillis());
										msg.putBoolean(
												"enter_again",
												row.getLong("entry_time") > (System
														.currentTimeMillis() - CrossingLatency));

										msg.putString(
												"region_id",
												row.getString("region_id"));

										// Starts the service with the enter message, and
										// onStartCommand then adds the region by its region_id.
										startService(context, msg);

										Log.i(TAG, "EnterGeoFence "
												+ row.getString("region_id"));
									}
								}
							}
						} finally {
							c.close();
						}
					updateFences(db, 1, needsEnter);
					// Any fence in the box selects high accuracy, and an empty box selects low.
					String newAccuracy = (greyRegionItems > 0) ? HIGH_ACCURACY
							: LOW_ACCURACY;

					switchAccuracy(context, settings, newAccuracy);
				} catch (Exception xcp) {
					Log.e(TAG, "checking geofences failed", xcp);
				}
				isRunning = false;
				result.setResultCode(0);
				result.finish();
			}
		};
		thread.start();

	}

	private static void startService(final Context context, final Bundle msg) {
		Intent i = new Intent(context, BeaconService.class);
		i.putExtras(msg);
		context.startService(i);
	}

	/**
	 * Does nothing for an empty set. Otherwise it sets inside and the matching time column for all
	 * the given ids at once. For example, {"a","b"} gives "region_id in (?,?)" with both ids
	 * bound.
	 */
	private static void updateFences(SQLiteDatabase db, int inside,
			Set<String> list) {
		if (list.size() > 0) {
			ContentValues values = new ContentValues();
			values.put("inside", inside);
			values.put(inside == 0 ? "exit_time" : "entry_time",
					System.currentTimeMillis());
			// region ids are bound as arguments, one placeholder each
			String[] ids = list.toArray(new String[0]);
			String placeholders = TextUtils.join(",",
					Collections.nCopies(ids.length, "?"));
			db.update("geofences", values, "region_id in ("
					+ placeholders + ")", ids);
		}
	}

	/**
	 * Logs every geofence row with its state, times, position and radius.
	 */
	private static void dumpGeofences(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT * from geofences", new String[] {});
		if (null != c)
			try {

				while (c.moveToNext()) {

					TableRow row = new TableRow(c);
					Log.i(TAG, row.getString("region_id") + " "
							+ row.getString("inside") + " "
							+ row.getString("entry_time") + " "
							+ row.getString("exit_time") + " "
							+ row.getString("lat") + " " + row.getString("lon")
							+ " " + row.getString("radius"));
				}
			} finally {
				c.close();
			}
		else
			Log.i(TAG, "No records in geofences");
	}

	/**
	 * Re-requests updates and saves the setting only when the new value differs from the stored
	 * one.
	 */
	private static void switchAccuracy(final Context context,
			TBSettings settings, final String newAccuracy) {
		if (!newAccuracy.equals(settings.get("locationAccuracy"))) {
			startLocationUpdates(context, newAccuracy);
			settings.put("locationAccuracy", newAccuracy).saveToFile();
		}
	}

	/**
	 * sets up the location listener
	 */
	public static void startLocationUpdates(final Context context,
			String accuracy) {
		// Each call builds the same PendingIntent, with request code 0 and this receiver, so the
		// new request replaces the earlier one for that intent.
		Log.i(TAG,"startLocationUpdates: " + accuracy);
		// Any value other than "high" is treated as low accuracy.
		boolean isHighAccuracy = accuracy.equals(HIGH_ACCURACY);
		long accuracyTime = isHighAccuracy ? HighAccuracyTime : LowAccuracyTime;
		// Both accuracy levels use a 5 s interval and 0 m distance, so only the high/low label
		// differs.
		float accuracyDistance = isHighAccuracy ? HighAccuracyDistance:LowAccuracyDistance;

		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Intent lintent = new Intent(context, LocationReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, lintent,
				PendingIntent.FLAG_UPDATE_CURRENT | MUTABLE);
		Criteria lc = new Criteria();
		lc.setAccuracy(Criteria.ACCURACY_FINE);
		
		try {
			lm.requestLocationUpdates(accuracyTime, accuracyDistance, lc, pi);
		} catch (SecurityException e) {
			// Without location permission the request is only logged, and no fixes arrive.
			Log.i(TAG,"Location permission denied");		
		}
	}

	public static void stopLocationUpdates(final Context context) {
		Log.i(TAG,"stopLocationUpdates");
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// This matches the intent and request code of startLocationUpdates, so it refers to the
		// same registration.
		Intent lintent = new Intent(context, LocationReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, lintent,
				PendingIntent.FLAG_CANCEL_CURRENT | MUTABLE);
		lm.removeUpdates(pi);
	}

}
