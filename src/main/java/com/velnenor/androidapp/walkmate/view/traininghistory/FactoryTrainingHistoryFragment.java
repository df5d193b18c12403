/*
 * Shows one month of training history: a header of total tiles filled from MonthData that a
 * MonthDataLoader delivers, above a list of trainings built on a background AsyncTask in which
 * each program's trainings are grouped into one item. onActivityCreated starts both loads for the
 * month held in mCalendar, and onMonthChanged starts them again for a new month. mTrainingsList
 * keeps the unfiltered result and is the source for the filter dialog, the delete step and the
 * share count, while the list adapter shows either that list or a filtered copy. Tapping a free
 * training opens its details, and tapping a program first opens a picker of its trainings.
 * Deletion runs off the UI thread and then reloads the month totals. Dialogs are found by tag in
 * the activity's framework FragmentManager, so their listeners are attached again after
 * recreation.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.velnenor.androidapp.walkmate.view.share.ShareActivity;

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
 * A fragment representing the history tab.
 */
public class FactoryTrainingHistoryFragment extends Fragment implements
        MonthNavigatorView.MonthNavigatorListener, MonthDataLoader.OnMonthDataLoadedListener,
        ViewTreeObserver.OnScrollChangedListener {

    /**
     * The delete training dialog tag.
     */
    private static final String DIALOG_DELETE_TRAINING = "confirm_delete_dialog_training";

    /**
     * The select training dialog tag.
     */
    private static final String DIALOG_SELECT_TRAINING = "select_training";

    /**
     * The filter dialog tag.
     */
    private static final String DIALOG_FILTER_TRAININGS = "filter_dialog_tag";

    /**
     * Array containing possible dialogs from this activity.
     */
    private static final String[] DIALOGS = {
            DIALOG_DELETE_TRAINING,
            DIALOG_SELECT_TRAINING,
            DIALOG_FILTER_TRAININGS
    };

    /**
     * The delete item option.
     */
    public static final int OPTION_DELETE = 0;

    /**
     * Id and group id of the share menu item.
     */
    private static final int MENU_OPTION_SHARE_ID = 150;

    /**
     * The selected year.
     */
    private static int mYear;

    /**
     * The selected month.
     */
    private static int mMonth;

    /**
     * List of trainings.
     */
    private ArrayList<
            TrainingPerProgram> mTrainingsList =
            new ArrayList<TrainingPerProgram>();

    /**
     * Either passed to the constructor or looked up on demand by getPagerSlidingTabStrip from the
     * activity's R.id.tabs view; it is cleared in onDestroyView, so the next use looks it up
     * again.
     */
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    /**
     * The current month.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();

    /**
     * Indicates if the current data can be shared.
     */
    private boolean mCanShare = false;

    /**
     * The loader for month data.
     */
    private MonthDataLoader mMonthDataLoader;

    /**
     * The current data in the selected month.
     */
    private MonthData mCurrentMonthData;

    /**
     * The overall distance traveled.
     */
    private BigDataTile mOverallDistance;

    /**
     * The overall calories burned.
     */
    private BigDataTile mOverallCalories;

    /**
     * The overall CO2 value.
     */
    private BigDataTile mOverallCo2;

    /**
     * The overall time spent.
     */
    private BigDataTile mOverallTime;

    /**
     * The overall paused time spent.
     */
    private BigDataTile mOverallPausedTime;

    /**
     * The overall average speed.
     */
    private BigDataTile mOverallSpeed;

    /**
     * The list view with the trainings.
     */
    private ListView mTrainingListView;

    /**
     * The training list adapter.
     */
    private TrainingsAdapter mTrainingListAdapter;

    /**
     * The scroll view container.
     */
    private ScrollView mScrollView;

    /**
     * The training filter dialog.
     */
    private ChoiceDialogFragment mFilterDialog;

    /**
     * Title to display filter parameter (trainings by type)
     */
    private TextView mListTitleParameter;

    /**
     * Training dialog for select a training.
     */
    private SelectTrainingDialogFragment mSelectTrainingDialogFragment;


    /**
     * A reference for async task with asynchronous loading functionality.
     */
    private AsyncTask<Integer, Void, List<TrainingPerProgram>> mLoadTrainingsTask;

    /**
     * The item chosen in onDeleteItem; the delete task and removeProgramAt read it later, so it
     * must be set before the confirm dialog's Yes button is pressed.
     */
    private TrainingPerProgram mTrainingPerProgram;

    /**
     * Enabled or disabled by changeImageEmpty, and opens the filter dialog when tapped.
     */
    private ImageButton mBtnFilter;

    /**
     * Saved instance key value.
     */
    private static final String EXTRA_LAST_GROUP = "last_group_selected";

    /**
     * Saved instance key value.
     */
    private static final String EXTRA_LAST_MEMBER = "last_member_selected";

    /**
     * Field use for save the selected item of trainings.
     */
    private int mLastGroupSelected;

    /**
     * Field use for save the selected item of programmed trainings.
     */
    private int mLastMemberSelected;

    /**
     * A reference to keep information about the filter options.
     */
    private boolean[] mFilterOptions = {true, true};

    private Toolbar mToolbarContainer;

    /**
     * All three are inflated in onCreateView. mBody is the returned root, mHeader is added to the
     * list as a header on each load, and mEmpty is added as a footer only while the adapter is
     * empty.
     */
    public View mHeader, mBody, mEmpty;

    /**
     * Static, so it outlives any single instance; it holds the last filter error toast and is
     * passed back to UIUtils.showToast when the next error is shown.
     */
    private static Toast sMessageErrorToast;

    private ListView mLapList;

    /**
     * Receives the scroll view's vertical offset from onScrollChanged once setScrollObserver has
     * registered this fragment with the scroll view's ViewTreeObserver.
     */
    private ScrollChangedListener mScrollListener;

    /**
     * The raw date label given to the constructor; it stays null for instances built with the
     * no-argument constructor.
     */
    public String mParameter;

    /**
     * Creates a new instance of {@link FactoryTrainingHistoryFragment}.
     */
    public FactoryTrainingHistoryFragment() {
    }

    /**
     * Stores the tab strip and, when dateParam is given, parses it into the static month and year
     * and then points mCalendar at the first day of that month, which onActivityCreated later
     * loads.
     */
    public FactoryTrainingHistoryFragment(PagerSlidingTabStrip pagerSlidingTabStrip, String dateParam, ViewPager viewPager) {

        setPagerSlidingTabStrip(pagerSlidingTabStrip);

        // Needed so that onCreateOptionsMenu runs and adds the share item.
        super.setHasOptionsMenu(true);

        if (dateParam != null) {

            this.mParameter = dateParam;

            // dateParam must hold a month name, a space and a year, e.g. "Mar 2015", and is split
            // at its last space, as a month name may hold spaces; with no space, index 1 is out
            // of bounds.
            String dateTypeLabel = dateParam.split(" (?=\\S+$)")[0];

            String dateTypeYear = dateParam.split(" (?=\\S+$)")[1];

            // The month part is turned into a month index by UIUtils using the locale of the
            // application's current configuration, so the label has to be written in that locale.
            setMonth(UIUtils.getIntMonthShortName(dateTypeLabel, ApplicationData.getAppContext().getResources().getConfiguration().locale));

            // The year text is converted to an int by UIUtils before it is stored in the static
            // year.
            setYear(UIUtils.getNumberHinduArabic(dateTypeYear));

            // mYear and mMonth are static, so the most recently constructed instance with a date
            // sets them for all instances. The day is set to 1 first, so a short month does not
            // roll over into the next one.
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, getYear());

            mCalendar.set(Calendar.MONTH, getMonth());

        }


    }

    /**
     * Invalidated so rows are rebuilt with the new configuration's resources; this is skipped
     * until a load has created the adapter.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mTrainingListAdapter != null) {
            mTrainingListAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle only arrives on recreation and carries the two indices written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // this means that this activity is running for second time
            mLastGroupSelected = savedInstanceState.getInt(EXTRA_LAST_GROUP);
            mLastMemberSelected = savedInstanceState.getInt(EXTRA_LAST_MEMBER);
        }

        // This can fall back to the activity's view lookup, so the fragment must already be
        // attached here.
        if (getPagerSlidingTabStrip() != null) {
            getPagerSlidingTabStrip().setVisibility(View.VISIBLE);
        }

        setHasOptionsMenu(true);



    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing through GONE means the strip changes visibility twice, which asks for a fresh
        // layout even when it was already visible.
        if (mPagerSlidingTabStrip != null) {
            mPagerSlidingTabStrip.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the date label from the constructor, or null when none was given.
     */
    public String getParameter() {
        return mParameter;
    }

    /**
     * Runs before the menu is shown and again after each invalidateOptionsMenu call, which is how
     * changes to mCanShare reach the share item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        hideShareMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hides the share menu item.
     *
     * @param menu the current option menu.
     */
    private void hideShareMenu(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(MENU_OPTION_SHARE_ID);
            if (item != null) {
                item.setVisible(mCanShare);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The last selected group and member indices are kept so that onCreate can read them back
        // after recreation.
        outState.putInt(EXTRA_LAST_GROUP, mLastGroupSelected);
        outState.putInt(EXTRA_LAST_MEMBER, mLastMemberSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only load data if we are not going to be removed
        if (!isRemoving()) {
            // mCalendar holds the month parsed by the constructor, or the current date when no
            // label was given.
            int selectedYear = mCalendar.get(Calendar.YEAR);
            int selectedMonth = mCalendar.get(Calendar.MONTH);

            mMonthDataLoader = new MonthDataLoader(this);
            // The third argument is the same value of 2 that onMonthChanged and removeProgramAt
            // pass; the result comes back through onMonthDataLoaded.
            mMonthDataLoader.getMonthData(selectedYear, selectedMonth, 2);

            // The list load starts only while the fragment is attached, because its background
            // step and onPostExecute use the fragment's state.
            if (isAdded()) {
                loadTrainings(selectedYear, selectedMonth);
            }
        }
        // This runs even when the fragment is being removed, so that dialogs restored by the
        // framework get their listeners again.
        restoreListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; it gets into the view tree only when onPostExecute adds it as
        // a list header.
        mHeader = inflater.inflate(R.layout.layout_training_header, null, false);
        initHeaderView(mHeader);
        mBody = inflater.inflate(R.layout.layout_training_history, null, false);
        // Kept detached here; changeImageEmpty adds it as a footer while the list is empty.
        mEmpty = inflater.inflate(R.layout.layout_training_empty, null, false);
        mTrainingListView = (ListView) mBody.findViewById(R.id.listTrainingHistory);
        mTrainingListView
                .setEmptyView(mBody.findViewById(android.R.id.empty));
        mScrollView = (ScrollView) mBody.findViewById(R.id.scrollView);

        // Each new view starts scrolled to the top.
        mScrollView.setScrollY(0);

        return mBody;
    }

    /**
     * Binds the six total tiles and gives each its own colour, hides the filter caption, and wires
     * the filter button. The layout must contain every one of these ids, or the calls on the null
     * results fail.
     */
    public void initHeaderView(View view) {

        // Uses the application context's resources, so this works apart from the activity's
        // lifecycle.
        Resources res = ApplicationData.getAppContext().getResources();

        mBtnFilter = (ImageButton) view.findViewById(R.id.btnFilter);
        mOverallDistance = (BigDataTile) view
                .findViewById(R.id.distanceTile);
        mOverallDistance.setBackgroundColor(res.getColor(R.color.color_circle_distance));
        mOverallCalories = (BigDataTile) view
                .findViewById(R.id.burnKcalTile);
        mOverallCalories.setBackgroundColor(res.getColor(R.color.color_circle_calories));
        mOverallPausedTime = (BigDataTile) view
                .findViewById(R.id.timePausedTile);
        mOverallPausedTime.setBackgroundColor(res.getColor(R.color.color_circle_time_paused));
        mOverallTime = (BigDataTile) view.findViewById(R.id.timeTile);
        mOverallTime.setBackgroundColor(res.getColor(R.color.color_circle_time));
        mOverallSpeed = (BigDataTile) view
                .findViewById(R.id.averageSpeedTile);
        mOverallSpeed.setBackgroundColor(res.getColor(R.color.color_circle_speed));
        mOverallCo2 = (BigDataTile) view.findViewById(R.id.co2Tile);
        mOverallCo2.setBackgroundColor(res.getColor(R.color.color_circle_co2));

        mListTitleParameter = (TextView) view.findViewById(R.id.listSavedTrainingParameterTitle);

        // Hidden until a single-type filter is applied; setListTitleParameter is the only place
        // that makes it visible.
        mListTitleParameter.setVisibility(View.INVISIBLE);


        // Opens the filter dialog, provided no dialog with the filter tag is already showing.
        mBtnFilter.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog();
                    }
                });
    }

    @Override
    public void onDetach() {
        if (mLoadTrainingsTask != null) {
            // A cancelled AsyncTask does not call onPostExecute, so a late result does not touch a
            // detached fragment.
            mLoadTrainingsTask.cancel(true);
        }
        if (mMonthDataLoader != null) {
            // clear the reference to this fragment held by the loader
            mMonthDataLoader.setListener(null);
        }

        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    /**
     * Must be called after onCreateView, since it uses mScrollView. The fragment registers itself
     * and forwards offsets in onScrollChanged; passing null only stops the forwarding, because
     * that method checks the field.
     */
    public void setScrollObserver(ScrollChangedListener l) {
        mScrollListener = l;
        if (l != null) {
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The same value serves as group id and item id, and hideShareMenu looks the item up by
        // it. Whether the item is visible is decided later in onPrepareOptionsMenu from mCanShare.
        menu.add(MENU_OPTION_SHARE_ID, MENU_OPTION_SHARE_ID,
                0, getString(R.string.WM_TOAST_SHARE_TRAINING))
                .setIcon(R.drawable.ic_share).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_OPTION_SHARE_ID:
                // Sharing waits until onMonthDataLoaded has supplied the month totals; before
                // that, a tap does nothing.
                if (mCurrentMonthData != null) {
                    showShareDialog();
                }
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch State");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the list off the UI thread, with year and month arriving as params[0] and params[1].
     * Each free training becomes its own item and each program becomes one item holding its
     * trainings. onPostExecute then installs the result as the source list and the adapter.
     */
    private void loadTrainings(final int year, final int month) {
        mLoadTrainingsTask = new AsyncTask<Integer, Void, List<TrainingPerProgram>>() {

            @Override
            protected List<TrainingPerProgram> doInBackground(Integer... params) {

                List<TrainingPerProgram> allTrainings = new ArrayList<TrainingPerProgram>();


                // The query whose last argument is 0 fills the free list, and the one with 1 fills
                // the programmed list; both are sorted with the same date comparator.
                List<Training> freeTrainings = TrainingData.selectTrainings(false, params[0], params[1], 0);
                Collections.sort(freeTrainings, Training.getDateComparator(true));
                // isAdded is checked from the background thread, so if the fragment is not added
                // at that moment the free trainings are left out of the result.
                if (freeTrainings.size() != 0) {
                    //free trainings as list
                    if (isAdded()) {
                        for (Training t : freeTrainings) {
                            allTrainings.add(new TrainingPerProgram(t));
                        }
                    }
                }

                // Programmed trainings are grouped by program id in the steps below.
                List<Training> programmedTrainings = TrainingData.selectTrainings(false, params[0], params[1], 1);


                if (programmedTrainings.size() != 0) {

                    // This is the position just after the free items. Each programmed training
                    // whose program is not found is inserted here, so that later ones land before
                    // earlier ones; for example, orphans A then B end up in the order B, A until
                    // the final sort.
                    int indexStart = allTrainings.size();

                    // Keyed by program id, so each program gets exactly one item; a HashMap has no
                    // order, which is why the values are sorted by name further down.
                    Map<Long, TrainingPerProgram> programsArray = new HashMap<Long, TrainingPerProgram>();


                    Program p = new Program();

                    TrainingPerProgram trainingsPerProgram;

                    Collections.sort(programmedTrainings, Training.getDateComparator(true));

                    for (Training t : programmedTrainings) {

                        // p is never null at this point, because it is replaced with a new Program
                        // after every lookup.
                        p.setId(t.getProgramId());

                        trainingsPerProgram = programsArray.get(t.getProgramId());

                        if (trainingsPerProgram == null) {

                            // p is replaced by the stored program, or by null when no program has
                            // that id.
                            p = ProgramData.select(p.getId());

                            // A missing program puts nothing into the map, so every later training
                            // with the same id is queried again and becomes its own free-standing
                            // item.
                            if (p != null) {
                                trainingsPerProgram = new TrainingPerProgram(p);
                                trainingsPerProgram.addTraining(t);
                                programsArray.put(p.getId(), trainingsPerProgram);
                            } else
                                allTrainings.add(indexStart, new TrainingPerProgram(t));

                            // fresh instance so the stored program is not modified by the next setId
                            p = new Program();

                        } else {
                            // Trainings are added in date order, because the programmed list was
                            // sorted before the loop.
                            trainingsPerProgram.addTraining(t);
                        }
                    }

                    List<TrainingPerProgram> programList = new ArrayList<TrainingPerProgram>();
                    programList.addAll(programsArray.values());
                    // Programs are ordered by name before they are appended after the free items.
                    Collections.sort(programList, TrainingPerProgram.getProgramNameComparator());

                    allTrainings.addAll(programList);
                }
                // Collections.sort is stable, so items with equal dates keep the order built
                // above, with free items first and programs by name.
                Collections.sort(allTrainings, TrainingPerProgram.sDateComparator);


                return allTrainings;
            }

            // Runs on the UI thread, and only when the task was not cancelled.
            @Override
            protected void onPostExecute(List<TrainingPerProgram> trainings) {

                mLapList = null;
                MarketHelper.setAutoDirectionality(mLapList);

                // The cast holds because doInBackground always returns an ArrayList. This list is
                // the unfiltered source that the filter dialog and the share count read.
                mTrainingsList = (ArrayList<TrainingPerProgram>) trainings;

                // The adapter is given the same list object just stored in mTrainingsList.
                mTrainingListAdapter = new TrainingsAdapter(ApplicationData.getAppContext(), trainings);

                mTrainingListAdapter.setTrainingsAdapterListener(getTrainingsAdapterListener());
                // The view may already be destroyed when the load finishes, and then nothing is
                // bound. Before API 19, headers had to be added before setAdapter, and that order
                // is kept here.
                if (mTrainingListView != null) {
                    mTrainingListView.addHeaderView(mHeader);
                    mTrainingListView.setAdapter(mTrainingListAdapter);
                    mTrainingListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                }
                // Brings the empty footer, the filter button and mCanShare in line with the new
                // adapter.
                changeImageEmpty();

                // Registered after the first check, so later notifyDataSetChanged calls on this
                // adapter run changeImageEmpty through the observer. Adapters created by the
                // filter dialog get no observer.
                mTrainingListAdapter.registerDataSetObserver(getListObserver());
            }
        };

        mLoadTrainingsTask.execute(year, month);
    }

    /**
     * Each change notification runs changeImageEmpty again, for example after removeProgramAt
     * calls notifyDataSetChanged.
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

    /**
     * Opens the training details of the specified training.
     *
     * @param training the training to be opened.
     */
    private void openTrainingDetails(Training training) {

        // Reset the parent scroll to the top.
        mScrollView.setScrollY((int) (UIUtils.dpToPx(0)));

        // Requires an attached activity, since the tab strip may be looked up from it.
        getPagerSlidingTabStrip().setVisibility(View.GONE);

        Bundle bundle = new Bundle();

        // The training, together with the year and month from mCalendar, is passed to
        // TrainingDetailsBaseActivity as extras.
        bundle.putParcelable("training", training);
        bundle.putInt("year", mCalendar.get(Calendar.YEAR));
        bundle.putInt("month", mCalendar.get(Calendar.MONTH));

        Intent trainingDetailsBase = new Intent(getActivity(), TrainingDetailsBaseActivity.class);
        // With FLAG_ACTIVITY_NEW_TASK set, the details screen is started with the new-task flag.
        trainingDetailsBase.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        trainingDetailsBase.putExtras(bundle);
        startActivity(trainingDetailsBase);
    }

    @Override
    public void onMonthDataLoaded(MonthData monthData) {
        // Kept for sharing and for removeProgramAt, which reloads the totals for this object's
        // year and month.
        mCurrentMonthData = monthData;
        updateUI(mCurrentMonthData);
    }

    @Override
    public void onMonthChanged(int year, int month) {
        // The day is fixed at 1, so showShareDialog's date_in_millis points at the start of the
        // month.
        mCalendar = new GregorianCalendar(year, month, 1);

        // Request the trainings and the month data of the new month.
        loadTrainings(year, month);
        mMonthDataLoader.getMonthData(year, month, 2);
    }

    /**
     * Updates the header information with the data obtained from
     * the database.
     *
     * @param monthData the object that contains the data.
     */
    public void updateUI(MonthData monthData) {
        // Enables and invalidates the Share option in the menu bar if
        // there is data to share.
        if (monthData.getTotalTrainingDistance() > 0) {
            // mCanShare is only set to true here; clearing it is left to changeImageEmpty when the
            // list is empty.
            mCanShare = true;
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.invalidateOptionsMenu();
            }
        }

        // The tiles are null after onDestroyView, and the update is skipped when that is the case.
        if (mOverallTime != null
                && mOverallCalories != null
                && mOverallDistance != null
                && mOverallCo2 != null
                && mOverallPausedTime != null
                && mOverallSpeed != null) {
            mOverallTime.setValue(DateTimeUtils.getWalkingTimeStamp(monthData
                    .getTotalTrainingTime()));
            // Calories are worked out from the total distance alone.
            mOverallCalories.setValue(CalculateData
                    .getCaloriesBurnedString(
                            monthData.getTotalTrainingDistance(), Locale.getDefault(), false, false));
            mOverallDistance.setValue(CalculateData.getFormattedDistance(
                    monthData.getTotalTrainingDistance(), false, false));
            // The distance is divided by the user's average stride length and rounded before the
            // CO2 lookup; for example, 1500 / 0.75 gives 2000.
            mOverallCo2.setValue(CalculateData.getCO2(Math.round(
                            monthData.getTotalTrainingDistance() / ApplicationData
                                    .getPreferences().getUserAverageStrideLength()
                    )
                    , true)
            );
            mOverallPausedTime.setValue(DateTimeUtils
                    .getWalkingTimeStamp(monthData
                            .getTotalTrainingPausedTime()));
            mOverallSpeed.setValue(CalculateData
                    .getFormattedSpeed(monthData
                            .getTrainingAverageSpeed()));
        }
    }

    /**
     * Opens the share screen for the selected month.
     */
    private void showShareDialog() {

        Bundle args = new Bundle();
        args.putSerializable("count_steps", ShareActivity.ShareType.TYPE_TRAINING_HISTORY_SHARE);
        args.putFloat("time_training_history", mCurrentMonthData.getTotalTrainingTime());
        args.putFloat("distance_training_history", mCurrentMonthData.getTotalTrainingDistance());
        // The count comes from getAmountTraining, and the date is the start of the month held in
        // mCalendar.
        args.putInt("args_training_count", getAmountTraining());
        args.putLong("date_in_millis", mCalendar.getTimeInMillis());

        Intent shareActivity = new Intent(getActivity(), ShareActivity.class);
        shareActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareActivity.putExtras(args);
        startActivity(shareActivity);
    }


    /**
     * Adds up each item's child count; for example, items with counts 1, 1 and 3 give 5.
     */
    private int getAmountTraining() {

        int amount = 0;

        // Reads the unfiltered list, so the count ignores the current filter. The list is
        // null after onDestroyView until the next load finishes.
        for (int i = 0; i < mTrainingsList.size(); i++) {
            amount += mTrainingsList.get(i).getChildrenCount();
        }

        return amount;
    }

    /**
     * Ignored when no view exists, that is before onCreateView or after onDestroyView.
     */
    public void setScrollPosition(int position) {
        if (mScrollView != null) {
            mScrollView.setScrollY(position);
        }
    }


    /**
     * Calls getActivity() when the field is empty, so it may only be used while the fragment is
     * attached.
     */
    private PagerSlidingTabStrip getPagerSlidingTabStrip() {

        if (mPagerSlidingTabStrip == null) {
            mPagerSlidingTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
        }
        return mPagerSlidingTabStrip;
    }

    /**
     * Reads the static field, so every instance sees the value from the last constructor that was
     * given a date.
     */
    private int getYear() {
        return this.mYear;
    }

    /**
     * @return the selected month
     */
    private int getMonth() {
        return this.mMonth;
    }

    private void setPagerSlidingTabStrip(PagerSlidingTabStrip mPagerSlidingTabStrip) {
        this.mPagerSlidingTabStrip = mPagerSlidingTabStrip;
    }

    /**
     * Static setters, so they change the value shared by all instances.
     */
    private static void setYear(int year) {
        mYear = year;
    }

    private static void setMonth(int month) {
        mMonth = month;
    }

    /**
     * Shows the list of trainings, for multi-trainings scenario.
     *
     * @param listTrainings the list of trainings to be shown.
     */
    private void showListTrainings(List<Training> listTrainings) {
        Activity activity = getActivity();
        // The picker is shown only when BasicDialogFragment.canAddDialog allows a dialog with this
        // tag in the activity's framework FragmentManager.
        if (BasicDialogFragment.canAddDialog(activity.getFragmentManager(),
                DIALOG_SELECT_TRAINING)) {

            // Stored so that its listener can dismiss it when a training is picked.
            mSelectTrainingDialogFragment = new SelectTrainingDialogFragment(
                    listTrainings);
            mSelectTrainingDialogFragment
                    .setSelectTrainingListener(getSelectTrainingListener());
            mSelectTrainingDialogFragment.show(activity.getFragmentManager(),
                    DIALOG_SELECT_TRAINING);
        }
    }

    /**
     * Gets the listener for select a training in a multi-training dialog.
     *
     * @return a {@link com.velnenor.androidapp.walkmate.view.dialog.SelectTrainingDialogFragment.SelectTrainingListener}
     * instance.
     */
    private SelectTrainingDialogFragment.SelectTrainingListener getSelectTrainingListener() {
        return new SelectTrainingDialogFragment.SelectTrainingListener() {

            @Override
            public void onTrainingSelected(Training training) {
                // The picker is dismissed through the field before the details screen is opened.
                mSelectTrainingDialogFragment.dismiss();
                openTrainingDetails(training);
            }
        };
    }

    /**
     * Shows or hides the empty footer to match the adapter, updates the filter button and
     * mCanShare, and then invalidates the options menu so the share item follows. Before the first
     * load it does nothing to the list, since the view or adapter is missing.
     */
    private void changeImageEmpty() {

        if (mTrainingListView != null) {

            // getAdapter returns the header wrapper here, because a header is added before
            // setAdapter.
            if (!mTrainingListView.getAdapter().isEmpty()) {

                mTrainingListView.removeFooterView(mEmpty);
                mTrainingListView.setClickable(true);
                mBtnFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter));
                mBtnFilter.setEnabled(true);
                mCanShare = true;

            } else {

                // The footer is removed before it is added, so it appears only once however many
                // times this runs.
                mTrainingListView.removeFooterView(mEmpty);
                mTrainingListView.setOnItemClickListener(null);
                mTrainingListView.addFooterView(mEmpty);

                // Consumes every touch on the empty view, so that tapping it does nothing.
                mEmpty.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                mTrainingListView.setClickable(false);

                // The button is disabled only when the month itself has no trainings. If a filter
                // gives an empty result while mTrainingsList still has items, the button stays
                // enabled so the filter can be changed.
                if (mTrainingsList.isEmpty()) {
                    mBtnFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_disabled));
                    mBtnFilter.setEnabled(false);
                }
                mCanShare = false;
            }
            mTrainingListView.requestLayout();
        }

        Activity activity = getActivity();
        // This makes onPrepareOptionsMenu apply the new mCanShare.
        if (activity != null && !activity.isFinishing()) {
            activity.invalidateOptionsMenu();
        }
    }


    /**
     * Gets the adapter listener, for the list view options.
     *
     * @return a {@link TrainingsAdapter.TrainingsAdapterListener}
     * instance.
     */
    private TrainingsAdapter.TrainingsAdapterListener getTrainingsAdapterListener() {
        return new TrainingsAdapter.TrainingsAdapterListener() {

            @Override
            public void onDeleteItem(TrainingPerProgram training) {
                // Stores the item first, because the confirm dialog's Yes handler deletes whatever
                // this field holds.
                mTrainingPerProgram = training;
                showConfirmDeleteDialog();

            }

            @Override
            public void onTrainingSelected(TrainingPerProgram training) {

                // Dismisses any open delete confirmation, so that it cannot act on an item other
                // than the one just opened.
                hideConfirmDeleteDialog();

                // A free item opens its first training straight away; for a program item, the user
                // first picks one of its trainings.
                if (training.getTrainingType() == TrainingPerProgram.ITEM_TYPE.FREE_TRAINING) {

                    Training trainingSelected = training.getTraining(0);

                    openTrainingDetails(trainingSelected);
                } else {
                    showListTrainings(training.getTrainings());
                }
            }
        };
    }

    /**
     * Gets the listener for the action list options, dialog.
     *
     * @return a {@link android.content.DialogInterface.OnClickListener}
     * instance.
     */
    private DialogInterface.OnClickListener getActionListDialogListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Option 0 opens the delete confirmation for the item already in
                    // mTrainingPerProgram.
                    case OPTION_DELETE:
                        showConfirmDeleteDialog();
                        break;
                    default:
                        Logger.LOGW(getClass().getName(), "Invalid Switch State");
                        break;
                }
            }
        };

    }

    /**
     * Show the confirm delete dialog.
     */
    private void showConfirmDeleteDialog() {

        Activity activity = getActivity();
        // Shown only when canAddDialog allows this tag, so at most one confirmation is created per
        // tap.
        if (BasicDialogFragment.canAddDialog(activity.getFragmentManager(),
                DIALOG_DELETE_TRAINING)) {

            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_DELETE_TRAINING);
            dialog.setCustomMessage(R.string.WM_DIALOG_DELETE_TRAINING);
            // Yes runs the background delete built by getPositiveConfirmDelete; No gets a null
            // listener.
            dialog.setPositiveButton(R.string.WM_BUTTON_YES,
                    getPositiveConfirmDelete());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);

            dialog.show(activity.getFragmentManager(), DIALOG_DELETE_TRAINING);
        }
    }

    /**
     * Looks up the confirmation by tag in the activity's framework FragmentManager and dismisses
     * it if it is showing.
     */
    private void hideConfirmDeleteDialog() {
        BasicDialogFragment basicDialog = (BasicDialogFragment) getActivity().getFragmentManager()
                .findFragmentByTag(DIALOG_DELETE_TRAINING);
        if (basicDialog != null) {
            basicDialog.dismiss();
        }
    }

    /**
     * Gets the listener for the confirm delete positive button.
     *
     * @return a {@link android.content.DialogInterface.OnClickListener}
     * instance.
     */
    private DialogInterface.OnClickListener getPositiveConfirmDelete() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Deletes off the UI thread. The result is always true, and onPostExecute does not
                // read it.
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {

                        // A program item is deleted through its program id with the flag set to
                        // true. A free item is deleted through the id of its first training with
                        // the flag set to false.
                        if (mTrainingPerProgram.getTrainingType() == TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING) {
                            TrainingData.deleteTraining(Long.toString(mTrainingPerProgram.getProgram().getId()), true);
                        } else {
                            List<Training> trainings = mTrainingPerProgram.getTrainings();
                            TrainingData.deleteTraining(Long.toString(trainings.get(0).getTrainingId()), false);
                        }
                        return true;

                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        Activity activity = getActivity();

                        // The toast appears whether or not the activity is still there; the list
                        // is updated only while it is still alive.
                        Toast.makeText(ApplicationData.getAppContext(),
                                R.string.WM_TOAST_REMOVED_TRAINING_00, Toast.LENGTH_SHORT).show();
                        if (activity != null && !activity.isFinishing()) {
                            removeProgramAt();
                        }

                    }
                };

                // THREAD_POOL_EXECUTOR lets this run in parallel instead of queuing behind tasks
                // started with execute(), which share one serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Void[0]);
            }
        };
    }

    /**
     * Removes the deleted item, reloads the month totals and refreshes the list state.
     * mCurrentMonthData must already have arrived, because its year and month are read here.
     */
    private void removeProgramAt() {

        // Removed from the unfiltered list as well, so the filter dialog and the share count no
        // longer see it.
        mTrainingsList.remove(mTrainingPerProgram);
        mTrainingListAdapter.remove(mTrainingPerProgram);

        // A new loader is created with this fragment as its listener, and the fresh totals come
        // back through onMonthDataLoaded.
        mMonthDataLoader = new MonthDataLoader(this);
        mMonthDataLoader.getMonthData(mCurrentMonthData.getYear(),
                mCurrentMonthData.getMonth(), 2);
        // This fires the observer registered in onPostExecute, if the current adapter has one.
        mTrainingListAdapter.notifyDataSetChanged();


        // Also called directly, because adapters created by the filter dialog have no observer.
        changeImageEmpty();

    }

    /**
     * Restore dialog listeners.
     */
    private void restoreListeners() {

        // Dialogs that the framework restores after recreation come back without the anonymous
        // listeners, so these are attached again here.
        FragmentManager fragMan = getActivity().getFragmentManager();

        // Delete training dialog.
        BasicDialogFragment basicDialog = (BasicDialogFragment) fragMan
                .findFragmentByTag(DIALOG_DELETE_TRAINING);
        if (basicDialog != null) {
            basicDialog.setPositiveButton(R.string.WM_BUTTON_YES,
                    getPositiveConfirmDelete());
            basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
        } else {
            // The filter dialog is looked up only when no delete confirmation is showing.
            ChoiceDialogFragment filterDialog = (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_FILTER_TRAININGS);

            if (filterDialog != null) {
                filterDialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK, getFilterDialogListener(filterDialog));
                filterDialog.setOnDetachListener(getOnDialogDetachListener());
            }
        }
    }

    /**
     * Shows the dialog for filtering the trainings by type.
     */
    private void showFilterDialog() {

        Activity activity = getActivity();
        if (BasicDialogFragment.canAddDialog(activity.getFragmentManager(),
                DIALOG_FILTER_TRAININGS)) {


            mFilterDialog = new ChoiceDialogFragment();
            mFilterDialog.setCustomTitle(R.string.WM_DIALOG_TITLE_FILTER_HISTORY);
            mFilterDialog.setOptionsArrayResId(R.array.filter_history_options);
            // Multiple choice, with the current mFilterOptions preselected, so the dialog opens
            // with the last confirmed state.
            mFilterDialog.setSingleSelection(false);
            mFilterDialog.setSelectedOptions(mFilterOptions);
            // Not cancelable, so it closes only through OK or Cancel; Cancel does nothing and
            // leaves mFilterOptions as it was.
            mFilterDialog.setCancelable(false);
            mFilterDialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK, getFilterDialogListener(mFilterDialog));
            mFilterDialog.setNeutralButton(R.string.WM_DIALOG_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // When the dialog detaches with no option stored, it is shown again.
            mFilterDialog.setOnDetachListener(getOnDialogDetachListener());

            mFilterDialog.show(activity.getFragmentManager(),
                    DIALOG_FILTER_TRAININGS);
        }
    }

    /**
     * Returns an on detach listener. This listener shows the filter dialog
     * again if no filter option is selected.
     *
     * @return a listener that shows the filter dialog again if no option is selected.
     */
    private BasicDialogFragment.DetachListener getOnDialogDetachListener() {
        return new BasicDialogFragment.DetachListener() {
            @Override
            public void onDialogDetach(int dialogTitleId) {
                boolean displayDialogAgain = true;
                // displayDialogAgain ends up true only when every stored option is false. For
                // example, {false, false} reopens the dialog, while {true, false} does not.
                for (boolean item : mFilterOptions) {
                    if (item) {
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
     * Handles the callback of filter dialog, filters the list of trainings
     * according to the options selected
     *
     * @param dialog the dialog instance to set the listener too.
     * @return a listener to handle the click on the positive button of the filter dialog.
     */
    private DialogInterface.OnClickListener getFilterDialogListener(final ChoiceDialogFragment dialog) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int which) {

                Activity activity = getActivity();

                if (activity != null && !activity.isFinishing()) {
                    // Requires an attached, live activity; otherwise the choice is dropped.
                    boolean[] choices = dialog.getSelectedOptions();

                    int optionsSelected = 0;

                    for (int i = 0; i < choices.length; i++) {
                        if (choices[i]) {
                            optionsSelected++;
                        }
                        // Each choice is copied into mFilterOptions, which has two entries, so the
                        // dialog's options array must not be longer than that.
                        mFilterOptions[i] = choices[i];
                    }
                    List<TrainingPerProgram> listResult;
                    switch (optionsSelected) {

                        // Even with none chosen, the all-false choices were stored above, so the
                        // detach listener reopens the dialog after this toast. The list keeps its
                        // current adapter.
                        case 0:
                            setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext().getString(R.string.WM_TOAST_DIALOG_FILTER_HISTORY_ERROR), sMessageErrorToast, true, 0));
                            mListTitleParameter.setVisibility(View.INVISIBLE);
                            return;

                        case 1:
                            // Index 0 is treated as free trainings and index 1 as programmed
                            // trainings.
                            listResult = filterTrainings(choices[0] ? TrainingPerProgram.ITEM_TYPE.FREE_TRAINING : TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING);
                            setListTitleParameter(choices[0] ? TrainingPerProgram.ITEM_TYPE.FREE_TRAINING : TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING);
                            break;

                        case 2:
                            // With both options chosen, the unfiltered list itself is shown.
                            listResult = mTrainingsList;
                            mListTitleParameter.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            listResult = mTrainingsList;
                            mListTitleParameter.setVisibility(View.INVISIBLE);
                            break;
                    }

                    // Each confirmation replaces the adapter, and the new one has no data set
                    // observer.
                    mTrainingListAdapter = new TrainingsAdapter(ApplicationData.getAppContext(), listResult);
                    mTrainingListAdapter.setTrainingsAdapterListener(getTrainingsAdapterListener());
                    mTrainingListView.setAdapter(mTrainingListAdapter);
                    // changeImageEmpty is called directly here, because this adapter has no
                    // observer to do it.
                    mTrainingListAdapter.notifyDataSetChanged();
                    changeImageEmpty();
                }
            }
        };
    }

    /**
     * Gets the trainings of the given type.
     *
     * @param typeDesired the training type to keep.
     * @return the trainings of the given type.
     */
    private List<TrainingPerProgram> filterTrainings(TrainingPerProgram.ITEM_TYPE typeDesired) {

        // Keeps the items whose type has the same string form as typeDesired, in the order of
        // mTrainingsList.
        ArrayList<TrainingPerProgram> trainingsChosen = new ArrayList<TrainingPerProgram>();

        for (TrainingPerProgram p : mTrainingsList) {

            String trainingType = p.getTrainingType().toString();

            if ((trainingType.equals(typeDesired.toString()))) {
                trainingsChosen.add(p);
            }
        }
        return trainingsChosen;
    }

    private void setListTitleParameter(TrainingPerProgram.ITEM_TYPE parameter) {

        String listTitle;

        if (parameter == TrainingPerProgram.ITEM_TYPE.FREE_TRAINING) {
            // MessageFormat puts the type name into the pattern's {0}. A single quote in the
            // translated pattern has to be doubled, or MessageFormat treats it as quoting.
            listTitle = MessageFormat.format(getResources().getString(R.string.WM_TILE_HISTORY_FILTER_PARAMETER),
                    getResources().getString(R.string.WM_TRAINING_TYPE_FREE));
        } else {
            listTitle = MessageFormat.format(getResources().getString(R.string.WM_TILE_HISTORY_FILTER_PARAMETER),
                    getResources().getString(R.string.WM_TRAINING_TYPE_PROGRAMMED));
        }
        mListTitleParameter.setVisibility(View.VISIBLE);
        mListTitleParameter.setText(listTitle);
    }


    private static void setsMessageErrorToast(Toast sMessageErrorToast) {
        // The qualified name is needed because the parameter has the same name as the static
        // field.
        com.velnenor.androidapp.walkmate.view.traininghistory.FactoryTrainingHistoryFragment.sMessageErrorToast = sMessageErrorToast;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Uses mScrollView before it is cleared below, so onCreateView must have run.
        mScrollView.setScrollY(0);


        // The scroll listener is unregistered while mScrollView is still available.
        if (mScrollListener != null) {
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
            mScrollListener = null;
        }

        FragmentManager fragMan = getActivity().getFragmentManager();
        // Dismisses any dialog with one of the three tags, so none of them outlives this view.
        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }

        // All view references are dropped so that the fragment instance does not keep the
        // destroyed views alive. The static month and year are kept.
        mOverallDistance = null;
        mOverallTime = null;
        mOverallCalories = null;
        mOverallSpeed = null;
        mOverallPausedTime = null;
        mOverallCo2 = null;
        mTrainingListView = null;
        mBtnFilter = null;
        mMonthDataLoader = null;
        mCurrentMonthData = null;
        mToolbarContainer = null;
        mPagerSlidingTabStrip = null;
        mHeader = null;
        mBody = null;
        mEmpty = null;
        mScrollView = null;
        mSelectTrainingDialogFragment = null;
        mListTitleParameter = null;
        mLoadTrainingsTask = null;
        mLapList = null;
        mTrainingListAdapter = null;
        // mTrainingsList stays cleared until the next load completes.
        mTrainingsList = null;
        mTrainingPerProgram = null;
        mFilterDialog = null;
        sMessageErrorToast = null;
        mScrollListener = null;


    }

    @Override
    public void onScrollChanged() {

        if (mScrollListener != null) {
            // The horizontal offset is always reported as 0, and only the vertical offset of the
            // scroll view is passed on.
            mScrollListener.onScrollChanged(0, mScrollView.getScrollY());
        }
    }

}
