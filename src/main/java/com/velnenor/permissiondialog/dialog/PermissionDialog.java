package com.velnenor.permissiondialog.dialog;

/**
 * The kinds of permission dialog {@link PermissionDialogFactory} builds.
 */
public final class PermissionDialog {

    public enum Type {
        /** Explains the permissions before they are requested. */
        ASK_PERMISSION,
        /** Tells that the permissions were denied and offers the app settings. */
        CONTINUE
    }

    private PermissionDialog() {
    }
}
