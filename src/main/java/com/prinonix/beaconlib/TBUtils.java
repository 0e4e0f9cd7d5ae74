package com.prinonix.beaconlib;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

class TBUtils {
	/**
	 * The device's ANDROID_ID, or a random UUID where the device gives none.
	 */
	static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id == null || id.length() == 0) ? UUID.randomUUID().toString() : id;
	}
}
