/*
 * Wrappers over android.util.Log that write only when BuildConfig.LOGGING_ENABLED is true; with it
 * false, every call does nothing. Callers still evaluate their arguments, such as String.format
 * and urlEncode.
 */
package com.rennelix.gripper.helper;

import android.util.Log;

import com.rennelix.gripper.BuildConfig;

public class LogHelper {

    public static void LOGD(String TAG, String message) {
        if (BuildConfig.LOGGING_ENABLED)
            Log.d(TAG, message);
    }

    public static void LOGI(String TAG, String message) {
        if (BuildConfig.LOGGING_ENABLED)
            Log.i(TAG, message);
    }

    public static void LOGW(String TAG, String message) {
        if (BuildConfig.LOGGING_ENABLED)
            Log.w(TAG, message);
    }

    public static void LOGE(String TAG, String message, Throwable e) {
        if (BuildConfig.LOGGING_ENABLED)
            Log.e(TAG, message, e);
    }
}
