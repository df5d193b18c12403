package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This view represents a month navigator. <br>
 * The layout is composed of a title (month name) and 2 arrows for navigating between months. <br>
 * <br>
 * 
 * This component supports the listener pattern. Therefore, for being used, the MonthNavigatorListener
 * needs to be implemented and added to this component.
 */
public class MonthNavigatorView extends RelativeLayout {

    private TextView mMonthName;

    /**
     * The view starts on the current month and day. setDate later resets the day to 1.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();

    private ImageButton mLeftArrow;

    private ImageButton mRightArrow;

    private MonthNavigatorListener mListener;

    /**
     * Interface to be used as listener to MonthNavigatorViews.
     * 
     * To be used, this interface must be assigned to the MonthNavigatorView using the method
     * {@code MonthNavigatorView#setMonthNavigatorListener(MonthNavigatorListener)}. Then, it will
     * start receiving the events.
     */
    public interface MonthNavigatorListener {

        /**
         * A new month should be displayed.
         * 
         * @param year a new year.
         * @param month a new month.
         */
        void onMonthChanged(int year, int month);
    }

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == mLeftArrow) {
                // Calendar.add carries into the year, so January minus one month gives December of
                // the previous year. A day past the end of the new month is clamped.
                mCalendar.add(Calendar.MONTH, -1);
            } else if (v == mRightArrow) {
                mCalendar.add(Calendar.MONTH, 1);
            }

            updateMonth();

            int year = mCalendar.get(Calendar.YEAR);
            // Calendar months are 0-based (January is 0). The listener receives them the same way.
            int month = mCalendar.get(Calendar.MONTH);

            // The listener is optional and a missing one is handled by swallowing the
            // NullPointerException. Any NullPointerException thrown inside the callback is
            // swallowed as well.
            try {
                mListener.onMonthChanged(year, month);
            } catch (NullPointerException e) {
                // Do nothing
            }
        }
    };

    public MonthNavigatorView(Context context) {
        super(context);
        init();
    }

    public MonthNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MonthNavigatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes values.
     */
    private void init() {
        // Load layout
        View rootView = inflate(getContext(), R.layout.layout_compound_month_navigator, this);

        // In edit mode the layout is inflated but not wired. The arrows do nothing and the label
        // keeps its layout text.
        if (!isInEditMode()) {
            // Button left
            mLeftArrow = (ImageButton)rootView.findViewById(R.id.leftArrow);
            // Button right
            mRightArrow = (ImageButton)rootView.findViewById(R.id.rightArrow);
            // Month name
            mMonthName = (TextView)rootView.findViewById(R.id.monthName);

            // Takes some style elements from the application theme
            int accentColor = ThemeUtils.getAccentColor();
            int primaryColor = getResources().getColor(R.color.black);

            mLeftArrow.setColorFilter(primaryColor);
            mRightArrow.setColorFilter(primaryColor);

            mMonthName.setTextColor(accentColor);

            mLeftArrow.setOnClickListener(mClickListener);
            mRightArrow.setOnClickListener(mClickListener);

            updateMonth();
        }
    }

    /**
     * Sets the date to be showed on the view.
     * 
     * @param year a valid year.
     * @param month month a valid month (from 0 (January) to 11 (December)).
     */
    public void setDate(int year, int month) {
        // Pinning the day to 1 keeps later month steps from clamping the day. The listener is
        // notified even though the change came from code.
        mCalendar = new GregorianCalendar(year, month, 1);
        updateMonth();
        try {
            mListener.onMonthChanged(year, month);
        } catch (NullPointerException e) {
            // Do nothing.
        }
    }

    /**
     * Updates the month label.
     */
    private void updateMonth() {

        // The flags request month and year without the day of month.
        final int flags = DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR;

        StringBuilder monthName = new StringBuilder(DateUtils.formatDateTime(
                ApplicationData.getAppContext(), mCalendar.getTimeInMillis(), flags).toLowerCase());

        // Use upper case for the first character
        monthName.setCharAt(0, Character.toUpperCase(monthName.charAt(0)));

        mMonthName.setText(monthName);
    }

    /**
     * Assigns a listener to the view.
     * 
     * @param listener MonthNavigatorListener
     * @see MonthNavigatorListener
     */
    public void setMonthNavigatorListener(MonthNavigatorListener listener) {
        mListener = listener;
    }
}
