/*
 * Builds an HTTP request from a method code, URL, headers, and form parameters or a raw body. It
 * sends the request on a background AsyncTask and reports the decoded response text or an error
 * message through one of two callbacks on the main thread. Configuration must be done before send.
 * send settles the final URL or body and its Content-Length, then the task reads those shared
 * fields and stores the response code, type, body and exception on the instance for the getters.
 * Any status outside 2xx is reported as an error, and a timeout as "timeout".
 */
package com.prinonix.beaconlib;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple HTTP Request class that supports Request and Response Headers, Post parameters and body.
 */
public class TBHttpRequest {

    /**
     * These codes index methodNames, and methodName sends any code outside 0 to 7 as GET.
     */
    public interface Method {
        int GET=0;
        int POST=1;
        int PUT=2;
        int DELETE=3;
        int HEAD=4;
        int OPTIONS=5;
        int TRACE=6;
        int PATCH=7;
    }

    private String url;
    private int method;
    private static final String[] methodNames = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH" };
    Map<String, String> headerParams = null;      // Extra HTTP headers
    Map<String, String> formParameters = null;      // Named form parameters: the query of a GET or HEAD, else the body
    private String requestBody = null;                 // For POST, PUT, PATCH (maybe other) request specify body
    private String paramsEncoding = "UTF-8";

    /**
     * Applied separately to connecting and to reading; setTimeout sets it in seconds.
     */
    private int timeoutMillis = 10000;
    private int responseCode = 0;
    private String responseBody = null;
    private String responseCharset = "UTF-8";
    private String responseType = null;
    /**
     * Protected so TBJsonRequest can record JSON parse failures here too.
     */
    protected Exception responseException = null;

    public TBHttpRequest(int method, String url) {
        this.url = url;
        this.method = method;
        headerParams = new HashMap<>();
        // Every request starts with a header literally named "charset" carrying the parameter
        // encoding.
        headerParams.put("charset", paramsEncoding);
    }

    public void putHeader(String name, String value) {
        headerParams.put(name, value);
    }

    public void setAuth(String username, String password) {
        String auth = username + ":" + password;
        // NO_WRAP keeps the Base64 text on one line, as a header value needs; getBytes uses the
        // platform default charset.
        auth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        headerParams.put("Authorization", auth);
    }

    public void putParam(String name, String value) {
        if (formParameters == null)
            formParameters = new HashMap<>();
        formParameters.put(name, value);
    }

    public void setRequestBody(String body) {
        // Only GET is refused; every other method, HEAD included, accepts a body.
        if (method == Method.GET)
            throw new RuntimeException("Attempt to set body for GET request", null);
        requestBody = body;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setTimeout(int seconds) {
        // For example, 5 seconds gives 5000 ms for connecting and 5000 ms for each read.
        timeoutMillis = seconds * 1000;
    }

    public int getResponseCode() { return responseCode; }
    public String getResponseType() { return responseType; }
    public String getResponseBody() { return responseBody; }
    public Exception getException() { return responseException; }

    private String methodName() { return (method >= 0 && method < methodNames.length) ? methodNames[method] : "GET"; }

    public void send(final Callback<String> success, final Callback<String> error) {
        String uri = url;
        if (method == Method.GET || method == Method.HEAD) {
            if (formParameters != null)
                uri += (url.contains("?") ? "&" : "?") + encodeParams(formParameters);
        } else {
            // Parameters become the body only when no explicit body was set. The result is stored
            // in requestBody, so a second send reuses it and later putParam calls no longer change
            // it.
            if (requestBody == null) {
                requestBody = formParameters != null ? encodeParams(formParameters) : "";
                if (!headerParams.containsKey("Content-Type"))
                    headerParams.put("Content-Type", "application/x-www-form-urlencoded");
            }
            // Content-Length counts encoded bytes, not characters: a body "é" is one char but two
            // bytes in UTF-8.
            headerParams.put("Content-Length", Integer.toString(requestBody.getBytes(Charset.forName(paramsEncoding)).length));
        }
        // The task runs the request off the main thread and returns either the body String or the
        // caught exception, and onPostExecute picks the callback by that result's type.
        new AsyncTask<String, Void, Object>() {

            @Override
            protected Object doInBackground(String... params) {
                Object o = null;
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    for (String key : headerParams.keySet())
                        connection.setRequestProperty(key, headerParams.get(key));
                    connection.setConnectTimeout(timeoutMillis);
                    connection.setReadTimeout(timeoutMillis);
                    connection.setRequestMethod(methodName());
                    if (requestBody != null) {
                        connection.setDoOutput(true);
                        // The body is streamed with the byte length sent as Content-Length.
                        connection.setFixedLengthStreamingMode(Integer.parseInt(headerParams.get("Content-Length")));
                        OutputStream os = connection.getOutputStream();
                        OutputStreamWriter out = new OutputStreamWriter(os, paramsEncoding);
                        out.write(requestBody);
                        out.close();
                    }

                    responseCode = connection.getResponseCode();
                    // Without a charset in the content type the body is read as UTF-8.
                    responseCharset = "utf-8";
                    // Get the MIME type and encoding
                    responseType = connection.getContentType();
                    // The Content-Type is split at "charset=": "application/json; charset=utf-8"
                    // gives charset "utf-8" and responseType "application/json; " with its
                    // separator kept.
                    String csMark = "charset=";
                    int index = responseType != null ? responseType.indexOf(csMark) : -1;
                    if (index != -1) {
                        responseCharset = responseType.substring(index + csMark.length());
                        responseType = responseType.substring(0, index);
                    }
                    try {
                        // The body is read in 64-byte chunks into a growing buffer, then decoded
                        // with the charset taken from the header.
                        InputStream in = new BufferedInputStream(connection.getInputStream());
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(50);
                        byte[] data = new byte[64];
                        int current;
                        while ((current = in.read(data, 0, data.length)) != -1)
                            buffer.write(data, 0, current);
                        in.close();
                        responseBody = new String(buffer.toByteArray(), responseCharset);
                    } catch (Exception e) {
                        responseBody = "";
                        // A 2xx body that could not be read or decoded is an error, not an empty
                        // success.
                        if (responseCode >= 200 && responseCode < 300) throw e;
                    }
                    // A non-2xx status becomes an IOException carrying the server's reason phrase,
                    // so the error callback gets that phrase while whatever body was read stays in
                    // responseBody.
                    if (responseCode < 200 || responseCode >= 300)
                        throw new IOException(connection.getResponseMessage());
                    o = responseBody;
                } catch (IOException e) {
                    responseException = e;
                    o = e;
                }
                return o;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof SocketTimeoutException)
                    error.run("timeout");
                else {
                    if (result instanceof Exception) {
                        Exception ex = (Exception) result;
                        // When the exception has no message, its toString is used instead.
                        String m = ex.getMessage();
                        if (m == null)
                            m = ex.toString();
                        error.run(m != null ? m : "unknown exception");
                    } else
                        success.run((String) result);
                }
            }
        }.execute(uri);
    }

    /**
     * Joins form-encoded key=value pairs with "&", so {"a b": "c&d"} gives "a+b=c%26d". Pair order
     * follows HashMap iteration and is not fixed.
     */
    protected String encodeParams(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encodedParams.length() > 0)
                    encodedParams.append("&");
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }


    /**
     * Uses the same form encoding as encodeParams but is fixed to UTF-8, so spaces become "+".
     */
    public static String URLEncodedString(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: utf-8", e);

        }
    }
}
