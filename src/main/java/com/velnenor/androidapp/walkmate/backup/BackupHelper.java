package com.velnenor.androidapp.walkmate.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.velnenor.androidapp.walkmate.model.WMBackup;
import com.velnenor.androidapp.walkmate.utils.Constants;
import com.velnenor.androidapp.walkmate.utils.IOUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Class used to handle backup generation, save and restore.
 */
public class BackupHelper {

    public static final String BACKUP_FILE_NAME = "walkmate_data.dat";

    /**
     * Each field keeps the last task of its kind, so status queries still answer after that task
     * has finished.
     */
    private static RestoreBackupTask sRestoreBackupTask;

    private static SearchForBackupTask sSearchForBackupTask;

    private static GenerateBackupTask sGenerateBackupTask;

    private static SaveBackupTask sSaveBackupTask;

    /**
     * Constructor.
     */
    public BackupHelper() {

    }

    /**
     *
     * @return {@code true} if the backup is in progress, {@code false} otherwise.
     */
    public static boolean isGeneratingBackup() {
        return sGenerateBackupTask != null && sGenerateBackupTask.isRunning();
    }

    /**
     * @return {@code true} if the backup has been generated, {@code false} otherwise.
     */
    public static boolean isBackupGenerated() {
        // A generated backup only counts while it is within the task's one-minute expiry. After
        // that it must be generated again.
        return sGenerateBackupTask != null && sGenerateBackupTask.isFinished()
                && !sGenerateBackupTask.isBackupOutdated();
    }

    /**
     * Calls {@link GenerateBackupTask} to generate the backup.
     *
     * @param listener {@link BackupGenerateListener} is called when backup has been generated so the
     *                 task to save backup can be started.
     */
    public static synchronized void generateBackup(BackupGenerateListener listener) {
        // Only one generation runs at a time. A call made while one is running is ignored, and its
        // listener is never notified.
        if (sGenerateBackupTask == null || !sGenerateBackupTask.isRunning()) {
            sGenerateBackupTask = new GenerateBackupTask(listener);
            sGenerateBackupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Generates the backup data on the calling thread, so that getBackupSize() and
     * saveBackup(Context) find it afterwards.
     *
     * @param context the application context.
     */
    public static void generateXmlBackup(Context context) {
        GenerateBackupTask task = new GenerateBackupTask(null);
        task.doInBackground();
        task.onPostExecute(null);
        sGenerateBackupTask = task;
    }

    /**
     * Gets the size in bytes of current backup.
     *
     * @return the size in bytes of generated backup.
     */
    public static int getBackupSize() {
        // Returns 0 when nothing has been generated or the size cannot be computed.
        if (sGenerateBackupTask != null) {
            try {
                return sGenerateBackupTask.getBackupObject().sizeOf();
            } catch (IOException e) {
                Logger.LOGW("Couldn't determine backup file size.");
            }
        }
        return 0;
    }

    /**
     * Gets the index in {@link Constants#AUTO_PAUSE_VALUES} that corresponds
     * to the value given as argument.
     *
     *
     * @param valueInMillis the auto pause value to search.
     * @return the index that corresponds to auto pause value argument.
     */
    public static int getAutoPauseIndex(int valueInMillis) {
        int index = Constants.AUTO_PAUSE_VALUES.indexOf(valueInMillis);
        // Zero always maps to index 0, even if the list lacks it. Any other value missing from
        // Constants.AUTO_PAUSE_VALUES falls back to index 2, so the result is never -1.
        if (valueInMillis == 0) {
            index =  0;
        } else if (index == -1) {
            index = 2;
        }
        return index;
    }

    /**
     * Saves the currently generated backup data.
     *
     * @param listener to notify action result.
     */
    public static synchronized void saveBackup(BackupSaveListener listener) {
        // Needs a finished generation and no save in progress, otherwise the call is silently
        // ignored. Staleness is not checked here, unlike in isBackupGenerated.
        if (sGenerateBackupTask != null && sGenerateBackupTask.isFinished()
                && ((sSaveBackupTask == null) || sSaveBackupTask.isFinished())) {
            sSaveBackupTask = new SaveBackupTask(listener);
            sSaveBackupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sGenerateBackupTask
                    .getBackupObject());
        }
    }

    /**
     * Saves the currently generated backup data on the calling thread.
     *
     * @return 1 on success, -1 when there is not enough space or nothing has been generated, any
     * other value when no SD card is available.
     */
    public static synchronized int saveBackup(Context context) {
        if (sGenerateBackupTask == null || !sGenerateBackupTask.isFinished()) {
            return -1;
        }
        return IOUtils.saveWalkmateBackup(sGenerateBackupTask.getBackupObject(), BACKUP_FILE_NAME);
    }

    /**
     * @return {@code true} while a backup is being generated, saved or restored.
     */
    public static boolean isBackupRolling() {
        return isGeneratingBackup() || isSavingBackup() || isRestoringBackup();
    }

    /**
     *
     * @return {@code true} if the save backup task is running, {@code false} otherwise.
     */
    public static synchronized boolean isSavingBackup() {
        return (sSaveBackupTask != null && sSaveBackupTask.isRunning());
    }

    /**
     *
     * @param listener the listener to be notified when the backup file has been
     *                 found or not.
     */
    public static synchronized void searchForBackup(BackupSearchListener listener) {
        if (sSearchForBackupTask == null || !sSearchForBackupTask.isRunning()) {
            sSearchForBackupTask = new SearchForBackupTask(listener);
            // The backup file is looked for in a WalkMate folder at the root of external storage.
            String ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();

            sSearchForBackupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    ext_dir + "/WalkMate/" + BACKUP_FILE_NAME);
        }
    }

    /**
     * Looks for the backup file on the calling thread, in the same place as searchForBackup.
     *
     * @return the backup file, or null if there is none.
     */
    public static File searchForBackupFile() {
        String ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        return IOUtils.searchForFile(ext_dir + "/WalkMate/" + BACKUP_FILE_NAME);
    }

    /**
     *
     * @return {@code true} if the backup is currently being restored, {@code false} otherwise.
     */
    public static synchronized boolean isRestoringBackup() {

        return (sRestoreBackupTask != null && sRestoreBackupTask.isRunning());
    }

    /**
     * Starts restoring the backup.
     *
     * @param listener the listener to notify the results of the operation.
     */
    public static synchronized  void restoreBackup(BackupRestoreListener listener) {
        // A call made while a restore is running is ignored, and that listener receives no
        // callbacks.
        if (sRestoreBackupTask == null || !sRestoreBackupTask.isRunning()) {
            sRestoreBackupTask = new RestoreBackupTask();
            sRestoreBackupTask.start(false, listener);
        }
    }

}
