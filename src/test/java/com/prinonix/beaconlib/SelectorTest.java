/*
 * Checks the selector language against region R1 and its child beacon B1, and also the string
 * parsers the library uses: TBSettings coercion, TBWebViewQuery and TBActionParameters. matches
 * takes the object and a state map of trigger, distance, date, time and user, which setUp fills
 * before each test. setUp also links the beacon to the region so that container selectors can look
 * up from the beacon.
 */
package com.prinonix.beaconlib;

import static org.junit.Assert.*;

import com.prinonix.examples.PluginHost;

import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
    PluginHost host;
    TBRegion region;
    TBBeacon beacon;
    /**
     * All state values are strings, for example distance "2" and time "06:20".
     */
    Map<String, String> state = new HashMap<>();

    @Before public void setUp() throws Exception {
        host = new PluginHost();
        region = new TBRegion("R1");
        region.setName("r1");
        region.setClassTags("store apple");
        region.setTerritory("north");
        beacon = new TBBeacon("B1");
        beacon.setName("beacon1");
        beacon.setClassTags("hot cold");
        // Making the region the beacon's parent lets ".apple.store … .hot" selectors match through
        // the container.
        beacon.setParent(region);
        state.put("trigger", "enter");
        state.put("distance", "2");
        state.put("date", "2015-07-16");
        state.put("time", "06:20");
        state.put("user", "gold");
    }

    @After public void tearDown() { host.close(); }

    boolean sel(String s, TBObject o) { return new TBSelector(s).matches(o, state); }

    @Test public void classIdTypeAndNameOperators() {
        // Classes match whole tokens without regard to case (.HOT matches hot, .ho does not), and
        // ids match likewise (#b1). Name equality also ignores case.
        assertTrue(sel(".HOT", beacon));
        assertFalse(sel(".ho", beacon));
        assertTrue(sel("#b1", beacon));
        assertTrue(sel("beacon.cold#B1", beacon));
        assertTrue(sel("[name=BEACON1][name^=be][name$=n1][name*=ea]", beacon));
        assertFalse(sel("[name!=beacon1]", beacon));
        assertTrue(sel("[class~=hot]", beacon));
        assertFalse(sel("[class~=ho]", beacon));
        // territory constrains regions only
        assertTrue(sel("[territory=north]", region));
        // A territory condition on a beacon does not restrict the match.
        assertTrue(sel("[territory=south]", beacon));
        // other keywords read the action's settings; a missing one never matches
        TBAction action = new TBAction("Message");
        action.putSetting("color", "red");
        // action[color=red] is checked against the action's stored setting, and a setting the
        // action lacks fails.
        assertTrue(sel("action[color=red]", action));
        assertFalse(sel("[size=1]", action));
    }

    @Test public void containersAndState() {
        // Each space-separated part must match one level up: ".store .apple .hot" fails because
        // store and apple are both on the region.
        assertTrue(sel(".apple.store[name=r1] .hot.cold[name=beacon1]", beacon));
        assertFalse(sel(".turkey .hot", beacon));
        assertFalse(sel(".store .apple .hot", beacon));
        assertTrue(sel("region#R1[trigger=enter]", region));
        assertFalse(sel("region#R1[trigger=exit]", region));
        // With a null state map, a trigger condition does not block the match.
        assertTrue(new TBSelector("[trigger=exit]").matches(region, null));
        assertTrue(sel("[date=2015-07-16][time>=06:15][time<=07:00][user=gold]", beacon));
        assertFalse(sel("[date>2015-07-16]", beacon));
        assertTrue(sel("[distance>1][distance<10]", beacon));
        assertFalse(sel("[distance>5]", beacon));
        // The word near in the state comparison fails against distance "2".
        assertFalse(sel("[distance<near]", beacon)); // a word is no number here
        // A dwell condition matches even though the state has no dwell entry.
        assertTrue(sel("[dwell>=30]", beacon));
    }

    @Test public void commaSeparatesAlternatives() {
        assertTrue(sel("[name=other], [name=beacon1]", beacon));
        assertTrue(sel("#R9,#R1", region));
        // classes() collects the classes of every comma-separated alternative.
        assertEquals(Arrays.asList("a", "b"), new TBSelector(".a, .b").classes());
        // a stray character is a token of its own, so parsing ends
        assertEquals(Collections.singletonList("B1"), new TBSelector("* #B1").idStrings());
    }

    @Test public void selectorReportsItsKeys() {
        TBSelector s = new TBSelector(".store region.big#R1[name=Demo][name^=D][trigger=exit][dwell>=30][distance>=near][distance<10]");
        // Only the last compound part's class (big) is reported, not the container's .store.
        // nameStrings keeps the = value only, not the ^= one.
        assertEquals(Collections.singletonList("big"), s.classes());
        assertEquals(Collections.singletonList("R1"), s.idStrings());
        assertEquals(Collections.singletonList("region"), s.typeStrings());
        assertEquals(Collections.singletonList("Demo"), s.nameStrings());
        assertSame(TBObject.TBTrigger.TBTriggerExit, s.trigger());
        // dwell 30 is reported in milliseconds (30000). distance>=near gives a minimum of 2.0, and
        // <10 a maximum of 10.0.
        assertEquals(30000, s.dwell());
        assertEquals(2.0, s.distanceRange().getMin(), 0);
        assertEquals(10.0, s.distanceRange().getMax(), 0);
        // With no trigger condition, the trigger is TBTriggerNew; entergeofence maps to
        // TBTriggerEnterGeofence.
        assertSame(TBObject.TBTrigger.TBTriggerNew, new TBSelector("#R1").trigger());
        assertSame(TBObject.TBTrigger.TBTriggerEnterGeofence, new TBSelector("[trigger=entergeofence]").trigger());
    }

    @Test public void settingsCoerceStoredStrings() {
        TBSettings settings = new TBSettings(host.app);
        settings.put("areaTimeout", "7").put("ratio", "2.5").put("bad", "abc");
        // The setters return the settings, so calls chain. Values stored as strings are read back
        // as numbers.
        settings.setIntForKey("count", 5).setLongForKey("big", 1L << 40).setDoubleForKey("half", 0.5).setBoolForKey("on", true);
        assertEquals(7, settings.intForKey("areaTimeout"));
        assertEquals(5L, settings.longForKey("count"));
        assertEquals(1L << 40, settings.longForKey("big"));
        // "abc" is no int, so the given default 3 comes back; a missing bool reads as false.
        assertEquals(3, settings.intForKey("bad", 3));
        assertEquals(2.5, settings.doubleForKey("ratio", 0), 1e-9);
        assertEquals(0.5, settings.doubleForKey("half", 0), 1e-9);
        assertTrue(settings.boolForKey("on"));
        assertFalse(settings.boolForKey("missing"));

        // Adding "a" twice keeps one copy in the set.
        settings.addToSet("tags", "a").addToSet("tags", "b").addToSet("tags", "a");
        Set<String> tags = settings.getStringSet("tags", null);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), tags);
        tags.add("c");
        // getStringSet returns a set that doesn't write through: adding "c" leaves two stored
        // entries. A missing key returns the default instance itself.
        assertEquals(2, settings.getStringSet("tags", null).size());
        Set<String> dflt = new HashSet<>();
        assertSame(dflt, settings.getStringSet("none", dflt));

        android.os.Bundle values = new android.os.Bundle();
        values.putString("ratio", null);
        values.putString("kept", "yes");
        // Putting a Bundle with a null value removes that key, and other keys are stored as given.
        settings.put(values);
        assertEquals("yes", settings.get("kept"));
        assertNull(settings.get("ratio"));

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma before the decimals
        try {
            TBObjectSettings object = new TBObjectSettings();
            object.setDoubleForKey("d", 1.5e-7);
            // Under a locale with decimal commas, a small double such as 1.5e-7 must still read
            // back exactly.
            assertEquals(1.5e-7, object.doubleForKey("d"), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test public void queryAndParameterParsing() {
        TBWebViewQuery q = new TBWebViewQuery("app:open?a=1&b=x%20y&flag&c=1=2&a=3");
        assertEquals("app", q.scheme);
        assertEquals("open", q.command);
        // The scheme comes before ':' and the command before '?'. A repeated key keeps its last
        // value (a=3), and %20 decodes to a space. "flag", with no '=', and "c=1=2", with two, are
        // dropped, leaving 2 entries.
        assertEquals("3", q.parameters.get("a"));
        assertEquals("x y", q.parameters.get("b"));
        assertEquals(2, q.parameters.size());
        q = new TBWebViewQuery("app:open?q=a%26b%3Dc%3F");
        // The query is split before decoding, so %26, %3D and %3F stay inside the value.
        assertEquals("a&b=c?", q.parameters.get("q"));
        q = new TBWebViewQuery("app:a=1");
        // Without '?', the command is empty and the text after ':' is parsed as parameters.
        assertEquals("", q.command);
        assertEquals("1", q.parameters.get("a"));

        TBActionParameters p = new TBActionParameters("a:1;b:x:y;;c;:d;a:3;n:x1");
        // Pairs split on ';' and the first ':' (so b is "x:y"). Empty pairs, "c" with no colon and
        // ":d" with an empty key are dropped, and a keeps 3, leaving a, b and n.
        assertEquals(3, p.parameters.size());
        assertEquals(3, p.getInt("a"));
        assertEquals("x:y", p.get("b"));
        // A non-numeric value such as x1 reads as 0 through getInt.
        assertEquals(0, p.getInt("n"));
        assertEquals("dflt", p.get("c", "dflt"));
        // The pair and key–value separators can be given, here '&' and '='.
        p = new TBActionParameters("x=1&y=2", "&", "=");
        assertEquals(2, p.getInt("y"));
        assertTrue(new TBActionParameters(null).parameters.isEmpty());
    }
}
