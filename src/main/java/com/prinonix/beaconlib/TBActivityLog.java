/*
 * Uploads locally stored activity records to the server on an AlarmManager schedule, and offers
 * helpers that write new records. Each alarm broadcast reaches onReceive, which calls goAsync and
 * hands the pending result to a background thread. That thread reads outstanding rows from
 * TBBeaconDb and sends them as one JSON PUT. It re-arms the alarm after the
 * activity_log_update_period setting (default one hour) when there is nothing to send or the send
 * succeeds, and five minutes later when it fails. The first delay comes from the "lastLogUpdate"
 * setting; stopUpdates cancels the alarm and resetFlags clears the stored rows.
 */
package com.prinonix.beaconlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBActivityLog extends BroadcastReceiver {
    private static final String  TAG = "TBBeacon.ActivityLog";
    /**
     * Seconds, not milliseconds: this is the default update period, which registerForUpdates
     * either multiplies by 1000 or passes straight through as a delay in seconds.
     */
    private static final long    OneHour = 3600;
    
    /**
     * Milliseconds: 1000 * 60 * 5 = 300000, which postUpdate divides into a 300-second retry
     * delay.
     */
    public static final int      RetryInterval = 1000 * 60 * 5;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // goAsync lets onReceive return at once while the thread works; the thread must call
        // finish on this result before the broadcast is released.
        final PendingResult result = goAsync();
        postUpdate(context, result);
    }
    
    public static void registerForUpdates(Context context, TBSettings settings) {
        long updatePeriod = settings.longForKey("activity_log_update_period", OneHour);
        // lastLogUpdate is in milliseconds. Clamped to at least 5 so the alarm is never set in the
        // past; the result is passed on as seconds.
        long timeFromNow = Math.max((settings.longForKey("lastLogUpdate") + updatePeriod * 1000 - System.currentTimeMillis()) / 1000, 5);

        // Example: a period of 3600 s with lastLogUpdate 1,000,000 ms ago gives (3,600,000 -
        // 1,000,000) / 1000 = 2600 s; an overdue update gives a negative value, which becomes 5.
        registerForUpdates(context, settings, timeFromNow);
    }
    
    public static void registerForUpdates(Context context, TBSettings settings, long secondsFromNow) {
        // Converts the relative delay in seconds to the absolute wall-clock milliseconds that
        // RTC_WAKEUP expects; secondsFromNow is a long, so the product is computed in long
        // arithmetic.
        final long triggerTime = 1000 * secondsFromNow + System.currentTimeMillis();

        // The same receiver class, request code 0 and an intent without extras identify one alarm,
        // so each call replaces the pending alarm instead of adding another, and stopUpdates can
        // rebuild the PendingIntent to cancel it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TBActivityLog.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        //If Android is sleeping when this message is received, wake it up so we can run
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        Log.d(TAG, "Update Alarm set " + new Date(triggerTime));
    }

    private static void postUpdate(final Context context, final PendingResult result) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "postUpdate");
                final TBSettings settings = new TBSettings(context);
                TBBeaconDb      database = new TBBeaconDb(context);
                List<Map<String, Object>> uploadingRecords = database.outstandingActivity();
                // With no outstanding rows no request is made, and the next check is scheduled one
                // full period ahead.
                if (uploadingRecords.isEmpty()) {
                    registerForUpdates(context, settings, settings.longForKey("activity_log_update_period", OneHour));
                }
                else {
                    JSONObject activity = new JSONObject();
                    try {
                        JSONArray jsonRecords = new JSONArray();
                        // Each row map becomes one JSON object, so the request body has the form
                        // {"records": [ {...}, ... ]} with keys as in the row maps.
                        for (Map<String, Object> rec: uploadingRecords){
                            JSONObject record = new JSONObject(rec);
                            jsonRecords.put(record);
                        }
                        activity.put("records", jsonRecords);
                    }
                    catch (JSONException e) {
                    }

                    // The batch goes out as a PUT to activities/<deviceId>, with the request built
                    // from the same settings.
                    TBJsonRequest request = TBBeaconManagerService.makeJsonRequest(TBHttpRequest.Method.PUT, "activities/"+settings.get("deviceId"), settings);
                    request.send(activity, new Callback<JSONObject>() {
                        @Override
                        public void run(JSONObject result) {
                            Log.d(TAG, "completed");
                            TBBeaconDb database = new TBBeaconDb(context);
                            // Only on success is activityPosted called on a fresh database helper;
                            // the normal period is then rescheduled.
                            database.activityPosted();
                            registerForUpdates(context, settings, settings.longForKey("activity_log_update_period", OneHour));
                        }
                    }, new Callback<String>() {
                        @Override
                        public void run(final String message) {
                            Log.d(TAG, "failed: " + message);
                            // A failed send is itself written to the local database as an error
                            // activity before the retry is scheduled.
                            TBActivityLog.logActivity(context, TBObject.TBTrigger.TBTriggerError, null, "POST activities returned " + message);
                            // RetryInterval is in milliseconds, the delay is given in seconds
                            registerForUpdates(context, settings, RetryInterval / 1000);
                        }
                    });
                }
                // Finishes the broadcast started by goAsync once send has returned; rescheduling
                // is left to the callbacks or the empty branch above.
                result.setResultCode(0);
                result.finish();
            }
        };
        thread.start();
    }
    
    public static void logTrace(final Context context, TBObject object, String message) {
        logActivity(context, TBObject.TBTrigger.TBTriggerTrace, object, message);
    }
    
    public static void logError(final Context context, TBObject object, Error error) {
        logActivity(context, TBObject.TBTrigger.TBTriggerError, object, error.getLocalizedMessage());
    }

    /**
     * Each call writes one row on its own new thread and returns at once, so callers never wait on
     * the database and rows from concurrent calls may be stored in any order.
     */
    public static void logActivity(final Context context, final TBObject.TBTrigger status, final TBObject object, final String message) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                TBBeaconDb      database = new TBBeaconDb(context);
                database.logActivity(status, object, message);
            }
        };
        thread.start();
    }

    
    public static void stopUpdates(Context context) {
        // Must describe the same broadcast as registerForUpdates (this receiver class, request
        // code 0) so that cancel matches the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TBActivityLog.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Deletes every stored activity row and zeros lastLogUpdate, so a later
     * registerForUpdates(context, settings) finds the update long overdue: (0 + 3,600,000 - now) /
     * 1000 is far below 5, giving a 5-second delay. If the delete throws SQLException, the error
     * is only logged and lastLogUpdate keeps its value.
     */
    public static void resetFlags(Context context, TBSettings settings) {
        TBBeaconDb  database = new TBBeaconDb(context);

        try {
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("delete from activity");
            settings.setLongForKey("lastLogUpdate", 0).saveToFile();
        }
        catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
