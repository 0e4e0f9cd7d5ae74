package com.prinonix.beaconlib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a helper for parsing query URI's.
 * Once parsed, the URI query parameters are available in the parameters map.
 */
public class TBWebViewQuery {
	/**
	 * Split on the first colon only, so "app:open?a=1&b=2" gives scheme "app", command "open",
	 * parameters a=1 and b=2.
	 */
	public String scheme = "";
	public String command = "";
	public Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Create instance by parsing URI
	 */
    public TBWebViewQuery(String urlString) {
        // Each key and value is decoded after splitting, so an encoded '&', '=' or '?' inside a
        // value stays part of it.
        String s;
        String[] delimited;
        int index;

        index = urlString.indexOf(":");
        if(index != -1) {
            scheme = urlString.substring(0, index);
            s = urlString.substring(index+1);
        } else {
            s = urlString;
        }

        // Without a '?' the command stays "" and the whole remainder is parsed as parameters.
        index = s.indexOf("?");
        if(index != -1) {
            command = s.substring(0, index);
            s = s.substring(index + 1);
        }

        delimited = s.split("&");
        for(String item : delimited) {
            String[] parm = item.split("=");
            // Items other than one key and one value are dropped: "flag", "a=" and "x=1=2" are all
            // skipped.
            if(parm.length == 2) {
                try {
                    parameters.put(URLDecoder.decode(parm[0], "UTF-8"), URLDecoder.decode(parm[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    parameters.put(parm[0], parm[1]);
                }
            }
        }
    }

}
