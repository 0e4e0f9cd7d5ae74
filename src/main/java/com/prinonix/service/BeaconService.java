/*
 * Runs a sticky Android service that owns one static RegionMonitor, shared by every instance of
 * this class. The first onStartCommand creates the monitor and registers receivers for the stop,
 * fire and enter-action broadcasts. Each later start intent that carries a region_id adds that
 * region to the monitor. The static start and stop helpers switch the location, map and
 * activity-log updates on or off, and stop also broadcasts the stop action. The receiver for that
 * action tears down the monitor and receivers under the class lock on a worker thread. The
 * broadcast helpers limit delivery to this app's package.
 */
package com.prinonix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.prinonix.beaconlib.RegionMonitor;
import com.prinonix.beaconlib.TBActionQueue;
import com.prinonix.beaconlib.TBActionUIFactory;
import com.prinonix.beaconlib.TBActivityLog;
import com.prinonix.beaconlib.TBRegion;
import com.prinonix.beaconlib.TBSettings;

import java.util.Collection;
import java.util.Map;

public class BeaconService extends Service {
	public static final String TAG = "TBBeacon.Service";
	public static final String NotificationStarted = "com.prinonix.service.started";

	public static final String MESSAGE = "message";

	private final IBinder mBinder = new MyBinder();
	private static RegionMonitor regionMonitor = null;

	/**
	 * goAsync keeps the broadcast open after onReceive returns, so the stop thread can finish the
	 * work and then release it through result.finish().
	 */
	BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final PendingResult result = goAsync();

