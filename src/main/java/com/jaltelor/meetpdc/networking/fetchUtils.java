/*
 * Builds a GET HttpURLConnection for a path on one of two base addresses, adds optional query
 * parameters and copies caller headers, but does not connect or read. fetchOnline uses a fixed
 * HTTPS base and sets the authorization header whenever it gets that far. fetchWebappOnline reads
 * its base from a system property and sets the token only when that base is HTTPS. Both catch any
 * exception, log it and return the connection as it stood, so a URL that could not be built or
 * opened gives null.
 */
package com.jaltelor.meetpdc.networking;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class fetchUtils {

    /**
     * The query is built by hand with h first: h="x", s="y" gives path?h=x&s=y, h=null, s="y"
     * gives path?s=y, and both null leave the path bare. Values are appended as given, with no URL
     * encoding.
     */
    public static HttpURLConnection fetchOnline(String path, String authorizationToken, String h, Map<String, String> headers, String s) {
        HttpURLConnection urlConnection = null;
        try {
            String serverBase = "https://delivery.api-portal.example";

            String urlStr = serverBase + path;
            if (h != null) {
                urlStr += "?h=" + h;
                if (s != null) {
                    urlStr += "&s=" + s;
                }
            } else {
                if (s != null) {
                    urlStr += "?s=" + s;
                }
            }

            URL url = new URL(urlStr);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("authorization", authorizationToken);

            if (headers != null) {
                // The key match is case-sensitive, so only the lowercase spellings are dropped; a
                // key written "Host" or "Referer" would be copied onto the request.
                for (String headerKey : headers.keySet()) {
                    // Referer, host and authorization headers are not forwarded
                    if (!headerKey.equals("referer") &&
                            !headerKey.equals("host") &&
                            !headerKey.equals("authorization")) {
                        urlConnection.setRequestProperty(headerKey, headers.get(headerKey));
                    }
                }
            }

        } catch (Exception e) {
            Log.d("SwA", "Error in delivery request");
            Log.d("SwA", e.toString());
        }

        // A failure after openConnection still returns the partly configured connection; a failure
        // before it returns null.
        return urlConnection;
    }

    public static HttpURLConnection fetchWebappOnline(String path, String authorizationToken, String h, Map<String, String> headers) {
        HttpURLConnection urlConnection = null;
        try {
            // The port is used only in the default address; a property value replaces the whole
            // base, including its scheme and port.
            int serverPort = 3000;
            // The development server's address is a setting whose default is the office machine
            String serverBase = System.getProperty("webapp.dev.server", "http://10.0.0.235" + ":" + serverPort);

            // Only h is supported here, so the result is path?h=x or the bare path.
            String urlStr = serverBase + path;
            if (h != null) {
                urlStr += "?h=" + h;
            }

            URL url = new URL(urlStr);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            // The token is only sent over HTTPS
            if (url.getProtocol().equals("https")) {
                urlConnection.setRequestProperty("authorization", authorizationToken);
            }

            if (headers != null) {
                for (String headerKey : headers.keySet()) {
                    // Referer, host and authorization headers are not forwarded
                    if (!headerKey.equals("referer") &&
                            !headerKey.equals("host") &&
                            !headerKey.equals("authorization")) {
                        urlConnection.setRequestProperty(headerKey, headers.get(headerKey));
                    }
                }
            }

        } catch (Exception e) {
            Log.d("SwA", "Error in delivery request");
            Log.d("SwA", e.toString());
        }

        return urlConnection;
    }
}
