/*
 * Shows a month of walking history, with overall tiles, a chart and daily tiles. onActivityCreated
 * finds the tiles and chart in the activity's views and asks a MonthDataLoader for the current
 * month. The loader reports back through onMonthDataLoaded, which stores the result, resets the
 * share flag and fills the overall tiles and chart through updateMonthData. onMonthChanged resets
 * the calendar and requests the new month. onDayChanged reads the chosen day from the stored month
 * and fills the daily tiles. The share item's visibility follows mCanShare, and choosing it opens
 * a share dialog built from the overall tiles' text.
 */
package com.velnenor.androidapp.walkmate.view.walkhistory;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.publish.ShareDialogFragment;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MonthDataLoader;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.components.HistoryDataTile;
import com.velnenor.androidapp.walkmate.view.components.MonthNavigatorView;
import com.velnenor.androidapp.walkmate.view.components.NavigableChart;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WalkHistoryFragment extends Fragment implements OnBackPressedListener,
        MonthNavigatorView.MonthNavigatorListener, MonthDataLoader.OnMonthDataLoadedListener,
        NavigableChart.NavigableChartListener {
    /**
     * Starts at the current time and is replaced by the first day of the chosen month in
     * onMonthChanged; its year and month drive loading, the share timestamp and the day count in
     * the completed tile.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();
    private MonthDataLoader mMonthDataLoader;
    private MonthNavigatorView mMonthNavigator;
    private NavigableChart mNavigableChart;
    private HistoryDataTile mOverallCompleted;
    private HistoryDataTile mOverallTime;
    private HistoryDataTile mOverallCalories;
    private HistoryDataTile mOverallSteps;
    private HistoryDataTile mOverallDistance;
    private HistoryDataTile mOverallCo2;
    private HistoryDataTile mDailySteps;
    private HistoryDataTile mDailyStepsGoal;
    private HistoryDataTile mDailyTime;
    private HistoryDataTile mDailyDistance;
    private HistoryDataTile mDailyCalories;
    private HistoryDataTile mDailyCo2;
    /**
     * Last result from the loader and possibly null; the share action and onDayChanged read it, so
     * both do nothing until a month has loaded.
     */
    private MonthData mCurrentMonthData;
    /**
     * Controls whether the share item is visible. onMonthDataLoaded clears it for each result, and
     * updateMonthData sets it to true when the loaded month has steps.
     */
    private boolean mCanShare = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; the framework attaches the returned view
        // itself.
        return inflater.inflate(R.layout.layout_classic_history, null);
    }

    /**
     * Adds the share item to the walk history menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // MENU_ITEM_SHARE is used as both the group id and the item id, and the later menu
        // callbacks look the item up by that id.
        MenuItem item = menu.add(Constants.MENU_ITEM_SHARE, Constants.MENU_ITEM_SHARE, 0,
                getString(R.string.WM_TOAST_SHARE_WALKING)).setIcon(
                R.drawable.ic_share);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs again after every invalidateOptionsMenu call, so the item follows the latest value
        // of mCanShare.
        if (mCanShare) {
            menu.findItem(Constants.MENU_ITEM_SHARE).setVisible(true);
        } else {
            menu.findItem(Constants.MENU_ITEM_SHARE).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_SHARE:
                // showShareDialog reads mCurrentMonthData.getTotalDistance, so the dialog cannot
                // open before a month has loaded.
                if (mCurrentMonthData != null) {
                    showShareDialog();
                }
                break;
            default:
                // Other ids are only logged, and they still reach the superclass below.
                Logger.LOGW(getClass().getName(), "Invalid Switch Item");
        }
        return super.onOptionsItemSelected(item);
    }

    private void showShareDialog() {
        // The same "dialog_share" tag is used for the check and for show, so the dialog is only
        // added when BasicDialogFragment.canAddDialog allows that tag.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(),
                "dialog_share")) {
            // Distance and CO2 are copied from the overall tiles' displayed text, so they match
            // the last updateMonthData call. Calories are recomputed from the month's total
            // distance with the first flag set to true, unlike the tile.
            ShareDialogFragment shareFrag = ShareDialogFragment.getWalkHistoryShareDialog(
                    getFragmentManager(), mCalendar.getTimeInMillis(),
                    mOverallDistance.getStringValue(), mOverallCo2.getStringValue(),
                    CalculateData.getCaloriesBurnedString(
                            mCurrentMonthData.getTotalDistance(), Locale.getDefault(), true, false));
            shareFrag.show(getFragmentManager(), "dialog_share");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                R.string.WM_ACTIONBAR_SUBTITLE_CLASSIC_HISTORY);

        // Views are found through the activity rather than the fragment's own view, which works
        // because by now the inflated layout is attached to the activity.
        mMonthNavigator = (MonthNavigatorView) getActivity()
                .findViewById(R.id.monthNavigator);
        mMonthNavigator.setMonthNavigatorListener(this);

        mNavigableChart = (NavigableChart) getActivity()
                .findViewById(R.id.navigableChart);
        mNavigableChart.setNavigableChartListener(this);

        mOverallCompleted = (HistoryDataTile) getActivity().findViewById(R.id.completedTile);
        mOverallTime = (HistoryDataTile) getActivity().findViewById(R.id.timeTile);
        mOverallCalories = (HistoryDataTile) getActivity().findViewById(R.id.caloriesTile);
        mOverallSteps = (HistoryDataTile) getActivity().findViewById(R.id.stepsTile);
        mOverallDistance = (HistoryDataTile) getActivity().findViewById(R.id.distanceTile);
        mOverallCo2 = (HistoryDataTile) getActivity().findViewById(R.id.co2Tile);

        mDailySteps = (HistoryDataTile) getActivity().findViewById(R.id.stepsTodayTile);
        mDailyStepsGoal = (HistoryDataTile) getActivity().findViewById(R.id.dailyGoalTile);
        mDailyTime = (HistoryDataTile) getActivity().findViewById(R.id.dailyTimeTile);
        mDailyDistance = (HistoryDataTile) getActivity().findViewById(R.id.dailyDistanceTile);
        mDailyCalories = (HistoryDataTile) getActivity().findViewById(R.id.dailyCaloriesTile);
        mDailyCo2 = (HistoryDataTile) getActivity().findViewById(R.id.dailyCo2Tile);

        // This fragment is the loader's listener, so the result arrives in onMonthDataLoaded. The
        // month index uses Calendar's zero-based numbering.
        mMonthDataLoader = new MonthDataLoader(this);
        mMonthDataLoader.getMonthData(mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH), 1);
    }

    @Override
    public Fragment onBackPressed() {
        // Gives the caller a new ClassicFragment to show in place of this one.
        return new ClassicFragment();
    }

    private void updateMonthData(MonthData monthData) {
        String noDataString = getString(R.string.WM_TILE_HISTORY_NO_DATA);
        // A null result leaves the tiles and the chart showing the previous month.
        if (monthData == null) {
            return;
        }
        // For a month with no day entries, the overall tiles show the no-data text, the chart
        // still gets the month, and mCanShare stays false.
        if (monthData.getDayData() == null || monthData.getDayData().size() == 0) {
            mOverallCompleted.setValue(noDataString);
            mOverallTime.setValue(noDataString);
            mOverallCalories.setValue(noDataString);
            mOverallSteps.setValue(noDataString);
            mOverallDistance.setValue(noDataString);
            mOverallCo2.setValue(noDataString);

            mNavigableChart.setMonthData(monthData);
        } else {
            String completed = getString(R.string.WM_TILE_HISTORY_MONTHLY_STEPS);
            int numDaysComplete = 0;

            for (MonthData.DayData data : monthData.getDayData().values()) {
                // The comparison is strict, so a day with 5000 steps against a 5000-step goal does
                // not count as complete.
                if (data.stepsWalking > data.dailyGoal) {
                    numDaysComplete++;
                }
            }
            NumberFormat format = NumberFormat.getInstance();
            // Limits the count to at most two integer digits, which is enough for any month's day
            // count.
            format.setMaximumIntegerDigits(2);
            format.setMinimumFractionDigits(0);

            // The divisor is the number of days in mCalendar's month, for example 30 for April.
            // With 12 complete days, the template gets "12" and 30. mCalendar must already hold
            // the loaded month, which onMonthChanged ensures before it requests data.
            completed = MessageFormat.format(completed, format.format(numDaysComplete),
                    mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

            // Colors the text from the slash to the end, for example "/30" in "12/30". If the
            // formatted template has no slash, the plain string is shown.
            int spanIndex = completed.indexOf("/");
            if (spanIndex != -1) {
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(completed);
                strBuilder.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.tile_text)),
                        spanIndex, completed.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mOverallCompleted.setValue(strBuilder);
            } else {
                mOverallCompleted.setValue(completed);
            }

            // Only a positive step total enables sharing, and invalidating the menu makes
            // onPrepareOptionsMenu show the item.
            if (monthData.getTotalSteps() > 0) {
                mCanShare = true;
                getActivity().invalidateOptionsMenu();
            }

            mOverallSteps.setValue(NumberFormat.getInstance().format(monthData.getTotalSteps()));
            mOverallTime.setValue(DateTimeUtils.getWalkingTimeStamp(monthData.getTotalTime()));

            mOverallCalories.setValue(CalculateData.getCaloriesBurnedString(
                    monthData.getTotalDistance(), Locale.getDefault(), false, false));

            mOverallDistance.setValue(CalculateData.getFormattedDistance(
                    monthData.getTotalDistance(), false, false));

            // CO2 is derived from the step count, while calories and distance use the total
            // distance.
            mOverallCo2.setValue(CalculateData.getCO2(monthData.getTotalSteps(), true));

            mNavigableChart.setMonthData(monthData);
        }
    }

    private void updateDayData(MonthData.DayData dayData) {
        // A missing day resets every daily tile to the no-data text instead of leaving the
        // previous day's values.
        if (dayData == null) {
            String noDataString = getString(R.string.WM_TILE_HISTORY_NO_DATA);
            mDailySteps.setValue(noDataString);
            mDailyStepsGoal.setValue(noDataString);
            mDailyTime.setValue(noDataString);
            mDailyCalories.setValue(noDataString);
            mDailyDistance.setValue(noDataString);
            mDailyCo2.setValue(noDataString);
        } else {
            NumberFormat numberFormatter = NumberFormat.getInstance();
            mDailySteps.setValue(numberFormatter.format(dayData.stepsWalking));
            mDailyStepsGoal.setValue(numberFormatter.format(dayData.dailyGoal));
            mDailyTime.setValue(DateTimeUtils.getWalkingTimeStamp(dayData.walkingTime));
            mDailyCalories.setValue(CalculateData.getCaloriesBurnedString(
                    dayData.walkedDistance, Locale.getDefault(), false, false));
            mDailyDistance.setValue(CalculateData.getFormattedDistance(
                    dayData.walkedDistance, false, false));
            mDailyCo2.setValue(CalculateData.getCO2(dayData.stepsWalking, true));
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
        // Resets to day 1 of the chosen month, so later getActualMaximum calls use that month's
        // length.
        mCalendar = new GregorianCalendar(year, month, 1);
        mMonthDataLoader.getMonthData(year, month, 1);
    }

    @Override
    public void onMonthDataLoaded(MonthData data) {
        mCurrentMonthData = data;
        // Sharing is cleared before each update, so a month without steps hides the item;
        // updateMonthData may turn it on again.
        mCanShare = false;
        getActivity().invalidateOptionsMenu();
        updateMonthData(data);
    }

    @Override
    public void onDayChanged(int day) {
        if (mCurrentMonthData != null) {
            MonthData.DayData dayData = null;
            // A failed lookup, such as a null day map, falls back to null. The finally block then
            // always refreshes the daily tiles, either with data or with the no-data text.
            try {
                dayData = mCurrentMonthData.getDayData().get(day);
            } catch (Exception e) {
                // no data for this day; the tiles show the no-data text
                dayData = null;
            } finally {
                updateDayData(dayData);
            }
        }
    }
}
