/*
 * Sends an optional JSONObject as the body through TBHttpRequest.send and parses the successful
 * response text into a JSONObject for the success callback. Text that is not a JSON object goes to
 * the error callback, and the JSONException is kept for getException.
 */
package com.prinonix.beaconlib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Request that sends a JSON body and parses the response as a JSON object.
 */
public class TBJsonRequest extends TBHttpRequest {

    private JSONObject responseObject = null;

    TBJsonRequest(int method, String url) {
        super(method, url);
    }

    public void send(final JSONObject json, final Callback<JSONObject> success, final Callback<String> error) {
        if (json != null) {
            putHeader("Content-Type", "application/json");
            // A JSON body needs a method other than GET, since setRequestBody throws for GET.
            setRequestBody(json.toString());
        }
        super.send(new Callback<String>() {
            @Override
            public void run(String response) {
                try {
                    responseObject = new JSONObject(response.trim());
                    success.run(responseObject);
                } catch (JSONException e) {
                    responseException = e;
                    error.run(e.getMessage());
                }
            }
        }, error);
    }
}
