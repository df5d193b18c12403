/*
 * Shows a two-row list for saving and restoring a backup, and drives both through BackupHelper's
 * static state and callbacks. A tap on save asks for the storage permission, generates the backup
 * if needed, then offers a confirm dialog whose Yes starts the save. A tap on restore searches for
 * a backup; when one is found and confirmed, a progress dialog is fed by the restore callbacks.
 * Dialogs are kept by tag in the fragment manager, so they can be found again after the view is
 * rebuilt, rewired in restoreListeners, and all dismissed in onDestroyView. Callbacks that open a
 * dialog first check isResumed, so nothing is shown while the fragment is paused.
 */
package com.velnenor.androidapp.walkmate.view.settings.backup;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.backup.BackupGenerateListener;
import com.velnenor.androidapp.walkmate.backup.BackupHelper;
import com.velnenor.androidapp.walkmate.backup.BackupRestoreListener;
import com.velnenor.androidapp.walkmate.backup.BackupSaveListener;
import com.velnenor.androidapp.walkmate.backup.BackupSearchListener;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.utils.PermissionUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.RestoreBackupDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionItem;
import com.velnenor.androidapp.walkmate.view.settings.adapter.OptionsListAdapter;

import java.util.LinkedList;
import java.util.List;

public class BackupSettingsFragment extends ListFragment implements OnBackPressedListener {

    /**
     * The four tags below name the dialogs this fragment adds to the fragment manager.
     * findFragmentByTag and dismissDialogByTag locate them by these strings, so each must stay
     * distinct.
     */
    private static final String DIALOG_BACKUP_SAVE = "dialog_backup_save";

    private static final String DIALOG_BACKUP_FOUND = "dialog_backup_found";

    private static final String DIALOG_BACKUP_NOT_FOUND = "dialog_backup_not_found";

    private static final String DIALOG_BACKUP_LOAD = "dialog_backup_load";

    /**
     * Holds the last save dialog built by showSaveBackupDialog, and is null until the first one.
     * onPause dismisses it if it is still added.
     */
    private BasicDialogFragment basicDialog;

    /**
     * String ids of the two storage places, passed to the save dialog through
     * setCustomMessageBackup.
     */
    final int[] values = new int[] {
            R.string.WM_BACKUP_STORAGE_SD_CARD,
            R.string.WM_BACKUP_STORAGE_INTERNAL_MEMORY
    };

    private OptionsListAdapter mAdapter;

    /**
     * These tags are passed to canAddDialog before a new dialog is shown, and are dismissed
     * together in onDestroyView.
     */
    private String mDialogs[] = {
            DIALOG_BACKUP_FOUND, DIALOG_BACKUP_LOAD, DIALOG_BACKUP_NOT_FOUND, DIALOG_BACKUP_SAVE
            };

    /**
     * Ordinals must match the row order built in onCreate, because onListItemClick maps a row
     * position straight to values()[position]. A third row without a third constant would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static enum OPTION {
        SAVE,
        RESTORE,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<OptionItem> options = new LinkedList<OptionItem>();

        options.add(new OptionItem(R.string.WM_SETTINGS_SAVE_BACKUP, OptionItem.ViewType.LIST_ITEM));
        options.add(new OptionItem(R.string.WM_SETTINGS_LOAD_BACKUP, OptionItem.ViewType.LIST_ITEM));

        mAdapter = new OptionsListAdapter(getActivity(), options);
        setListAdapter(mAdapter);

        UIUtils.sendGoogleAnalyticsScreenData("Backup Settings");
    }

    /**
     * Asks the adapter to reread the backup rows from BackupHelper's state, then redraws the list.
     * It is called after every step that starts or ends generating or saving.
     */
    private void updateFieldsStatus() {
        if (mAdapter != null) {
            mAdapter.updateBackupFields();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_BACKUP);
        ((MainActivity) (getActivity())).changeIconDrawerToArrow();
        getListView().setItemsCanFocus(true);
        // Dialogs that the fragment manager restores after a rebuild are new instances without the
        // click listeners set in code, so they are rewired here.
        restoreListeners();
    }

