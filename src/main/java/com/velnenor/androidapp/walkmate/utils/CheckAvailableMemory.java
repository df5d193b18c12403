package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * Checks whether the device storage that holds the app's data (database, trainings not yet sent
 * to the phone) still has room. A training is not started when it is full.
 */
public final class CheckAvailableMemory {

    /**
     * Free space below which the storage counts as full: 5 MB.
     */
    private static final long MINIMUM_FREE_BYTES = 5L * Constants.MEGABYTE_IN_BYTES;

    private static boolean sFullMemory = false;

    private CheckAvailableMemory() {
    }

    /**
     * @return true when the app's storage has less than 5 MB free. Also refreshes the state
     *         {@link #checkMemoryStatus()} keeps.
     */
    public static boolean isFullMemory() {
        return checkMemoryStatus();
    }

    /**
     * Measures the free space of the app's storage after data has been written, keeps the result
     * and logs a warning when it runs full.
     *
     * @return true when the storage is full.
     */
    public static boolean checkMemoryStatus() {
        Context context = ApplicationData.getAppContext();
        if (context == null) {
            return sFullMemory;
        }
        long freeBytes = new android.os.StatFs(context.getFilesDir().getPath()).getAvailableBytes();
        boolean full = freeBytes < MINIMUM_FREE_BYTES;
        if (full && !sFullMemory) {
            Logger.LOGW(CheckAvailableMemory.class.getSimpleName(),
                    "Storage is full: " + freeBytes + " bytes free");
        }
        sFullMemory = full;
        return full;
    }
}
