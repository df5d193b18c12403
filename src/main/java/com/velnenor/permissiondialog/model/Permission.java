package com.velnenor.permissiondialog.model;

/**
 * A permission as the permission dialogs show it: the name of its group and what it allows.
 */
public class Permission {

    private final String mPermission;

    private final String mPermissionGroup;

    private final String mDescription;

    /**
     * @param permission the permission name, e.g. android.permission.SEND_SMS.
     * @param permissionGroup the display name of its group.
     * @param description what the permission allows.
     */
    public Permission(String permission, String permissionGroup, String description) {
        mPermission = permission;
        mPermissionGroup = permissionGroup;
        mDescription = description;
    }

    public String getPermission() {
        return mPermission;
    }

    public String getPermissionGroup() {
        return mPermissionGroup;
    }

    public String getDescription() {
        return mDescription;
    }
}
