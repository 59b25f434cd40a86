/*
 * Writes error messages to the Android log only when BuildConfig.DEBUG is true, so release builds
 * print nothing.
 */
package com.raltaria.shitousdk.utils;

import android.util.Log;

import com.raltaria.shitousdk.BuildConfig;

public final class LogUtils {

    /**
     * Logs an error only in debug builds.
     */
    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }
}
