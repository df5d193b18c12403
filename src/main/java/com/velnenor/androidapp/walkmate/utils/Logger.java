package com.velnenor.androidapp.walkmate.utils;

import android.util.Log;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * Thin wrapper over {@link Log} used across the app. Debug and info messages are written only
 * when the app is built debuggable (see {@link #isDebugOn()}); warnings are always written.
 * The one-argument forms log under {@link #TAG}.
 */
public final class Logger {

    /**
     * Tag used when the caller does not give one.
     */
    public static final String TAG = "WalkMate";

    private Logger() {
    }

    /**
     * @return true when the application carries the debuggable flag of its manifest, as read by
     *         ApplicationData when the app starts. Debug-only menu items depend on it.
     */
    public static boolean isDebugOn() {
        return ApplicationData.isDebuggable();
    }

    public static void LOGD(String message) {
        LOGD(TAG, message);
    }

    public static void LOGD(String tag, String message) {
        if (isDebugOn()) {
            // Log rejects a null message, and callers pass exception messages that may be null.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void LOGI(String message) {
        LOGI(TAG, message);
    }

    public static void LOGI(String tag, String message) {
        if (isDebugOn()) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void LOGW(String message) {
        LOGW(TAG, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
