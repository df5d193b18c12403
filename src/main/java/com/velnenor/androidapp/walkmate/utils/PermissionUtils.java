package com.velnenor.androidapp.walkmate.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.permissiondialog.dialog.InteractionListener;
import com.velnenor.permissiondialog.dialog.PermissionDialogFactory;
import com.velnenor.permissiondialog.dialog.SimpleInteractionListener;
import com.velnenor.permissiondialog.factory.PermissionFactory;
import com.velnenor.permissiondialog.manager.PermissionHelper;
import com.velnenor.permissiondialog.model.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for the Permission Utility library.
 */
public class PermissionUtils {

    /**
     * Request code used while requesting permissions related to the outdoor training workout
     */
    public static final int REQUEST_CODE_OUTDOOR_TRAINING = 10;
    /**
     * Request code used while requesting permissions related to the VIVO banner (call)
     */
    public static final int REQUEST_CODE_VIVO_CALL = 20;

    /**
     * Request code used while requesting permissions related to the VIVO SMS Move Minute
     */
    public static final int REQUEST_CODE_VIVO_SMS_MOVE = 30;

    /**
     * Request code used while requesting permissions related to the VIVO SMS Nutrition
     */
    public static final int REQUEST_CODE_VIVO_SMS_NUTRITION = 31;

    /**
     * Request code used while requesting permissions related to the VIVO SMS Health Tip
     */
    public static final int REQUEST_CODE_VIVO_SMS_HEALTH = 32;
    /**
     * Request code used while requesting permissions related to the Backup
     */
    public static final int REQUEST_CODE_BACKUP_SAVE = 40;
    /**
     * Request code used while requesting permissions related to the Backup
     */
    public static final int REQUEST_CODE_BACKUP_LOAD = 41;

    private static final List<String> OUTDOOR_TRAINING_PERMISSIONS = Arrays.asList(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);

    private static final List<String> VIVO_BANNER_PERMISSIONS = Arrays.asList(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE);

    private static final List<String> VIVO_SERVICES_PERMISSIONS = Arrays.asList(
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS);

