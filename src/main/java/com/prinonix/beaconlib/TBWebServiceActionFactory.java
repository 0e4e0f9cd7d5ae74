package com.prinonix.beaconlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class implements the "WebService" type: firing the action calls its URL, with no user
 * interface and no notification.
 */
class TBWebServiceActionFactory extends TBActionUIFactory {
    public String typeName() { return "WebService"; }

    public List<Field> settingDefs() {
        List<Field> setting = new ArrayList<Field>();
        setting.add(new Field("message_url", "URL", "url"));
        setting.add(new Field("params", "Parameters", "string"));
        return setting;
    }

    public boolean hasUserInterface() {
        return false;
    }

    public TBActionUI createActionUI(Intent intent) {
        return new TBWebServiceActionUI();
    }

    class TBWebServiceActionUI extends TBActionUI {
        @Override
        public void showActionUI(Activity activity, Intent intent) {
            callService(intent);
        }

        @Override
        public void sendNotification(Context context, Intent intent) {
            callService(intent);
        }

        @Override
        public Intent getActivityIntent(Context context) {
            return new Intent();
        }

        /**
         * GET requestURL with the params extra as query parameters.
         */
        void callService(Intent intent) {
            final String url = intent.getStringExtra("requestURL");
            if (url == null || url.length() == 0) return;
            TBHttpRequest request = new TBHttpRequest(TBHttpRequest.Method.GET, url);
            for (Map.Entry<String, String> p : new TBActionParameters(intent.getStringExtra("params")).parameters.entrySet())
                request.putParam(p.getKey(), p.getValue());
            request.send(new Callback<String>() {
                @Override
                public void run(String response) {
                    Log.i(tag, "web service " + url + " answered " + response);
                }
            }, new Callback<String>() {
                @Override
                public void run(String error) {
                    Log.e(tag, "web service " + url + " failed: " + error);
                }
            });
        }
    }
}
