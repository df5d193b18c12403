package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;

/**
 * The permission checks of the permission dialog library, under the app's utils package.
 */
public class PermissionHelper extends com.velnenor.permissiondialog.manager.PermissionHelper {

    public PermissionHelper(Context context) {
        super(context);
    }
}
