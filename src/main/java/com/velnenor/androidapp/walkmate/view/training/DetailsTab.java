package com.velnenor.androidapp.walkmate.view.training;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Encloses the details tab view from which the stats will be displayed during
 * the training mode. This class also enables showing/hiding the Tab view
 * through animation.
 */
public class DetailsTab {

    /**
     * Interface for notifying that the tab view has been moved by a click
     * on the tab.
     */
    public interface OnTabMovedListener {
        void onTabPositionChanged(boolean isTabHidden);
    }

    private TextView mCaloriesDisplay, mDistanceDisplay, mSpeedDisplay;

    private TextView mSpeedTitle, mDistanceTitle;

    private ViewGroup mTab;

    private String mBpmString;

    private volatile boolean mTabIsRetracted = false;

    private OnTabMovedListener mListener;

    private NumberFormat mNumberFormatter;

    public DetailsTab(ViewGroup container) {
        mNumberFormatter = NumberFormat.getInstance(Locale.US);
        mBpmString = container.getContext().getString(R.string.WM_UNIT_SHORT_BEATS_PER_MINUTE);
        mTab = container;
        mTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The flag is volatile because it is read here without the lock that showTab and
                // hideTab hold.
                if (mTabIsRetracted) {
                    showTab();
                } else {
                    hideTab();
                }
                if (mListener != null) {
                    // The listener receives the state after the toggle, so true means the tab was
                    // just retracted.
                    mListener.onTabPositionChanged(mTabIsRetracted);
                }
            }
        });
        initialize();
    }

    private void initialize() {
        // With both limits set to 2, formatted values always have exactly two decimals. For
        // example, 3.5 becomes "3.50", and the US locale makes the separator a point.
        mNumberFormatter.setMinimumFractionDigits(2);
        mNumberFormatter.setMaximumFractionDigits(2);
        mSpeedDisplay = ((TextView) mTab.findViewById(R.id.training_details_speed_value));
        mDistanceDisplay = ((TextView) mTab.findViewById(R.id.training_details_distance_value));
        mCaloriesDisplay = ((TextView) mTab.findViewById(R.id.training_details_calories_value));
        mSpeedTitle = ((TextView) mTab.findViewById(R.id.training_details_speed_title));
        mDistanceTitle = ((TextView) mTab.findViewById(R.id.training_details_distance_title));
        applyAccentColor();
    }

    /**
     * Utility method for applying the accent color on some views
     * of the layout */
    private synchronized void applyAccentColor() {
        int accentColor = ThemeUtils.getAccentColor(mTab.getContext()
                .getApplicationContext());

        TextView titleView = ((TextView) mTab.findViewById(R.id.training_details_speed_title));
        titleView.setTextColor(accentColor);
        // The calories title has no field, so it is looked up only here.
        titleView = ((TextView) mTab.findViewById(R.id.training_details_calories_title));
        titleView.setTextColor(accentColor);
        titleView = ((TextView) mTab.findViewById(R.id.training_details_distance_title));
        titleView.setTextColor(accentColor);
    }

    /**
     * Updates the texts for the speed, distance and calories views.
     * 
     * @param speed is the current speed
     * @param distance is the current distance
     * @param calories is the current calories
     */
    public synchronized void updateTab(String speed, String distance, String calories) {
        mSpeedDisplay.setText(speed);
        mDistanceDisplay.setText(distance);
        mCaloriesDisplay.setText(calories);
    }

    /**
     * This is method is overloaded for updating heart rate chart rather than
     * speed chart.
     * 
     * @param maximumHeartRate is the maximum rate
     * @param minimumHeartRate is the minimum rate
     */
    public synchronized void updateTab(int maximumHeartRate, int minimumHeartRate) {
        // Heart rate reuses the speed and distance value views for maximum and minimum. The unit
        // is appended with no separator, so 150 gives "150" followed by the unit text.
        mSpeedDisplay.setText(maximumHeartRate + mBpmString);
        mDistanceDisplay.setText(minimumHeartRate + mBpmString);
    }

    public synchronized String getDisplayedDistance() {
        return mDistanceDisplay.getText().toString();
    }

    public synchronized String getDisplayedCalories() {
        return mCaloriesDisplay.getText().toString();
    }

    public synchronized ViewGroup getTab() {
        return mTab;
    }

    public void setTabListener(OnTabMovedListener listener) {
        mListener = listener;
    }

    /**
     * Shows the details tab fully
     */
    public synchronized void showTab() {
        mTab.animate().translationX(0f);
        mTabIsRetracted = false;
    }

    /**
     * Retracts the details tab to the side of the screen, leaving a part of it visible
     */
    public synchronized void hideTab() {
        // The retracted tab keeps 16% of its width on screen. For a width of 500 px, translate is
        // 80, so the tab moves to 420 in left-to-right layouts and to -420 in right-to-left ones,
        // always toward the screen edge.
        float translate = mTab.getWidth() * 0.16f;
        if (MarketHelper.isRightToLeftLanguage()) {
            mTab.animate().translationX(translate - mTab.getWidth());
        } else {
            mTab.animate().translationX(mTab.getWidth() - translate);
        }

        // The flag records the target position at once, while the animation is still running.
        mTabIsRetracted = true;
    }

    /**
     * Returns the tab padding depending whether it is retracted or not.
     *
     * @return a float number with the padding needed
     */
    public synchronized float getTabPadding() {
        // This is the width currently on screen: 16% of the width when retracted, the full width
        // when shown, and 0 without a tab. It must use the same factor as hideTab.
        return mTab != null ? mTabIsRetracted ? mTab.getWidth() * 0.16f : mTab.getWidth() : 0f;
    }

    /**
     * Displays the text in the speed chart to reflect accordingly the mode
     * displayed in the activity
     * 
     * @param ctx is the Context
     * @param mode is the chart displayed
     * @param speedMode id the speed mode being used: 1 -> average, otherwise current
     */
    public void setDisplayedInfo(Context ctx, int mode, int speedMode) {
        // Any mode other than 0 is treated as heart rate, matching updateTab(int, int). The titles
        // therefore need to be set together with the matching updateTab call.
        if (mode == 0) { /* Speed chart */
            if (speedMode == 1) { // Average
                mSpeedTitle.setText(ctx.getString(R.string.WM_PANEL_TITLE_AVERAGE_SPEED));
            } else { // Current
                mSpeedTitle.setText(ctx.getString(R.string.WM_PANEL_TITLE_SPEED));
            }
            mDistanceTitle.setText(ctx.getString(R.string.WM_PANEL_TITLE_DISTANCE));
        } else { /* Heart rate */
            mSpeedTitle.setText(ctx.getString(R.string.WM_PANEL_TITLE_MAXIMUM_BPM));
            mDistanceTitle.setText(ctx.getString(R.string.WM_PANEL_TITLE_MINIMUM_BPM));
        }
    }

    public synchronized void releaseResources() {
        mTab.setOnClickListener(null);
        mTab.removeCallbacks(null);
        mTab.removeAllViews();

        // After this, the update and getDisplayed methods must not be called, because the views
        // they use are null. mTab is kept, so getTab and getTabPadding still work.
        mSpeedDisplay = null;
        mSpeedTitle = null;
        mBpmString = null;
        mCaloriesDisplay = null;
        mDistanceDisplay = null;
        mDistanceTitle = null;
        mListener = null;
        mNumberFormatter = null;
    }
}
