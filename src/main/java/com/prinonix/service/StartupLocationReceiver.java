/*
 * On any broadcast it receives, shows a toast and calls BeaconService.start with the application
 * context, which re-arms map updates, activity logging and location updates when tracking is
 * enabled.
 */
package com.prinonix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class StartupLocationReceiver extends BroadcastReceiver {
	private static final String TAG = "StartupLocationReceiver";

	@Override
	public void onReceive(Context context, Intent restartServiceIntent) {
		Toast.makeText(context.getApplicationContext(),
				"Beacon Manager restarting", Toast.LENGTH_LONG).show();
		Log.i(TAG, "Boot : registered for location updates");

		BeaconService.start(context.getApplicationContext());
	}
}
