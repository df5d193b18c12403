package com.velnenor.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.backup.BackupHelper;
import com.velnenor.androidapp.walkmate.backup.RestoreBackupTask;

import java.io.File;

/**
 * A view for a "restore backup" menu item. Has methods for starting a
 * restore backup task. The class uses AsyncTask to run a task that
 * looks for the backup file.
 */
public class RestoreBackupItemView extends SettingsItemView {

    /**
     * Used to notify parent dialog when the running "restore backup" task is
     * about to be started or canceled.
     */
    public interface BackupRestoreListener {
        /**
         * Called when a restore backup task is almost started.
         */
        public void onBackupRestoreStarted();

        /**
         * Called when a restore backup task is cancelled.
         */
        public void onBackupRestoreCancelled();
    }

    private BackupRestoreListener mListener;

    // helps us from clicking on this twice while we are searching for a backup file
    private boolean mIsSearching = false;

    public RestoreBackupItemView(Context context) {
        super(context);
        initialize();
    }

    public RestoreBackupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Sets backup restore listener that we notify when UI should be locked or
     * unlocked.
     */
    public void setBackupRestoreListener(BackupRestoreListener listener) {
        mListener = listener;
    }

    public void initialize() {
        setOnClickListener(this);
        setItemTitle(getResources().getString(R.string.WM_SETTINGS_ITEM_LOAD_BACKUP));
        setItemDescription(getResources().getString(
                R.string.WM_SETTINGS_DETAILS_LOAD_BACKUP));
    }

    /**
     * Shows information dialog to user about that no backup file could be
     * found.
     */
    private void showBackupNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getResources()
                .getString(R.string.WM_DIALOG_TITLE_BACKUP_NOT_FOUND));
        builder.setMessage(getContext().getResources().getString(R.string.WM_MSG_BACKUP_NOT_FOUND));
        builder.setPositiveButton(getContext().getResources()
                .getString(R.string.WM_BUTTON_OK), null);
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            // Showing the dialog from an activity that is not in the
            // foreground fails; the exception is swallowed.
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while a search is running, so this view starts at most one search at
        // a time.
        if (mIsSearching) {
            return;
        }
        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {

            @Override
            protected File doInBackground(Void... params) {
                // The flag is already set on the UI thread before execute; this runs on the worker
                // thread.
                mIsSearching = true;
                return BackupHelper.searchForBackupFile();
            }

            @Override
            protected void onPostExecute(File result) {
                // onPostExecute runs on the UI thread. Clearing the flag here allows clicks again
                // whether or not a file was found.
                mIsSearching = false;
                if (result != null) {
                    RestoreBackupTask task = new RestoreBackupTask(
                            getContext(), result);
                    task.setRestartOnCancel(false);
                    task.setNoticeMessage(getContext().getResources()
                            .getString(R.string.WM_MSG_BACKUP_NOTICE));
                    // mListener is passed as is and is null if no listener was set.
                    task.start(true, mListener);
                } else {
                    showBackupNotFoundDialog();
                }
            }

        };
        // Set before execute so a second click arriving before doInBackground starts is already
        // rejected.
        mIsSearching = true;
        task.execute();
        // Also forwards to SettingsItemView.onClick, so the item click listener receives this
        // item's dialog id.
        super.onClick(v);

    }

}
