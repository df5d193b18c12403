package com.velnenor.androidapp.walkmate.utils;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A static cache for (volatile) {@link Bitmap}s based on source path. <br/>
 * Insertions are refused if there's not enough free memory. When the total size exceeds
 * {@link #MAXIMUM_CACHE_SIZE}, the oldest entries are dropped.
 */
public final class VolatileImageCache {

    /**
     * 10 MiB, which is 10,485,760 bytes of bitmap data.
     */
    private static final int MAXIMUM_CACHE_SIZE = 10 * 1024 * 1024; // 10 mb


    private static VolatileImageCache sInstance;

    /**
     * The map is static but only created in getInstance, so getInstance must run before any other
     * member is used. Insertion order makes iteration run oldest first.
     */
    private static LinkedHashMap<String, Bitmap> mCache;

    /**
     * Running total in bytes of the bitmaps added through put.
     */
    private long mCacheSize = 0;

    private VolatileImageCache() {
    }

    /**
     * Gets an instance of the cache. If it hasn't been instantiated, then it will be created.
     *
     * @return VolatileImageCache
     */
    public static synchronized VolatileImageCache getInstance() {
        if (sInstance == null) {
            sInstance = new VolatileImageCache();
            mCache = new LinkedHashMap<String, Bitmap>();
        }
        return sInstance;
    }

    /**
     * Insert a bitmap into the cache. The size of the cache should not exceed a certain value.
     *
     * @param name  Bitmap name used as a key.
     * @param image Image associated to the name.
     * @return whether the image was inserted or not. Insertion is only allowed if there's enough memory.
     */
    public synchronized boolean put(String name, Bitmap image) {
        boolean result = false;

        // A duplicate name is rejected with false, and the bitmap already cached stays.
        if (mCache.containsKey(name)) {
            Logger.LOGW(name + " is already cached.");
        } else {
            long ocuppation = mCacheSize + image.getByteCount();
            // Heap free memory is compared against the whole cached total plus the new image, not
            // just the new image.
            long availableMemory = Runtime.getRuntime().freeMemory();
            Logger.LOGD("Total cache size: " + getSizeInMB(ocuppation) + " MB");

            if (availableMemory > ocuppation) {
                Logger.LOGD("Caching " + name + "... ");
                mCache.put(name, image);
                // When over the limit, the entry is added first and then the oldest entries are
                // evicted. For example, 9 MB cached plus a 2 MB image gives 11 MB, so eviction
                // runs.
                if (ocuppation > MAXIMUM_CACHE_SIZE) {
                    Logger.LOGW("Cache is full! Recycling...");
                    recycleOlder();
                } else {
                    mCacheSize = ocuppation;
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Removes item from the cache.
     *
     * @param name Bitmap name.
     * @return true if it can be removed. Otherwise, false is returned.
     */
    public synchronized boolean remove(String name) {
        boolean result = false;

        Bitmap removed = mCache.remove(name);
        if (removed != null) {
            mCacheSize -= removed.getByteCount();
            result = true;
        }

        return result;
    }

    /**
     * Recomputes the cache size and deletes the oldest items until it is within the limit.
     */
    private synchronized void recycleOlder() {
        // The size is recomputed from the stored bitmaps instead of trusting the running total.
        mCacheSize = 0;
        for (Bitmap bmp : mCache.values()) {
            mCacheSize += bmp.getByteCount();
        }

        Iterator<Bitmap> iterator = mCache.values().iterator();

        while (mCacheSize > MAXIMUM_CACHE_SIZE) {
            Bitmap bmp = iterator.next();
            mCacheSize -= bmp.getByteCount();
            // Evicted bitmaps are only dropped from the map, not recycled.
            iterator.remove();
        }
        Logger.LOGD("Total cache size after recycle: " + getSizeInMB(mCacheSize) + " MB");
    }

    /**
     * Recovers cached bitmap by name.
     *
     * @param name Bitmap name;
     * @return Bitmap associated to name.
     */
    public synchronized Bitmap get(String name) {
        return mCache.get(name);
    }

    /**
     * Gets the cache size in MB.
     *
     * @param size long value representing the cache size
     * @return float size converting bytes to MB
     */
    private synchronized float getSizeInMB(long size) {
        // Bytes to MiB. For example, 5,242,880 bytes gives 5.0.
        return (size / 1024f) / 1024f;
    }
}