    @Override
    public void onResume() {
        // A restore that is still running gets its progress dialog back. If none is running, any
        // leftover load dialog is removed; this covers a restore that ended while paused and so
        // skipped its own dismiss.
        if (BackupHelper.isRestoringBackup()) {
            showRestoreBackupDialog();
        } else {
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_LOAD, getFragmentManager());
        }
        super.onResume();
        ((MainActivity)getActivity()).toolbarIconToArrow();
    }

    @Override
    public void onPause() {
        // The save dialog never outlives a pause. restoreListeners has no case for its tag, so it
        // would not be rewired either.
        if (basicDialog != null && basicDialog.isAdded()) {
            basicDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position 0 maps to SAVE and position 1 to RESTORE.
        switch (OPTION.values()[position]) {
            case SAVE:
                // Without the storage permission it is asked for, and onRequestPermissionsResult
                // goes on with this tap once granted.
                if (PermissionUtils.checkAndRequestRequiredPermissions(this, PermissionUtils.REQUEST_CODE_BACKUP_SAVE) == false) {
                    break;
                }
                // While a save runs, the tap does nothing. Otherwise a backup that is not yet
                // generated is generated first, and the dialog waits for onBackupGenerated; an
                // already generated backup shows the dialog at once.
                if (BackupHelper.isSavingBackup() == false) {
                    if (BackupHelper.isBackupGenerated() == false) {
                        BackupHelper.generateBackup(new BackupGenerateListener(){

                            @Override
                            public void onBackupGenerated() {
                                // The rows are refreshed even while paused, but the dialog is only
                                // added when the fragment is resumed.
                                updateFieldsStatus();
                                if (isResumed()) {
                                    showSaveBackupDialog(false);
                                }
                            }});
                        // Refreshes right after generation is started, so the rows reflect the new
                        // state before the callback arrives.
                        updateFieldsStatus();
                    } else if (BackupHelper.isSavingBackup() == false){
                        showSaveBackupDialog(false);
                    }
                }
                break;

            case RESTORE:
                // The search starts only once the permission is held; otherwise
                // onRequestPermissionsResult repeats this tap later.
                if (PermissionUtils.checkAndRequestRequiredPermissions(this, PermissionUtils.REQUEST_CODE_BACKUP_LOAD)) {
                    searchForBackup();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // As in BackupSettingsActivity: granted, the save (40) or restore (41) tap goes on; refused,
        // the continue dialog can lead to the app's settings.
        if (grantResults.length > 0) {
            // An empty grantResults does nothing, and only the first result decides. Any request
            // code other than the save code replays the restore row, and the replay passes a null
            // view.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onListItemClick(getListView(), null, (requestCode == PermissionUtils.REQUEST_CODE_BACKUP_SAVE
                        ? OPTION.SAVE : OPTION.RESTORE).ordinal(), 0);
            } else {
                PermissionUtils.showContinueDialog(getActivity(),
                        PermissionUtils.getDefaultInteractionListener(this, requestCode), permissions);
            }
        }
    }

    private void searchForBackup() {
        // Found and not-found results open their dialogs only while resumed. If the fragment is
        // paused the result is dropped, and the user has to tap again.
        BackupHelper.searchForBackup(new BackupSearchListener() {

            @Override
            public void onBackupFileFound() {
                if (isResumed()) {
                    showBackupFoundDialog();
                }
            }

            @Override
            public void onBackupNotFound() {
                if (isResumed()) {
                    showBackupNotFoundDialog();
                }
            }
        });
    }

    @Override
    public Fragment onBackPressed() {
        // A new SettingsFragment is built on every call, and nothing from this screen is passed
        // into it.
        return new SettingsFragment();
    }

    /**
     * force lets the dialog open even when canAddDialog refuses. All four tagged dialogs are
     * dismissed before the new one is built, so the save dialog replaces whichever of them was
     * showing.
     */
    private void showSaveBackupDialog(boolean force) {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs) || force) {
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_FOUND, getFragmentManager());
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_LOAD, getFragmentManager());
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_NOT_FOUND, getFragmentManager());
            BasicDialogFragment.dismissDialogByTag(DIALOG_BACKUP_SAVE, getFragmentManager());

            basicDialog = new BasicDialogFragment();
            basicDialog.setCustomTitle(R.string.WM_DIALOG_TITLE_SAVE_BACKUP);
            basicDialog.setCustomMessageBackup(values);
            basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateFieldsStatus();
                }
            });

            basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both outcomes post a finish notification and refresh the rows. A failure
                    // supplies its own string id for the notification text.
                    BackupHelper.saveBackup(new BackupSaveListener() {

                        @Override
                        public void onBackupFailed(int notificationStringId) {
                            NotificationHelper.showBackupFinishedNotification(notificationStringId);
                            updateFieldsStatus();
                        }

                        @Override
                        public void onBackupComplete() {
                            NotificationHelper.showBackupFinishedNotification(R.string.WM_NOTIFICATION_BACKUP_DONE);
                            updateFieldsStatus();
                        }
                    });
                    // Refreshes as soon as the save is started, before either callback, so the
                    // rows show the changed saving state.
                    updateFieldsStatus();
                }
            });

            basicDialog.show(getFragmentManager(), DIALOG_BACKUP_SAVE);
        }
    }

    private void showRestoreBackupDialog() {
        // Only the load tag is passed to canAddDialog here, not the full mDialogs list. The
        // restore itself starts only when this dialog is added, so a second call while it is
        // showing starts nothing.
        String mLookForDialogs[] = {DIALOG_BACKUP_LOAD};
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mLookForDialogs)) {
            final RestoreBackupDialogFragment dialog = new RestoreBackupDialogFragment();
            dialog.show(getFragmentManager(), DIALOG_BACKUP_LOAD);
            BackupHelper.restoreBackup(new BackupRestoreListener() {

                @Override
                public void onBackupRestoreStarted() {
                    // Progress 0 of 0 resets the bar before real counts arrive through
                    // onBackupProgressChanged.
                    dialog.setProgress(0, 0);
                }

                @Override
                public void onBackupRestored() {
                    // The dialog is dismissed only while resumed; when paused, it stays and
                    // onResume's else branch removes it later. The notification is posted either
                    // way.
                    if (isResumed()) {
                        dialog.dismiss();
                    }
                    NotificationHelper.showBackupFinishedNotification(R.string.WM_NOTIFICATION_BACKUP_RESTORE_COMPLETE);
                }

                @Override
                public void onBackupRestoreFailed() {
                    if (isResumed()) {
                        dialog.dismiss();
                    }
                    NotificationHelper.showBackupFinishedNotification(R.string.WM_NOTIFICATION_BACKUP_RESTORE_FAILED);
                }

                @Override
                public void onPreparingBackup() {
                    // The bar is indeterminate while the backup is being prepared, before
                    // onBackupProgressChanged supplies counts.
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
     * Yes goes on to showRestoreBackupDialog, and No only closes the dialog.
     */
    private void showBackupFoundDialog() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_RESTORE_DATA);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_BACKUP_FOUND);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getFileFoundListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialog.show(getFragmentManager(), DIALOG_BACKUP_FOUND);
        }
    }

    /**
     * The listener is built in one place so that showBackupFoundDialog and restoreListeners attach
     * the same behavior.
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
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), mDialogs)) {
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
     * Only the found and not-found dialogs are rewired, and the not-found one is looked up only
     * when no found dialog exists.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getActivity().getFragmentManager();

        BasicDialogFragment dialog = (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_BACKUP_FOUND);
        if (dialog != null) {
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getFileFoundListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
        } else {
            dialog = (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_BACKUP_NOT_FOUND);
            if (dialog != null) {
                dialog.setPositiveButton(R.string.WM_BUTTON_OK, null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) (getActivity())).setIconDrawerNormal();
        // Every tagged dialog is dismissed, so none from this screen stays up after its view is
        // gone.
        FragmentManager fragMan = getFragmentManager();
        for (String dialog : mDialogs) {
            BasicDialogFragment.dismissDialogByTag(dialog, fragMan);
        }
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
