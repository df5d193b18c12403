/*
 * Implements a row of image dots that marks one selected position out of a fixed count.
 * generateIndicator builds one ImageView per item, and each child's view id is its own index, so a
 * click can pass v.getId() straight to updateViews. updateViews swaps the drawables of the old and
 * new children, applies or clears the accent tint, and then notifies the listener. The item count,
 * drawables, touch flag and accent flag are only read when generateIndicator or updateViews runs,
 * so setters take effect on the next rebuild or selection.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

public class CustomIndicator extends LinearLayout {

    /**
     * Kept across generateIndicator calls, so a rebuild re-marks the same position; if the count
     * shrinks below it, no child is drawn as selected.
     */
    private volatile int mSelectedIndex = 0;

    private int mResourceSelected = 0;

    private int mResourceNotSelected = 0;

    private int mNumberOfItems = 0;

    private boolean mEnableTouch = true;

    private static final String SEMC_THEME_COLOR = "semc_theme_accent_color";

    private static final String SOMC_THEME_COLOR_LIGHT = "somc_theme_accent_color_light";

    private static final String DEF_TYPE_COLOR = "color";

    private static final String DEF_PACKAGE = "com.sonyericsson.uxp";

    private static final float DEFAULT_WEIGHT = 1.0f;

    private ICustomIndicatorListener mCustomIndicatorListener;

    /**
     * Starts false here, but the constructor overwrites it with the XML attribute, whose default
     * is true.
     */
    private boolean mUseAccentColor = false;

    private static final String ACCENT_COLOR_NAME_SEMC = "semc_theme_accent_color";

    private static final String ACCENT_COLOR_NAME_SOMC = "somc_theme_accent_color_light";

    private static final String ACCENT_COLOR_PACKAGE = "com.sonyericsson.uxp";

    private static final String ACCENT_COLOR_TYPE = "color";

    public interface ICustomIndicatorListener {

        void onIndexChanged(int oldIndex, int newIndex);
    }

    private final OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The id equals the child's position because generateIndicator assigns img.setId(x).
            updateViews(v.getId());
        }
    };

    public CustomIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CustomIndicator, 0, 0);

        try {
            // Reads the attributes by position within R.styleable.CustomIndicator: 0 selected
            // drawable, 1 unselected drawable, 2 item count, 3 touch flag, 4 accent flag.
            mNumberOfItems = a.getInt(2, 0);
            mResourceSelected = a.getResourceId(0, 0);
            mResourceNotSelected = a.getResourceId(1, 0);
            mEnableTouch = a.getBoolean(3, true);
            mUseAccentColor = a.getBoolean(4, true);

        } finally {
            // The TypedArray must be recycled before generateIndicator runs, and finally
            // guarantees this even if a read throws.
            a.recycle();
        }
        generateIndicator();
    }

    /**
     * No range check happens here, so the null checks cover an index with no child. For example,
     * with 3 items and index 0 selected, clicking child 2 gives child 0 the unselected drawable
     * with no tint, gives child 2 the selected drawable with the accent tint, and calls
     * onIndexChanged(0, 2). Re-selecting the current index still notifies the listener.
     */
    private void updateViews(final int selectedId) {
        final int previousSelected = mSelectedIndex;
        final ImageView imageDeselected = (ImageView)getChildAt(mSelectedIndex);
        if (imageDeselected != null) {
            imageDeselected.setImageResource(mResourceNotSelected);
            if (mUseAccentColor) {
                imageDeselected.clearColorFilter();
            }
        }

        mSelectedIndex = selectedId;
        final ImageView imageSelected = (ImageView)getChildAt(mSelectedIndex);
        if (imageSelected != null) {
            imageSelected.setImageResource(mResourceSelected);
            if (mUseAccentColor) {
                imageSelected.setColorFilter(getAccentColor());
            }
        }

        if (mCustomIndicatorListener != null) {
            mCustomIndicatorListener.onIndexChanged(previousSelected, mSelectedIndex);
        }
    }

    /**
     * Discards every existing child first, so it is safe to call repeatedly after changing the
     * count, the resources or the touch flag.
     */
    public void generateIndicator() {
        removeAllViews();

        if (mNumberOfItems > 0) {
            for (int x = 0; x < mNumberOfItems; x++) {
                // The same selected-or-not choice as updateViews, applied at build time.
                final int resource = (mSelectedIndex == x) ? mResourceSelected
                        : mResourceNotSelected;

                final ImageView img = new ImageView(getContext());
                // Equal weight of 1 gives each dot the same share of the row's width.
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, DEFAULT_WEIGHT));
                img.setImageResource(resource);
                img.setId(x);

                if (mSelectedIndex == x && mUseAccentColor) {
                    img.setColorFilter(getAccentColor());
                }

                if (mEnableTouch) {
                    img.setOnClickListener(mClickListener);
                }
                addView(img);
            }
        }
    }

    /**
     * @return the current selected index
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setCustomIndicatorListener(final ICustomIndicatorListener customIndicatorListener) {
        mCustomIndicatorListener = customIndicatorListener;
    }

    /**
     * @return current number of items indicated
     */
    public int getNumberOfItems() {
        return mNumberOfItems;
    }

    /**
     * @param numberOfItems : should be always > 0 otherwise not taken in consideration
     */
    public void setNumberOfItems(final int numberOfItems) {
        // Zero or negative values are ignored and the old count is kept; the view is not rebuilt
        // until generateIndicator is called.
        if (numberOfItems > 0) {
            mNumberOfItems = numberOfItems;
        }
    }

    /**
     * @param touchEnabled : true if user can click on item
     */
    public void setTouchEnabled(final boolean touchEnabled) {
        mEnableTouch = touchEnabled;
    }

    /**
     * @return true if user can click on item
     */
    public boolean isTouchEnabled() {
        return mEnableTouch;
    }

    /**
     * @param seAccentColor : set to true if you want to apply the accent color to the selected
     *            indicator it's true by default
     */
    public void setUseAccentColor(final boolean seAccentColor) {
        mUseAccentColor = seAccentColor;
    }

    /**
     * @return true if you are currently using the theme's accent color
     */
    public boolean isUsingAccentColor() {
        return mUseAccentColor;
    }

    /**
     * Existing children keep their old drawables until the next generateIndicator or selection
     * change.
     */
    public void setResources(final int resourceSelected, final int resourceNotSelected) {
        mResourceSelected = resourceSelected;
        mResourceNotSelected = resourceNotSelected;
    }

    public void setIndex(final int newIndex) {
        // Accepts only 0 to count minus 1; other values are dropped silently and the listener is
        // not called.
        if (newIndex >= 0 && newIndex <= mNumberOfItems - 1) {
            updateViews(newIndex);
        }
    }

    public static int getAccentColor() {
        int accentColor = ApplicationData.getAppContext().getResources().getColor(android.R.color.holo_blue_light);

        // check if SOMC accent color exists
        int colorID = 0;
        try {
            // getIdentifier yields 0 when the named color is absent, and getColor(0) then throws
            // Resources.NotFoundException, so control falls to the catch and the app's own
            // primary_accent_color is used.
            colorID = ApplicationData.getAppContext().getResources()
                    .getIdentifier(ACCENT_COLOR_NAME_SOMC, ACCENT_COLOR_TYPE, ACCENT_COLOR_PACKAGE);
            accentColor = ApplicationData.getAppContext().getResources().getColor(colorID);
        } catch (Resources.NotFoundException e) {
            // use default
            accentColor = ApplicationData.getAppContext().getResources().getColor(R.color.primary_accent_color);
        }

        return accentColor;
    }

}
