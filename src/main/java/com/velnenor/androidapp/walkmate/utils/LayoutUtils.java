package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Layout helpers: sizes, device kinds and colours of drawn bars.
 */
public final class LayoutUtils {

    /**
     * Device and product name of the Xperia Z Ultra, whose large screen has layouts of its own.
     */
    private static final String TOGARI = "togari";

    /**
     * Alpha of the part of a training bar not yet walked.
     */
    private static final int UNFILLED_BAR_ALPHA = 0x55;

    private LayoutUtils() {
    }

    /**
     * A list inside a ScrollView can't scroll itself, so it is given the height of all its rows
     * and dividers. Does nothing for a list without an adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int height = totalHeight + listView.getDividerHeight() * Math.max(0, count - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * @return the given size in dip as pixels of this screen, e.g. 15 dip on an xhdpi screen is
     *         30 px.
     */
    public static float getSizeInPixels(Context context, int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * @return true on the Xperia Z Ultra ("togari").
     */
    public static boolean isTogariDevice(Context context) {
        return (Build.DEVICE != null && Build.DEVICE.toLowerCase().contains(TOGARI))
                || (Build.PRODUCT != null && Build.PRODUCT.toLowerCase().contains(TOGARI));
    }

    /**
     * @return true on a medium density (mdpi, 160 dpi) screen, whose layouts are the ones that
     *         put the charts and lists in an outer scroll view.
     */
    public static boolean isMpdiDevice(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM;
    }

    /**
     * Colour of a bar of an interval in the training progress bar: the accent tone of the
     * interval's level (0 light, 1 moderate, 2 intense), see {@link ThemeUtils#getAccentColorTones()}.
     *
     * @param filled true for the part walked, false for the whole bar behind it, which is drawn
     *            in the same tone but translucent
     */
    public static int getBarColor(Context context, int level, boolean filled) {
        int[] tones = ThemeUtils.getAccentColorTones();
        int tone = tones[Math.max(0, Math.min(level, tones.length - 1))];
        if (filled) {
            return tone;
        }
        return Color.argb(UNFILLED_BAR_ALPHA, Color.red(tone), Color.green(tone), Color.blue(tone));
    }
}
