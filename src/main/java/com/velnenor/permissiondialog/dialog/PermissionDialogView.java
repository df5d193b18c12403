/*
 * Content view of a permission dialog, built in its constructor by inflating the dialog layout
 * into itself. It fills the top text and, for CONTINUE only, the bottom text with the app name.
 * setDisplayedPermissions then fills a container with one row per permission, and each call
 * replaces the earlier rows.
 */
package com.velnenor.permissiondialog.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.permissiondialog.model.Permission;
import com.velnenor.permissiondialog.util.AppUtils;

import java.text.MessageFormat;

import permissiondialog.sonymobile.com.permissiondialog.R;

/**
 * This class represent the content view of a permission dialog
 */
class PermissionDialogView extends RelativeLayout {
    private LinearLayout mPermissionContainer;
    /**
     * The constructor always replaces this default, and a null type there throws in
     * setupDialogInfo, which calls equals on it.
     */
    private PermissionDialog.Type mType = PermissionDialog.Type.ASK_PERMISSION;
    private TextView mTopText;
    private TextView mBottomText;

    public PermissionDialogView(Context context, final PermissionDialog.Type type) {
        super(context);
        mType = type;
        initialize();
    }

    private void initialize() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With a non-null root the inflater attaches the layout to this view and returns this
        // view, so the padding below applies to the whole dialog content.
        View view = inflater.inflate(R.layout.permission_dialog, this);
        // This converts 10dp to pixels: density 2.0 gives 20px, and density 1.5 gives 15px after
        // the int cast truncates.
        final int padding = (int) (10.0f * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        mPermissionContainer = (LinearLayout) view.findViewById(R.id.permission_container);
        mTopText = (TextView) view.findViewById(R.id.dialog_body_1);
        mBottomText = (TextView) view.findViewById(R.id.dialog_body_2);
        // This must run after the text views are looked up, or setting their text fails.
        setupDialogInfo();
    }

    private void setupDialogInfo() {
        String appName = AppUtils.getApplicationName(getContext());

        String topBody;

        if (mType.equals(PermissionDialog.Type.ASK_PERMISSION)) {
            topBody = getContext().getString(
                    R.string.runtimepermission_strings_somc_dialog1_body1_txt);
        } else {
            topBody = getContext().getString(
                    R.string.runtimepermission_strings_somc_dialog2_body1_txt);
        }
        mTopText.setText(MessageFormat.format(topBody, appName));

        // For ASK_PERMISSION the bottom text keeps the visibility and text set in the layout.
        if (mType.equals(PermissionDialog.Type.CONTINUE)) {
            String bottomBody = getContext().getString(
                    R.string.runtimepermission_strings_somc_dialog2_body2_txt);
            mBottomText.setText(MessageFormat.format(bottomBody, appName));
            mBottomText.setVisibility(VISIBLE);
        }
    }

    public void setDisplayedPermissions(Permission... permissions) {
        // Clearing the container first lets the method be called again without piling up duplicate
        // rows.
        mPermissionContainer.removeAllViews();
        for (Permission permission : permissions) {
            // With a non-null root, View.inflate attaches the row to that new LinearLayout and
            // returns it, so each permission is added wrapped in its own LinearLayout.
            final View permissionView = View.inflate(getContext(),
                    R.layout.permission_list_item, new LinearLayout(getContext()));
            PermissionViewHolder holder = new PermissionViewHolder(permissionView);
            holder.mPermissionName.setText(permission.getPermissionGroup());
            holder.mRationaleText.setText(permission.getDescription());
            mPermissionContainer.addView(permissionView);
        }
    }

    /**
     * This looks up a row's name and rationale views once; findViewById searches descendants, so
     * it works on the wrapper returned above.
     */
    static class PermissionViewHolder {
        TextView mPermissionName;
        TextView mRationaleText;

        public PermissionViewHolder(final View view) {
            mPermissionName = (TextView) view.findViewById(R.id.permission_name);
            mRationaleText = (TextView) view.findViewById(R.id.permission_rationale);
        }

    }

}
