/*
 * Defines the "Coupon" action type: it declares two settings, a message string and a URL, reports
 * that the action has a user interface, and hands out a UI object whose showActionUI opens
 * TBCouponViewActivity through showActivity with the given parent activity and intent.
 */
package com.prinonix.beaconlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

class TBCouponActionFactory extends TBActionUIFactory {
    @Override
    public String typeName() { return "Coupon"; }

    @Override
    public List<Field> settingDefs() {
        List<Field> settingList = new ArrayList<Field>();
        settingList.add(new Field("message", "Message", "string"));
        // The "message_url" key is the one TBCouponViewActivity reads for the coupon's page and
        // for the details link.
        settingList.add(new Field("message_url", "URL", "url"));
        return settingList;
    }

    @Override
    public boolean hasUserInterface() {
        return true;
    }

    @Override
    public TBActionUI createActionUI(Intent intent) {
        return new TBCouponActionUI();
    }

    class TBCouponActionUI extends TBActionUI {

        @Override
        public void showActionUI(Activity parentActivity, Intent intent) {
            showActivity(parentActivity, intent);
        }

        @Override
        public Intent getActivityIntent(Context context) {
            return new Intent(context, TBCouponViewActivity.class);
        }
    }
}
