/*
 * Runs a settings screen with two rows, one to save the app's data to a backup and one to restore
 * it, each gated by a permission check. Saving goes from the list click, or the permission
 * callback, to backup generation, then a Yes/No dialog showing the backup size, then the save
 * itself; success or failure is reported as a notification. Restoring goes from a search to a
 * found or not-found dialog, then to a progress dialog driven by restore callbacks. The four
 * dialogs are tracked by fragment tag, and listeners are set again on those that survive
 * recreation. Save state lives in one BackupHelper field, while search, restore and the resume
 * check each create a new helper.
 */
package com.velnenor.androidapp.walkmate.view.settings.backup;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.backup.BackupGenerateListener;
import com.velnenor.androidapp.walkmate.backup.BackupHelper;
import com.velnenor.androidapp.walkmate.backup.BackupRestoreListener;
import com.velnenor.androidapp.walkmate.backup.BackupSaveListener;
import com.velnenor.androidapp.walkmate.backup.BackupSearchListener;
import com.velnenor.androidapp.walkmate.service.NewNotificationHelper;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.PermissionUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.RestoreBackupDialogFragment;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionsListAdapter;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.LinkedList;
import java.util.List;

/**
 * Adapter, save helper and save dialog are held in fields so that callbacks arriving later can
 * reach them; onDetachedFromWindow clears all three, which is why each use checks for null first.
 */
public class BackupSettingsActivity extends AppCompatActivity {

    private Toolbar mToolbarContainer;
    private OptionsListAdapter mAdapter;

    /**
     * Maps list positions to actions through OPTION.values()[position], so position 0 is SAVE and
     * 1 is RESTORE; the order must match the items added in onCreate, and a third row without a
     * third constant would throw ArrayIndexOutOfBoundsException.
     */
    private enum OPTION {
        SAVE, RESTORE
    }

    /**
     * Storage label resource ids passed with the backup size into the save dialog message.
     */
    final int values[] = {
            R.string.WM_BACKUP_STORAGE_SD_CARD,  R.string.WM_BACKUP_STORAGE_INTERNAL_MEMORY
    };

    /**
     * Tags of every dialog this screen shows, used by canAddDialog checks and by the dismiss loop
     * on detach; the tag constants below are compile-time constants, so they are ready when this
     * instance field is built.
     */
    private String[] mDialogs = { DIALOG_BACKUP_FOUND, DIALOG_BACKUP_LOAD, DIALOG_BACKUP_NOT_FOUND,
            DIALOG_BACKUP_SAVE };

