/*
 * Shows a month-by-month walking history: a chart of daily steps, the selected day's walking time,
 * distance, CO2 and calories, and daily, weekly and monthly goal progress bars. onCreate sets the
 * current date to today, registers a receiver for options-changed and finish-request broadcasts,
 * creates a MonthDataLoader and binds the views. When the loader reports that the available months
 * are prepared, the month gallery is filled from the oldest to the newest month and set to the
 * current month. Selecting a month or finishing a load calls loadMonthData to fill the chart and
 * the monthly bar. showSelectedDayData then reads the chart's selected day to fill the day and
 * week fields. Chart touches change that selection and refresh the fields, and onDestroy detaches
 * the loader, releases the adapter and chart, and drops the view references.
 */
package com.velnenor.androidapp.walkmate.view.walkhistory;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.MonthData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.BiDiActivity;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.Chronometer;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.MonthDataLoader;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.settings.SettingsActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The control view for the walk history.
 */
public class WalkHistoryActivity extends BiDiActivity {

    /**
     * Suffix appended to every percentage label, so 50 is shown as "50%".
     */
    private static final String PERCENT = "%";

    /**
     * Item id of the settings menu entry, matched again in onOptionsItemSelected.
     */
    private static final int MENU_SETTINGS = Menu.FIRST;

    /**
     * Used as the first day of the month when a month is selected, and subtracted from today's day
     * of the month to get a zero-based index, so the 15th becomes index 14.
     */
    private static final int DAY = 1;

    private TextView mTvCo2Saved;
    private TextView mTvDistance;
    private TextView mTvCaloriesBurned;
    private TextView mTvTime;
    private TextView mTvDailyCompletion;
    private TextView mTvWeeklyCompletion;
    private TextView mTvMonthlyCompletion;

    private TextView mDailyProgressBarText;
    private TextView mWeeklyProgressBarText;
    private TextView mMonthlyProgressBarText;
    private ProgressBar mDailyProgressBar;
    private ProgressBar mWeeklyProgressBar;
    private ProgressBar mMonthlyProgressBar;
    private WalkHistoryChart mChart;

    /**
     * Its actual maximum day of month sizes the all-zero chart data when a month has no stored
     * data, so it must point into the month on screen.
     */
    private GregorianCalendar mCalendar;

    /**
     * Zero-based index into the month's day list and the chart selection; showSelectedDayData
     * reloads it from the chart each time.
     */
    private int mCurrentDay;
    /**
     * Months use Calendar's numbering from 0 to 11, as the gallery loop passes them straight to
     * Calendar.MONTH.
     */
    private int mCurrentMonth;
    private int mCurrentYear;

    private Gallery mMonthGallery;
    private ScrollView mParentScroll;

    /**
     * Formats step counts and goals in the default locale, with its digit grouping.
     */
    private NumberFormat mNumberFormatter = NumberFormat.getInstance();

    /**
     * Null when the loader has no data for the month on screen; showSelectedDayData then shows
     * zero values instead of reading day data.
     */
    private MonthData mCurrentMonthData;
    private MonthDataLoader mMonthDataLoader;

    /**
     * Starts from the stored preferences in initialize and is replaced by the options-changed
     * broadcast.
     */
    private float mUserWeight = 0;
    /**
     * Unit passed to CalculateData when the selected day's distance is formatted.
     */
    private int mDistanceUnit = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only acts while this activity
     * exists.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED".equals(action)) {
                // If an extra is missing, the current value is passed as the default and stays in
                // use.
                mDistanceUnit = intent.getIntExtra("distance_unit", mDistanceUnit);
                mUserWeight = intent.getFloatExtra("user_weight", mUserWeight);

