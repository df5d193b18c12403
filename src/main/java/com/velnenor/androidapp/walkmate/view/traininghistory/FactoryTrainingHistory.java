/*
 * Shows one month of walking trainings: totals in header tiles and a list of trainings below them.
 * The month comes from mCalendar, which the constructor or onMonthChanged sets. Two loads then run
 * side by side: MonthDataLoader calls back onMonthDataLoaded, which fills the tiles through
 * updateUI, and the AsyncTask in loadTrainings builds the list. The unfiltered result is kept in
 * mTrainingsList; the filter dialog builds a new adapter from it, and deleting removes an item and
 * reloads the totals. Dialogs that survive recreation are rebound by restoreListeners and
 * dismissed in onDestroyView, and the share item's visibility follows mCanShare.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.TrainingPerProgram;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.MonthDataLoader;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.components.MonthNavigatorView;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.SelectTrainingDialogFragment;
import com.velnenor.androidapp.walkmate.view.listener.ScrollChangedListener;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.share.ShareFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the training history.
 */
public class FactoryTrainingHistory extends Fragment
        implements MonthNavigatorView.MonthNavigatorListener,
        MonthDataLoader.OnMonthDataLoadedListener, ViewTreeObserver.OnScrollChangedListener {

    /**
     * Fragment-manager tag of the filter dialog; canAddDialog uses it to avoid showing a second
     * copy, and restoreListeners uses it to find a surviving one.
     */
    private static final String DIALOG_FILTER_TRAININGS = "filter_dialog_tag";

    /**
     * Tag of the delete confirmation dialog; restoreListeners checks it before the filter tag.
     */
    private static final String DIALOG_DELETE_TRAINING = "confirm_delete_dialog_training";

    /**
     * Tag of the dialog that lists the trainings of one program group.
     */
    private static final String DIALOG_SELECT_TRAINING = "select_training";

    /**
     * Every tag that onDestroyView dismisses, so no dialog outlives this screen's view.
     */
    private static final String[] DIALOGS = { DIALOG_DELETE_TRAINING, DIALOG_SELECT_TRAINING,
        DIALOG_FILTER_TRAININGS };

    /**
     * Value of `which` that getActionListDialogListener maps to the delete confirmation.
     */
    public static final int OPTION_DELETE = 0;

    /**
     * Static, so one toast is shared by every instance; UIUtils.showToast receives the previous
     * toast and its result replaces it.
     */
    private static Toast sMessageErrorToast;

    /**
     * Null until the first onMonthDataLoaded; the share action does nothing while it is null, and
     * removeProgramAt reads its year and month to reload the totals.
     */
    private MonthData mCurrentMonthData;

    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    /**
     * Most recent list-loading task, kept so that onDetach can cancel it; each call to
     * loadTrainings overwrites it.
     */
    private AsyncTask<Integer, Void, List<TrainingPerProgram>> mLoadTrainingsTask;

    /**
     * The full, unfiltered result of this month's last load; the filters and the share count read
     * from it.
     */
    private ArrayList<TrainingPerProgram> mTrainingsList = new ArrayList<>();

    private static final String EXTRA_LAST_GROUP = "last_group_selected";

    private static final String EXTRA_LAST_MEMBER = "last_member_selected";

    /**
     * Restored in onCreate from the saved state and written back in onSaveInstanceState.
     */
    private int mLastGroupSelected;

    private int mLastMemberSelected;

    /**
     * The "month year" string given to the filtering constructor, kept as passed.
     */
    public String mParameter;

    /**
     * The month on screen, always on day 1 once set by the constructor or onMonthChanged;
     * onActivityCreated, openTrainingDetails and the share bundle read it.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();

    private Toolbar mToolbarContainer;

    private MonthDataLoader mMonthDataLoader;

    private BigDataTile mOverallDistance;

    private BigDataTile mOverallPausedTime;

    private BigDataTile mOverallCalories;

    private BigDataTile mOverallTime;

    private BigDataTile mOverallSpeed;

    private BigDataTile mOverallCo2;

    private ListView mTrainingListView;

    /**
     * Inflated in onCreateView with no parent and added to the list as a header after each load.
     */
    public View mHeader;

    /**
     * The view returned from onCreateView; it holds the list and the scroll view.
     */
    public View mBody;

    /**
     * Added as a list footer only while the adapter is empty.
     */
    public View mEmpty;

    private SelectTrainingDialogFragment mSelectTrainingDialogFragment;

    private TrainingsAdapter mTrainingListAdapter;

    private TextView mListTitleParameter;

    /**
     * The item waiting for delete confirmation; onDeleteItem sets it, and the delete task and
     * removeProgramAt read it.
     */
    private TrainingPerProgram mTrainingPerProgram;

    /**
     * Static, so a value set by one instance's constructor is seen by every instance.
     */
    private static int mMonth;

    private static int mYear;

    private ListView mLapList;
    private ScrollChangedListener mScrollListener;
    private ScrollView mScrollView;
    /**
     * Drives the share item's visibility in hideShareMenu; every place that changes it later calls
     * invalidateOptionsMenu so the menu is rebuilt.
     */
    private boolean mCanShare = false;

    private ImageButton mBtnFilter;

    /**
     * Index 0 is free trainings and index 1 is programmed ones, matching how the filter listener
     * reads choices[0]; both true means the whole list is shown.
     */
    private boolean[] mFilterOptions = { true, true };

    private ChoiceDialogFragment mFilterDialog;

    /**
     * Default constructor.
     */
    public FactoryTrainingHistory() {
    }

    /**
     * Constructor to filter from other components.
     *
     * @param mTabStrip the tab strip of the pager
     * @param parameter month short name and year separated by a space
     * @param pager the view pager
     */
    public FactoryTrainingHistory(PagerSlidingTabStrip mTabStrip, String parameter, ViewPager pager) {
        // Kept so onCreate and onResume can show the tabs without a lookup in the activity.
        setPagerSlidingTabStrip(mTabStrip);
        setHasOptionsMenu(true);
        if (parameter != null) {
            mParameter = parameter;
            // Precondition: the parameter needs a space between month and year, for example "Mar
            // 2015"; without one, index 1 is out of bounds and this throws. It is split at its
            // last space, as a month name may hold spaces.
            String[] mParamSplit = parameter.split(" (?=\\S+$)");
            // The month name is looked up in the current locale's short month names.
            setMonth(UIUtils.getIntMonthShortName(mParamSplit[0],
                    ApplicationData.getAppContext().getResources().getConfiguration().locale));
            // Example: "Mar 2015" splits into "Mar" and "2015", and the second part becomes the
            // year.
            setYear(UIUtils.getNumberHinduArabic(mParamSplit[1]));
            // Day 1 keeps the date valid for any month; without it, a current day of 31 combined
            // with February would roll over into March.
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, getYear());
            mCalendar.set(Calendar.MONTH, getMonth());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Null before the first load finishes; invalidating the adapter makes the list rebuild its
        // rows for the new configuration.
        if (mTrainingListAdapter != null) {
            mTrainingListAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Present only when the fragment is recreated, so a first start keeps the fields at 0.
        if (savedInstanceState != null) {
            mLastGroupSelected = savedInstanceState.getInt(EXTRA_LAST_GROUP);
            mLastMemberSelected = savedInstanceState.getInt(EXTRA_LAST_MEMBER);
        }
        // The lookup needs the activity, which is attached by the time onCreate runs.
        if (getPagerSlidingTabStrip() != null) {
            getPagerSlidingTabStrip().setVisibility(View.VISIBLE);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
        // The strip ends up visible; it is null only if none was passed in and no lookup has run
        // yet.
        if (mPagerSlidingTabStrip != null) {
            mPagerSlidingTabStrip.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method to obtain the parameter filter.
     *
     * @return String filter.
     */
    public String getParameter() {
        return mParameter;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Share visibility is set before the superclass hook runs, each time the menu is prepared.
        hideShareMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Method to determine if the share for menu will to be show.
     */
    private void hideShareMenu(Menu menu) {
        if (menu != null) {
            // Found by the id that onCreateOptionsMenu gave the item.
            final MenuItem shareItem = menu.findItem(Constants.MENU_ITEM_SHARE);
            if (shareItem != null) {
                shareItem.setVisible(mCanShare);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before super so both values are in the bundle that onCreate reads back.
        outState.putInt(EXTRA_LAST_GROUP, mLastGroupSelected);
        outState.putInt(EXTRA_LAST_MEMBER, mLastMemberSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup the toolbar for this fragment
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_TRAINING_HISTORY_00);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
        // Nothing is loaded while the fragment is being removed, so no callback reaches a screen
        // on its way out.
        if (!isRemoving()) {
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            mMonthDataLoader = new MonthDataLoader(this);
            // Month totals load asynchronously and come back through onMonthDataLoaded.
            mMonthDataLoader.getMonthData(year, month, 2);
            // The list task is started only while the fragment is attached, since its results
            // write into this fragment's views.
            if (isAdded()) {
                loadTrainings(year, month);
            }
        }
        // Runs on every activity creation, so dialogs restored by the fragment manager get
        // listeners that point at this instance.
        restoreListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The header is added to the ListView in onPostExecute, after the list exists and before
        // its adapter is set.
        mHeader = inflater.inflate(R.layout.layout_training_header, null);
        initHeaderView(mHeader);
        mBody = inflater.inflate(R.layout.layout_training_history, null);
        mEmpty = inflater.inflate(R.layout.layout_training_empty, null);
        mTrainingListView = (ListView) mBody.findViewById(R.id.listTrainingHistory);
        // The ListView shows this view whenever its adapter is empty.
        mTrainingListView.setEmptyView(mBody.findViewById(android.R.id.empty));
        mScrollView = (ScrollView) mBody.findViewById(R.id.scrollView);
        // A new view always starts at the top.
        mScrollView.setScrollY(0);
        return mBody;
    }

    /**
     * This method set up the UI Components of the header
     *
     * @param header View with the header components.
     */
    public void initHeaderView(View header) {
        // Colors come from the application context, so the fragment need not be attached.
        Resources res = ApplicationData.getAppContext().getResources();
        mBtnFilter = (ImageButton) header.findViewById(R.id.btnFilter);
        mOverallDistance = (BigDataTile) header.findViewById(R.id.distanceTile);
        mOverallDistance.setBackgroundColor(res.getColor(R.color.color_circle_distance));
        mOverallCalories = (BigDataTile) header.findViewById(R.id.burnKcalTile);
        mOverallCalories.setBackgroundColor(res.getColor(R.color.color_circle_calories));
        mOverallPausedTime = (BigDataTile) header.findViewById(R.id.timePausedTile);
        mOverallPausedTime.setBackgroundColor(res.getColor(R.color.color_circle_time_paused));
        mOverallTime = (BigDataTile) header.findViewById(R.id.timeTile);
        mOverallTime.setBackgroundColor(res.getColor(R.color.color_circle_time));
        mOverallSpeed = (BigDataTile) header.findViewById(R.id.averageSpeedTile);
        mOverallSpeed.setBackgroundColor(res.getColor(R.color.color_circle_speed));
        mOverallCo2 = (BigDataTile) header.findViewById(R.id.co2Tile);
        mOverallCo2.setBackgroundColor(res.getColor(R.color.color_circle_co2));
        mListTitleParameter = (TextView) header.findViewById(R.id.listSavedTrainingParameterTitle);
        // INVISIBLE rather than GONE keeps the header's layout fixed until a single-type filter
        // shows the title.
        mListTitleParameter.setVisibility(View.INVISIBLE);
        mBtnFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog's OK and detach listeners, not this click, apply the choice.
                showFilterDialog();
            }
        });
    }

    @Override
    public void onDetach() {
        // Stops a pending list load from running onPostExecute against a fragment with no
        // activity.
        if (mLoadTrainingsTask != null) {
            mLoadTrainingsTask.cancel(true);
        }
        // Clearing the listener stops late month totals from calling onMonthDataLoaded after
        // detach; mMonthDataLoader must have been created in onActivityCreated.
        mMonthDataLoader.setListener(null);
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    /**
     * Sets the listener notified when the scroll position changes.
     *
     * @param scrollChangedListener observer listening to the scroll changed.
     */
    public void setScrollObserver(ScrollChangedListener scrollChangedListener) {
        // Needs mScrollView, so it must be called after onCreateView.
        mScrollListener = scrollChangedListener;
        if (mScrollListener != null) {
            // This fragment registers itself as the observer, and onScrollChanged passes each
            // change on; onDestroyView removes it again.
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // MENU_ITEM_SHARE is both group and id; hideShareMenu finds the item by this id.
        menu.add(Constants.MENU_ITEM_SHARE, Constants.MENU_ITEM_SHARE, 0,
                getString(R.string.WM_TOAST_SHARE_TRAINING))
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_SHARE:
                // Sharing needs the month totals, so the action does nothing until they have
                // loaded.
                if (mCurrentMonthData != null) {
                    showShareDialog();
                }
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch State");
                break;
        }
        // The superclass result is returned for every item, including share.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one entry per free training and one group entry per program, then sorts all of them
     * by date; it runs in the background and publishes in onPostExecute.
     */
    private void loadTrainings(int year, int month) {
        mLoadTrainingsTask = new AsyncTask<Integer, Void, List<TrainingPerProgram>>() {

            @Override
            protected List<TrainingPerProgram> doInBackground(Integer... params) {
                List<TrainingPerProgram> allTrainings = new ArrayList<TrainingPerProgram>();
                // params[0] is the year and params[1] the month, in the order given to execute;
                // the last argument 0 selects free trainings.
                List<Training> freeTrainings = TrainingData.selectTrainings(false, params[0],
                        params[1], 0);
                Collections.sort(freeTrainings, Training.getDateComparator(true));
                // Each free training becomes its own entry, but only while the fragment is still
                // attached.
                if (freeTrainings.size() != 0 && isAdded()) {
                    for (Training item : freeTrainings) {
                        allTrainings.add(new TrainingPerProgram(item));
                    }
                }
                List<Training> programmedTrainings = TrainingData.selectTrainings(false, params[0],
                        params[1], 1);
                if (programmedTrainings.size() != 0) {
                    // Equal to the number of free entries, so trainings whose program is missing
                    // are inserted between the free entries and the program groups.
                    int programmedHeaderPosition = allTrainings.size();

                    // Groups are keyed by program id, so all trainings of one program share a
                    // single entry.
                    Map<Long, TrainingPerProgram> programsArray = new HashMap<Long, TrainingPerProgram>();
                    Program program = new Program();
                    Collections.sort(programmedTrainings, Training.getDateComparator(true));
                    for (Training training : programmedTrainings) {
                        // `program` is a fresh holder each iteration for the id to look up;
                        // it is replaced with the loaded Program when a new group starts.
                        program = new Program();
                        // Only the id is filled; it is the key for the map and for
                        // ProgramData.select.
                        program.setId(training.getProgramId());
                        TrainingPerProgram trainingsPerProgram = programsArray.get(training
                                .getProgramId());

                        if (trainingsPerProgram == null) {
                            // The first training of a new program loads the program row, which may
                            // come back null.
                            program = ProgramData.select(program.getId());
                            if (program != null) {
                                trainingsPerProgram = new TrainingPerProgram(program);
                                trainingsPerProgram.addTraining(training);
                                programsArray.put(program.getId(), trainingsPerProgram);
                            } else {
                                // With no program row, the training is shown alone; each such
                                // insert goes at the same index, pushing earlier ones further back
                                // until the final sort.
                                allTrainings.add(programmedHeaderPosition, new TrainingPerProgram(
                                        training));
                                program = new Program();
                            }
                        } else {
                            trainingsPerProgram.addTraining(training);
                        }
                    }
                    // Groups are ordered by program name before being appended, for example A, B,
                    // orphan, group "Hill", group "Park".
                    List<TrainingPerProgram> programList = new ArrayList<TrainingPerProgram>();
                    programList.addAll(programsArray.values());
                    Collections.sort(programList, TrainingPerProgram.getProgramNameComparator());

                    allTrainings.addAll(programList);
                }

                // Collections.sort is stable, so entries the date comparator treats as equal keep
                // the order built above.
                Collections.sort(allTrainings, TrainingPerProgram.sDateComparator);

                return allTrainings;
            }

            @Override
            protected void onPostExecute(List<TrainingPerProgram> result) {
                mLapList = null;
                MarketHelper.setAutoDirectionality(mLapList);
                // The cast holds because doInBackground always returns an ArrayList; this list
                // becomes the unfiltered source for the filters and the share count.
                mTrainingsList = (ArrayList<TrainingPerProgram>) result;

                // A new adapter is created on each load, with the delete and selection callbacks
                // attached.
                mTrainingListAdapter = new TrainingsAdapter(ApplicationData.getAppContext(), result);
                mTrainingListAdapter.setTrainingsAdapterListener(getTrainingsAdapterListener());
                // The header is added before setAdapter, which older ListView versions require.
                mTrainingListView.addHeaderView(mHeader);
                mTrainingListView.setAdapter(mTrainingListAdapter);
                mTrainingListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Updates the empty footer, filter button and share flag for the new data.
                changeImageEmpty();
                // Registered after the first check, so later data changes in this adapter call
                // changeImageEmpty again.
                mTrainingListAdapter.registerDataSetObserver(getListObserver());
            }
        };

        // Passes year and month as the task's two parameters.
        mLoadTrainingsTask.execute(year, month);
    }

    /**
     * Keeps the empty state in step whenever the adapter reports a change.
     */
    private DataSetObserver getListObserver() {
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                Logger.LOGD("List Observer Called");
                super.onChanged();
                changeImageEmpty();
            }
        };
    }

    private void openTrainingDetails(Training training) {
        // dpToPx(0) is 0, so this simply scrolls to the top.
        mScrollView.setScrollY((int) UIUtils.dpToPx(0));
        // The tabs are hidden while the details screen is shown.
        getPagerSlidingTabStrip().setVisibility(View.GONE);
        FragmentManager fragMan = getActivity().getFragmentManager();
        Bundle args = new Bundle();
        args.putParcelable("training", training);
        // The details screen receives the training together with the month being shown.
        args.putInt("year", mCalendar.get(Calendar.YEAR));
        args.putInt("month", mCalendar.get(Calendar.MONTH));

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        TrainingDetailsBaseFragment details = (TrainingDetailsBaseFragment) fragMan
                .findFragmentByTag(TrainingDetailsBaseFragment.class.getSimpleName());
        // Any details fragment still attached is detached in its own transaction before the new
        // one replaces this screen.
        if (details != null) {
            ft.detach(details).commit();
        }
        TrainingDetailsBaseFragment newDetails = new TrainingDetailsBaseFragment();
        newDetails.setArguments(args);
        // Navigation happens only inside a MainActivity; with any other host nothing opens.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(fragMan, newDetails, false);
        }
    }

    @Override
    public void onMonthDataLoaded(MonthData monthData) {
        // Kept for the share action and for removeProgramAt.
        mCurrentMonthData = monthData;

        // Show data
        updateUI(mCurrentMonthData);
    }

    @Override
    public void onMonthChanged(int year, int month) {
        // A fresh calendar on day 1 of the chosen month; month is 0-based, as Calendar expects.
        mCalendar = new GregorianCalendar(year, month, 1);
        // The list and the totals are reloaded independently, and either may finish first.
        loadTrainings(year, month);
        mMonthDataLoader.getMonthData(year, month, 2);
    }

    /**
     * Method to show the month's data
     * */
    public void updateUI(MonthData monthData) {
        // Update the share button if distance > 0
        if (monthData.getTotalTrainingDistance() > 0) {
            // This method only turns sharing on; changeImageEmpty turns it off when the list is
            // empty.
            mCanShare = true;
            getActivity().invalidateOptionsMenu();
        }

        // Each tile receives a string formatted from the month totals.
        mOverallTime.setValue(DateTimeUtils.getWalkingTimeStamp(monthData.getTotalTrainingTime()));
        mOverallCalories.setValue(CalculateData.getCaloriesBurnedString(
                monthData.getTotalTrainingDistance(), Locale.getDefault(), false, false));
        mOverallDistance.setValue(CalculateData.getFormattedDistance(
                monthData.getTotalTrainingDistance(), false, false));
        // Converts distance into a count by dividing by the stride length and rounding, e.g. 1500
        // / 0.75 = 2000, then formats that count.
        mOverallCo2.setValue(CalculateData.getCO2(Math.round(monthData.getTotalTrainingDistance()
                / ApplicationData.getPreferences().getUserAverageStrideLength()), true));
        mOverallPausedTime.setValue(DateTimeUtils.getWalkingTimeStamp(monthData
                .getTotalTrainingPausedTime()));
        // Uses the month's average speed rather than deriving it from total time and distance.
        mOverallSpeed.setValue(CalculateData.getFormattedSpeed(monthData
                .getTrainingAverageSpeed()));
    }

    private void showShareDialog() {
        // The share screen replaces this one and gets this month's totals through its arguments.
        ShareFragment trainingHistoryShareFragment = new ShareFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("count_steps", ShareFragment.ShareType.TYPE_TRAINING_HISTORY_SHARE);
        bundle.putFloat("time_training_history", mCurrentMonthData.getTotalTrainingTime());
        bundle.putFloat("distance_training_history", mCurrentMonthData.getTotalTrainingDistance());
        // Counts trainings in the unfiltered list, whatever filter is applied.
        bundle.putInt("args_training_count", getAmountTraining());
        // Day 1 of the month shown, as a timestamp.
        bundle.putLong("date_in_millis", mCalendar.getTimeInMillis());
        trainingHistoryShareFragment.setArguments(bundle);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                    trainingHistoryShareFragment, false);
        }
    }

    /**
     * Adds up each entry's children, e.g. entries with 1, 1 and 3 children give 5.
     */
    private int getAmountTraining() {
        int count = 0;
        for (int i = 0; i < mTrainingsList.size(); i++) {
            TrainingPerProgram group = mTrainingsList.get(i);
            count += group.getChildrenCount();
        }
        return count;
    }

    /**
     * Set the position of the scroll.
     *
     * @param scrollY the int value of the scroll position
     */
    public void setScrollPosition(int scrollY) {
        // Safe to call before onCreateView; the call is then ignored.
        if (mScrollView != null) {
            mScrollView.setScrollY(scrollY);
        }
    }

    /**
     * Looked up in the activity once and cached; a strip passed to the constructor is used without
     * a lookup.
     */
    private PagerSlidingTabStrip getPagerSlidingTabStrip() {
        if (mPagerSlidingTabStrip == null) {
            mPagerSlidingTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(
                    R.id.tabs);
        }
        return mPagerSlidingTabStrip;
    }

    /**
     * Obtains the selected Year.
     *
     * @return integer with the year.
     */
    private int getYear() {
        return mYear;
    }

    /**
     * Obtains the selected Month.
     *
     * @return int value of the Month.
     */
    private int getMonth() {
        return mMonth;
    }

    private void setPagerSlidingTabStrip(PagerSlidingTabStrip pagerSlidingTabStrip) {
        mPagerSlidingTabStrip = pagerSlidingTabStrip;
    }

    /**
     * Writes the static field shared by every instance.
     */
    private static void setYear(int year) {
        mYear = year;
    }

    private static void setMonth(int month) {
        mMonth = month;
    }

    /**
     * Looked up lazily and cached after the first call.
     */
    private Toolbar getToolbarContainer() {
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        return mToolbarContainer;
    }

    private void showListTrainings(List<Training> listTrainings) {
        // Only one selection dialog is shown at a time, guarded by its tag.
        if (BasicDialogFragment.canAddDialog(((MainActivity) getActivity())
                .getFragmentManager(), DIALOG_SELECT_TRAINING)) {
            // Kept in a field so the listener can dismiss it once a training is picked.
            mSelectTrainingDialogFragment = new SelectTrainingDialogFragment(listTrainings);
            mSelectTrainingDialogFragment.setSelectTrainingListener(getSelectTrainingListener());
            mSelectTrainingDialogFragment.show(((MainActivity) getActivity()).getFragmentManager(), DIALOG_SELECT_TRAINING);
        }
    }

    private SelectTrainingDialogFragment.SelectTrainingListener getSelectTrainingListener() {
        return new SelectTrainingDialogFragment.SelectTrainingListener() {
            @Override
            public void onTrainingSelected(Training training) {
                // The dialog is dismissed before this screen is replaced by the details.
                mSelectTrainingDialogFragment.dismiss();
                openTrainingDetails(training);
            }
        };
    }

    /**
     * Syncs the empty footer, filter button and share flag with the adapter; the adapter must
     * already be set.
     */
    private void changeImageEmpty() {
        // The list's header-wrapping adapter counts only the data rows, so the header and footer
        // do not make it non-empty.
        if (!mTrainingListView.getAdapter().isEmpty()) {
            // Removing a footer that is not present has no effect, so this is safe when the list
            // was never empty.
            mTrainingListView.removeFooterView(mEmpty);
            mTrainingListView.setClickable(true);

            mBtnFilter.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_filter));
            mBtnFilter.setEnabled(true);
            mCanShare = true;
        } else {
            // Removing before adding keeps at most one empty footer, however often this runs.
            mTrainingListView.removeFooterView(mEmpty);
            mTrainingListView.setOnItemClickListener(null);
            mTrainingListView.addFooterView(mEmpty);
            // The footer consumes every touch, so taps on the empty view do nothing.
            mEmpty.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mTrainingListView.setClickable(false);
            // The filter is disabled only when the month has no trainings at all; an empty
            // filtered result leaves it enabled so the filter can be changed back.
            if (mTrainingsList.isEmpty()) {
                mBtnFilter.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_filter_disabled));
                mBtnFilter.setEnabled(false);
            }
            mCanShare = false;
        }
        mTrainingListView.requestLayout();
        // Rebuilds the menu so the share item follows mCanShare.
        getActivity().invalidateOptionsMenu();
    }

    private TrainingsAdapter.TrainingsAdapterListener getTrainingsAdapterListener() {
        return new TrainingsAdapter.TrainingsAdapterListener() {
            @Override
            public void onDeleteItem(TrainingPerProgram trainingPerProgram) {
                // The item is stored because the confirmation dialog's listener reads it later.
                mTrainingPerProgram = trainingPerProgram;
                showConfirmDeleteDialog();
            }

            @Override
            public void onTrainingSelected(TrainingPerProgram trainingPerProgram) {
                // A free entry holds one training and opens directly; a program group opens a
                // dialog listing its trainings.
                if (trainingPerProgram.getTrainingType() == TrainingPerProgram.ITEM_TYPE.FREE_TRAINING) {
                    Training training = trainingPerProgram.getTraining(0);
                    openTrainingDetails(training);
                } else {
                    showListTrainings(trainingPerProgram.getTrainings());
                }
            }
        };
    }

    private DialogInterface.OnClickListener getActionListDialogListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case OPTION_DELETE:
                    // Opens the confirmation for the item already in mTrainingPerProgram.
                    showConfirmDeleteDialog();
                    break;
                default:
                    Logger.LOGW(getClass().getName(), "Invalid Switch State");
                    break;
                }
            }
        };
    }

    private void showConfirmDeleteDialog() {
        if (BasicDialogFragment.canAddDialog(((MainActivity) getActivity())
                .getFragmentManager(), DIALOG_DELETE_TRAINING)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_DELETE_TRAINING);
            dialog.setCustomMessage(R.string.WM_DIALOG_DELETE_TRAINING);
            // Only "Yes" deletes; "No" has no listener and just closes the dialog.
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialog.show(((MainActivity) getActivity()).getFragmentManager(), DIALOG_DELETE_TRAINING);
        }
    }

    private DialogInterface.OnClickListener getPositiveConfirmDelete() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete runs off the main thread, on the thread pool rather than the serial
                // executor.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // A program group is deleted by program id with flag true, while a single
                        // training is deleted by the id of its only training with flag false.
                        if (mTrainingPerProgram.getTrainingType() == TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING) {
                            TrainingData.deleteTraining(Long.toString(mTrainingPerProgram
                                    .getProgram().getId()), true);
                        } else {
                            List<Training> groupTrainings = mTrainingPerProgram.getTrainings();
                            TrainingData.deleteTraining(
                                    Long.toString(groupTrainings.get(0).getTrainingId()),
                                    false);
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The toast uses the application context, so it shows even if this screen
                        // has gone.
                        Toast.makeText(
                                ApplicationData.getAppContext(),
                                R.string.WM_TOAST_REMOVED_TRAINING_00,
                                Toast.LENGTH_SHORT).show();
                        // Runs on the main thread after the delete; it updates the in-memory lists
                        // and reloads the month totals, unless the screen was left meanwhile.
                        if (getActivity() != null) {
                            removeProgramAt();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /**
     * Updates the screen after a delete; it requires mCurrentMonthData to have been loaded.
     */
    private void removeProgramAt() {
        // Removed from the unfiltered list too, so later filters and the share count no longer
        // include it.
        mTrainingsList.remove(mTrainingPerProgram);
        mTrainingListAdapter.remove(mTrainingPerProgram);

        // updating information
        mMonthDataLoader = new MonthDataLoader(this);
        // A new loader reloads the month totals, which then arrive through onMonthDataLoaded.
        mMonthDataLoader.getMonthData(mCurrentMonthData.getYear(),
                mCurrentMonthData.getMonth(), 2);
        mTrainingListAdapter.notifyDataSetChanged();
        // Refreshes the footer, filter button and share flag, e.g. after deleting the month's last
        // entry.
        changeImageEmpty();
    }

    private void restoreListeners() {
        FragmentManager fragMan = ((MainActivity) getActivity()).getFragmentManager();

        // Dialogs restored after recreation still hold listeners from the old instance, so they
        // are rebound here.
        BasicDialogFragment basicDialog = (BasicDialogFragment) fragMan
                .findFragmentByTag(DIALOG_DELETE_TRAINING);
        if (basicDialog != null) {
            basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
        } else {
            // The filter dialog is looked up only when no delete dialog is showing.
            ChoiceDialogFragment filterDialog = (ChoiceDialogFragment)fragMan
                    .findFragmentByTag(DIALOG_FILTER_TRAININGS);
            if (filterDialog != null) {
                filterDialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK,
                        getFilterDialogListener(filterDialog));
                filterDialog.setOnDetachListener(getOnDialogDetachListener());
            }
        }
    }

    private void showFilterDialog() {
        // Only one filter dialog is shown at a time, guarded by its tag.
        if (BasicDialogFragment.canAddDialog(getActivity().getFragmentManager(), DIALOG_FILTER_TRAININGS)) {
            mFilterDialog = new ChoiceDialogFragment();
            mFilterDialog.setCustomTitle(R.string.WM_DIALOG_TITLE_FILTER_HISTORY);
            mFilterDialog.setOptionsArrayResId(R.array.filter_history_options);
            mFilterDialog.setSingleSelection(false);
            // The dialog opens with the current selection, e.g. both checked on first use.
            mFilterDialog.setSelectedOptions(mFilterOptions);
            // The dialog cannot be cancelled, so it closes only through OK or Cancel.
            mFilterDialog.setCancelable(false);
            mFilterDialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK,
                    getFilterDialogListener(mFilterDialog));
            // Cancel closes the dialog and leaves the filter and list unchanged.
            mFilterDialog.setNeutralButton(R.string.WM_DIALOG_BUTTON_CANCEL,
                    new DialogInterface.OnClickListener() { @Override public void onClick(
                            DialogInterface dialogInterface, int position) { } });
            // On detach, the dialog reopens itself while no option is selected.
            mFilterDialog.setOnDetachListener(getOnDialogDetachListener());
            mFilterDialog.show(getActivity().getFragmentManager(), DIALOG_FILTER_TRAININGS);
        }
    }

    private BasicDialogFragment.DetachListener getOnDialogDetachListener() {
        return new BasicDialogFragment.DetachListener() {
            @Override
            public void onDialogDetach(int dialogTitleId) {
                // Reopen the dialog while no filter option is selected.
                boolean displayDialogAgain = true;
                // Example: OK with nothing checked stores {false, false}, so the dialog opens
                // again once it closes.
                for (boolean option : mFilterOptions) {
                    if (option) {
                        displayDialogAgain = false;
                    }
                }
                if (displayDialogAgain) {
                    showFilterDialog();
                }
            }
        };
    }

    /**
     * Applies the dialog's selection when OK is pressed.
     */
    private DialogInterface.OnClickListener getFilterDialogListener(
            final ChoiceDialogFragment dialog) {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                List<TrainingPerProgram> filteredList;
                // The choices must number no more than mFilterOptions' two entries, or the copy
                // below throws.
                boolean[] choices = dialog.getSelectedOptions();
                int optionsSelected = 0;
                for (int i = 0; i < choices.length; i++) {
                    if (choices[i]) {
                        optionsSelected++;
                    }
                    // The stored options are updated before the count is checked, so an empty
                    // choice is stored too and makes the detach listener reopen the dialog.
                    mFilterOptions[i] = choices[i];
                }
                switch (optionsSelected) {
                    case 0:
                        // The error toast replaces the previous one through the shared static
                        // field.
                        setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext().getString(
                                        R.string.WM_TOAST_DIALOG_FILTER_HISTORY_ERROR),
                                        sMessageErrorToast, true, 0));
                        mListTitleParameter.setVisibility(View.INVISIBLE);
                        // With no option chosen, the list and adapter are left as they were.
                        return;
                    case 1:
                        // With exactly one choice, choices[0] means free trainings and otherwise
                        // the choice must be programmed.
                        filteredList = filterTrainings(choices[0] ? TrainingPerProgram.ITEM_TYPE.FREE_TRAINING :
                                TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING);
                        setListTitleParameter(choices[0] ? TrainingPerProgram.ITEM_TYPE.FREE_TRAINING :
                                TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING);
                        break;
                    case 2:
                        // With both chosen, the adapter is built on the unfiltered list itself.
                        filteredList = mTrainingsList;
                        mListTitleParameter.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        filteredList = mTrainingsList;
                        mListTitleParameter.setVisibility(View.INVISIBLE);
                        break;
                }

                // A new adapter is built on each apply; the header stays, because it belongs to
                // the ListView rather than the adapter.
                mTrainingListAdapter = new TrainingsAdapter(ApplicationData.getAppContext(), filteredList);
                mTrainingListAdapter.setTrainingsAdapterListener(getTrainingsAdapterListener());
                mTrainingListView.setAdapter(mTrainingListAdapter);
                mTrainingListAdapter.notifyDataSetChanged();
                changeImageEmpty();
            }
        };
    }

    /**
     * Builds a new list, so filtering never changes mTrainingsList.
     */
    private List<TrainingPerProgram> filterTrainings(TrainingPerProgram.ITEM_TYPE typeDesired) {
        ArrayList<TrainingPerProgram> filteredList = new ArrayList<TrainingPerProgram>();
        for (TrainingPerProgram trainingPerProgram : mTrainingsList) {
            String type = trainingPerProgram.getTrainingType().toString();
            // Compares the types by their string form.
            if (type.equals(typeDesired.toString())) {
                filteredList.add(trainingPerProgram);
            }
        }
        return filteredList;
    }

    private void setListTitleParameter(TrainingPerProgram.ITEM_TYPE type) {
        String listTitle;
        if (type == TrainingPerProgram.ITEM_TYPE.FREE_TRAINING) {
            // Inserts the translated name of the type into the title pattern.
            listTitle = MessageFormat.format(
                    getResources().getString(R.string.WM_TILE_HISTORY_FILTER_PARAMETER),
                    getResources().getString(R.string.WM_TRAINING_TYPE_FREE));
        } else {
            listTitle = MessageFormat.format(
                    getResources().getString(R.string.WM_TILE_HISTORY_FILTER_PARAMETER),
                    getResources().getString(R.string.WM_TRAINING_TYPE_PROGRAMMED));
        }
        // Made visible here; the zero- and two-option cases hide it again.
        mListTitleParameter.setVisibility(View.VISIBLE);
        mListTitleParameter.setText(listTitle);
    }

    /**
     * Writes the static toast field shared by every instance.
     */
    private static void setsMessageErrorToast(Toast sMessageErrorToast) {
        FactoryTrainingHistory.sMessageErrorToast = sMessageErrorToast;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scroll view still exists here, because it is held in a field.
        mScrollView.setScrollY(0);
        if (mScrollListener != null) {
            // Undoes setScrollObserver, so the observer does not outlive the view.
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
            mScrollListener = null;
        }
        ((MainActivity) getActivity()).setIconDrawerNormal();
        FragmentManager fragMan = getActivity().getFragmentManager();
        // Dismisses any dialog still open under one of this screen's tags.
        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    @Override
    public void onScrollChanged() {
        if (mScrollListener != null) {
            // Only vertical scrolling is reported; x is always passed as 0.
            mScrollListener.onScrollChanged(0, mScrollView.getScrollY());
        }
    }
}
