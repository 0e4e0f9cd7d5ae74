/*
 * Parses a delimited name-value string, by default "name:value;name:value", into a map and offers
 * typed lookups.
 */
package com.prinonix.beaconlib;

import java.util.HashMap;
import java.util.Map;

public class TBActionParameters {

	public Map<String, String> parameters = new HashMap<String, String>();
	
	public TBActionParameters(String params) {
		this(params, ";", ":");
	}
	
	public TBActionParameters(String params, String partsSepChar, String equalsSepChar) {

		if (params != null) {
			// The parts separator is a regular expression for split, while the equals separator is
			// matched literally. Only entries with a non-empty name before the first equals
			// separator are kept: "a:1;:x;b;c:x:y" gives a=1 and c=x:y.
			String[] parms = params.split(partsSepChar);
			for (String p : parms) {
				int sep = p.indexOf(equalsSepChar);
				if (sep > 0) {
					String name = p.substring(0, sep);
					String value = p.substring(sep + 1);
					parameters.put(name, value);
				}
			}
		}
	}
	
	/**
	 * Returns 0 for a missing or non-numeric value.
	 */
	public int getInt(String name) {
		String value = parameters.get(name);
		if (value != null) {
			try {
				return Integer.valueOf(value);
			} catch (NumberFormatException nfe) {
				// ignore
			}
		}
		return 0;
	}
	
	public String get(String name, String dflt) {
		String value = parameters.get(name);
		if (value == null)
			value = dflt;
		return value;
	}
	
	public String get(String name) {
		return parameters.get(name);
	}
}
