/*
 * Tests the action queue, the database and the manager around stored actions. Each test starts a
 * PluginHost, saves region 0 of the demo data as a fetched region, and stores actions as JSON tied
 * to region R1. It then fires triggers or broadcasts and checks which action ids or intent extras
 * come out. Firings are recorded in the action_history table, which age rewinds to stand in for
 * elapsed time. Broadcasts are read back from Robolectric's shadow of the application.
 */
package com.prinonix.beaconlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.prinonix.examples.PluginHost;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionQueueTest {
    PluginHost host;
    TBBeaconDb db;
    TBSettings settings;
    TBRegion region;

    /** Region i of the demo data, stored as a fetched region is. */
    static TBRegion demoRegion(PluginHost host, int i) throws Exception {
        // The path is relative to the working directory. Each call parses the file again and saves
        // the region again, so the test classes that share this helper get the same R1.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("examples/demo-data.json")), "UTF-8"));
        TBRegion region = new TBRegion(data.getJSONArray("regions").getJSONObject(i));
        // A one-element batch goes through the same saveRegions path that fetched regions use.
        new TBBeaconDb(host.app).saveRegions(Arrays.asList(region));
        return region;
    }

    static void saveActions(PluginHost host, String regionId, String... json) throws Exception {
        List<TBAction> actions = new ArrayList<>();
        // The strings use single quotes, which the JSON parser accepts, so the tests can write
        // actions inline without escaping.
        for (String j : json) actions.add(new TBAction(new JSONObject(j)));
        new TBBeaconDb(host.app).saveActions(actions, regionId);
    }

    @Before public void setUp() throws Exception {
        host = new PluginHost();
        // db and settings are kept per test, while the static helpers open their own TBBeaconDb
        // over the same host.app.
        db = new TBBeaconDb(host.app);
        settings = new TBSettings(host.app);
        region = demoRegion(host, 0);
    }

    @After public void tearDown() { host.close(); }

    Set<String> fire(TBObject.TBTrigger trigger) {
        Set<String> ids = new TreeSet<>();
        // The region is passed as both the region and the object, and ids go into a TreeSet so the
        // comparisons ignore queue order.
        for (TBQueueItem item : TBActionQueue.getActionsForObject(host.app, db, settings, region, region, trigger))
            ids.add(item.getAction().getObjectId());
        return ids;
    }

    /** Time passes for the recorded firings (the code reads the real clock). */
    void age(int seconds) {
        // Every recorded firing moves back by the same amount; the long factor keeps the product
        // from overflowing int, for example age(31) subtracts 31000 ms.
        db.getWritableDatabase().execSQL("update action_history set fired = fired - " + seconds * 1000L);
    }

    Set<String> set(String... ids) { return new TreeSet<>(Arrays.asList(ids)); }

    @Test public void triggerConditionsAndDates() throws Exception {
        long now = System.currentTimeMillis();
        String enter = "'typename':'Message','selectors':['region#R1[trigger=enter]']";
        saveActions(host, "R1",
                "{'id':'once','name':'o','condition':1," + enter + "}",
                "{'id':'always','name':'a','condition':0," + enter + "}",
                "{'id':'every30','name':'i','condition':2,'interval':30," + enter + "}",
                "{'id':'future','name':'f','condition':0,'min_date':" + (now + 86400000L) + "," + enter + "}",
                "{'id':'past','name':'p','condition':0,'max_date':" + (now - 1000) + "," + enter + "}",
                "{'id':'onExit','name':'x','condition':0,'typename':'none','selectors':['region#R1[trigger=exit]']}",
                "{'id':'ownTrigger','name':'t','condition':0,'trigger':2,'typename':'none','selectors':['region#R1']}");

        // Only the enter-selected actions that are inside their dates come back: 'future' has a
        // min_date one day ahead and 'past' a max_date a second ago. On exit, 'onExit' matches its
        // selector trigger and 'ownTrigger' its own trigger value 2.
        assertEquals(set("always", "every30", "once"), fire(TBObject.TBTrigger.TBTriggerEnter));
        assertEquals(set("onExit", "ownTrigger"), fire(TBObject.TBTrigger.TBTriggerExit));
        age(5);
        // Trace: 5 s after the first firing nothing fires again, and 'once' (condition 1) never
        // does. At 11 s 'always' returns. At 31 s 'always' (last fired 20 s before) and 'every30'
        // (interval 30, last fired 31 s before) both fire.
        assertEquals(set(), fire(TBObject.TBTrigger.TBTriggerEnter));
        age(6);
        assertEquals(set("always"), fire(TBObject.TBTrigger.TBTriggerEnter));
        age(20);
        assertEquals(set("always", "every30"), fire(TBObject.TBTrigger.TBTriggerEnter));
        db.getWritableDatabase().execSQL("delete from actions where action_id='always'"); // its selectors stay
        age(31);
        // The expected set shows that selectors without their actions row yield no queue item.
        assertEquals(set("every30"), fire(TBObject.TBTrigger.TBTriggerEnter));
    }

    Intent lastAction() {
        Intent last = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if (i.getAction().equals("com.prinonix.enteraction")) last = i;
        return last;
    }

    @Test public void macrosInTheActionBroadcast() throws Exception {
        settings.put("serviceURL", "http://svc/").put("color", "green");
        // The action's own 'color' red wins over the global setting green, as the expected URL's
        // c=red shows.
        saveActions(host, "R1", "{'id':'m1','name':'Macro','typename':'WebView','condition':0,"
                + "'selectors':['region#R1[trigger=enter]'],'color':'red',"
                + "'message_url':'$(serviceURL)p?a=$(actionId)&r=$(regionId)&n=$(regionName)&an=$(areaName)&c=$(color)&p=$(promo)&t=$(open',"
                + "'parameters':'who:$(actionName)'}");

        Bundle extras = new Bundle();
        extras.putString("region_id", "R1");
        TBActionQueue.queueActionsForEvent(host.app, extras, TBObject.TBTrigger.TBTriggerEnter, region, region);
        Intent sent = lastAction();
        assertEquals("m1", sent.getStringExtra("action_id"));
        // An unknown macro $(promo) and an unclosed $(open stay as literal text. $(areaName), with
        // no area involved, becomes the text null.
        assertEquals("http://svc/p?a=m1&r=R1&n=Demo Store&an=null&c=red&p=$(promo)&t=$(open", sent.getStringExtra("requestURL"));
        assertEquals("who:Macro", sent.getStringExtra("params"));

        // fired by selector with parameters, as the service's fire command does
        Intent fire = new Intent("com.prinonix.service.action.fire");
        // The action is chosen by a name selector. The parameters, split on ';' and ':', override
        // the action's color (blue) and fill $(promo) with P1.
        fire.putExtra("action_sel", "[name=Macro]");
        fire.putExtra("regionId", "R1");
        fire.putExtra("parameters", "promo:P1;color:blue");
        TBActionQueue.triggerAction(host.app, fire);
        assertEquals("http://svc/p?a=m1&r=R1&n=Demo Store&an=null&c=blue&p=P1&t=$(open", lastAction().getStringExtra("requestURL"));
    }

    @Test public void managerGetsStoredAction() throws Exception {
        saveActions(host, "R1", "{'id':'c1','name':'Ten','class':'coupon','typename':'Coupon','selectors':['region#R1']}");
        TBAction action = TBBeaconManager.getInstance(host.app).getAction("c1");
        assertEquals("Ten", action.getName());
        assertEquals("Coupon", action.getTypeName());
        assertEquals(Arrays.asList("region#R1"), action.getSelectors());
        assertNull(TBBeaconManager.getInstance(host.app).getAction("nope"));
        saveActions(host, "R2", "{'id':'c2','name':'Two','typename':'none','selectors':['region#R2']}");
        // Loading for a region returns only that region's action; loading for null returns both.
        assertEquals(1, db.loadActionsForRegion(region).size());
        assertEquals(2, db.loadActionsForRegion(null).size());

        Bundle message = new Bundle();
        message.putString("action_id", "c1");
        // Pending messages are kept in settings through the static save and read back through the
        // manager instance.
        TBBeaconManager.savePendingMessage(settings, message);
        List<Bundle> pending = TBBeaconManager.getInstance(host.app).getPendingMessages(settings);
        assertEquals("c1", pending.get(0).getString("action_id"));
    }

    @Test public void failedBatchesReportFalse() throws Exception {
        // A whole batch reports false when any member is bad: here a region with a null id, and
        // below a queue item built from a plain string.
        assertFalse(db.saveRegions(Arrays.asList(region, new TBRegion((String) null))));
        saveActions(host, "R1", "{'id':'q1','name':'Q','typename':'none','selectors':['region#R1']}");
        TBQueueItem item = new TBQueueItem(db.loadAction("q1"), null, region);
        assertFalse(db.queueActions(Arrays.asList(item, new TBQueueItem("no action"))));
    }
}
