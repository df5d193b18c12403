/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension of the
 * Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers. A plain stand-in: the host app and the watch are the device.
 *
 * The widget of one host app (the older widget API). The host starts and stops its refreshing;
 * scheduled refreshes run on the main thread; what it shows with showBitmap is kept
 * (getLastShownBitmap) instead of being sent to the watch.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public abstract class WidgetExtension {

    protected final Context mContext;
    protected final String mHostAppPackageName;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> mScheduled = new HashMap<>();
    private Bitmap mLastShownBitmap;

    public WidgetExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    /** The widget became visible: it should start showing and refreshing its image. */
    public void onStartRefresh() {
    }

    /** The widget is no longer visible: it should stop refreshing. */
    public void onStopRefresh() {
    }

    /** A refresh scheduled with scheduleRepeatingRefresh is due. */
    public void onScheduledRefresh() {
    }

    /** The widget is removed. */
    public void onDestroy() {
    }

    /**
     * Calls onScheduledRefresh at {@code startTime} (wall clock milliseconds) and then every
     * {@code interval} milliseconds, until cancelScheduledRefresh with the same reference.
     */
    protected void scheduleRepeatingRefresh(long startTime, final int interval, final String reference) {
        cancelScheduledRefresh(reference);
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                onScheduledRefresh();
                if (mScheduled.get(reference) == this) {
                    mHandler.postDelayed(this, Math.max(1, interval));
                }
            }
        };
        mScheduled.put(reference, refresh);
        mHandler.postDelayed(refresh, Math.max(0L, startTime - System.currentTimeMillis()));
    }

    /** Cancels the refreshes scheduled with the given reference. */
    protected void cancelScheduledRefresh(String reference) {
        Runnable refresh = mScheduled.remove(reference);
        if (refresh != null) {
            mHandler.removeCallbacks(refresh);
        }
    }

    /** Shows the bitmap on the watch; here it is kept as the last shown image. */
    protected void showBitmap(Bitmap bitmap) {
        synchronized (this) {
            mLastShownBitmap = bitmap == null ? null
                    : bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
    }

    /** A copy of the last bitmap given to showBitmap, or null. */
    public synchronized Bitmap getLastShownBitmap() {
        return mLastShownBitmap;
    }
}
