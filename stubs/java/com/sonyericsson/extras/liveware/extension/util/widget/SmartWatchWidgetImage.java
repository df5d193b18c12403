/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.widget.SmartWatchWidgetImage of
 * the Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from
 * its callers.
 *
 * The image of a SmartWatch widget (128 x 110 pixels): a small icon at the top left over the
 * inner layout set with setInnerLayoutResourceId, which the subclass fills in applyInnerLayout.
 * getBitmap() lays it out and draws it.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class SmartWatchWidgetImage {

    /** Size of a SmartWatch widget in pixels. */
    private static final int WIDTH = 128;
    private static final int HEIGHT = 110;
    private static final int ICON_SIZE = 18;

    protected final Context mContext;
    private int mInnerLayoutResourceId;
    private int mIconResourceId;

    public SmartWatchWidgetImage(Context context) {
        mContext = context;
    }

    /** The layout drawn under the icon, given to applyInnerLayout to be filled in. */
    protected void setInnerLayoutResourceId(int layoutResourceId) {
        mInnerLayoutResourceId = layoutResourceId;
    }

    /** The drawable shown as the widget's icon. */
    protected void setIconByResourceId(int iconResourceId) {
        mIconResourceId = iconResourceId;
    }

    /** Fills in the views of the inner layout. */
    protected abstract void applyInnerLayout(LinearLayout innerLayout);

    /** Draws the widget image. */
    public Bitmap getBitmap() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        if (mIconResourceId != 0) {
            ImageView icon = new ImageView(mContext);
            icon.setImageResource(mIconResourceId);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(icon, new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE));
        }
        LinearLayout inner = new LinearLayout(mContext);
        inner.setOrientation(LinearLayout.VERTICAL);
        if (mInnerLayoutResourceId != 0) {
            LayoutInflater.from(mContext).inflate(mInnerLayoutResourceId, inner, true);
        }
        root.addView(inner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        applyInnerLayout(inner);

        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
