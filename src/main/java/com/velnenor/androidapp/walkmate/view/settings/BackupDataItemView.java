/*
 * Settings row that backs up the training history in three steps, each started from the end of the
 * one before. A click shows a busy dialog and generates the XML backup on a background thread. If
 * that succeeds, a dialog shows the backup's size and where it will be stored, and confirming
 * saves it on a second background task. The result is then reported by a notification or an error
 * dialog. The task, busy dialog and row progress bar are fields shared between these steps, and
 * the progress bar is shown on click and hidden again when a step ends or is cancelled.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.backup.BackupHelper;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.view.dialog.DialogHelper;

import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * This class represents a setting view that will create a backup of all the training history data
 * of the user.
 *
 */
public class BackupDataItemView extends SettingsItemView {

    /**
     * Running XML-generation task, kept so the busy dialog's button or a new generation can cancel
     * it; set to null after a cancel so the checks below see no running task.
     */
    private AsyncTask<Void, Void, Boolean> mGenerateBackupTask;
    /**
     * Busy dialog built in showLoadingDialog and dismissed by the generation task's onPostExecute.
     */
    private Dialog mLoadingDialog;
    /**
     * Spinner in the row layout, made VISIBLE on click and set to INVISIBLE or GONE when a step
     * finishes or is cancelled.
     */
    private ProgressBar mProgressBar;

    public BackupDataItemView(Context context) {
        super(context);
        initialize();
    }

    public BackupDataItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * The layout must be set before findViewById, otherwise the progress bar lookup has no
     * inflated row to search.
     */
    public void initialize() {
        setLayout(R.layout.settings_backup_row_layout);
        setOnClickListener(this);
        setItemTitle(getResources().getString(R.string.WM_SETTINGS_ITEM_SAVE_BACKUP));
        setItemDescription(getResources().getString(
                R.string.WM_SETTINGS_DETAILS_SAVE_BACKUP));
        mProgressBar = (ProgressBar) findViewById(R.id.setting_progressbar);
    }

    /**
     * Shows a dialog to the user with information specifying the store's location of the backup
     * file (SD card if the external storage is removable, internal memory otherwise) and also the
     * size of the backup. If the user confirms, the backup is saved.
     */
    private void showInformationDialog() {
        // The raw size is labelled as kilobytes; above 1000 it is divided by 1000 and labelled
        // megabytes, e.g. 2500 becomes 2.5 with the megabyte unit, while 800 stays 800 with the
        // kilobyte unit.
        float size = BackupHelper.getBackupSize();
        String unitString = getResources().getString(R.string.WM_UNIT_SHORT_KILO_BYTE);
        if (size > 1000.0f) {
            size /= 1000.0f;
            unitString = getResources().getString(R.string.WM_UNIT_SHORT_MEGA_BYTE);
        }
        NumberFormat fnf = NumberFormat.getInstance();
        // At most two fraction digits with locale separators, e.g. 1.23456 formats as 1.23.
        fnf.setMaximumFractionDigits(2);
        String formattedSize = fnf.format(size) + " " + unitString;
        // Removable external storage selects the SD card text as the first message argument,
        // otherwise internal memory; the formatted size is the second argument.
        boolean hasRemovableStorage = Environment.isExternalStorageRemovable();
        String message = MessageFormat.format(getResources().getString(R.string.WM_MSG_SAVE_BACKUP),
                getResources().getString(hasRemovableStorage ?
                        R.string.WM_BACKUP_STORAGE_SD_CARD : R.string.WM_BACKUP_STORAGE_INTERNAL_MEMORY),
                formattedSize);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.WM_DIALOG_TITLE_SAVE_BACKUP));
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.WM_BUTTON_YES),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The save runs off the UI thread, and its integer status is read on the
                        // UI thread in onPostExecute.
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... params) {
                                  return BackupHelper.saveBackup(getContext().getApplicationContext());
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                // Hidden for every result, so the spinner never stays up after a
                                // save attempt.
                                mProgressBar.setVisibility(View.GONE);
                                // 1 means success, -1 not enough space, anything else no SD card
                                if (result == 1) {
                                    NotificationHelper.showBackupFinishedNotification(getContext());
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(getResources().getString(R.string.WM_DIALOG_TITLE_SAVE_BACKUP));
                                    builder.setPositiveButton(getContext().getString(R.string.WM_BUTTON_OK), null);
                                    if (result == -1) {
                                        builder.setMessage(getContext().getString(
                                                R.string.WM_BACKUP_ERROR_NOT_ENOUGH_SPACE));
                                    } else {
                                        builder.setMessage(getContext().getString(
                                                R.string.WM_BACKUP_ERROR_NO_SDCARD_DETECT));
                                    }
                                    // The view's window may be gone by the time the save ends; the
                                    // error dialog is then simply not shown.
                                    try {
                                        builder.create().show();
                                    } catch (WindowManager.BadTokenException e) {
                                        // No Op
                                    }
                                }
                            }
                        }.execute();
                    }
                });
        // One listener is given as the No button handler, the cancel listener and the dismiss
        // listener, so each of these paths hides the progress bar.
        CancelListener cancelListener = new CancelListener() {
            @Override
            public void onCancel(Dialog dialog) {
                mProgressBar.setVisibility(View.GONE);
            }
        };
        builder.setNegativeButton(getResources().getString(R.string.WM_BUTTON_NO), cancelListener);
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(cancelListener);
        dialog.show();
    }

    /**
     * Shows a dialog to the user with a spinner implying that an operation is running. The
     * operation is that generates an xml string that contains all the training history data so
     * it will be written to a xml file.
     */
    private void showLoadingDialog() {
        String message = getResources().getString(R.string.WM_MSG_GENERATING_BACKUP_INFO);
        mLoadingDialog = DialogHelper.getBusyDialog(getContext(), message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels only a live task; clearing the field lets a later click start a fresh
                // one.
                if (mGenerateBackupTask != null && !mGenerateBackupTask.isCancelled()) {
                    mGenerateBackupTask.cancel(true);
                    mGenerateBackupTask = null;
                    mProgressBar.setVisibility(View.INVISIBLE);
                    dialog.dismiss();
                }
            }
        });
        // If the busy dialog cannot be shown, the method returns before any generation task is
        // created.
        try {
            mLoadingDialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }

        // A still-running earlier generation is cancelled before the field is replaced, so two
        // generations don't race to produce the backup.
        if (mGenerateBackupTask != null && !mGenerateBackupTask.isCancelled()) {
            mGenerateBackupTask.cancel(true);
            mGenerateBackupTask = null;
        }

        mGenerateBackupTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Any exception becomes false; onPostExecute then only dismisses the busy dialog
                // and hides the spinner, without asking to save.
                try {
                    BackupHelper.generateXmlBackup(getContext());
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mLoadingDialog.dismiss();
                mProgressBar.setVisibility(View.INVISIBLE);
                if (result) {
                    showInformationDialog();
                }
            }

        };
        // Runs on the thread pool rather than the default serial executor, so generation isn't
        // queued behind other AsyncTasks.
        mGenerateBackupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // While a backup is already in progress the click starts nothing new.
        if (!BackupHelper.isBackupRolling()) {
            mProgressBar.setVisibility(View.VISIBLE);
            // show a dialog that showing a spinner which implies that a process is running
            showLoadingDialog();
        }
        // Called whether or not a backup was started.
        super.onClick(v);
    }
}
