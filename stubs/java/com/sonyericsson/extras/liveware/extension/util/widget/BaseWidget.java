/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.widget.BaseWidget of the Sony
 * SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers. A plain stand-in: the host app and the watch are the device.
 *
 * A widget shown by a host app on an accessory (for one widget container). The host starts and
 * stops its refreshing; what it shows with showBitmap is kept (getLastShownBitmap) instead of
 * being sent to the accessory. A host names a widget by its key (getKey).
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class BaseWidget {

    /** What a widget is made with: the context and the host app it is shown by. */
    public static class WidgetBundle {
        private final Context mContext;
        private final String mHostAppPackageName;

        public WidgetBundle(Context context, String hostAppPackageName) {
            mContext = context;
            mHostAppPackageName = hostAppPackageName;
        }

        public Context getContext() {
            return mContext;
        }

        public String getHostAppPackageName() {
            return mHostAppPackageName;
        }
    }

    protected final Context mContext;
    protected final String mHostAppPackageName;
    private Bitmap mLastShownBitmap;

    public BaseWidget(WidgetBundle bundle) {
        mContext = bundle.getContext();
        mHostAppPackageName = bundle.getHostAppPackageName();
    }

    /** The key a host names this widget by; by default the class name. */
    protected String getKey() {
        return getClass().getName();
    }

    /** The key of this widget, as registered with the host apps. */
    public final String getWidgetKey() {
        return getKey();
    }

    /** The widget became visible: it should start showing and refreshing its image. */
    public abstract void onStartRefresh();

    /** The widget is no longer visible: it should stop refreshing. */
    public abstract void onStopRefresh();

    /** A touch on the widget: its type and position in widget pixels. */
    public void onTouch(int type, int x, int y) {
    }

    /** Width in pixels. */
    public abstract int getWidth();

    /** Height in pixels. */
    public abstract int getHeight();

    /** The drawable resource of the preview shown when choosing widgets. */
    public abstract int getPreviewUri();

    /** The string resource of the name shown when choosing widgets. */
    public abstract int getName();

    /** Shows the bitmap on the accessory; here it is kept as the last shown image. */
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
