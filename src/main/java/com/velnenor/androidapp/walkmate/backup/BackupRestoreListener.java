package com.velnenor.androidapp.walkmate.backup;

/**
 * The interface used to be returned the results of {@link RestoreBackupTask}
 * after executing {@link RestoreBackupTask#start(boolean, BackupRestoreListener)}.
 *
 */
public interface BackupRestoreListener {

    /**
     * Signals that the backup file has been correctly restored.
     */
    void onBackupRestored();

    /**
     * Signals that the backup file has failed to restore.
     */
    void onBackupRestoreFailed();

    /**
     * Signals that the backup file has started being restored.
     */
    void onBackupRestoreStarted();

    /**
     * Signals a change on the backup restore progress.
     */
    void onBackupProgressChanged(int currentProgress, int maxProgress);

    /**
     * Signals that the backup file has started being prepared to be
     * restored.
     */
    void onPreparingBackup();
}
