/*
 * Robolectric tests walk the runtime-permission flow of the backup screens. The restore test uses
 * BackupSettingsActivity directly: a rationale dialog names the permission group, its positive
 * button makes the request under the load code, and a denial shows a continue dialog that starts
 * the app-details settings screen for this package. The save test reaches BackupSettingsFragment
 * through MainActivity's pending-fragment extra; a refusal shows the continue dialog, and a grant
 * lets the save dialog open. Results reach the screens by calling onRequestPermissionsResult
 * directly with the arrays each case needs.
 */
package com.velnenor.androidapp.walkmate.view.settings.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.PermissionUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Explaining permissions before asking, and "continue to app settings", on the backup screens. */
@RunWith(RobolectricTestRunner.class)
public class BackupPermissionTest {

    @Test
    public void restoreExplainsThenAsksAndLeadsToAppSettingsWhenDeniedForGood() {
        BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
        String[] needed = PermissionUtils.getPermissionsRequired(PermissionUtils.REQUEST_CODE_BACKUP_LOAD);
        // Every needed permission is marked as wanting a rationale, so restore shows the
        // explanation dialog before asking.
        for (String permission : needed) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ListView list = (ListView) activity.findViewById(com.velnenor.androidapp.walkmate.R.id.backup_settings_list);
        // Row 1 is restore; it is clicked by position with no view.
        list.performItemClick(null, 1, 0); // restore
        ShadowLooper.idleMainLooper();

        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explain.isShowing());
        // The permission name view comes from the permission dialog library's resources, not from
        // the app's R.
        TextView group = (TextView) explain.findViewById(
                permissiondialog.sonymobile.com.permissiondialog.R.id.permission_name);
        assertTrue(group.getText().length() > 0);
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the positive button of the explanation leads to the request, and it carries the
        // load code.
        assertEquals(PermissionUtils.REQUEST_CODE_BACKUP_LOAD,
                shadowOf(activity).getLastRequestedPermission().requestCode);

        // denied for good: the continue dialog leads to the app's settings
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // One DENIED entry for each asked permission, sized from the recorded request so both
        // arrays have the same length.
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_BACKUP_LOAD, asked, denied);
        AlertDialog cont = ShadowAlertDialog.getLatestAlertDialog();
        cont.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // A package: URI with the app's own package name points the settings action at this app.
        assertEquals("package:" + activity.getPackageName(), next.getDataString());
    }

    @Test
    public void settingsBackupAsksBeforeSavingAndGoesOnOnceGranted() {
        // AsyncTasks run inline, so the backup work finishes within the result callback below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ApplicationData.getPreferences().setShowSetupGuide(false);
        Intent intent = new Intent(ApplicationData.getAppContext(), MainActivity.class)
                .putExtra("pending_fragment", BackupSettingsFragment.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        BackupSettingsFragment backup = (BackupSettingsFragment) activity.getFragmentManager()
                .findFragmentById(com.velnenor.androidapp.walkmate.R.id.content);
        backup.getListView().performItemClick(null, 0, 0); // save
        // While the permission is not granted, save starts the system's permission request, which
        // the shadow records as an activity started for a result.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // refused: the continue dialog; granted: the backup is made and the save dialog opens
        String[] asked = PermissionUtils.getBackupPermissions();
        backup.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_BACKUP_SAVE, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No save dialog opens while the permission is refused.
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog_backup_save"));
        // Granted in the application shadow as well, so code that checks the permission itself
        // finds it, and not only in the result array.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        backup.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_BACKUP_SAVE, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog_backup_save"));
    }
}
