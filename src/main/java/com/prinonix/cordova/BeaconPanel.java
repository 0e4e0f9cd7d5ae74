/*
 * Adds a side panel next to an existing view that lists the beacons of one region, lets the user
 * switch each beacon on or off to drive the beacon manager's simulator, and marks beacons that
 * report a signal. The constructor wraps the sibling view and the panel in a new RelativeLayout
 * that takes the sibling's place. onConnected registers broadcast receivers, loads the first
 * active region and starts a one-second poll. Reload broadcasts rebuild the list, and an optional
 * timer switches beacons on and off by itself. The beacon list and id map are shared by timer
 * threads, receivers and UI callbacks, and display updates are posted to the UI thread.
 */
package com.prinonix.cordova;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.prinonix.beaconlib.Callback;
import com.prinonix.beaconlib.TBBeacon;
import com.prinonix.beaconlib.TBBeaconManager;
import com.prinonix.beaconlib.TBRegion;
import com.prinonix.service.BeaconService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconPanel {
    private static final String TAG = "BeaconPanel";

    private Activity activity;
    private View siblingView;
    private RelativeLayout container;
    private LinearLayout beaconPanel;
    private ListView listView;
    /**
     * Created in the constructor and handed the live beacon list on each display refresh.
     */
    private BeaconListAdapter listAdapter = null;
    private RadioGroup beaconGroup;

    /**
     * Kept sorted by name; the auto-switch timer walks this list by position, so its order decides
     * the switching sequence.
     */
    private ArrayList<ActiveBeaconItem> beacons = new ArrayList<ActiveBeaconItem>();
    /**
     * Keyed by beacon object id, the id that poll results carry, so readings can be matched to
     * items.
     */
    private Map<String,ActiveBeaconItem> beaconMap = new HashMap<String,ActiveBeaconItem>();
    /**
     * Stays null until a region is loaded or after a reload without a region; while null, polling
     * does nothing.
     */
    private TBRegion activeRegion = null;
    private TBBeaconManager beaconManager;
    /**
     * Non-null only while auto switching runs.
     */
    private Timer autoSwitchTimer = null;
    private int autoIndex = 0;
    private boolean autoRandomize = false;
    private Random rand = new Random();

    /**
     * Resource ids found by name at runtime and compared with the RadioGroup's checked id to
     * choose the switching mode.
     */
    private int switchoffId;
    private int switchrandId;

    public BeaconPanel(Activity activity, View siblingView) {
        this.activity = activity;
        this.siblingView = siblingView;

        // Copying the sibling's layout params lets the container fill the slot the sibling leaves.
        container = new RelativeLayout(activity);
        container.setLayoutParams(siblingView.getLayoutParams());
        switchoffId = activity.getResources().getIdentifier("beaconswitchoff", "id", activity.getPackageName());
        switchrandId = activity.getResources().getIdentifier("beaconswitchrand", "id", activity.getPackageName());
        int beaconpanelId = activity.getResources().getIdentifier("beaconpanel", "layout", activity.getPackageName());
        // Inflated without a parent, so its layout params are set explicitly below.
        beaconPanel = (LinearLayout)activity.getLayoutInflater().inflate(beaconpanelId, null);

        // The sibling fills the whole container, aligned to all four edges.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        siblingView.setLayoutParams(lp);

        // The panel is a 200 px strip pinned to the right edge; it is added after the sibling, so
        // it draws over it.
        lp = new RelativeLayout.LayoutParams(200, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        beaconPanel.setLayoutParams(lp);

        // The parent must be a ViewGroup; it is kept in a field so unhook can put the sibling
        // back.
        parent = (ViewGroup)siblingView.getParent();
        // The container takes the sibling's place among the parent's children.
        int index = parent.indexOfChild(siblingView);
        parent.removeView(siblingView);
        parent.addView(container, index);
        container.addView(siblingView);
        container.addView(beaconPanel);

        int listviewId = activity.getResources().getIdentifier("beaconlist", "id", activity.getPackageName());
        listView = (ListView)beaconPanel.findViewById(listviewId);
        listAdapter = new BeaconListAdapter(activity);
        listView.setAdapter(listAdapter);

        int switchId = activity.getResources().getIdentifier("beaconswitch", "id", activity.getPackageName());
        beaconGroup = (RadioGroup)beaconPanel.findViewById(switchId);
        // Any change of the checked radio button starts, retargets or stops auto switching.
        beaconGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                startSequence(checkedId);
            }
        });

        int buttonId = activity.getResources().getIdentifier("buttonShowBeacons", "id", activity.getPackageName());
        toggleButton = (Button)beaconPanel.findViewById(buttonId);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * Set by the constructor and read by unhook.
     */
    private ViewGroup parent;

    /**
     * Puts the sibling back where the container was, using the container's layout params, which
     * are the sibling's original ones. Only the view tree changes; timers and receivers are left
     * to stop and onStop.
     */
    public void unhook() {
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        int index = parent.indexOfChild(container);
        container.removeView(siblingView);
        parent.removeView(container);
        siblingView.setLayoutParams(lp);
        parent.addView(siblingView, index);
    }

    /**
     * Adds the wrapped beacon and its last signal reading to a list item; the on/off flag comes
     * from the base item.
     */
    class ActiveBeaconItem extends BeaconListAdapter.BeaconItem {
        double rssi = 0;
        TBBeacon beacon;

        ActiveBeaconItem(TBBeacon b) {
            beacon = b;
        }

        /**
         * Every change pushes the whole on-set to the simulator again, so each auto-switch tick
         * also updates it.
         */
        @Override
        public void setOn(boolean isOn) {
            super.setOn(isOn);
            BeaconPanel.this.setBeaconSimulator();
        }

        @Override
        public String getName() {
            return beacon.getName();
        }

        /**
         * A reading of 0 counts as no signal; readings are written by pollBeaconStatus.
         */
        @Override
        public boolean isActive() {
            return rssi != 0;
        }
    }

    /**
     * Merges by MM key rather than rebuilding, so items for beacons still in the region keep their
     * on flag and reading. For example, with items A and B and a region of B and C, B is kept, A
     * is dropped and C is added. A null region id empties the list.
     */
    private synchronized void loadBeacons(final String regionId) {
        if (regionId != null) {
            activeRegion = beaconManager.getRegion(regionId);

            Map<String,TBBeacon> regionBeacons = new HashMap<String,TBBeacon>();
            for (TBBeacon b : activeRegion.allBeacons()) {
                regionBeacons.put(b.getMMKey(), b);
            }
            Map<String,ActiveBeaconItem> activeBeacons = new HashMap<String,ActiveBeaconItem>();
            for (ActiveBeaconItem abi : beacons) {
                activeBeacons.put(abi.beacon.getMMKey(), abi);
            }
            // Iterates over a copy so items can be removed from the list while looping.
            for (ActiveBeaconItem abi: new ArrayList<ActiveBeaconItem>(beacons)) {
                String key = abi.beacon.getMMKey();
                if (!regionBeacons.containsKey(key)) {
                    beacons.remove(abi);
                }
            }
            for (TBBeacon b : activeRegion.allBeacons()) {
                String key = b.getMMKey();
                if (!activeBeacons.containsKey(key)) {
                    beacons.add(new ActiveBeaconItem(b));
                }
            }
        } else {
            beacons.clear();
        }
        // Case-insensitive name order, so sequential auto switching runs alphabetically.
        Collections.sort(beacons, new Comparator<BeaconPanel.ActiveBeaconItem>() {
            @Override
            public int compare(BeaconPanel.ActiveBeaconItem lhs, BeaconPanel.ActiveBeaconItem rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        // Update our beacon lookup map
        beaconMap.clear();
        // pollBeaconStatus matches readings by object id, so this map must be rebuilt after every
        // reload.
        for (ActiveBeaconItem item : beacons) {
            beaconMap.put(item.beacon.getObjectId(), item);
        }
    }

    /**
     * Replaces the simulator's whole set on each call; if nothing is on, an empty set is pushed.
     * Does nothing once onStop has cleared the manager.
     */
    private void setBeaconSimulator() {
        // Set the beacon simulator to return the set of beacons that are toggled on
        if (beaconManager != null) {
            List<TBBeacon> activeBeacons = new ArrayList<TBBeacon>();
            List<Number>   powers        = new ArrayList<Number>();
            for (ActiveBeaconItem ab : beacons) {
                if (ab.isOn) {
                    activeBeacons.add(ab.beacon);
                    // Every switched-on beacon gets the same fixed power value.
                    powers.add(-75);
                }
            }
            beaconManager.setBeaconSimulator(activeBeacons, powers, activeRegion);
        }
    }

    /**
     * Timer and callback threads call this, so the adapter is updated on the UI thread; it gets
     * the same list object, not a snapshot.
     */
    private void updateDisplayList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.setList(beacons);
            }
        });
    }

    /**
     * Does nothing if polling already runs; otherwise the first poll comes after one second, then
     * one every second.
     */
    public void start() {
        if (updateTimer == null) {
            updateTimer = new Timer();
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollBeaconStatus();
                }
            }, 1000, 1000);
        }
    }

    /**
     * The request is asynchronous. The callback sets the reading of each item whose id it knows
     * and ignores unknown ids. A JSON error stops the loop, keeps the readings already set and
     * still refreshes the display.
     */
    private void pollBeaconStatus() {
        if (activeRegion != null) {
            beaconManager.getActiveBeacons(activeRegion.getObjectId(), new Callback<JSONArray>() {
                @Override
                public void run(JSONArray b) {
                    try {
                        for (int i = 0; i < b.length(); i++) {
                            JSONObject beacon = b.getJSONObject(i);
                            ActiveBeaconItem item = beaconMap.get(beacon.getString("id"));
                            if (item != null) {
                                item.rssi = beacon.getDouble("rssi");
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON error", e);
                    }
                    updateDisplayList();
                }
            });
        }
    }

    /**
     * Order matters here. Polling is cancelled and auto-switching is stopped before the list is
     * cleared. Then an empty set is pushed to the simulator so no beacon stays simulated. The list
     * is changed only under the panel's lock, which the auto-switch timer holds on each tick.
     */
    public synchronized void stop() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        startSequence(switchoffId);
        beacons.clear();
        updateDisplayList();
        setBeaconSimulator();
    }

    /**
     * The off id cancels the timer. Any other id sets random mode only for the random button and
     * picks a start index. An existing timer is kept, so switching between modes only changes the
     * mode and index.
     */
    private void startSequence(int buttonid) {
        if (buttonid == switchoffId) {
            if (autoSwitchTimer != null) {
                autoSwitchTimer.cancel();
                autoSwitchTimer = null;
            }
        } else {
            autoRandomize = (buttonid == switchrandId);
            // Random mode starts at a random position when the list is not empty; sequential mode
            // starts at 0.
            autoIndex = (autoRandomize && beacons.size()>0) ? rand.nextInt(beacons.size()) : 0;
            if (autoSwitchTimer == null) {
                autoSwitchTimer = new Timer();
                autoSwitchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (BeaconPanel.this) {
                            // The list can shrink through a reload or stop, so an index out of
                            // range makes the tick do nothing.
                            if (autoIndex >= 0 && autoIndex < beacons.size()) {
                                // Each beacon takes two ticks: one turns it on, the next turns it
                                // off and moves on. With three beacons, ticks 2.5 s apart go 0 on,
                                // 0 off, 1 on, 1 off, 2 on, 2 off, then wrap to 0. A beacon
                                // already on at the index is turned off first.
                                if (beacons.get(autoIndex).isOn) {
                                    beacons.get(autoIndex).setOn(false);
                                    // In random mode the next index can be the same beacon again.
                                    autoIndex = autoRandomize ? rand.nextInt(beacons.size()) : (autoIndex+1)%beacons.size();
                                } else {
                                    beacons.get(autoIndex).setOn(true);
                                }
                                updateDisplayList();
                            }
                        }
                    }
                }, 0, 2500);
            }
        }
    }

    /**
     * An IllegalArgumentException from unregistering is swallowed, so onStop also runs when the
     * receivers were never registered.
     */
    public void onStop() {
        try {
            activity.unregisterReceiver(reloadReceiver);
            activity.unregisterReceiver(regionReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        stop();
        // Cleared only after stop has pushed the empty set; from then on, setBeaconSimulator does
        // nothing.
        beaconManager = null;
    }

    /**
     * Non-null only while polling runs.
     */
    Timer updateTimer = null;

    /**
     * Needs the manager first, because loadBeacons and polling use it, then loads the region and
     * starts polling.
     */
    public void onConnected(TBBeaconManager manager) {
        beaconManager = manager;

        BeaconService.registerAppReceiver(activity, reloadReceiver, new IntentFilter("com.prinonix.didreload"));
        IntentFilter filter = new IntentFilter("com.prinonix.enterregion");
        filter.addAction("com.prinonix.exitregion");
        filter.addAction("com.prinonix.rangedbeacons");
        BeaconService.registerAppReceiver(activity, regionReceiver, filter);

        List<String> regions = beaconManager.activeRegions();
        // A null or empty region list gives a null id, which empties the list.
        String regionId = (regions != null && regions.size()>0) ? regions.get(0) : null;
        loadBeacons(regionId);
        start();
    }

    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The region from the intent is loaded only when "added" is true; otherwise the list
            // is cleared. The simulator is refreshed because beacons that were on may have been
            // removed.
            String regionId = intent.getBooleanExtra("added", false) ? intent.getStringExtra("region_id") : null;
            loadBeacons(regionId);
            updateDisplayList();
            setBeaconSimulator();
        }
    };

    BroadcastReceiver regionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Currently do nothing
        }
    };

    /**
     * Each toggle moves to the next state. Press one gives a 60 px panel with the list but no
     * radio group (state 1). Press two gives 200 px with both (state 2). Press three gives 60 px
     * with both hidden (state 0), and press four repeats.
     */
    int sizeState = 0;

    public void toggle() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)beaconPanel.getLayoutParams();
        switch (sizeState) {
            case 0:
                p.width = 60;
                sizeState = 1;
                break;

            case 1:
                p.width = 200;
                sizeState = 2;
                break;

            case 2:
                p.width = 60;
                sizeState = 0;
                break;
        }
        beaconPanel.setLayoutParams(p);
        beaconGroup.setVisibility((sizeState == 2) ? View.VISIBLE : View.INVISIBLE);
        // Lighter grey while collapsed to state 0, darker grey otherwise.
        toggleButton.setBackgroundColor((sizeState == 0) ? Color.rgb(0xee,0xee,0xee) : Color.rgb(0xcc,0xcc,0xcc));
        listView.setVisibility((sizeState == 0) ? View.INVISIBLE : View.VISIBLE);
    }

    private Button toggleButton;
}
