package com.prinonix.beaconlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TBSettings
{
    SharedPreferences prefs;
    private static String TBSettingsFile = "TBBeaconSettings";

    public TBSettings(Context ctx)
    {
        prefs = ctx.getSharedPreferences(TBSettingsFile, Context.MODE_PRIVATE);
    }

    public void saveToFile()
    {
        // Commits an empty edit. commit() writes synchronously on the calling thread, unlike the
        // apply() used by the setters.
        prefs.edit().commit();
    }

    // Get the string set for the given key
    public Set<String> getStringSet(String key, Set<String> dflt)
    {
        Set<String> stored = prefs.getStringSet(key, null);
        // The set returned by SharedPreferences must not be modified, so a copy is returned; dflt
        // is returned as given.
        return (stored != null) ? new HashSet<>(stored) : dflt;
    }

    // Store the string set with the given key
    public TBSettings putStringSet(String key, Set<String> strings)
    {
        prefs.edit().putStringSet(key, strings).apply();
        return this;
    }

    public TBSettings addToSet(String key, String string)
    {
        // Relies on getStringSet returning a copy, so the stored set is never changed in place
        // before being written back.
        Set<String> set = getStringSet(key, new HashSet<String>());
        set.add(string);
        return putStringSet(key, set);
    }

    // Return an int from the setting with the given key
    public int intForKey(String key)
    {
        // Reads through longForKey so that values stored as int, long or numeric string all work;
        // a long outside int range is truncated by the cast.
        return (int)longForKey(key, 0);
    }

    public int intForKey(String key, int dflt)
    {
        return (int)longForKey(key, dflt);
    }

    // Set the given int for the given key
    public TBSettings setIntForKey(String key, int setting)
    {
        prefs.edit().putInt(key, setting).apply();
        return this;
    }

    // Get the long value for the given key
    public long longForKey(String key)
    {
        return longForKey(key,0);
    }

    // Get the long value for the given key
    public long longForKey(String key, long dflt)
    {
        // getAll is used instead of getLong so that a value stored as another type does not throw
        // ClassCastException. An Integer 5 parses from "5", while a float or boolean falls back to
        // dflt.
        Map<String, ?> m = prefs.getAll();
        Object o = m.get(key);
        if (o != null) {
            if (o instanceof Long)
                dflt = (Long)o;
            else {
                try {
                    dflt = Long.parseLong(o.toString());
                } catch (NumberFormatException ex) {
                }
            }
        }
        return dflt;
    }

    // Set the given long for the given key
    public TBSettings setLongForKey(String key, long setting)
    {
        prefs.edit().putLong(key, setting).apply();
        return this;
    }

    // Get the double value for the given key
    public double doubleForKey(String key, double dflt)
    {
        Map<String, ?> m = prefs.getAll();
        Object o = m.get(key);
        if (o != null) {
            // Doubles are stored as floats, so a value comes back with float precision: 0.1 reads
            // back as 0.10000000149011612.
            if (o instanceof Float)
                dflt = ((Float)o).floatValue();
            else {
                try {
                    dflt = Float.parseFloat(o.toString());
                } catch (NumberFormatException ex) {
                }
            }
        }
        return dflt;
    }

    public TBSettings setDoubleForKey(String key, double setting)
    {
        prefs.edit().putFloat(key, (float) setting).apply();
        return this;
    }

    // Set the given bool for the given key
    public TBSettings setBoolForKey(String key, boolean setting)
    {
        prefs.edit().putBoolean(key, setting).apply();
        return this;
    }

    // Return the boolean setting for the given key
    public boolean boolForKey(String key)
    {
        // getBoolean throws ClassCastException if the key holds a non-boolean value.
        return prefs.getBoolean(key, false);
    }

    // Return the string setting for the given key
    public String get(String key)
    {
        return get(key, null);
    }

    // Return the string setting for the given key, or the dflt value
    public String get(String key, String dflt)
    {
        return prefs.getString(key, dflt);
    }

    // Put a string setting for the given key
    public TBSettings put(String key, String setting)
    {
        prefs.edit().putString(key, setting).apply();
        return this;
    }

    // Return all of the setting keys
    public List<String> allKeys()
    {
        List<String> keys = new ArrayList<String>();
        Map<String, ?> all = prefs.getAll();
        keys.addAll(all.keySet());
        return keys;
    }

    public boolean containsKey(String key)
    {
        return prefs.contains(key);
    }

    // Put all of the keys in a bundle into the settings
    public TBSettings put(Bundle values)
    {
        // Each value is written with its own apply(). A Float goes through setDoubleForKey, and
        // types not listed are stored as their toString() text; a null value removes the key.
        for (String key : values.keySet())
        {
            Object o = values.get(key);
            if (o instanceof Integer) {
                setIntForKey(key, (Integer)o);
            } else if (o instanceof Long) {
                setLongForKey(key, (Long)o);
            } else if (o instanceof  Double) {
                setDoubleForKey(key, (Double)o);
            } else if (o instanceof Float) {
                setDoubleForKey(key, ((Float)o).floatValue());
            } else if (o instanceof Boolean) {
                setBoolForKey(key, (Boolean)o);
            } else {
                put(key, o != null ? o.toString() : null);
            }
        }
        return this;
    }
}
