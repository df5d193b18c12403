package com.velnenor.permissiondialog.util;

import android.content.Context;

/**
 * Application helpers for the permission dialogs.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * @return the label of the application, as the launcher shows it.
     */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