                // Passes the current year and month to the loader and reads that month's data
                // back, then refreshes the selected day so the labels use the new settings.
                mMonthDataLoader.setMonthData(mCurrentYear, mCurrentMonth);
                mCurrentMonthData = mMonthDataLoader.getMonthData(mCurrentYear, mCurrentMonth);
                showSelectedDayData();
            } else if ("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST".equals(action)) {
                // The request carries a list of class names, and this activity finishes only when
                // its own class name is in that list.
                ArrayList<String> activitiesArray = intent.getExtras().getStringArrayList(
                        "activities_names_array");
                if (activitiesArray.contains(WalkHistoryActivity.class.getName())) {
                    finish();
                }
            }
        }
    };

    /**
     * Moves the current year and month to the chosen gallery item and sets the calendar to its
     * first day, so the empty-month case sizes the chart for the right number of days.
     */
    private MonthGalleryAdapter.onMonthSelectedListener mMonthSelectedListener = new MonthGalleryAdapter.onMonthSelectedListener() {

        @Override
        public void onMonthSelected(int month, int year) {
            mCurrentYear = year;
            mCurrentMonth = month;
            mCalendar.set(mCurrentYear, mCurrentMonth, DAY);
            loadMonthData(year, month);
        }
    };

    /**
     * Receives loader results; its callbacks use the views bound in initialize.
     */
    private MonthDataLoader.OnMonthHistoryLoadedListener mDataLoaderListener = new MonthDataLoader.OnMonthHistoryLoadedListener() {

        @Override
        public void onMonthDataLoaded(MonthData monthData) {
            // Results for any month other than the one on screen are ignored, so a late load for a
            // month the user has already left does not replace the chart.
            if (monthData.getYear() == mCurrentYear
                    && monthData.getMonth() == mCurrentMonth) {
                loadMonthData(mCurrentYear, mCurrentMonth);
                showSelectedDayData();
            }
        }

        @Override
        public void onAvailableDataPrepared() {
            // Each bound is an array of year at index 0 and month at index 1.
            int[] minimum, maximum;
            try {
                minimum = mMonthDataLoader.getOldestAvailableMonth();
                maximum = mMonthDataLoader.getNewestAvailableMonth();
            } catch (NullPointerException e) {
                // Thrown when WalkHistoryActivity.onDestroy() has made
                // mMonthDataLoader equal to null in the middle of this operation.
                return;
            }

            ArrayList<MonthGalleryAdapter.MonthDataItem> monthNames = new ArrayList<MonthGalleryAdapter.MonthDataItem>();
            Calendar cal = Calendar.getInstance();
            // Day 1 is set before the year and month change so a lenient Calendar cannot roll
            // over; for example day 31 moved into a 30-day month would spill into the next month
            // and give the wrong label.
            cal.set(Calendar.DAY_OF_MONTH, 1);

            // Only the first year starts at the oldest month; later years start at month 0, which
            // is reset at the end of each year.
            int month = minimum[1];
            for (int year = minimum[0]; year <= maximum[0]; ++year) {
                int monthLimit;
                cal.set(Calendar.YEAR, year);

                // Set the iterating limit of the month at the end of the month.
                if (year == maximum[0]) {
                    monthLimit = maximum[1];
                } else {
                    // Years before the newest one run up to the calendar's last month, 11. For
                    // example, oldest (Y, 10) and newest (Y+1, 1) yield Y/10, Y/11, Y+1/0 and
                    // Y+1/1, which is four items.
                    monthLimit = GregorianCalendar.getInstance().getActualMaximum(
                            Calendar.MONTH);
                }

                for (; month <= monthLimit; ++month) {
                    MonthGalleryAdapter.MonthDataItem data = new MonthGalleryAdapter.MonthDataItem();
                    data.year = year;
                    data.month = month;
                    cal.set(Calendar.MONTH, month);
                    // The label keeps only an abbreviated month and the year, with no day of the
                    // month.
                    data.monthName = DateUtils.formatDateTime(WalkHistoryActivity.this,
                            cal.getTimeInMillis(),
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_MONTH_DAY
                                    | DateUtils.FORMAT_SHOW_YEAR);
                    monthNames.add(data);
                }
                month = 0;
            }

            // For right-to-left languages the list is reversed, so the newest month comes first
            // and the oldest last.
            if (MarketHelper.isRightToLeftLanguage()) {
                ArrayList<MonthGalleryAdapter.MonthDataItem> monthNames2 = new ArrayList<MonthGalleryAdapter.MonthDataItem>();

                for (int i = monthNames.size() - 1; i >= 0; i--) {
                    monthNames2.add(monthNames.get(i));
                }
                monthNames.clear();
                monthNames.addAll(monthNames2);
            }

            // The current month's data is loaded before the gallery exists, so the chart already
            // shows it when the selection is set below.
            loadMonthData(mCurrentYear, mCurrentMonth);

            mMonthGallery = (Gallery) findViewById(R.id.history_month_gallery);
            MonthGalleryAdapter adapter = new MonthGalleryAdapter(monthNames);
            adapter.setMonthSelectedListener(mMonthSelectedListener);
            mMonthGallery.setAdapter(adapter);
            mMonthGallery.setOnItemSelectedListener(adapter);
            // Starts the gallery on the item whose year and month match the current ones.
            mMonthGallery.setSelection(adapter.indexOf(mCurrentYear, mCurrentMonth));
            showSelectedDayData();
        }
    };

    /**
     * Handles chart touches; it is also set on the parent scroll view when that view exists.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false for touches outside the chart lets the scroll view handle them, so
            // the page can still scroll.
            boolean consumed = true;
            // Without a parent scroll view every touch goes to the chart;
            // otherwise only touches inside the chart boundaries are handled.
            if (mParentScroll != null) {
                // Stop children from triggering parent/ancestors from scrolling
                // when touching chart.
                if (mChart.getChartBoundaries()
                        .contains((int) event.getX(), (int) event.getY())) {
                    mChart.handleTouch(event);
                    showSelectedDayData();
                } else {
                    consumed = false;
                }
            } else {
                mChart.handleTouch(event);
                showSelectedDayData();
            }

            return consumed;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sends the finish request that closes the settings screen before this activity builds its
        // own views.
        cleanUpStack();

        // Set default theme.
        setTheme(ThemeUtils.getDefaultTheme(getApplicationContext()));
        prepareActionBar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.walk_history);

        // Today's date as year, month and day of month, indexed 0, 1 and 2.
        int[] today = DateTimeUtils.getDateToday();
        mCurrentYear = today[0];
        mCurrentMonth = today[1];
        mCurrentDay = today[2] - DAY;
        // The calendar is set to today's full date, while mCurrentDay holds the zero-based form of
        // the same day.
        mCalendar = new GregorianCalendar(mCurrentYear, mCurrentMonth, today[2]);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST");
        registerReceiver(mReceiver, intentFilter);

        // The loader is created before initialize binds the views, and its listener callbacks
        // later write to those views.
        mMonthDataLoader = new MonthDataLoader(mDataLoaderListener);
        initialize();
    }

    /**
     * Configures the title, logo and up navigation; getActionBar can return null, so each call is
     * guarded.
     */
    private void prepareActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.WM_MENU_WALK_HISTORY));
            actionBar.setLogo(R.drawable.launcher);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.removeAllTabs();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the day list before dropping the month data.
        if (mCurrentMonthData != null) {
            mCurrentMonthData.getDayData().clear();
        }
        mCurrentMonthData = null;
        // The listener is detached before the loader is released and set to null; a callback
        // already running can then hit the null loader, which onAvailableDataPrepared catches.
        mMonthDataLoader.setListener(null);
        mMonthDataLoader.releaseResources();
        mMonthDataLoader = null;
        // The gallery is only found and given an adapter once the available data is prepared, so
        // before that the NullPointerException is caught and ignored.
        try {
            MonthGalleryAdapter adapter = (MonthGalleryAdapter) mMonthGallery.getAdapter();
            adapter.releaseResources();
            mMonthGallery.setAdapter(null);
        } catch (NullPointerException e) {
            // The gallery and its adapter are not set until the available
            // data has been prepared.
        }
        // The touch listener is removed before the chart releases its resources, so no touch
        // reaches a released chart.
        mChart.setOnTouchListener(null);
        mOnTouchListener = null;
        mChart.releaseResources();

        mTvTime = null;
        mTvDistance = null;
        mTvCo2Saved = null;
        mTvCaloriesBurned = null;
        mTvDailyCompletion = null;
        mTvWeeklyCompletion = null;
        mTvMonthlyCompletion = null;

        mMonthlyProgressBarText = null;
        mWeeklyProgressBarText = null;
        mDailyProgressBarText = null;

        mChart = null;
        mMonthGallery = null;
        mDailyProgressBar = null;
        mWeeklyProgressBar = null;
        mMonthlyProgressBar = null;
        mParentScroll = null;
        mCalendar = null;
        // Matches the registerReceiver call in onCreate; super.onDestroy runs last, after all of
        // the teardown.
        unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    /**
     * Binds every view that later code writes to; it must run before any loader callback or touch
     * reaches loadMonthData or showSelectedDayData.
     */
    private void initialize() {

        // The scroll view is only looked up on devices LayoutUtils reports as MDPI; elsewhere
        // mParentScroll stays null and every touch on the chart is passed to it.
        if (LayoutUtils.isMpdiDevice(this)) {
            mParentScroll = (ScrollView) findViewById(R.id.scrollview);
            mParentScroll.setOnTouchListener(mOnTouchListener);
        }

        ImageView walkhistory_divider = (ImageView) findViewById(R.id.history_month_gallery_separator);
        walkhistory_divider.setBackgroundColor(ThemeUtils.getAccentColor(this));

        mChart = (WalkHistoryChart) findViewById(R.id.history_chart);
        mChart.setOnTouchListener(mOnTouchListener);

        // Weight is read in pounds, and the distance unit is the same value the options-changed
        // broadcast can replace.
        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        mUserWeight = sharedPrefs.getUserWeightInPounds();
        mDistanceUnit = sharedPrefs.getDistanceUnit();

        // View holders for received data
        mTvDistance = (TextView) findViewById(R.id.history_tv_distance);
        mTvTime = (TextView) findViewById(R.id.history_tv_time);
        mTvCo2Saved = (TextView) findViewById(R.id.history_tv_co2_saved);
        mTvCaloriesBurned = (TextView) findViewById(R.id.history_tv_calories_burned);

        // Daily progress status bar
        RelativeLayout dailyBlock = (RelativeLayout) findViewById(R.id.history_daily_progress);
        mTvDailyCompletion = (TextView) dailyBlock.findViewById(R.id.history_tv_completion);
        mDailyProgressBar = (ProgressBar) dailyBlock
                .findViewById(R.id.history_achievement_progressbar);
        mDailyProgressBarText = (TextView) dailyBlock
                .findViewById(R.id.history_achievement_progressbar_text);
        TextView dailyAchivementText = (TextView) dailyBlock
                .findViewById(R.id.history_tv_achievement);
        // Some layouts may lack the achievement label, so it is only set when found; the monthly
        // block's label is not set here.
        if (dailyAchivementText != null) {
            dailyAchivementText.setText(getString(R.string.WM_HISTORY_PROGRESS_DAY_ACHIEVEMENT));
        }

        // Weekly progress status bar
        RelativeLayout weeklyBlock = (RelativeLayout) findViewById(R.id.history_weekly_progress);
        mTvWeeklyCompletion = (TextView) weeklyBlock.findViewById(R.id.history_tv_completion);
        mWeeklyProgressBar = (ProgressBar) weeklyBlock
                .findViewById(R.id.history_achievement_progressbar);
        mWeeklyProgressBarText = (TextView) weeklyBlock
                .findViewById(R.id.history_achievement_progressbar_text);
        TextView weekAchivementText = (TextView) weeklyBlock
                .findViewById(R.id.history_tv_achievement);
        if (weekAchivementText != null) {
            weekAchivementText.setText(getString(R.string.WM_HISTORY_PROGRESS_WEEK_ACHIEVEMENT));
        }

        // Monthly progress status bar
        RelativeLayout monthlyBlock = (RelativeLayout) findViewById(R.id.history_monthly_progress);
        mTvMonthlyCompletion = (TextView) monthlyBlock.findViewById(R.id.history_tv_completion);
        mMonthlyProgressBar = (ProgressBar) monthlyBlock
                .findViewById(R.id.history_achievement_progressbar);
        mMonthlyProgressBarText = (TextView) monthlyBlock
                .findViewById(R.id.history_achievement_progressbar_text);

        // Styling with accent color.
        int accentColor = ThemeUtils.getAccentColor(this);
        ((TextView) findViewById(R.id.history_distance_label)).setTextColor(accentColor);
        ((TextView) findViewById(R.id.history_time_label)).setTextColor(accentColor);
        ((TextView) findViewById(R.id.history_co2saved_label)).setTextColor(accentColor);
        ((TextView) findViewById(R.id.history_calories_label)).setTextColor(accentColor);
    }

    /**
     * Shows the given month's stored data and ends by refreshing the selected day; with no data
     * the chart gets zeros and the monthly fields read 0.
     */
    private void loadMonthData(int year, int month) {
        mCurrentMonthData = mMonthDataLoader.getMonthData(year, month);
        if (mCurrentMonthData == null) {
            mCurrentMonthData = null;
            // An all-zero array of [days][2], sized by the calendar's days in the current month,
            // keeps the chart drawable with no data.
            mChart.setMonthData(
                    new int[mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)][2],
                    mCurrentYear,
                    mCurrentMonth);
            mChart.setSelectedDay(mCurrentDay);
            mMonthlyProgressBar.setProgress(0);

            mMonthlyProgressBarText.setText("0" + PERCENT);
            mTvMonthlyCompletion.setText("0 / 0 " + getString(R.string.WM_UNIT_STEPS));

            // Ensure all data is displayed
            showSelectedDayData();

        } else {
            int monthCompletion = mCurrentMonthData.getMonthCompletion();

            // With a goal of 300000 and 150000 steps walked, completion is 50; the label is capped
            // at 100, while the bar gets the raw value.
            int completion = getPercentage(mCurrentMonthData.getMonthlyGoal(), monthCompletion);
            mMonthlyProgressBar.setMax(100);
            mMonthlyProgressBar.setProgress(completion);
            mMonthlyProgressBarText.setText(new StringBuilder().append((completion > 100) ? 100
                    : completion).append(PERCENT).toString());

            mTvMonthlyCompletion.setText(mNumberFormatter.format(monthCompletion) + " / "
                    + mNumberFormatter.format(mCurrentMonthData.getMonthlyGoal()) + " "
                    + getString(R.string.WM_UNIT_STEPS));

            ArrayList<MonthData.DayData> dayData = mCurrentMonthData.getDayData();
            // Per day: the steps walked and whether the daily goal was reached.
            int[][] stepsArray = new int[dayData.size()][2];
            int[] weekNumberArray = new int[dayData.size()];
            for (int i = 0; i < dayData.size(); i++) {
                stepsArray[i][0] = dayData.get(i).stepsWalking;
                stepsArray[i][1] = dayData.get(i).stepsWalking >= dayData.get(i).dailyGoal ? 1 : 0;
                weekNumberArray[i] = dayData.get(i).weekNumber;
            }
            mChart.setMonthData(stepsArray, mCurrentYear, mCurrentMonth);
            mChart.setSelectedDay(mCurrentDay);
            // Asks the chart to redraw with the new data.
            mChart.postInvalidate();
            // Ensure all data is displayed
            showSelectedDayData();
        }
    }

    /**
     * Float division means a zero maximum never throws; it returns 0 instead. Results are
     * truncated, so 2500 of 6000 gives 41.
     */
    private int getPercentage(float maximum, float completion) {
        return (int) ((maximum != 0) ? ((100 * completion) / maximum) : 0);
    }

    private void showSelectedDayData() {
        // The chart's selection is the source of truth, so the day index follows taps on the
        // chart; it must be within the month's day list.
        mCurrentDay = mChart.getSelectedDay();
        if (mCurrentMonthData != null) {
            MonthData.DayData dayData = mCurrentMonthData.getDayData().get(mCurrentDay);

            // Walking time in seconds, formatted by Chronometer as the time stamp.
            float seconds = dayData.walkingTime;

            mTvTime.setText(Chronometer.getTimeStamp(seconds));

            int steps = dayData.stepsWalking;
            mTvDistance.setText(CalculateData.getDistancePerUnit(
                    dayData.walkedDistance, mDistanceUnit, false));
            // CO2 is derived from the step count, while distance and calories are derived from the
            // walked distance.
            mTvCo2Saved.setText(CalculateData.getCO2(steps, true));
            mTvCaloriesBurned.setText(
                    CalculateData.getCaloriesBurnedString(dayData.walkedDistance, null, false));

            int dailyGoal = dayData.dailyGoal;
            mTvDailyCompletion.setText(mNumberFormatter.format(steps) + " / "
                    + mNumberFormatter.format(dailyGoal) + " " + getString(R.string.WM_UNIT_STEPS));

            try {
                int completion = getPercentage(dailyGoal, steps);
                mDailyProgressBar.setMax(100);
                // The label is capped at 100, while the bar receives the uncapped value against a
                // maximum of 100.
                mDailyProgressBarText.setText(new StringBuilder()
                        .append((completion > 100) ? 100 : completion).append(PERCENT).toString());
                mDailyProgressBar.setProgress(completion);
            } catch (ArithmeticException e) {
                mDailyProgressBarText.setText("0" + PERCENT);
                mDailyProgressBar.setProgress(0);
            }

            int weeklyGoal = dayData.weeklyGoal;
            int weekCompletion = dayData.weekCompletion;
            // A negative weekly goal is shown as 0, and getPercentage then returns 0.
            if (weeklyGoal < 0) {
                weeklyGoal = 0;
            }
            mTvWeeklyCompletion.setText(
                    mNumberFormatter.format(weekCompletion) + " / "
                            + mNumberFormatter.format(weeklyGoal) + " "
                            + getString(R.string.WM_UNIT_STEPS));

            try {
                int completion = getPercentage(weeklyGoal, weekCompletion);
                mWeeklyProgressBar.setMax(100);
                mWeeklyProgressBarText.setText(new StringBuilder()
                        .append((completion > 100) ? 100 : completion).append(PERCENT).toString());
                mWeeklyProgressBar.setProgress(completion);
            } catch (ArithmeticException e) {
                mWeeklyProgressBarText.setText("0" + PERCENT);
                mWeeklyProgressBar.setProgress(0);
            }
        } else {
            // With no month data, every field shows zero in its default unit.
            mTvTime.setText("00:00:00");
            mTvDistance.setText("0" + " " + getString(R.string.WM_UNIT_SHORT_METERS));
            mTvCo2Saved.setText("0" + " " + getString(R.string.WM_UNIT_SHORT_GRAMS));
            mTvCaloriesBurned.setText("0" + " " + getString(R.string.WM_UNIT_SHORT_CALORIES));
            mTvDailyCompletion.setText("0 / 0 " + getString(R.string.WM_UNIT_STEPS));
            mTvWeeklyCompletion.setText("0 / 0 " + getString(R.string.WM_UNIT_STEPS));

            mDailyProgressBar.setProgress(0);
            mDailyProgressBarText.setText("0" + PERCENT);

            mWeeklyProgressBar.setProgress(0);
            mWeeklyProgressBarText.setText("0" + PERCENT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the single settings entry before the superclass adds its own items.
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.FIRST, getString(R.string.WM_MENU_SETTINGS));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case MENU_SETTINGS:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // REORDER_TO_FRONT brings a running settings activity forward instead of stacking
                // a new copy.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(settingsIntent);
                break;
            // The home button finishes this screen and then falls through to the default break, so
            // the superclass still receives the item.
            case android.R.id.home:
                finish();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Broadcasts a request asking the settings activity to finish.
     */
    private void cleanUpStack() {
        // Names the settings activity as the only target; any receiver that checks the list for
        // its own class name will finish when it matches.
        ArrayList<String> activitiesArray = new ArrayList<String>();
        activitiesArray.add(SettingsActivity.class.getName());
        Bundle extras = new Bundle();
        extras.putStringArrayList("activities_names_array", activitiesArray);
        Intent intent = new Intent("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST");
        intent.putExtras(extras);

        sendBroadcast(intent);
    }
}
