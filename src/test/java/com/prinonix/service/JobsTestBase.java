/*
 * Base class for the service tests. Each test gets a new PluginHost and a receiver for five
 * com.prinonix broadcasts. The receiver writes each broadcast as a line in events and keeps every
 * enteraction intent whole in actions. Helpers change settings through the plugin, count stub
 * server requests, start or stop BeaconService for a region, and inspect the alarms in
 * AlarmManager.
 */
package com.prinonix.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prinonix.examples.PluginHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The app under its host, with the service's broadcasts recorded. */
public abstract class JobsTestBase {
    /**
     * Two data files for the stub server: the shared demo data and a test resource with geofences.
     */
    protected static final String DEMO = "examples/demo-data.json", GEO = "src/test/resources/geofence-data.json";
    protected PluginHost host;
    /** The service's broadcasts as "name id [ordered] [again]". */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Kept whole so tests can read the extras that the event line leaves out.
     */
    protected final List<Intent> actions = Collections.synchronizedList(new ArrayList<Intent>());

    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Drops the "com.prinonix." prefix. An ordered com.prinonix.exitgeofence for R1
            // becomes "exitgeofence R1 ordered". The id comes from action_id when present,
            // otherwise from region_id.
            String name = i.getAction().substring("com.prinonix.".length());
            if (name.equals("enteraction")) actions.add(i);
            events.add(name + " " + (i.hasExtra("action_id") ? i.getStringExtra("action_id") : i.getStringExtra("region_id"))
                    + (isOrderedBroadcast() ? " ordered" : "") + (i.getBooleanExtra("enter_again", false) ? " again" : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        host.startApp();
        IntentFilter f = new IntentFilter();
        for (String a : new String[] { "entergeofence", "exitgeofence", "enterregion", "exitregion", "enteraction" })
            f.addAction("com.prinonix." + a);
        // Registered on the host's app, so it hears the broadcasts that the app's own code sends.
        host.app.registerReceiver(recorder, f);
    }

    @After
    public void tearDown() {
        host.close();
    }

    protected void put(String key, String value) throws Exception {
        // JSONArray builds the argument list, so quotes or slashes inside a value stay valid JSON.
        host.call("putSetting", new JSONArray().put(key).put(value).toString());
    }

    protected int requests(String text) {
        int n = 0;
        // Iterates over a copy, so requests added while counting do not disturb the loop. Any
        // request containing text counts once.
        for (String r : new ArrayList<String>(host.stub.requests)) if (r.contains(text)) n++;
        return n;
    }

    /** Android hands the service a region to track, as LocationReceiver does on a geofence entry. */
    protected void track(String regionId, boolean enterAgain) {
        host.app.startService(new Intent(host.app, BeaconService.class).putExtra("region_id", regionId)
                .putExtra("enter_again", enterAgain));
        // settle lets the service's queued work finish before the test checks its effects.
        host.settle();
    }

    protected void stopService() {
        // The service is stopped by broadcast, not through stopService on the context.
        host.app.sendBroadcast(new Intent("com.prinonix.stopregionservice"));
        host.settle();
    }

    protected int alarmCount() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** The code reads the real clock: the receiver's alarm must fall due delay after since, at the latest delay after now. */
    protected void assertAlarm(Class<?> receiver, long delay, long since) {
        // at stays -1 when no alarm targets the receiver, so the check fails. If several match,
        // the last one wins. With delay 5000 and since t, the due time must lie between t+5000 and
        // now+5000.
        long at = -1;
        for (ScheduledAlarm a : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                at = a.triggerAtTime;
        assertTrue(receiver.getSimpleName() + " due in " + (at - since),
                at >= since + delay && at <= System.currentTimeMillis() + delay);
    }
}
