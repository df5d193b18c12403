/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.ExtensionUtils of the Sony
 * SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;

public final class ExtensionUtils {

    private ExtensionUtils() {
    }

    /** An android.resource uri for a resource of this app, as host apps read icons. */
    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
    }
}