    private static final String DIALOG_BACKUP_FOUND = "dialog_backup_found";
    private static final String DIALOG_BACKUP_LOAD = "dialog_backup_load";
    private static final String DIALOG_BACKUP_NOT_FOUND = "dialog_backup_not_found";
    private static final String DIALOG_BACKUP_SAVE = "dialog_backup_save";
    /**
     * Only the save dialog is kept here, so onPause dismisses only that one.
     */
    private BasicDialogFragment basicDialog;
    private BackupHelper mSaveBackupHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        setContentView(R.layout.layout_backup_settings);

        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        // Right-to-left languages use a separate toolbar view, which also needs its back icon set
        // explicitly.
        if(MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
            mToolbarContainer.setNavigationIcon(R.drawable.ic_back);
        }

        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_SETTINGS_BACKUP);

        // Row order here fixes the positions that OPTION maps onto.
        List<OptionItem> items = new LinkedList<>();
        items.add(new OptionItem(R.string.WM_SETTINGS_SAVE_BACKUP, OptionItem.ViewType.LIST_ITEM));
        items.add(new OptionItem(R.string.WM_SETTINGS_LOAD_BACKUP, OptionItem.ViewType.LIST_ITEM));

        ListView lv = (ListView) findViewById(R.id.backup_settings_list);

        mAdapter = new OptionsListAdapter(this, items);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (OPTION.values()[position]) {
                    case SAVE:
                        // When this returns false the click ends here; the same request code makes
                        // onRequestPermissionsResult repeat the save steps once the user answers.
                        if (PermissionUtils.checkAndRequestRequiredPermissions(BackupSettingsActivity.this, PermissionUtils.REQUEST_CODE_BACKUP_SAVE) == false) {
                            break;
                        }
                        // A click while a save is running does nothing; after the first
                        // generation, later clicks go straight to the dialog.
                        if (mSaveBackupHelper != null && !mSaveBackupHelper.isSavingBackup()) {
                            if (!mSaveBackupHelper.isBackupGenerated()) {
                                // The dialog opens from the generation callback because it needs
                                // getBackupSize from the generated backup.
                                mSaveBackupHelper.generateBackup(new BackupGenerateListener() {
                                    @Override
                                    public void onBackupGenerated() {
                                        updateFieldsStatus();
                                        showSaveBackupDialog();
                                    }
                                });
                                // Refreshes the adapter's backup fields right away, and again when
                                // generation reports back.
                                updateFieldsStatus();
                            } else {
                                if (!mSaveBackupHelper.isSavingBackup()) {
                                    showSaveBackupDialog();
                                }
                            }
                        }
                        break;
                    case RESTORE:
                        if (PermissionUtils.checkAndRequestRequiredPermissions(BackupSettingsActivity.this, PermissionUtils.REQUEST_CODE_BACKUP_LOAD)) {
                            searchForBackup();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        lv.setItemsCanFocus(true);

        UIUtils.setToolbarTitle(this, R.string.WM_ACTIONBAR_SUBTITLE_BACKUP);
        // Created after the click listener is registered; clicks cannot be delivered before
        // onCreate returns, so the listener sees a non-null helper.
        mSaveBackupHelper = new BackupHelper();

        // Dialogs that the fragment manager re-creates lose button listeners that were set in
        // code, so they are set again here.
        restoreListeners();
        UIUtils.sendGoogleAnalyticsScreenData("Backup Settings");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, which Android delivers when the request is interrupted, is
        // ignored; otherwise only the first grant result decides.
        if (grantResults.length > 0) {
            if (requestCode == PermissionUtils.REQUEST_CODE_BACKUP_SAVE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mSaveBackupHelper != null && !mSaveBackupHelper.isSavingBackup()) {
                        // Same steps as the SAVE branch of the click listener, run once permission
                        // is granted.
                        if (!mSaveBackupHelper.isBackupGenerated()) {
                            mSaveBackupHelper.generateBackup(new BackupGenerateListener() {
                                @Override
                                public void onBackupGenerated() {
                                    updateFieldsStatus();
                                    showSaveBackupDialog();
                                }
                            });
                            updateFieldsStatus();
                        } else {
                            showSaveBackupDialog();
                        }
                    }
                } else {
                    // On denial, the denied permissions go to a continue dialog whose listener is
                    // built for the same request code.
                    PermissionUtils.showContinueDialog(this, PermissionUtils.getDefaultInteractionListener(this, PermissionUtils.REQUEST_CODE_BACKUP_SAVE), permissions);
                }
            } else if (requestCode == PermissionUtils.REQUEST_CODE_BACKUP_LOAD) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    searchForBackup();
                } else {
                    PermissionUtils.showContinueDialog(this, PermissionUtils.getDefaultInteractionListener(this, PermissionUtils.REQUEST_CODE_BACKUP_LOAD), permissions);
                }
            }
        }
    }

    /**
     * updateBackupFields changes the adapter's data, and notifyDataSetChanged makes the ListView
     * redraw its rows; the null check covers callbacks that arrive after detach.
     */
    private void updateFieldsStatus() {
        if (mAdapter != null ) {
            mAdapter.updateBackupFields();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // A fresh helper is asked whether a restore is running, so returning to the screen
        // mid-restore shows the progress dialog again, while a finished restore gets its leftover
        // load dialog dismissed.
        BackupHelper backupHelper = new BackupHelper();
        if (backupHelper.isRestoringBackup()) {
            showRestoreBackupDialog();
        } else {
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_LOAD, getFragmentManager());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // isAdded guards against dismissing a dialog that is not currently attached.
        if(basicDialog  != null && basicDialog.isAdded()) {
            basicDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * The search result arrives through the listener and opens exactly one of the found or
     * not-found dialogs.
     */
    private void searchForBackup() {
        BackupHelper backupHelper = new BackupHelper();
        backupHelper.searchForBackup(new BackupSearchListener() {
            @Override
            public void onBackupFileFound() {
                showBackupFoundDialog();
            }

            @Override
            public void onBackupNotFound() {
                showBackupNotFoundDialog();
            }
        });
    }


    private void showSaveBackupDialog() {
        // Once canAddDialog allows it, all four tagged dialogs are dismissed, so the new save
        // dialog replaces anything shown earlier.
        boolean canAddDialog = BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs);
        if (canAddDialog && mSaveBackupHelper != null) {
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_FOUND, getFragmentManager());
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_LOAD, getFragmentManager());
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_NOT_FOUND, getFragmentManager());
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_SAVE, getFragmentManager());
            basicDialog = new BasicDialogFragment();
            basicDialog.setCustomTitle(R.string.WM_DIALOG_TITLE_SAVE_BACKUP);
            basicDialog.setCustomMessageBackup(values, mSaveBackupHelper.getBackupSize());
            basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing No only refreshes the rows; the generated backup stays, so the next
                    // click reopens this dialog without generating again.
                    updateFieldsStatus();
                }
            });
            basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mSaveBackupHelper != null) {
                        // Both outcomes post a notification under BACKUP_ENDED_NOTIFICATION
                        // through the notification helper, so the result shows even if the user
                        // has left this screen.
                        mSaveBackupHelper.saveBackup(new BackupSaveListener() {
                            @Override
                            public void onBackupFailed(int errorStringId) {

                                String title = getResources().getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE);
                                 NewNotificationHelper.generalNotification(
                                        NewNotificationHelper.generalNotificationWithService(
                                                NewNotificationHelper.NotificationType.BACKUP,
                                                errorStringId,
                                                title), Constants.BACKUP_ENDED_NOTIFICATION);

                                updateFieldsStatus();
                            }

                            @Override
                            public void onBackupComplete() {

                                String title = getResources().getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE);
                                NewNotificationHelper.generalNotification(
                                        NewNotificationHelper.generalNotificationWithService(
                                                NewNotificationHelper.NotificationType.BACKUP,
                                                R.string.WM_NOTIFICATION_BACKUP_DONE,
                                                title), Constants.BACKUP_ENDED_NOTIFICATION);

                                updateFieldsStatus();
                            }
                        });
                        // Refreshes the rows as soon as the save is requested, before either
                        // callback.
                        updateFieldsStatus();
                    }
                }
            });
            basicDialog.show(getFragmentManager(), DIALOG_BACKUP_SAVE);
        }
    }

    /**
     * Only the load tag is checked, so onResume during a running restore does not stack a second
     * progress dialog, while other dialogs do not block it.
     */
    private void showRestoreBackupDialog() {
        String[] mLookForDialogs = {DIALOG_BACKUP_LOAD};
        boolean canAddDialog = BasicDialogFragment.canAddDialog(getFragmentManager(), mLookForDialogs);
        if (canAddDialog) {
            // Final so the restore callbacks below can update and dismiss it.
            final RestoreBackupDialogFragment dialog = new RestoreBackupDialogFragment();
            dialog.show(getFragmentManager(), DIALOG_BACKUP_LOAD);
            BackupHelper backupHelper = new BackupHelper();
            backupHelper.restoreBackup(new BackupRestoreListener() {
                @Override
                public void onBackupRestoreStarted() {
                    // Starts at 0 of 0, then becomes indeterminate while preparing and follows
                    // progress and max as reported.
                    dialog.setProgress(0, 0);
                }

                @Override
                public void onBackupRestored() {
                    // Closes the progress dialog before posting the completion notification under
                    // the same id used for save results.
                    dialog.dismiss();

                    String title = getResources().getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE);
                    NewNotificationHelper.generalNotification(
                            NewNotificationHelper.generalNotificationWithService(
                                    NewNotificationHelper.NotificationType.BACKUP,
                                    R.string.WM_NOTIFICATION_BACKUP_RESTORE_COMPLETE,
                                    title), Constants.BACKUP_ENDED_NOTIFICATION);
                }

                @Override
                public void onBackupRestoreFailed() {
                    // Failure also closes the dialog, then reports through a notification, not an
                    // in-screen message.
                    dialog.dismiss();

                    String title = getResources().getString(R.string.WM_MSG_NOTIFICATION_CLASSIC_TITLE);
                    NewNotificationHelper.generalNotification(
                            NewNotificationHelper.generalNotificationWithService(
                                    NewNotificationHelper.NotificationType.BACKUP,
                                    R.string.WM_NOTIFICATION_BACKUP_RESTORE_FAILED,
                                    title), Constants.BACKUP_ENDED_NOTIFICATION);
                }

                @Override
                public void onPreparingBackup() {
                    dialog.setIndeterminate();
                }

                @Override
                public void onBackupProgressChanged(int progress, int max) {
                    dialog.setProgress(progress, max);
                }
            });
        }
    }

    /**
     * Yes opens the restore progress dialog through getFileFoundListener; No has no listener and
     * only closes.
     */
    private void showBackupFoundDialog() {
        boolean canAddDialog =
                BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs);
        if (canAddDialog) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_RESTORE_DATA);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_BACKUP_FOUND);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getFileFoundListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialog.show(getFragmentManager(), DIALOG_BACKUP_FOUND);
        }
    }

    /**
     * Built by one method so the first showing and restoreListeners attach the same behaviour.
     */
    private DialogInterface.OnClickListener getFileFoundListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRestoreBackupDialog();
            }
        };
    }

    private void showBackupNotFoundDialog() {
        boolean canAddDialog =
                BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs);
        if (canAddDialog) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_BACKUP_NOT_FOUND);
            dialog.setCustomMessage(R.string.WM_MSG_BACKUP_NOT_FOUND);
            dialog.setPositiveButton(R.string.WM_BUTTON_OK, null);
            dialog.show(getFragmentManager(), DIALOG_BACKUP_NOT_FOUND);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only one dialog is handled: if the found dialog exists, the not-found dialog is not checked.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getFragmentManager();
        BasicDialogFragment foundDialog = (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_BACKUP_FOUND);
        if (foundDialog != null) {
            foundDialog.setPositiveButton(R.string.WM_BUTTON_YES, getFileFoundListener());
            foundDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);

        } else {
            BasicDialogFragment notFoundDialog = (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_BACKUP_NOT_FOUND);
            if (notFoundDialog != null) {
                notFoundDialog.setPositiveButton(R.string.WM_BUTTON_OK, null);
            }
        }
    }

    /**
     * Dismisses every tagged dialog and drops the references; later callbacks then fall through
     * their null checks.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FragmentManager fragMan = getFragmentManager();
        for (String tag : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
        basicDialog = null;
        mAdapter = null;
        mSaveBackupHelper = null;
    }
}
