package com.velnenor.permissiondialog.dialog;

/**
 * Receives the choices made in the permission dialogs.
 */
public interface InteractionListener {

    /**
     * OK was pressed in the ask-permission dialog: the permissions may be requested now.
     */
    void onPermissionOkClicked(String... permissions);

    /**
     * Continue was pressed in the continue dialog: the app settings should be opened.
     */
    void onContinueToAppInfo(String... permissions);

    /**
     * The continue dialog was cancelled.
     */
    void onCancelled();
}
