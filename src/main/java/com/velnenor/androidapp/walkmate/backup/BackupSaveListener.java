package com.velnenor.androidapp.walkmate.backup;

/**
 * Used to notify that the backup file has been saved.
 */
public interface BackupSaveListener {

    /**
     * Called when the saving process has finished successfully.
     */
    void onBackupComplete();

    /**
     * Called when the saving process has failed.
     *
     * @param error the code specifying the cause of failing while saving backup.
     */
    void onBackupFailed(int error);

}
