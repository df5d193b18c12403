/*
 * Looks for a backup file by name on a background thread and tells the required listener whether
 * it was found. Only the first argument is searched; the File itself is not passed to the
 * listener.
 */
package com.velnenor.androidapp.walkmate.backup;

import android.os.AsyncTask;

import com.velnenor.androidapp.walkmate.utils.IOUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.io.File;

class SearchForBackupTask extends AsyncTask<String, Void, File> {
    private BackupSearchListener mListener;

    public SearchForBackupTask(BackupSearchListener listener) {
        // Failing here means onPostExecute can call the listener without a null check.
        if (listener == null) {
            throw new RuntimeException("A BackupSearchListener must be provided!");
        }
        mListener = listener;
    }

    @Override
    protected File doInBackground(String... path) {
        if (path.length == 0) {
            Logger.LOGW("You must provide a filename to search for!");
            // A null result leads to onBackupNotFound, the same as a search that finds nothing.
            return null;
        }

        final String fileName = path[0];
        return IOUtils.searchForFile(fileName);
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);

        // IOUtils.searchForFile returning null means not found; any non-null file counts as found.
        if (result == null) {
            mListener.onBackupNotFound();
        } else {
            mListener.onBackupFileFound();
        }
    }

    public boolean isRunning() {
        return getStatus() == AsyncTask.Status.RUNNING;
    }
}
