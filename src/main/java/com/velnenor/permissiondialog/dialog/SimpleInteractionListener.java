package com.velnenor.permissiondialog.dialog;

/**
 * An {@link InteractionListener} that does nothing, to override only the choices of interest.
 */
public class SimpleInteractionListener implements InteractionListener {

    @Override
    public void onPermissionOkClicked(String... permissions) {
    }

    @Override
    public void onContinueToAppInfo(String... permissions) {
    }

    @Override
    public void onCancelled() {
    }
}