    private static final List<String> BACKUP_PERMISSIONS = Arrays.asList(
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    public static String[] getOutdoorTrainingPermissions() {
        Object[] objPermissionsRequired = OUTDOOR_TRAINING_PERMISSIONS.toArray();
        // Copies into a new String[] on every call. Callers get the array type the permission APIs
        // take and cannot write into the shared constant lists.
        return Arrays.copyOf(objPermissionsRequired, objPermissionsRequired.length, String[].class);
    }

    public static String[] getVivoBannerPermissions() {
        Object[] objPermissionsRequired = VIVO_BANNER_PERMISSIONS.toArray();
        return Arrays.copyOf(objPermissionsRequired, objPermissionsRequired.length, String[].class);
    }

    public static String[] getVivoServicesPermissions() {
        Object[] objPermissionsRequired = VIVO_SERVICES_PERMISSIONS.toArray();
        return Arrays.copyOf(objPermissionsRequired, objPermissionsRequired.length, String[].class);
    }

    public static String[] getBackupPermissions() {
        Object[] objPermissionsRequired = BACKUP_PERMISSIONS.toArray();
        return Arrays.copyOf(objPermissionsRequired, objPermissionsRequired.length, String[].class);
    }

    public static String[] getPermissionsRequired(int requestCode) {
        // An unknown request code gives an empty array, not null.
        String[] nativePermissions = new String[0];
        switch (requestCode) {
            case REQUEST_CODE_OUTDOOR_TRAINING:
                nativePermissions = getOutdoorTrainingPermissions();
                break;
            case REQUEST_CODE_VIVO_CALL:
                nativePermissions = getVivoBannerPermissions();
                break;
            // All three SMS codes need the same permissions. Keeping separate codes lets the
            // result callback tell the features apart.
            case REQUEST_CODE_VIVO_SMS_HEALTH:
            case REQUEST_CODE_VIVO_SMS_NUTRITION:
            case REQUEST_CODE_VIVO_SMS_MOVE:
                nativePermissions = getVivoServicesPermissions();
                break;
            case REQUEST_CODE_BACKUP_LOAD:
            case REQUEST_CODE_BACKUP_SAVE:
                nativePermissions = getBackupPermissions();
                break;
        }

        return nativePermissions;
    }

    /**
     * Checks the permissions required for the given request code and performs a request of the permissions that need to be asked.
     * This is the method that needs to be called from the Fragment that needs to interact with
     * the result of the granting permissions and also the results of the callback.
     *
     * @param frag        Fragment to make the requests and receive the callback result from them.
     * @param requestCode One of the REQUEST_CODE_* constants of this class
     * @return true if all required permissions are already granted, false otherwise
     */
    public static boolean checkAndRequestRequiredPermissions(Fragment frag, int requestCode) {
        // Returns true without requesting anything when every permission is already granted.
        // Otherwise it starts a request and returns false, so the caller should wait for the
        // permission result callback for this request code.
        PermissionHelper helper = new PermissionHelper(frag.getActivity());
        boolean isAllPermissionGranted = true;

        if (helper.isAllPermissionsGranted(getPermissionsRequired(requestCode))) {
            isAllPermissionGranted = true;
        } else {
            requestDeniedPermissions(frag, requestCode);
            isAllPermissionGranted = false;
        }

        return isAllPermissionGranted;
    }

    /**
     * Same contract as the Fragment overload, but results are delivered to the activity.
     */
    public static boolean checkAndRequestRequiredPermissions(Activity activity, int requestCode) {
        PermissionHelper helper = new PermissionHelper(activity);
        boolean isAllPermissionGranted = true;

        if (helper.isAllPermissionsGranted(getPermissionsRequired(requestCode))) {
            isAllPermissionGranted = true;
        } else {
            requestDeniedPermissions(activity, requestCode);
            isAllPermissionGranted = false;
        }

        return isAllPermissionGranted;
    }

    /**
     * Auxiliar method that performs the logic of request the series of Permissions.
     *
     * @param activity            Activity used to make the requests
     * @param requestCode         One of the REQUEST_CODE_* constants of this class
     * @param interactionListener Implementation of the interaction listener that will be "attached"
     *                            to the Dialog to be displayed
     */
    private static void requestDeniedPermissions(Activity activity, int requestCode, InteractionListener interactionListener) {
        PermissionHelper helper = new PermissionHelper(activity);
        PermissionFactory permissionFactory = new PermissionFactory(activity);
        PermissionDialogFactory permissionDialogFactory = new PermissionDialogFactory(activity);

        String[] deniedPermissions = helper.getDeniedPermissions(getPermissionsRequired(requestCode));
        // Keeps only the first denied permission of each display group for the dialog. If the
        // helper reports coarse and fine location in one group, only coarse location goes on to
        // the dialog, while the system request still asks for every denied permission.
        String[] groupedPermissions = filterPermissionsByGroup(helper, deniedPermissions); //Removes same groups from Permission.

        //Filter to show the Permission Ask dialog if showRationale is true.
        String[] permissionRationalArray = helper.filterShowRationalePermissions(activity, groupedPermissions);
        // If any remaining permission should show a rationale, the library dialog is shown instead
        // of the system request. The permissions are then requested only when the listener's OK
        // click fires.
        if (permissionRationalArray.length > 0) {
            //Show dialog
            Permission[] permissionArray = permissionFactory.makePermissionArray(permissionRationalArray);
            permissionDialogFactory.buildAskPermissionDialog(interactionListener, permissionArray).show();
        } else {
            // Requests are only made on API 23 or above, since runtime permission requests start
            // there. On older platforms this method does nothing.
            if (PermissionHelper.isApi23OrAbove()) {
                activity.requestPermissions(deniedPermissions, requestCode);
            }
        }
    }

    private static void requestDeniedPermissions(Activity activity, int requestCode) {
        requestDeniedPermissions(activity, requestCode, getDefaultInteractionListener(activity, requestCode));
    }

    private static void requestDeniedPermissions(Fragment frag, int requestCode, InteractionListener interactionListener) {
        Activity activity = frag.getActivity();
        PermissionHelper helper = new PermissionHelper(activity);
        PermissionFactory permissionFactory = new PermissionFactory(activity);
        PermissionDialogFactory permissionDialogFactory = new PermissionDialogFactory(activity);

        String[] deniedPermissions = helper.getDeniedPermissions(getPermissionsRequired(requestCode));
        String[] groupedPermissions = filterPermissionsByGroup(helper, deniedPermissions); //Removes same groups from Permission.

        String[] permissionRationalArray = new String[0];
        // A detached fragment has no activity. In that case the rationale check is skipped and the
        // request goes straight to the fragment.
        if (activity != null) {
            //Filter to show the Permission Ask dialog if showRationale is true.
            permissionRationalArray = helper.filterShowRationalePermissions(activity, groupedPermissions);
        }

        if (permissionRationalArray.length > 0) {
            //Show dialog
            Permission[] permissionArray = permissionFactory.makePermissionArray(permissionRationalArray);
            permissionDialogFactory.buildAskPermissionDialog(interactionListener, permissionArray).show();
        } else {
            if (PermissionHelper.isApi23OrAbove()) {
                // Requesting through the fragment sends the result to the fragment's callback
                // rather than the activity's.
                frag.requestPermissions(deniedPermissions, requestCode);
            }
        }
    }

    private static void requestDeniedPermissions(Fragment frag, int requestCode) {
        requestDeniedPermissions(frag, requestCode, getDefaultInteractionListener(frag, requestCode));
    }

    /**
     * The dialog lists only the given permissions that are still denied when it is built.
     */
    public static Dialog getContinueDialog(Context context, InteractionListener interactionListener, String... permissions) {
        PermissionHelper helper = new PermissionHelper(context);
        PermissionFactory permissionFactory = new PermissionFactory(context);
        PermissionDialogFactory permissionDialogFactory = new PermissionDialogFactory(context);

        String[] deniedPermissions = helper.getDeniedPermissions(permissions);
        Permission[] continuePermissions = permissionFactory.makePermissionArray(deniedPermissions);

        //Build dialog
        return permissionDialogFactory.buildContinueDialog(interactionListener, continuePermissions);
    }

    /**
     * Builds the dialog and shows it right away. Use getContinueDialog to keep a reference to it.
     */
    public static void showContinueDialog(Context context, InteractionListener interactionListener, String... permissions) {
        Dialog continueDialog = getContinueDialog(context, interactionListener, permissions);
        continueDialog.show();
    }

    /**
     * Both callbacks reuse the original request code, so a request started from the dialog ends in
     * the same result handling as a direct one.
     */
    public static InteractionListener getDefaultInteractionListener(final Fragment frag, final int requestCode) {
        return new SimpleInteractionListener() {

            @Override
            public void onPermissionOkClicked(String... permissions) {
                if (PermissionHelper.isApi23OrAbove()) {
                    frag.requestPermissions(getDeniedPermissionsToRequest(requestCode, permissions),
                            requestCode);
                }
            }

            @Override
            public void onContinueToAppInfo(String... permissions) {
                // The package name comes from the application context, so it does not depend on
                // the fragment still being attached.
                Context context = ApplicationData.getAppContext();
                PermissionHelper helper = new PermissionHelper(context);

                Intent intent = helper.createSettingAppInfoViewIntent(context.getPackageName());
                frag.startActivity(intent);
            }
        };
    }

    /**
     * Same behaviour as the Fragment version, but requests and the settings screen are started
     * from the activity.
     */
    public static InteractionListener getDefaultInteractionListener(final Activity activity, final int requestCode) {
        return new SimpleInteractionListener() {

            @Override
            public void onPermissionOkClicked(String... permissions) {
                if (PermissionHelper.isApi23OrAbove()) {
                    activity.requestPermissions(getDeniedPermissionsToRequest(requestCode, permissions),
                            requestCode);
                }
            }

            @Override
            public void onContinueToAppInfo(String... permissions) {
                PermissionHelper helper = new PermissionHelper(activity);

                Intent intent = helper.createSettingAppInfoViewIntent(activity.getApplicationContext().getPackageName());
                activity.startActivity(intent);
            }
        };
    }

    /**
     * The ask dialog lists one permission per group; its OK asks for every permission of the
     * request code that is still denied, so the others of the group are not left denied.
     */
    private static String[] getDeniedPermissionsToRequest(int requestCode, String... permissions) {
        String[] denied = new PermissionHelper(ApplicationData.getAppContext())
                .getDeniedPermissions(getPermissionsRequired(requestCode));
        return denied.length > 0 ? denied : permissions;
    }

    /**
     * Order is kept, and the first permission seen for a group wins. An empty input gives an empty
     * array.
     */
    private static String[] filterPermissionsByGroup(PermissionHelper helper, String... permissions) {
        List<String> filteredPermissions = new ArrayList<>();
        List<String> groupFilter = new ArrayList<>();

        for (String permission : permissions) {
            String group = helper.getDisplayPermissionGroupName(permission);
            if (!groupFilter.contains(group)) {
                filteredPermissions.add(permission);
                groupFilter.add(group);
            }
        }

        return filteredPermissions.toArray(new String[filteredPermissions.size()]);
    }

    /**
     * Checks against the application context, so no activity is needed. Below API 23, or with no
     * arguments, this always returns true.
     */
    public static boolean isPermissionsGranted(String... permissions) {
        Context context = ApplicationData.getAppContext();
        boolean isAllGranted = true;

        for (String permission : permissions) {
            if (PermissionHelper.isApi23OrAbove()) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }
        }

        return isAllGranted;
    }
}
