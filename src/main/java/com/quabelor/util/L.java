/*
 * Writes info and error log lines under one fixed tag, so the app's output can be filtered by it.
 */
package com.quabelor.util;

import android.util.Log;

/**
 * Log under the app's tag.
 */
public class L {

    private static final String TAG = "mindate";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
