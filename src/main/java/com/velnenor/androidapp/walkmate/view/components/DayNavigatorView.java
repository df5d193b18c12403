package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A class used to display and navigate through days. To update the days, simply call
 * {@link #setDate(Date)}
 */
public class DayNavigatorView extends RelativeLayout {

    /**
     * Listener for the buttons.
     */
    public interface DayNavigatorListener {
        /**
         * Will be called whenever a day changes.
         * 
         * @param day The current day in the month.
         */
        void onDayChanged(int day);
    }

    private ImageButton mLeftArrow = null;

    private ImageButton mRightArrow = null;

    private TextView mDayNumber = null;

    private TextView mWeekdayName = null;

    private DayNavigatorListener mListener = null;

    private Calendar mCalendar = GregorianCalendar.getInstance();

    /**
     * Constructor, inflates the layout
     * 
     * @param context
     */
    public DayNavigatorView(final Context context) {
        super(context);
        init();
    }

    /**
     * Constructor, inflates the layout
     * 
     * @param context
     * @param attrs
     */
    public DayNavigatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor, inflates the layout
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public DayNavigatorView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Navigation wraps within the current month and never changes month or year. Left from day 1
     * goes to the month's last day (31 in January), and right from the last day goes to 1.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            int currDay = mCalendar.get(Calendar.DAY_OF_MONTH);
            if (v == mLeftArrow) {
                --currDay;
                if (currDay < 1) {
                    currDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
                // The day is range-checked against getActualMaximum first, so setting it never
                // rolls into a neighbouring month.
                mCalendar.set(Calendar.DAY_OF_MONTH, currDay);
            } else if (v == mRightArrow) {
                ++currDay;
                if (currDay > mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    currDay = 1;
                }
                mCalendar.set(Calendar.DAY_OF_MONTH, currDay);
            }
            updateDay();

            final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            // With no listener set, the NullPointerException is swallowed and only the labels
            // update. A NullPointerException thrown inside a listener is swallowed as well.
            try {
                mListener.onDayChanged(day);
            } catch (NullPointerException e) {
            }
        }
    };

    private void init() {
        // Inflated with this view as root, so the children attach directly to it.
        final View layout = inflate(getContext(), R.layout.layout_compound_day_navigator, this);

        // In edit mode the child fields stay null and no day is shown.
        if (!isInEditMode()) {
            mLeftArrow = (ImageButton)layout.findViewById(R.id.leftArrow);
            mRightArrow = (ImageButton)layout.findViewById(R.id.rightArrow);

            // The arrows start hidden; their click listeners are still attached, so showing them
            // enables navigation.
            mLeftArrow.setVisibility(GONE);
            mRightArrow.setVisibility(GONE);

            mDayNumber = (TextView)layout.findViewById(R.id.dayNumber);
            mWeekdayName = (TextView)layout.findViewById(R.id.weekday);

            // The color is resolved through the application context, not this view's context.
            final int accentColor = ApplicationData.getAppContext().getResources().getColor(R.color.color_steps_chart);
            mLeftArrow.setColorFilter(accentColor);
            mRightArrow.setColorFilter(accentColor);

            mDayNumber.setTextColor(accentColor);
            mWeekdayName.setTextColor(accentColor);

            mLeftArrow.setOnClickListener(mClickListener);
            mRightArrow.setOnClickListener(mClickListener);

            updateDay();
        }
    }

    /**
     * Sets the date shown by the navigator.
     * 
     * @param date
     */
    public void setDate(final Date date) {
        mCalendar.setTime(date);
        updateDay();
    }

    /**
     * Gets the date shown by the navigator.
     * 
     * @return date
     */
    public Date getDate() {
        // Calendar.getTime returns a new Date, so changing it does not move the navigator.
        return mCalendar.getTime();
    }

    /**
     * Uses the default locale for the digits and weekday name. The first letter is uppercased
     * because some locales give weekday names in lowercase.
     */
    private void updateDay() {
        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        mDayNumber.setText(NumberFormat.getInstance().format(day));

        final StringBuilder weekDay = new StringBuilder(new SimpleDateFormat("EEEE").format(mCalendar
                .getTime()));
        weekDay.setCharAt(0, Character.toUpperCase(weekDay.charAt(0)));

        mWeekdayName.setText(weekDay);
    }

    /**
     * Set a listener to listen to the day navigator buttons.
     * 
     * @param listener
     */
    public void setDayNavigatorListener(final DayNavigatorListener listener) {
        mListener = listener;
    }
}
