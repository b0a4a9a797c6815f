/*
 * Writes debug-level Logcat entries under one fixed tag, putting the request, headers and response
 * on separate lines.
 */
package net.garrimex.utils;

import android.util.Log;

public class GarriMexLog {
    private static final String TAG = "GarriMex";

    /**
     * One log entry for one HTTP call.
     */
    public static void json(String title, String requestBody, String headers, String responseBody) {
        Log.d(TAG, title + "\nrequest: " + requestBody + "\nheaders: " + headers + "\nresponse: " + responseBody);
    }
}
