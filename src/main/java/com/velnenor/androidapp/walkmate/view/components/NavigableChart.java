package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * This view represents a navigable steps chart. <br>
 * The layout is composed by a bar chart and a day navigator. <br>
 * <br>
 * 
 * This component supports the listener pattern. Therefore, for being used, the
 * NavigableChartListener needs to be implemented and added to this component.
 */
public class NavigableChart extends LinearLayout implements
        StepsChart.ChartSelectionListener, DayNavigatorView.DayNavigatorListener {

    private StepsChart mChart;

    private DayNavigatorView mNavigator;

    private MonthData mMonthData;

    private NavigableChartListener mListener;

    private Calendar mCalendar = GregorianCalendar.getInstance();

    /**
     * Interface to be used as listener to NavigableCharts.
     *
     * To be used, this interface must be assigned to the NavigableChart using the method
     * {@code NavigableChart#setNavigableChartListener(NavigableChartListener)}. Then, it will
     * start receiving the events.
     */
    public interface NavigableChartListener {

        /**
         * A new day should be displayed.
         *
         * @param day a new month day with step data.
         */
        void onDayChanged(int day);

    }

    public NavigableChart(Context context) {
        super(context);
        init();
    }

    public NavigableChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigableChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes values.
     */
    private void init() {

        // Load layout
        View rootView = inflate(getContext(), R.layout.layout_compound_navigable_chart, this);

        if (!isInEditMode()) {

            setOrientation(LinearLayout.VERTICAL);

            // StepsChart
            mChart = (StepsChart)rootView
                    .findViewById(R.id.chart);

            mChart.setChartSelectionListener(this);
            // The chart starts with today's day of month selected, as a 1-based day.
            mChart.setSelectedDay(mCalendar.get(Calendar.DAY_OF_MONTH));

            // DayNavigatorView
            mNavigator = (DayNavigatorView)rootView
                    .findViewById(R.id.navigator);

            mNavigator.setDate(mCalendar.getTime());
            mNavigator.setDayNavigatorListener(this);
        }
    }

    /**
     * Assigns a listener to the view.
     *
     * @param listener NavigableChartListener
     *
     * @see NavigableChartListener
     */
    public void setNavigableChartListener(NavigableChartListener listener) {
        mListener = listener;
    }

    /*
     * (non-Javadoc)
     * @see DayNavigatorView.DayNavigatorListener
     * #onDayChanged(int)
     */
    @Override
    public void onDayChanged(int day) {
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        // This is called when the navigator changes day. The calendar and chart follow first, then
        // the optional listener is told.
        mChart.setSelectedDay(day);

        if (mListener != null) {
            mListener.onDayChanged(day);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.androidapp.walkmate.view.components.StepsChart.ChartSelectionListener
     * #onSelectionChange(int)
     */
    @Override
    public void onSelectionChange(int selectedIndex) {
        int actualDay = selectedIndex + 1; // Index starts on 0, day starts on 1

        mCalendar.set(Calendar.DAY_OF_MONTH, actualDay);
        // While the chart scrolls, only the navigator follows. The listener hears the final day in
        // onScrollStop, not every intermediate day.
        mNavigator.setDate(mCalendar.getTime());
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.androidapp.walkmate.view.components.StepsChart.ChartSelectionListener
     * #onScrollStop()
     */
    @Override
    public void onScrollStop() {
        if (mListener != null) {
            mListener.onDayChanged(mCalendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void postOnAnimation(Runnable action) {
        // postOnAnimation exists only from Jelly Bean. Older platforms fall back to a plain post
        // on the next loop pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postOnAnimation(action);
        } else {
            super.post(action);
        }
    }

    @Override
    public void postOnAnimationDelayed(Runnable action, long delayMills) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postOnAnimationDelayed(action, delayMills);
        } else {
            super.postDelayed(action, delayMills);
        }
    }

    /**
     * Set the Monthdata to the Chart to be deployed
     *
     * @param monthData the monthdata to set in the chart.
     */
    public void setMonthData(MonthData monthData) {
        Resources res = ApplicationData.getAppContext().getResources();

        mCalendar = GregorianCalendar.getInstance();
        mMonthData = monthData;

        // Get the month that we request to change the data
        final int newYear = monthData.getYear();
        final int newMonth = monthData.getMonth();

        // Today's day of month must be captured before mCalendar is replaced by the new month.
        int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);

        // Day 1 keeps the new calendar inside the requested month, so getActualMaximum reports
        // that month's length.
        mCalendar = new GregorianCalendar(newYear, newMonth, 1);

        int totalDaysOfNewMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Check if the day set before is the today and select it
        if (newMonth != GregorianCalendar.getInstance().get(Calendar.MONTH)
                || newYear != GregorianCalendar.getInstance().get(Calendar.YEAR)) {
            // set to the last day of month if it isnt the same month as today
            dayOfMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        // check if previous day of month is equals or smaller than the new month
        if (dayOfMonth > totalDaysOfNewMonth) {
            // to avoid a crash cant have a day of month bigger than the total of a month
            // ex.: 31th day on february will crash
            dayOfMonth = totalDaysOfNewMonth;
        }

        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Create a steps array to store the data
        Integer[] daySteps = new Integer[mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)];

        // get the original DayData list from monthData
        Map<Integer, MonthData.DayData> dayDataList = mMonthData.getDayData();

        // if monthData does NOT have any data
        // check if the response have a monthData valid
        if (dayDataList.size() == 0 && daySteps.length > 0) {
            // clear the response
            Arrays.fill(daySteps, 0);
            dayOfMonth = 1;
        } else if (daySteps.length > 0) {
            Arrays.fill(daySteps, 0);
            for (Integer day : mMonthData.getDayData().keySet()) {
                // Day keys are 1-based and must lie within 1..month length, or the array index
                // throws.
                daySteps[day - 1] = mMonthData.getDayData().get(day).stepsWalking == 0 ? 0
                        : mMonthData.getDayData().get(day).stepsWalking;
            }
        }
        if (daySteps.length > 0) {

            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // move the day navigator to the selected day
            mNavigator.setDate(mCalendar.getTime());

            // Define the chart variables and show the new month data
            mChart.setBarColors(defineStepBarColor(dayDataList));
            mChart.setBaseColor(res.getColor(R.color.color_steps_chart));
            mChart.setSelectedDay(dayOfMonth);
            mChart.setDaySteps(daySteps);

            // Besides restoring the calendar and the chart selection, this notifies the listener
            // of the selected day.
            onDayChanged(dayOfMonth);
        }
    }

    /**
     * Return the Selected Day on the chart.
     *
     * @return the calendar holding the day selected on the chart.
     */
    public Calendar getSelectedDate() {
        // The live calendar is returned. Changes made by the caller move this view's selection
        // state without updating the chart or navigator.
        return mCalendar;
    }

    /**
     * Set the date to select on the chart.
     *
     * @param dayOfMonth the day of month to select.
     */
    public void setDay(int dayOfMonth) {
        // Unlike onDayChanged, this does not notify the listener.
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mNavigator.setDate(mCalendar.getTime());
        mChart.setSelectedDay(dayOfMonth);
    }

    /**
     * Defines the bar color to set in the bar chart.
     *
     * @param compiledData The Map of DayData to be used to define the color
     * @return The list wit color to deploy on chart.
     */
    private int[] defineStepBarColor(Map<Integer, MonthData.DayData> compiledData) {
        Resources res = ApplicationData.getAppContext().getResources();

        // One color per day of the displayed month, indexed as day - 1.
        int[] colorSet = new int[mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)];
        MonthData.DayData dayData;

        // Define the color of each bar
        for (int i = 0; i < mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {

            int color; // Define a color variable

            // This leaves mCalendar on the last day of the month once the loop ends. Callers must
            // restore the selected day afterwards.
            mCalendar.set(Calendar.DAY_OF_MONTH, i + 1);

            if (compiledData.containsKey(i + 1)) {

                dayData = compiledData.get(i + 1);

                // Days without steps get their own color
                if (dayData.stepsWalking == 0) {
                    color = res.getColor(R.color.color_steps_bar_no_steps);
                } else {
                    // Meeting the goal exactly counts as achieved. For example, 8000 steps against
                    // a goal of 8000 takes the achieved color.
                    if (dayData.stepsWalking >= dayData.dailyGoal) {
                        color = res.getColor(R.color.color_steps_bar_goal_achieved);
                    } else {
                        color = res.getColor(R.color.color_steps_bar_goal_not_achieved);
                    }
                }
            } else {
                // A day with no record gets its own color, distinct from a recorded day with zero
                // steps.
                color = res.getColor(R.color.color_steps_bar_no_data);
            }
            colorSet[i] = color;
        }
        return colorSet;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches on the compound view go to the chart, so a swipe anywhere scrolls it.
        return mChart.onTouchEvent(event);
    }
}
