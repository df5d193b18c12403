/*
 * Writes one WMBackup to the backup file on a background thread and turns the integer result into
 * a listener callback: 1 is success, -1 shows the not-enough-space message, and any other value
 * shows the no-SD-card message. mFinished lets isRunning report false as soon as onPostExecute has
 * run.
 */
package com.velnenor.androidapp.walkmate.backup;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.WMBackup;
import com.velnenor.androidapp.walkmate.utils.IOUtils;

class SaveBackupTask extends AsyncTask<WMBackup, Void, Integer> {
    private BackupSaveListener mListener;
    private boolean mFinished = false; // set once onPostExecute has run

    public SaveBackupTask(BackupSaveListener listener) {
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(WMBackup... obj) {
        mFinished = false;

        if (obj.length == 0) {
            // An empty call returns -1, so the listener shows the same not-enough-space message.
            return -1;
        }

        return IOUtils.saveWalkmateBackup(obj[0], "walkmate_data.dat");
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        mFinished = true;
        if (mListener != null) {
            if (result == 1) {
                mListener.onBackupComplete();
            } else if (result == -1) {
                // The listener gets a string resource id for the failure, not a text.
                mListener.onBackupFailed(R.string.WM_DIALOG_MESSAGE_BACKUP_ERROR_NOT_ENOUGH_SPACE);
            } else {
                mListener.onBackupFailed(R.string.WM_DIALOG_MESSAGE_BACKUP_ERROR_NO_SDCARD_DETECT);
            }
        }
    }

    public boolean isRunning() {
        // mFinished is set in onPostExecute, before the AsyncTask status changes, so this check
        // makes isRunning false as soon as the result has been delivered.
        if (mFinished) {
            return false;
        } else {
            return getStatus() == AsyncTask.Status.RUNNING;
        }
    }

    public boolean isFinished() {
        return mFinished;
    }
}
