/*
 * Writes debug messages to Logcat under the fixed tag SharedSpace.
 */
package com.renvevan.sharedspaceapp.net;

import android.util.Log;

public class LoggerUtil {

    private static final String TAG = "SharedSpace";

    public static void printGeneralLog(String msg) {
        Log.d(TAG, msg);
    }
}
