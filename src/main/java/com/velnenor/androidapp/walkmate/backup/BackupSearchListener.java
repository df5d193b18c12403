package com.velnenor.androidapp.walkmate.backup;

/**
 * Used to notify that the search for backup file has been done.
 */
public interface BackupSearchListener {

    /**
     * Called when the backup file has been found.
     */
    void onBackupFileFound();

    /**
     * Called when the backup file has not been found.
     */
    void onBackupNotFound();

}
