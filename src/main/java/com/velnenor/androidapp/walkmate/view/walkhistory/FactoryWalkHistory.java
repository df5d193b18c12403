/*
 * Shows one month of walking history: monthly totals in header tiles and a goal progress bar, and
 * per-day tiles under a ViewFlipper that switches between a calendar and a bar chart. The
 * constructor turns a "month year" string into the selected date in mCalendar. onCreateView binds
 * the views, and onActivityCreated asks MonthDataLoader for that month. The loader answers through
 * onMonthDataLoaded, which fills the tiles, the chart and the calendar. Picking a day in the
 * calendar or the chart moves mCalendar to that day and refills the day tiles. Once a touch ends
 * and the scroll settles, a poller can animate the view to the chart section.
 */
package com.velnenor.androidapp.walkmate.view.walkhistory;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.astuetz.PagerSlidingTabStrip;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MonthDataLoader;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.components.CustomProgressBar;
import com.velnenor.androidapp.walkmate.view.components.MonthNavigatorView;
import com.velnenor.androidapp.walkmate.view.components.NavigableChart;
import com.velnenor.androidapp.walkmate.view.components.StaticCalendarView;
import com.velnenor.androidapp.walkmate.view.listener.ScrollChangedListener;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The fragment registers itself as the loader callback, the calendar and chart listener, the
 * toggle's checked-change listener and the ScrollView's scroll listener, so every event of the
 * screen ends up in this one object.
 */
