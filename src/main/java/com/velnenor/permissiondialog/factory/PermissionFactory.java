/*
 * Builds the Permission objects the dialogs show from permission names, asking PermissionHelper
 * for each name's group label and description. It also maps Permission arrays back to plain names
 * so a dialog's choice can be passed on. Both conversions keep length and order, so output index i
 * always belongs to input index i.
 */
package com.velnenor.permissiondialog.factory;

import android.content.Context;

import com.velnenor.permissiondialog.manager.PermissionHelper;
import com.velnenor.permissiondialog.model.Permission;

/**
 * Turns permission names into the {@link Permission}s the dialogs show, and back.
 */
public class PermissionFactory {

    /**
     * Built once per factory from the given context, and used for every name lookup.
     */
    private final PermissionHelper mPermissionHelper;

    public PermissionFactory(Context context) {
        mPermissionHelper = new PermissionHelper(context);
    }

    /**
     * Runs two helper lookups per name; a name outside the helper's table falls back to the system
     * label, or else to the name itself with an empty description.
     */
    public Permission[] makePermissionArray(String... permissions) {
        Permission[] result = new Permission[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = new Permission(permissions[i],
                    mPermissionHelper.getDisplayPermissionGroupName(permissions[i]),
                    mPermissionHelper.getPermissionDescription(permissions[i]));
        }
        return result;
    }

    /**
     * An empty argument gives an empty array; each element must be non-null, since its name is
     * read directly.
     */
    public String[] toPermissionStringArray(Permission... permissions) {
        String[] result = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = permissions[i].getPermission();
        }
        return result;
    }
}
