package com.velnenor.permissiondialog.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissiondialog.sonymobile.com.permissiondialog.R;

/**
 * Checks runtime permissions and names them for the permission dialogs.
 */
public class PermissionHelper {

    /**
     * Group label and description of the permissions the app asks for, by permission.
     */
    private static final Map<String, int[]> PERMISSION_GROUPS = new HashMap<>();

    static {
        int[] location = {R.string.permissiondialog_group_location,
                R.string.permissiondialog_group_location_description};
        int[] phone = {R.string.permissiondialog_group_phone,
                R.string.permissiondialog_group_phone_description};
        int[] sms = {R.string.permissiondialog_group_sms,
                R.string.permissiondialog_group_sms_description};
        int[] storage = {R.string.permissiondialog_group_storage,
                R.string.permissiondialog_group_storage_description};
        PERMISSION_GROUPS.put(Manifest.permission.ACCESS_FINE_LOCATION, location);
        PERMISSION_GROUPS.put(Manifest.permission.ACCESS_COARSE_LOCATION, location);
        PERMISSION_GROUPS.put(Manifest.permission.READ_PHONE_STATE, phone);
        PERMISSION_GROUPS.put(Manifest.permission.CALL_PHONE, phone);
        PERMISSION_GROUPS.put(Manifest.permission.SEND_SMS, sms);
        PERMISSION_GROUPS.put(Manifest.permission.READ_SMS, sms);
        PERMISSION_GROUPS.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage);
        PERMISSION_GROUPS.put(Manifest.permission.READ_EXTERNAL_STORAGE, storage);
    }

    private final Context mContext;

    public PermissionHelper(Context context) {
        mContext = context;
    }

    /**
     * @return true when permissions are asked at run time (API 23 and above).
     */
    public static boolean isApi23OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAllPermissionsGranted(String... permissions) {
        return getDeniedPermissions(permissions).length == 0;
    }

    /**
     * @return the given permissions that are not granted, in the given order.
     */
    public String[] getDeniedPermissions(String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[denied.size()]);
    }

    /**
     * @return the given permissions for which an explanation should be shown before asking, that
     *         is those the user has denied before.
     */
    public String[] filterShowRationalePermissions(Activity activity, String... permissions) {
        List<String> rationale = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                rationale.add(permission);
            }
        }
        return rationale.toArray(new String[rationale.size()]);
    }

    /**
     * @return an intent that opens the system settings screen of the given application.
     */
    public Intent createSettingAppInfoViewIntent(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
    }

    /**
     * @return the display name of the group of the permission, e.g. "Location" for both location
     *         permissions; the permission name when it has no known group.
     */
    public String getDisplayPermissionGroupName(String permission) {
        int[] group = PERMISSION_GROUPS.get(permission);
        if (group != null) {
            return mContext.getString(group[0]);
        }
        PackageManager pm = mContext.getPackageManager();
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            if (info.group != null) {
                PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(info.group, 0);
                return groupInfo.loadLabel(pm).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the permission name below.
        }
        return permission;
    }

    /**
     * @return what the permission allows; empty when it is not known.
     */
    public String getPermissionDescription(String permission) {
        int[] group = PERMISSION_GROUPS.get(permission);
        if (group != null) {
            return mContext.getString(group[1]);
        }
        PackageManager pm = mContext.getPackageManager();
        try {
            CharSequence description = pm.getPermissionInfo(permission, 0).loadDescription(pm);
            if (description != null) {
                return description.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty description below.
        }
        return "";
    }
}
