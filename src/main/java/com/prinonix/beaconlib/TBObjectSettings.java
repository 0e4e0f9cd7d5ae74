package com.prinonix.beaconlib;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that holds general settings for the library
 */
public class TBObjectSettings {
    /**
     * TBObject settings are backed this dictionary
     */
    private Map<String, Object> dict;

    /**
     * Create object
     */
    public TBObjectSettings() {
        super();
        dict = new HashMap<String, Object>();
    }

    /**
     * Get integer value for named settings key
     *
     * @param name (String) the key
     * @return value
     */
    public int intForKey(String name) { return (int) longForKey(name); }

    /**
     * Store the value if it differs from the current one
     *
     * @param name  (String) the key
     * @param value (String) the value
     * @return true if the stored value changed
     */
    public boolean storeIfChanged(String name, String value) {
        boolean changed;

        // Stores only when the value differs. Storing null keeps the key with a null value, so
        // containsKey stays true and get returns the default.
        if (((value == null) && (dict.get(name) != null))
                || ((value != null) && !value.equals(dict.get(name)))) {
            dict.put(name, value);
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    /**
     * Set integer value for named settings key
     *
     * @param name  (String) the key
     * @param value (int) the value
     * @return true if the stored value changed
     */
    public boolean setIntForKey(String name, int value) {
        // Numbers are stored as text, and the numeric getters parse them back.
        return storeIfChanged(name, String.format("%d", value));
    }

    /**
     * Get long value for named settings key
     *
     * @param name name (String) the key
     * @return value
     */
    public long longForKey(String name) {
        long result = 0;
        Object value = dict.get(name);
        if (value != null) {
            try {
                // Unparseable text gives 0. For example "abc", or "1.5" for a long.
                result = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Set long value for named settings key
     *
     * @param name  name (String) the key
     * @param value value (long)
     * @return true if the stored value changed
     */
    public boolean setLongForKey(String name, long value) {

        return storeIfChanged(name, String.format("%d", value));
    }

    /**
     * Get double value for named settings key
     *
     * @param name name (String) the key
     * @return value
     */
    public double doubleForKey(String name) {
        double result = 0.;
        Object value = dict.get(name);
        if (value != null) {
            try {
                result = value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Set double value for named settings key
     *
     * @param name  name (String) the key
     * @param value value (double)
     * @return true if the stored value changed
     */
    public boolean setDoubleForKey(String name, double value) {

        // Written as Double.toString gives it, whatever the locale, so doubleForKey reads back the
        // same value; the change test compares that text.
        String s = Double.toString(value);

        return storeIfChanged(name, s);
    }

    /**
     * Set boolean value for named settings key
     *
     * @param name  name (String) the key
     * @param value value (boolean)
     * @return settings
     */
    public TBObjectSettings setBoolForKey(String name, boolean value) {
        if (value) {
            // Stored as "YES" or "NO". The change result from storeIfChanged is dropped.
            storeIfChanged(name, "YES");
        } else {
            storeIfChanged(name, "NO");
        }
        return this;
    }

    /**
     * Get boolean value for named settings key
     *
     * @param name name (String) the key
     * @return value
     */
    public boolean boolForKey(String name) {
        boolean result = false;
        Object value = dict.get(name);
        try {
            // Only "YES" or "TRUE", in any case, read as true. Anything else, or a missing key, is
            // false.
            if (value != null)
                result = value instanceof Boolean ? (Boolean) value :
                        (value.toString().equalsIgnoreCase("YES") || value.toString().equalsIgnoreCase("TRUE"));
        } catch (Exception ignored) {}

        return result;
    }

    /**
     * Get string value for named settings key
     *
     * @param name name (String) the key
     * @return value
     */
    public String get(String name) {
        return get(name, null);
    }

    /**
     * Get string value for named settings key
     *
     * @param name name (String) the key
     * @param dflt default (String, nullable)
     * @return value
     */
    public String get(String name, String dflt) {
        Object value = dict.get(name);
        // Non-string values are returned as their toString text.
        return value != null ? value.toString() : dflt;
    }

    /**
     * Set string value for named settings key
     *
     * @param name  name (String) the key
     * @param value value (String)
     * @return settings
     */
    public TBObjectSettings put(String name, String value) {
        storeIfChanged(name, value);

        return this;
    }

    /**
     * Set object value for named settings key
     *
     * @param name  name (String) the key
     * @param value value (Object)
     * @return settings
     */
    public TBObjectSettings put(String name, Object value) {
        // The value's toString text is stored, not the object.
        storeIfChanged(name, value != null ? value.toString() : null);

        return this;
    }

    /**
     * Get all registered names
     *
     * @return the all names
     */
    public List<String> allKeys() {
        List<String> keys = new ArrayList<String>();
        // Returns a copy, so changing the list does not change the settings.
        keys.addAll(dict.keySet());
        return keys;
    }

    /**
     * Test to see if the key has been set.
     *
     * @param key the key
     * @return true if a value is stored for the key
     */
    public boolean containsKey(String key) {
        // True even when the stored value is null.
        return dict.containsKey(key);
    }

    public TBObjectSettings put(ContentValues values) {
        // Each value goes through put(String, Object), so it is stored as text and a null value
        // keeps the key.
        for(Map.Entry<String, Object> pair : values.valueSet())
            put(pair.getKey(), pair.getValue());
        return this;
    }
}