public class FactoryWalkHistory extends Fragment implements MonthDataLoader.OnMonthDataLoadedListener,
        CalendarListener, NavigableChart.NavigableChartListener, MonthNavigatorView.MonthNavigatorListener,
        CompoundButton.OnCheckedChangeListener, ViewTreeObserver.OnScrollChangedListener {
    /**
     * Positions of the ViewFlipper children, compared with getDisplayedChild() in updateGraphView;
     * they must follow the child order of the flipper in the layout.
     */
    private static final int CALENDAR_GRAPH = 0;
    private static final int BAR_GRAPH = 1;
    /**
     * Length in milliseconds of every scroll animation started by smoothScrollTo.
     */
    private static final int DURATION_SCROLL = 800;
    private DrawerLayout mDrawerLayout;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewFlipper mGraphFlipper;
    private ViewGroup mChartContainer;
    private ToggleButton mGraphToggle;
    private Toolbar mToolbarContainer;
    private ScrollView mScrollView;
    private StaticCalendarView mCalendarView;
    private NavigableChart mNavigableChart;
    private BigDataTile mOverallTime;
    private BigDataTile mOverallDistance;
    private BigDataTile mOverallCo2;
    private BigDataTile mOverallCalories;
    private TextView mSteps;
    private TextView mMonthStepsGoal;
    private BigDataTile mDayTime;
    private BigDataTile mDayDistance;
    private BigDataTile mDayCo2;
    private BigDataTile mDaySteps;
    private BigDataTile mDayBurnKcal;
    private BigDataTile mDayDailyGoal;
    private CustomProgressBar mProgressBar;
    private TextView mProgressBarValue;
    private TextView mTextStep;
    /**
     * Stays null until the loader calls back; the share action and both day callbacks read it.
     */
    private MonthData mCurrentMonthData;

    /**
     * The selected date: the constructor moves it to the page's month, and the day callbacks
     * change its day. Its fields feed the loader, the calendar view, the chart and the share
     * timestamp.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private MonthDataLoader mMonthDataLoader;

    /**
     * Starts true and flips on each toggle click; it decides whether the flipper moves forward or
     * back.
     */
    private boolean mShowingChart = true;
    /**
     * Static, so every instance shares these two values; the constructor writes them and reads
     * them back at once to copy them into its own mCalendar.
     */
    private static int mYear;
    private static int mMonth;
    public String mParameter;
    private ScrollChangedListener mScrollListener;
    /**
     * Only one poller is kept; a new touch-up stops the old one before replacing it.
     */
    private ScrollStateObserverRunnable mScrollStateObserver;
    private ValueAnimator mScrollAnimator;

    /**
     * False until a loaded month has steps; hideShareMenu uses it to show or hide the share item.
     */
    private boolean mCanShare = false;

    /**
     * Creates the fragment for the month described by the given parameter.
     * @param pagerSlidingTabStrip {@link PagerSlidingTabStrip} of the pager
     * @param param short month name and year separated by a space
     */
    public FactoryWalkHistory(PagerSlidingTabStrip pagerSlidingTabStrip, String param) {
        setPagerSlidingTabStrip(pagerSlidingTabStrip);
        setHasOptionsMenu(true);
        // param is split at its last space: a month name in the app locale (it may hold spaces),
        // then the year. With no space it throws on split[1]. With a null param, mCalendar keeps
        // the current date.
        if (param != null) {
            mParameter = param;
            // The lookahead only matches a space followed by one run of non-spaces up to the end,
            // so only the last space splits; for example "Sep 2015" gives "Sep" and "2015".
            String[] split = mParameter.split(" (?=\\S+$)");
            setMonth(UIUtils.getIntMonthShortName(split[0],
                    ApplicationData.getAppContext().getResources().getConfiguration().locale));
            setYear(UIUtils.getNumberHinduArabic(split[1]));
            // The day is set to 1 before year and month change so a large day such as 31 can't
            // roll into the next month. It is then clamped: today being the 31st and the target
            // month having 30 days gives the 30th.
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, getYear());
            mCalendar.set(Calendar.MONTH, getMonth());
            mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(day, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
    }

    /**
     * With no argument there is no tab strip, mParameter stays null and mCalendar keeps the
     * current date.
     */
    public FactoryWalkHistory() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repeated here so instances built with the no-argument constructor also get the options
        // menu.
        setHasOptionsMenu(true);
        UIUtils.sendGoogleAnalyticsScreenData("Classic Mode History");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_content_scroll_history, container, false);
        // The views are bound before mScrollView is fetched, and addAutoHideMenuEffect needs
        // mScrollView, so these steps keep this order.
        initViewsHead(view);
        initViewFooter(view);
        mScrollView = (ScrollView)view.findViewById(R.id.scrollView);
        mScrollView.setScrollY(0);
        addAutoHideMenuEffect();

        return view;
    }

    /**
     * Called when the ScrollView scrolls; forwards the position to the
     * {@link ScrollChangedListener} set by {@link #setScrollObserver(ScrollChangedListener)}, if any.
     */
    @Override
    public void onScrollChanged() {
        if (mScrollListener != null) {
            // Only vertical scrolling is reported; the x position is always 0.
            mScrollListener.onScrollChanged(0, mScrollView.getScrollY());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mScrollView.setScrollY(0);

        // Deregistration mirrors setScrollObserver, which registers only for a non-null listener.
        if (mScrollListener != null) {
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
            mScrollListener = null;
        }
        // reset icon drawer
        ((MainActivity)getActivity()).setIconDrawerNormal();
    }

    /**
     * Sets the {@link ScrollChangedListener} notified when the ScrollView scrolls.
     * @param scrollListener Instance of {@link ScrollChangedListener}
     */
    public void setScrollObserver(ScrollChangedListener scrollListener) {
        // mScrollView is dereferenced for a non-null listener, so this must run after
        // onCreateView. A null listener only clears the field, and onScrollChanged then ignores
        // scroll events.
        mScrollListener = scrollListener;
        if (scrollListener != null) {
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    /**
     * Scrolls the ScrollView to the given position.
     * @param value Position of the {@link ScrollView}
     */
    public void setScrollPosition(int value) {
        // Before the view exists this does nothing.
        if (mScrollView != null) {
            mScrollView.setScrollY(value);
        }
    }

    /**
     * Callback for a click on "Share"
     * @param item Action on actionbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Constants.MENU_ITEM_SHARE:
            // Nothing happens until month data has arrived, because the share arguments come from
            // it.
            if (mCurrentMonthData != null) showShareDialog();
            break;
        default:
            Logger.LOGW(getClass().getName(), "Invalid Switch Item");
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showShareDialog() {
        // The bundle keys are read by ShareFragment. Calories are worked out again from the
        // month's total distance, while the CO2 text is copied from its tile, so it shows whatever
        // updateMonthData last put there.
        ShareFragment mShareDlg = new ShareFragment();
        Bundle b = new Bundle();
        b.putSerializable("count_steps", ShareFragment.ShareType.TYPE_COUNT_STEP_HISTORY_SHARE);
        b.putFloat("args_distance_walk", mCurrentMonthData.getTotalDistance());
        b.putString("args_calories_walk", CalculateData.getCaloriesBurnedString(mCurrentMonthData.getTotalDistance(),
                Locale.getDefault(), false, false));
        b.putString("args_co2_walk", mOverallCo2.getStringValue());
        // The timestamp is that of the selected day, not of the first of the month.
        b.putLong("args_date_in_millis_walk", mCalendar.getTimeInMillis());
        mShareDlg.setArguments(b);
        // The share screen opens only when the host is a MainActivity; with any other host the
        // call does nothing.
        if (getActivity() instanceof MainActivity)
            ((MainActivity)getActivity()).replaceFragment(getActivity().getFragmentManager(), mShareDlg, false);
    }

    // Init view header
    private void initViewsHead(View view) {
        mOverallTime = (BigDataTile)view.findViewById(R.id.timeTile);
        mOverallDistance = (BigDataTile)view.findViewById(R.id.distanceTile);
        mOverallCo2 = (BigDataTile)view.findViewById(R.id.co2Tile);
        mOverallCalories = (BigDataTile)view.findViewById(R.id.burnKcalMonth);
        mSteps = (TextView) view.findViewById(R.id.value_steps_count);
        mMonthStepsGoal = (TextView) view.findViewById(R.id.month_goal_value);

        Resources res = ApplicationData.getAppContext().getResources();

        // Header tiles use the same colours as the matching day tiles in the footer.
        mOverallTime.setBackgroundColor(res.getColor(R.color.color_circle_time));
        mOverallDistance.setBackgroundColor(res.getColor(R.color.color_circle_distance));
        mOverallCo2.setBackgroundColor(res.getColor(R.color.color_circle_co2));
        mOverallCalories.setBackgroundColor(res.getColor(R.color.color_circle_calories));

        mProgressBar = (CustomProgressBar)view.findViewById(R.id.progressBar);
        mProgressBar.setTypeColorCustomProgress(0);
        mProgressBarValue = (TextView) view.findViewById(R.id.value_progressbar);

        mTextStep = (TextView) view.findViewById(R.id.month_steps);
        String the_string = ApplicationData.getAppContext().getString(R.string.WM_DISPLAY_STEPS);
        // The first character is upper-cased; an empty resource string would make charAt(0) throw.
        the_string = Character.toUpperCase(the_string.charAt(0))
                + the_string.substring(1);
        mTextStep.setText(the_string);
    }

    // Init view footer
    private void initViewFooter(View view) {

        Resources res = ApplicationData.getAppContext().getResources();

        mGraphFlipper = (ViewFlipper)view.findViewById(R.id.graphFlipperD);
        // This in-animation plays on every flip; the click handler cancels it first, so a quick
        // second tap starts cleanly.
        mGraphFlipper.setInAnimation(getActivity(), R.anim.abc_slide_in_bottom);

        mChartContainer = (ViewGroup)view.findViewById(R.id.ClassicWalkHistfooter);
        mGraphToggle = (ToggleButton)view.findViewById(R.id.graph_switchD);
        mCalendarView = (StaticCalendarView)view.findViewById(R.id.static_calendar_viewD);
        // The calendar shows the selected date before any data arrives; the loader's data is added
        // to it later.
        mCalendarView.changeDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        mNavigableChart = (NavigableChart)view.findViewById(R.id.navigableChartD);

        mDayTime = (BigDataTile)view.findViewById(R.id.timeTileD);
        mDayDistance = (BigDataTile)view.findViewById(R.id.distanceTileD);
        mDayCo2 = (BigDataTile)view.findViewById(R.id.co2TileD);
        mDaySteps = (BigDataTile)view.findViewById(R.id.stepsTileD);
        mDayBurnKcal = (BigDataTile)view.findViewById(R.id.burnKcalTileD);
        mDayDailyGoal = (BigDataTile)view.findViewById(R.id.dailyGoalTileD);

        mDayTime.setBackgroundColor(res.getColor(R.color.color_circle_time));
        mDayDistance.setBackgroundColor(res.getColor(R.color.color_circle_distance));
        mDayCo2.setBackgroundColor(res.getColor(R.color.color_circle_co2));
        mDaySteps.setBackgroundColor(res.getColor(R.color.color_circle_steps));
        mDayBurnKcal.setBackgroundColor(res.getColor(R.color.color_circle_calories));
        mDayDailyGoal.setBackgroundColor(res.getColor(R.color.color_circle_daily_goal));


        mCalendarView.setCalendarListener(this);
        mNavigableChart.setNavigableChartListener(this);
        // The click flips the flipper, syncs the newly shown view with the selected day through
        // updateGraphView, then animates the scroll. For example, a chart container top of 900 and
        // a toggle bottom of 120 scroll to 780, which puts the chart just under the toggle.
        mGraphToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGraphFlipper.getInAnimation().cancel();

                if (!mShowingChart) {
                    // bar + chart
                    mGraphFlipper.showNext();
                } else {
                    mGraphFlipper.showPrevious();
                }

                mShowingChart = !mShowingChart;

                updateGraphView();

                // smooth scroll from Current position to Top of chart + bar
                smoothScrollTo(mScrollView.getScrollY(),
                        mChartContainer.getTop() - mGraphToggle.getBottom());
            }
        });

        // onCheckedChanged always sets the button back to unchecked, so which view is shown lives
        // in mShowingChart and not in the button's checked state.
        mGraphToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result is unused here; the call only caches the drawer layout in mDrawerLayout.
        getDrawerLayout();
        ((MainActivity)getActivity()).toolbarIconToArrow();

        if (mPagerSlidingTabStrip != null) {
            // refresh UI of tab bar Walk/History/Challenges
            mPagerSlidingTabStrip.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
        }

    }

    /**
     * On release or cancel, any pending poller is stopped and a new one waits until scrolling
     * settles, then calls focusSection. On touch down both the poller and any running animation
     * stop, so the finger takes over. Returning false lets the ScrollView still handle the touch
     * itself.
     */
    private void addAutoHideMenuEffect() {
        mScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mScrollStateObserver != null) {
                        mScrollStateObserver.stopMonitoring();
                    }
                    mScrollStateObserver = new ScrollStateObserverRunnable(mScrollView,
                            new Runnable() {
                        @Override
                        public void run() {
                            focusSection();
                        }
                    });
                    mScrollStateObserver.startMonitoring();
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Cancel focusSection
                    if (mScrollStateObserver != null) {
                        mScrollStateObserver.stopMonitoring();
                    }
                    if (mScrollAnimator != null) {
                        mScrollAnimator.cancel();
                    }
                    break;
                }
                return false;
            }
        });

    }

    /**
     * Auto scroll to a position
     */
    private void focusSection() {
        // target: top of the chart container minus the bottom of the toggle
        int targetY = mChartContainer.getTop() - mGraphToggle.getBottom();
        int currentY = mScrollView.getScrollY();
        // The view snaps only when the target lies below the current top and within the upper half
        // of the viewport. For example, scrollY 500 with height 800 accepts targets from 501 to
        // 899, so a target of 780 animates and 1000 does not. Once scrollY has reached or passed
        // the target, nothing moves.
        if (targetY < currentY + mScrollView.getHeight() / 2 && targetY > currentY) {
            smoothScrollTo(currentY, targetY);
        }
    }

    // Animation when scrolling
    private void smoothScrollTo(int fromValue, int toValue) {
        // A running animation is cancelled first so two animators never set scrollY at the same
        // time.
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
        new ValueAnimator();
        // ofInt hands out Integer values between the two positions, which the listener writes to
        // scrollY on each frame for DURATION_SCROLL milliseconds.
        mScrollAnimator = ValueAnimator.ofInt(fromValue, toValue);
        mScrollAnimator.setDuration(DURATION_SCROLL);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScrollView.setScrollY((Integer) animation.getAnimatedValue());
            }
        });
        mScrollAnimator.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_CLASSIC_HISTORY_00);
        ((MainActivity)getActivity()).changeIconDrawerToArrow();
        // The load starts here, when the activity exists; it asks for the year and month of
        // mCalendar with a day argument of 1, and the result comes back in onMonthDataLoaded.
        mMonthDataLoader = new MonthDataLoader(this);
        mMonthDataLoader.getMonthData(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                1);
    }

    private int getYear() {
        return mYear;
    }

    private int getMonth() {
        return mMonth;
    }

    private void setPagerSlidingTabStrip(PagerSlidingTabStrip value) {
        mPagerSlidingTabStrip = value;
    }

    private DrawerLayout getDrawerLayout() {
        // Looked up in the activity once and cached.
        if (mDrawerLayout == null) mDrawerLayout = (DrawerLayout)getActivity().findViewById(
                R.id.drawer_layout);
        return mDrawerLayout;
    }

    private static void setYear(int value) {
        mYear = value;
    }

    private static void setMonth(int value) {
        mMonth = value;
    }

    @Override
    public void onMonthDataLoaded(MonthData monthData) {
        // The data is stored for sharing and the day callbacks. Then the header, the day tiles for
        // the selected day, the chart and the calendar are filled. monthData must not be null
        // here, because getDayData() is called on it directly.
        mCurrentMonthData = monthData;

        updateMonthData(monthData);
        // Day entries are looked up with the day of month as the key; a null result makes
        // updateDayData show zeros.
        updateDayData(monthData.getDayData().get(mCalendar.get(Calendar.DAY_OF_MONTH)));

        if (mNavigableChart != null) {
            mNavigableChart.setMonthData(monthData);
        }

        if (mCalendarView != null) {
            mCalendarView.setMonthData(monthData);
        }

    }

    private void updateMonthData(MonthData monthData) {
        // Resources and the menu come from the activity, so nothing is updated once the fragment
        // is no longer added.
        if (isAdded() && monthData != null) {
            if (null != monthData.getDayData() && monthData.getDayData().size() != 0) {
                // mCanShare is only ever set to true. invalidateOptionsMenu leads to
                // onPrepareOptionsMenu, which shows the share item.
                if (monthData.getTotalSteps() > 0) {
                    mCanShare = true;
                    getActivity().invalidateOptionsMenu();
                }
                int stepNumValue = monthData.getTotalSteps();
                // The step count turns the "complete" colour once the total reaches the monthly
                // goal; equality counts as reached.
                if (stepNumValue >= monthData.getMonthlyGoalSteps()) {
                    mSteps.setTextColor(ApplicationData.getAppContext().getResources()
                            .getColor(R.color.color_steps_count_complete));
                } else {
                    mSteps.setTextColor(ApplicationData.getAppContext().getResources()
                            .getColor(R.color.color_steps_count));
                }
                mSteps.setText(CalculateData.getFormattedSteps(stepNumValue, false));
                mMonthStepsGoal.setText(CalculateData.getFormattedSteps(monthData.getMonthlyGoalSteps(), false));

                mOverallTime.setValue(DateTimeUtils.getWalkingTimeStamp(monthData.getTotalTime()));
                mOverallDistance.setValue(CalculateData.getFormattedDistance(monthData.getTotalDistance(), false, false));
                mOverallCo2.setValue(CalculateData.getCO2(monthData.getTotalSteps(), true));
                mOverallCalories.setValue(CalculateData.getCaloriesBurnedString(monthData.getTotalDistance(),
                        Locale.getDefault(), false, false));

                // Percent is total divided by goal as a float, times 100; for example, 150000 of
                // 300000 gives 50.0. The label casts the same value to int, which truncates 66.6
                // to 66, formats it for the locale and puts it into the resource pattern with
                // MessageFormat.
                mProgressBar.setProgress(monthData.getTotalSteps() / (float)monthData.getMonthlyGoalSteps() * 100);
                String text = MessageFormat.format(ApplicationData.getAppContext().getResources()
                        .getString(R.string.WM_TXT_PERCENT_COMPLETE_GOAL), NumberFormat.getInstance()
                        .format((int) (monthData.getTotalSteps() / (float)monthData
                                .getMonthlyGoalSteps() * 100)));
                mProgressBarValue.setText(text);
            } else {
                mOverallTime.setValue(DateTimeUtils.getWalkingTimeStamp(0));
                mOverallDistance.setValue(CalculateData.getFormattedDistance(0, false, false));
                mOverallCo2.setValue(CalculateData.getCO2(0, true));
                mOverallCalories.setValue(CalculateData.getCaloriesBurnedString(0.0f, Locale.getDefault(),
                        false, false));
            }
        }
    }

    private void updateDayData(MonthData.DayData data) {
        if (data == null) {
            // A day with no entry shows zero in all six tiles, formatted the same way as real
            // values.
            final NumberFormat numberFormatter = NumberFormat.getInstance();
            mDaySteps.setValue(numberFormatter.format(0));
            mDayDailyGoal.setValue(numberFormatter.format(0));
            mDayTime.setValue(DateTimeUtils.getWalkingTimeStamp(0));
            mDayBurnKcal.setValue(CalculateData.getCaloriesBurnedString(0.0f, Locale.getDefault(),
                    false, false));
            mDayDistance.setValue(CalculateData.getFormattedDistance(0, false, false));
            mDayCo2.setValue(CalculateData.getCO2(0, true));
        } else {
            final NumberFormat numberFormatter = NumberFormat.getInstance();
            mDaySteps.setValue(numberFormatter.format(data.stepsWalking));
            mDayDailyGoal.setValue(numberFormatter.format(data.dailyGoal));
            mDayTime.setValue(DateTimeUtils.getWalkingTimeStamp(data.walkingTime));
            // Calories are worked out from walked distance, while CO2 below is worked out from
            // steps.
            mDayBurnKcal.setValue(CalculateData.getCaloriesBurnedString(data.walkedDistance,
                    Locale.getDefault(), false, false));
            mDayDistance.setValue(CalculateData.getFormattedDistance(data.walkedDistance, false, false));
            mDayCo2.setValue(CalculateData.getCO2(data.stepsWalking, true));
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
    }

    @Override
    public void dayChanged(int day) {
        // Requires mCurrentMonthData to be loaded, since it is used without a null check.
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        updateDayData(mCurrentMonthData.getDayData().get(day));
    }

    private void updateGraphView() {
        // Only the child now on screen gets the selected day; the hidden one is updated when it is
        // flipped in.
        switch (mGraphFlipper.getDisplayedChild()) {
        case CALENDAR_GRAPH:
            mCalendarView.changeDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH));
            break;
        case BAR_GRAPH:
            mNavigableChart.setDay(mCalendar.get(Calendar.DAY_OF_MONTH));
            break;
        }
    }

    /**
     * The "month year" string given to the constructor, or null for an instance built without one.
     */
    public String getParameter() {
        return mParameter;
    }

    @Override
    public void onDayChanged(int day) {
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        updateDayData(mCurrentMonthData.getDayData().get(day));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the share action as the only item. The same constant serves as
        // group id and item id, and onOptionsItemSelected matches on it.
        menu.clear();
        menu.add(Constants.MENU_ITEM_SHARE, // Group id
                Constants.MENU_ITEM_SHARE, // Item id
                0,
                getString(R.string.WM_TOAST_SHARE_WALKING)) // Item text
                .setIcon(R.drawable.ic_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu refresh, so the share item follows mCanShare each time
        // invalidateOptionsMenu is called.
        hideShareMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hide menu share when {@link MonthData}#getTotalSteps() == 0
     * @param menu Item of the options menu {@link Menu}
     */
    private void hideShareMenu(Menu menu) {
        if (menu != null) {
            MenuItem itemShare = menu.findItem(Constants.MENU_ITEM_SHARE);
            if (itemShare != null) {
                itemShare.setVisible(mCanShare);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        UIUtils.removeFragmentChild(this);
    }

    /**
     * Keeps the ToggleButton unchecked whenever its checked state changes.
     * @param button the toggled {@link CompoundButton}
     * @param isChecked the new checked state
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Setting false fires this listener once more with false; setting false again changes
        // nothing, so the chain stops there.
        button.setChecked(false);
    }

    /**
     * Polls the ScrollView every VERIFICATION_TIMEOUT milliseconds until two reads of scrollY in a
     * row match, then runs the callback once. The view is held weakly so pending posts don't keep
     * it alive.
     */
    private static class ScrollStateObserverRunnable implements Runnable {

        private static final long VERIFICATION_TIMEOUT = 30;
        private WeakReference<ScrollView> mScrollView;
        private Runnable mCallback;
        private int mPreviousY;

        public ScrollStateObserverRunnable(ScrollView scrollView, Runnable callback) {
            super();
            mCallback = callback;
            mScrollView = new WeakReference<ScrollView>(scrollView);
            // The position at creation is the baseline. For example, 400 at release and 460 thirty
            // milliseconds later re-posts, and a further 460 runs the callback.
            mPreviousY = scrollView.getScrollY();
        }

        @Override
        public void run() {
            ScrollView scrollView = mScrollView.get();
            if (scrollView != null) {
                int y = scrollView.getScrollY();
                if (y != mPreviousY) {
                    mPreviousY = y;
                    scrollView.postDelayed(this, VERIFICATION_TIMEOUT);
                } else {
                    // After the callback the view reference and the callback are cleared, so an
                    // instance runs at most once; a later startMonitoring finds no view and does
                    // nothing, which is why each touch-up makes a new instance.
                    mCallback.run();
                    stopMonitoring();
                }
            }
        }

        public void startMonitoring() {
            ScrollView scrollView = mScrollView.get();
            if (scrollView != null) {
                scrollView.postDelayed(this, VERIFICATION_TIMEOUT);
            }
        }

        public void stopMonitoring() {
            ScrollView scrollView = mScrollView.get();
            if (scrollView != null) {
                // Drops any delayed post of this runnable that is still pending before the
                // references are cleared.
                scrollView.removeCallbacks(this);
                mScrollView.clear();
                mCallback = null;
            }
        }
    }
}
