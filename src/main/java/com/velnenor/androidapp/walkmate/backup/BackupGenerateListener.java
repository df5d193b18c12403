package com.velnenor.androidapp.walkmate.backup;

/**
 * Used to notify that a backup has been generated.
 */
public interface BackupGenerateListener {

    /**
     * Called when the backup has been generated.
     * So the saving process can be initiated.
     */
    void onBackupGenerated();

}