			stopBeaconService(context, result);
		}

	};

	/**
	 * Every fire broadcast goes unchanged to TBActionQueue.triggerAction.
	 */
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			TBActionQueue.triggerAction(context, intent);
		}
	};

	/**
	 * The "action_type" extra picks the UI factory, and that factory posts the notification for
	 * the same intent.
	 */
	BroadcastReceiver runActionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String actionType = intent.getStringExtra("action_type");
			TBActionUIFactory ui = TBActionUIFactory.getFactory(actionType);
			ui.sendNotification(context, intent);
		}
	};

	public BeaconService() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, and in that case
	 * the intent is null.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Held against the stop thread, which clears regionMonitor under the same lock.
		synchronized (BeaconService.class) {
			doServiceStart();
			if (null != intent) {
				String id = intent.getStringExtra("region_id");
				if (null != id) {
					// A region already being tracked is skipped, so a repeated start for the same
					// id leaves the existing region in place.
					if (!regionMonitor.hasRegion(id)) {
						regionMonitor.addRegion(id, intent);
					}
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Only the first call after creation, or after a stop has cleared regionMonitor, does any
	 * work, so each set of receivers is registered exactly once per monitor lifetime.
	 */
	private void doServiceStart() {
		if (regionMonitor == null) {
			regionMonitor = new RegionMonitor(this);
			broadcast(this, "com.prinonix.startedregionservice", null);

			IntentFilter stopFilter = new IntentFilter("com.prinonix.stopregionservice");
			registerAppReceiver(this, stopReceiver, stopFilter);

			IntentFilter fireFilter = new IntentFilter("com.prinonix.service.action.fire");
			registerAppReceiver(this, actionReceiver, fireFilter);

			IntentFilter runActionFilter = new IntentFilter("com.prinonix.enteraction");
			// At priority -1 this receiver runs after receivers at the default priority 0 when the
			// action is sent as an ordered broadcast.
			runActionFilter.setPriority(-1);
			registerAppReceiver(this, runActionReceiver, runActionFilter);

			Toast.makeText(getApplicationContext(), "Beacon service started",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only this app's broadcasts reach the receiver: from API 33 it is registered as not exported,
	 * before that only senders holding the app's signature permission APP_BROADCAST reach it.
	 */
	public static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter,
					context.getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}

	/**
	 * Returns null, not an empty collection, while no monitor exists, so callers must check for
	 * null.
	 */
	public static Collection<TBRegion> ActiveRegions() {
		return regionMonitor != null ? regionMonitor.getRegions() : null;
	}

	/**
	 * Reports false whenever the service has no monitor, whatever the id.
	 */
	public static boolean IsTrackingRegion( String id) {
		return regionMonitor != null ? regionMonitor.hasRegion(id) : false;
	}

	/**
	 * The toast is shown on the calling thread, and the teardown runs on a worker thread. If the
	 * monitor is already null, the worker only calls stopSelf and finishes the pending broadcast.
	 */
	private void stopBeaconService(final Context context,
			final BroadcastReceiver.PendingResult result) {
		Toast.makeText(context.getApplicationContext(),
				"Beacon service stopped", Toast.LENGTH_LONG).show();
		Thread thread = new Thread() {
			public void run() {

				synchronized (BeaconService.class) {
					if (regionMonitor != null) {
						regionMonitor.stop();
						// Clearing the field lets the next onStartCommand build a fresh monitor
						// and register new receivers.
						regionMonitor = null;
						broadcast(context, "com.prinonix.stoppedregionservice",
								null);
						unregisterReceiver(stopReceiver);
						unregisterReceiver(actionReceiver);
						unregisterReceiver(runActionReceiver);
					}
				}

				stopSelf();
				result.finish();
			}
		};
		thread.start();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Bound clients use this to reach the running service instance.
	 */
	public class MyBinder extends Binder {
		public BeaconService getService() {
			return BeaconService.this;
		}
	}

	/**
	 * Does nothing unless trackingEnabled is set. It records trackingStart, then arms map updates,
	 * activity logging and location updates, using low accuracy when no accuracy is stored. It
	 * does not start the service itself.
	 */
	public static void start(Context context) {
		TBSettings settings = new TBSettings(context);

		if (settings.boolForKey("trackingEnabled")) {
			settings.setLongForKey("trackingStart",
					System.currentTimeMillis()).saveToFile();

			Log.d("BeaconService","MapUpdater.registerForUpdates");
			MapUpdater.registerForUpdates(context, settings);
			Log.d("BeaconService","TBActivityLog.registerForUpdates");
			TBActivityLog.registerForUpdates(context, settings);
			Log.d("BeaconService","LocationReceiver.startLocationUpdates");
			LocationReceiver.startLocationUpdates(context,settings.get("locationAccuracy",LocationReceiver.LOW_ACCURACY));

		}

	}

	/**
	 * Turns each beforeentergeofence broadcast into an explicit start of this service.
	 */
	private static void registerReceivers(final Context context) {

		BroadcastReceiver delayReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				String regionId = intent.getStringExtra("region_id");
				Log.i(TAG, "BeforeEntergeofence " + regionId);

				Intent i = new Intent(receiverContext, BeaconService.class);
				// All extras are copied, so the region_id extra reaches onStartCommand and the
				// region is added there.
				i.putExtras(intent.getExtras());
				receiverContext.startService(i);

			}
		};

		IntentFilter gfi = new IntentFilter("com.prinonix.beforeentergeofence");
		registerAppReceiver(context, delayReceiver, gfi);

	}

	/**
	 * Stops the update sources first. The stop broadcast is only received while the service has
	 * its stop receiver registered.
	 */
	public static void stop(Context context) {
		LocationReceiver.stopLocationUpdates(context);
		MapUpdater.stopUpdates(context);
		TBActivityLog.stopUpdates(context);

		Intent stopIntent = new Intent("com.prinonix.stopregionservice");
		context.sendBroadcast(stopIntent);

	}

	/**
	 * Each value is stored as its toString() text, so a null value in msg throws
	 * NullPointerException.
	 */
	public static Bundle toBundle(final Context context,
			final String notificationName, final ContentValues msg) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, Object> item : msg.valueSet())
			bundle.putString(item.getKey(), item.getValue().toString());
		return bundle;
	}

	public static void broadcast(final Context context,
			final String notificationName, final Bundle msg) {
		Intent intent = new Intent(notificationName);
		if (null != msg)
			intent.putExtras(msg);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);

	}

	public static void orderedBroadcast(final Context context,
			final String notificationName, final Bundle msg) {
		Intent intent = new Intent(notificationName);
		if (null != msg)
			intent.putExtras(msg);
		// Receivers in this app's package run one at a time in priority order, and no receiver
		// permission is required.
		intent.setPackage(context.getPackageName());
		context.sendOrderedBroadcast(intent, null);

	}

}
