/*
 * Gives the beacon library an intent that opens the Cordova web view activity.
 */
package com.prinonix.cordova;

import android.content.Context;
import android.content.Intent;

import com.prinonix.beaconlib.TBWebViewActionFactory;

public class CordovaWebViewActionFactory extends TBWebViewActionFactory {
    @Override
    public Intent getActivityIntent(Context context) {
        return new Intent(context, CordovaWebViewActivity.class);
    }
}
