/*
 * Builds the two kinds of permission dialog as platform AlertDialogs and returns them unshown. The
 * ask dialog has only an OK button, and the continue dialog has a continue button and a cancel
 * button. Each dialog uses a PermissionDialogView as its content, filled with the given
 * permissions, and a title formatted with the application name. Button clicks turn the same
 * permissions into a string array through PermissionFactory and pass it to the
 * InteractionListener.
 */
package com.velnenor.permissiondialog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velnenor.permissiondialog.factory.PermissionFactory;
import com.velnenor.permissiondialog.model.Permission;
import com.velnenor.permissiondialog.util.AppUtils;

import java.text.MessageFormat;

import permissiondialog.sonymobile.com.permissiondialog.R;

/**
 * Factory for creating and configuring Permission dialogs
 */
public class PermissionDialogFactory {

    private final Context mContext;

    /**
     * Created once per factory and used only inside the click handlers, so the conversion happens
     * when a button is pressed, not when the dialog is built.
     */
    private PermissionFactory mPermissionFactory;

    public PermissionDialogFactory(final Context context) {
        mContext = context;
        mPermissionFactory = new PermissionFactory(context);
    }

    /**
     * The permissions array is captured by the click handler, so the values shown in the view and
     * the values reported on OK come from the same array.
     */
    public Dialog buildAskPermissionDialog(final InteractionListener listener,
            final Permission... permissions) {
        final PermissionDialog.Type type = PermissionDialog.Type.ASK_PERMISSION;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        final PermissionDialogView contentView = new PermissionDialogView(mContext, type);
        contentView.setDisplayedPermissions(permissions);

        alertDialogBuilder.setTitle(getDialogTitle(type));
        alertDialogBuilder.setView(contentView);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is optional here, so with null the OK button only closes
                        // the dialog.
                        if (listener != null) {
                            listener.onPermissionOkClicked(
                                    mPermissionFactory.toPermissionStringArray(permissions));
                        }
                    }
                });

        return alertDialogBuilder.create();
    }

    /**
     * Unlike the ask dialog, neither handler checks for null, so this dialog needs a non-null
     * listener or a button press throws.
     */
    public Dialog buildContinueDialog(final InteractionListener listener,
            final Permission... permissions) {
        final PermissionDialog.Type type = PermissionDialog.Type.CONTINUE;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        final PermissionDialogView contentView = new PermissionDialogView(mContext, type);
        contentView.setDisplayedPermissions(permissions);

        alertDialogBuilder.setTitle(getDialogTitle(type));
        alertDialogBuilder.setView(contentView);
        alertDialogBuilder.setPositiveButton(
                R.string.runtimepermission_strings_somc_dialog2_continue_btn_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onContinueToAppInfo(
                                mPermissionFactory.toPermissionStringArray(permissions));
                    }
                });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelled();
                    }
                });
        return alertDialogBuilder.create();
    }

    /**
     * ASK_PERMISSION selects the first title resource and every other type, including CONTINUE,
     * selects the second. MessageFormat puts the app name in place of {0}, so a resource such as
     * "Allow {0}?" with the name "Notes" gives "Allow Notes?". A single quote in the resource must
     * be doubled, or MessageFormat treats it as a quoting mark.
     */
    private String getDialogTitle(PermissionDialog.Type type) {
        int titleResId;

        // Calling equals on the constant means a null type falls through to the second title
        // instead of throwing.
        if (PermissionDialog.Type.ASK_PERMISSION.equals(type)) {
            titleResId = R.string.runtimepermission_strings_somc_dialog1_title_txt;
        } else {
            titleResId = R.string.runtimepermission_strings_somc_dialog2_title_txt;
        }
        final String name = AppUtils.getApplicationName(mContext);

        return MessageFormat.format(mContext.getString(titleResId), name);
    }

}
