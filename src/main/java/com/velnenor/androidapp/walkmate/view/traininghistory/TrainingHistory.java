/*
 * Shows one month of walking history: an expandable list of that month's trainings and tiles with
 * the month's totals. onActivityCreated binds the tiles and the month navigator from the
 * activity's views. It then asks MonthDataLoader for the month totals, which come back through
 * onMonthDataLoaded to updateUI, and starts a background task that builds the list groups for a
 * new TrainingsAdapter. Choosing another month in the navigator repeats both loads. A long press
 * opens an action dialog, then a confirmation dialog, then a background delete that updates the
 * adapter and invalidates the month totals. The selected row indices and dialog listeners are
 * restored when the fragment is recreated, and the database view names gathered per month are
 * dropped on back press.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.TrainingPerProgram;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DataBaseHelper;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.publish.ShareDialogFragment;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.MonthDataLoader;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.components.HistoryDataTile;
import com.velnenor.androidapp.walkmate.view.components.MonthNavigatorView;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.MultipleActionDialog;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrainingHistory extends Fragment implements OnBackPressedListener,
        MonthNavigatorView.MonthNavigatorListener, MonthDataLoader.OnMonthDataLoadedListener {

    /**
     * Tag of the delete confirmation dialog, used with canAddDialog and looked up again in
     * restoreListeners.
     */
    private static final String DIALOG_DELETE_TRAINING = "confirm_delete_dialog_training";

    /**
     * Tag of the long-press action list dialog, used the same way as the delete dialog tag.
     */
    private static final String DIALOG_LONG_PRESS_ACTION_LIST = "long_press_action_list_dialog";

    /**
     * Bundle key for mLastGroupSelected, written in onSaveInstanceState and read in onCreate.
     */
    private static final String EXTRA_LAST_GROUP = "last_group_selected";

    /**
     * Bundle key for mLastMemberSelected, paired with the group key above.
     */
    private static final String EXTRA_LAST_MEMBER = "last_member_selected";

    /**
     * Compared with the text of a group's training type in getAmountTraining, so groups whose type
     * text equals this are left out of the count.
     */
    private static final String HEADER_PROGRAM = "HEADER";

    /**
     * Child index stored when a group row, not a child, was long pressed; the delete path then
     * removes the whole group.
     */
    private static final int NO_SELECTION = -1;

    /**
     * Position of the delete entry in the list_action_delete array, compared with the clicked
     * index in the action dialog listener.
     */
    public static final int OPTION_DELETE = 0;

    /**
     * Static, so it is shared by every instance; replaced by each finished load and read by
     * getAmountTraining for the share dialog.
     */
    private static ArrayList<TrainingPerProgram> mTrainingsList = new ArrayList<TrainingPerProgram>();

    /**
     * One database view name is appended for each month requested, so revisiting a month adds its
     * name again; the whole list goes to dropViews on back press.
     */
    private ArrayList<String> mDbViews = new ArrayList<>();

    /**
     * HistoryDataTile for the overall distance walked in the month.
     */
    private HistoryDataTile mOverallDistance;

    /**
     * Adapter for the trainings list.
     */
    private TrainingsAdapter mTrainingListAdapter;

    /**
     * List of saved trainings ListView.
     */
    private ExpandableListView mTrainingListView;

    /**
     * Set to null at the end of each trainings load.
     */
    private ListView mLapList;

    /**
     * Currently selected month data info.
     */
    private MonthData mCurrentMonthData;

    /**
     * Created in onActivityCreated; its listener is cleared in onDetach.
     */
    private MonthDataLoader mMonthDataLoader;

    /**
     * Task for loading the trainings in the background.
     */
    private AsyncTask<Integer, Void, List<TrainingPerProgram>> mLoadTrainingsTask;

    /**
     * Found in the activity's layout, not in this fragment's root view.
     */
    private MonthNavigatorView mMonthNavigator;

    private HistoryDataTile mOverallTime;

    private HistoryDataTile mOverallPausedTime;

    private HistoryDataTile mOverallAverageSpeed;

    private HistoryDataTile mOverallCalories;

    private HistoryDataTile mOverallCo2;

    /**
     * Starts at the current date; its year and month drive loading, the details arguments and the
     * share timestamp.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();

    /**
     * Group index of the last long-pressed row, kept until the confirm dialog deletes it.
     */
    private int mLastGroupSelected;

    /**
     * Child index of the last long-pressed row, or NO_SELECTION for a group row.
     */
    private int mLastMemberSelected;

    /**
     * Read by onPrepareOptionsMenu to show or hide the share item; set in updateUI.
     */
    private boolean mCanShare = false;

    /**
     * Leaves mCalendar at the current date; Fragment needs a public no-argument constructor to be
     * recreated by the framework.
     */
    public TrainingHistory() {
    }

    /**
     * month is a Calendar month value, counted from 0. The day is set to 1, and the other fields
     * keep the current date.
     */
    public TrainingHistory(int year, int month) {
        // Day goes to 1 before the month changes so the date cannot roll over: with today as the
        // 31st, setting the month to February would resolve to Feb 31, which a lenient calendar
        // turns into early March.
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Makes the list rebuild its rows for the new configuration.
        mTrainingListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the long-pressed indices so a confirm dialog that survived recreation still
            // deletes the same row.
            mLastGroupSelected = savedInstanceState.getInt(TrainingHistory.EXTRA_LAST_GROUP);
            mLastMemberSelected = savedInstanceState.getInt(TrainingHistory.EXTRA_LAST_MEMBER);
        }

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs again each time updateUI calls invalidateOptionsMenu, so the share item follows
        // mCanShare.
        if (mCanShare) {
            menu.findItem(Constants.MENU_ITEM_SHARE).setVisible(true);
        } else {
            menu.findItem(Constants.MENU_ITEM_SHARE).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(TrainingHistory.EXTRA_LAST_GROUP, mLastGroupSelected);
        outState.putInt(TrainingHistory.EXTRA_LAST_MEMBER, mLastMemberSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(R.string.WM_ACTIONBAR_SUBTITLE_TRAINING_HISTORY);
        // Setup is skipped while the fragment is being removed.
        if (!isRemoving()) {
            mMonthNavigator = (MonthNavigatorView) getActivity().findViewById(R.id.monthNavigator);
            mMonthNavigator.setMonthNavigatorListener(this);
            // Shows the fragment's month in the navigator; later month changes come back through
            // onMonthChanged.
            mMonthNavigator.setDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH));

            mOverallTime = (HistoryDataTile)getActivity().findViewById(R.id.trainingTimeTile);
            mOverallPausedTime = (HistoryDataTile)getActivity().findViewById(R.id.trainingTimePausedTile);
            mOverallAverageSpeed = (HistoryDataTile)getActivity().findViewById(R.id.trainingAverageSpeedTile);
            mOverallCalories = (HistoryDataTile)getActivity().findViewById(R.id.trainingCaloriesTile);
            mOverallDistance = (HistoryDataTile)getActivity().findViewById(R.id.trainingDistanceTile);
            mOverallCo2 = (HistoryDataTile)getActivity().findViewById(R.id.trainingCo2Tile);

            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);

            mMonthDataLoader = new MonthDataLoader(this);
            // The month is the Calendar index counted from 0, so January gives a name ending in
            // "_0".
            mDbViews.add("training_month_data_" + String.valueOf(year) +
                    "_" + String.valueOf(month));

            // The totals arrive asynchronously through onMonthDataLoaded; the same third argument
            // 2 is passed everywhere the loader is called.
            mMonthDataLoader.getMonthData(year, month, 2);

            // The background load calls getString, which needs the fragment to be attached.
            if (isAdded()) {
                loadTrainings(year, month);
            }
            // Re-attaches listeners to dialogs that survived a recreation.
            restoreListeners();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from a container are not applied.
        View root = inflater.inflate(R.layout.layout_training_history, null);
        mTrainingListView = (ExpandableListView) root
                .findViewById(R.id.training_history_lv_trainings);
        View empty = root.findViewById(android.R.id.empty);
        // The empty view is shown while the adapter has no groups.
        mTrainingListView.setEmptyView(empty);

        return root;
    }

    @Override
    public Fragment onBackPressed() {
        // Views are dropped only while attached; ClassicFragment is returned as the next screen
        // either way.
        if (isAdded()) {
            DataBaseHelper dbHelper = TrainingData.getConnection();
            DataBaseHelper.dropViews(dbHelper.getWritableDatabase(), mDbViews);
        }
        return new ClassicFragment();
    }

    @Override
    public void onDetach() {
        // Clearing the listener keeps loads that finish after detach from calling
        // onMonthDataLoaded on this fragment.
        mMonthDataLoader.setListener(null);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Constants.MENU_ITEM_SHARE serves as both group id and item id; onPrepareOptionsMenu
        // decides whether the item is visible.
        menu.add(Constants.MENU_ITEM_SHARE, Constants.MENU_ITEM_SHARE, Menu.NONE,
                getString(R.string.WM_TOAST_SHARE_TRAINING)).setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_SHARE:
                // Sharing needs the month totals, so clicks before onMonthDataLoaded has delivered
                // data do nothing.
                if (mCurrentMonthData != null) {
                    showShareDialog();
                }
                break;
            default:
                // Any other item id is logged as a warning and passed to super.
                Logger.LOGW(this.getClass().getName(), "Invalid Switch State");
                break;
        }
        // The super result is returned even after the share item is handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a flat list of groups in this order: free header, one group per free training,
     * programmed trainings whose program is not found, programmed header, then one group per
     * program sorted by program name.
     */
    private void loadTrainings(final int year, final int month) {
        mLoadTrainingsTask = new AsyncTask<Integer, Void, List<TrainingPerProgram>>() {


            @Override
            protected List<TrainingPerProgram> doInBackground(Integer... params) {
                List<TrainingPerProgram> taskResults = null;
                taskResults = new ArrayList<TrainingPerProgram>();

                /* Free trainings */
                List<Training> freeTrainings = TrainingData.selectTrainings(
                        "DESC", false, params[0],
                        params[1], 0);
                // The free trainings are sorted with the date comparator before each one becomes
                // its own group.
                Collections.sort(freeTrainings, Training.getDateComparator(true));
                // The header needs getString, so it is added only while attached; each free
                // training becomes a one-training group, which onGroupClick opens through
                // getTraining(0).
                if ((freeTrainings.size() != 0) && isAdded()) {
                    TrainingPerProgram freeTrainingHeader = new TrainingPerProgram(
                            getString(R.string.WM_LIST_ITEM_FREE_TRAININGS));
                    taskResults.add(freeTrainingHeader);
                    for (Training training : freeTrainings) {
                        taskResults.add(new TrainingPerProgram(training));
                    }
                }

                /* Programmed trainings */
                List<Training> programmedTrainings = TrainingData.selectTrainings(
                        "DESC", false, params[0], params[1],
                        1);
                if (programmedTrainings.size() != 0) {
                    // The index is taken before the header is added, so trainings whose program is
                    // missing are inserted above the programmed header.
                    int programmedHeaderPosition = taskResults.size();
                    if (isAdded()) {
                        taskResults
                                .add(new TrainingPerProgram(
                                        getString(R.string.WM_LIST_ITEM_PROGRAMMED_TRAININGS)));
                    }

                    // Maps a program id to its group so that each program appears once, however
                    // many trainings it has.
                    Map<Long, TrainingPerProgram> programsArray = new HashMap<Long, TrainingPerProgram>();
                    Program program = new Program();
                    Collections.sort(programmedTrainings, Training.getDateComparator(true));
                    for (Training training : programmedTrainings) {
                        program.setId(training.getProgramId());
                        TrainingPerProgram trainingsPerProgram = programsArray.get(training
                                .getProgramId());
                        if (trainingsPerProgram == null) {
                            // The first training of a program triggers the database lookup; later
                            // trainings of that program find its group in the map.
                            program = ProgramData.select(program.getId());
                            if (program != null) {
                                trainingsPerProgram = new TrainingPerProgram(program);
                                trainingsPerProgram.addTraining(training);
                                programsArray.put(program.getId(), trainingsPerProgram);
                            } else {
                                /*
                                 * The program of the training is not found, so
                                 * it is considered like a free training
                                 */
                                taskResults.add(programmedHeaderPosition, new TrainingPerProgram(
                                        training));
                                // select returned null here, so a fresh Program is needed before
                                // the next iteration sets an id on it.
                                program = new Program();
                            }
                        } else {
                            trainingsPerProgram.addTraining(training);
                        }
                    }
                    List<TrainingPerProgram> programList = new ArrayList<TrainingPerProgram>();
                    // Map order is not kept; the sort below fixes the order of the program groups.
                    programList.addAll(programsArray.values());
                    Collections.sort(programList, TrainingPerProgram.getProgramNameComparator());
                    taskResults.addAll(programList);
                }
                return taskResults;
            }

            @Override
            protected void onPostExecute(List<TrainingPerProgram> result) {
                mLapList = null;
                MarketHelper.setAutoDirectionality(mLapList);
                // The cast holds because doInBackground always returns an ArrayList.
                mTrainingsList = (ArrayList<TrainingPerProgram>) result;
                // Each load builds a new adapter that replaces the previous one along with its
                // groups.
                mTrainingListAdapter = new TrainingsAdapter(
                        ApplicationData.getAppContext(), result);

                mTrainingListView.setAdapter(mTrainingListAdapter);
                // The listeners are set after the adapter because the handlers read
                // mTrainingListAdapter.
                mTrainingListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mTrainingListView.setOnChildClickListener(mOnChildClickListener);
                mTrainingListView.setOnGroupClickListener(mGroupClickListener);
                mTrainingListView.setOnItemLongClickListener(mOnItemLongClickListener);
            }
        };
        mLoadTrainingsTask.execute(year, month);
    }

    /**
     * Passes the training plus the shown year and month to the details screen; an existing details
     * fragment found by its class-name tag is detached first, and nothing is shown unless the
     * activity is a MainActivity.
     */
    private void openTrainingDetails(Training training) {
        FragmentManager fragMan = getActivity().getFragmentManager();
        Bundle args = new Bundle();
        args.putParcelable("training", training);
        args.putInt("year", mCalendar.get(Calendar.YEAR));
        args.putInt("month", mCalendar.get(Calendar.MONTH));

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

        TrainingDetailsBaseFragment details = (TrainingDetailsBaseFragment) fragMan
                .findFragmentByTag(TrainingDetailsBaseFragment.class.getSimpleName());
        if (details != null) {
            ft.detach(details).commit();
        }

        TrainingDetailsBaseFragment details1 = new TrainingDetailsBaseFragment();
        details1.setArguments(args);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(fragMan,
                    details1, false);
        }
    }

    /**
     * Click listener for the list.
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        /**
         * @see {@link ExpandableListView.OnChildClickListener#onChildClick(ExpandableListView, View, int, int, long)}
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                int childPosition, long id) {
            // Takes the group under the click, then the child's training within it; returning true
            // consumes the click.
            final TrainingPerProgram trainingPerProgram = mTrainingListAdapter
                    .getGroup(groupPosition);
            openTrainingDetails(trainingPerProgram.getTraining(childPosition));
            return true;
        }
    };

    private ExpandableListView.OnGroupClickListener mGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                long id) {
            // Returning true for a free-training group opens it instead of expanding it; other
            // groups return false so the list expands or collapses them.
            boolean analyticsGroupType = false;

            // Open training details if free training group is clicked.
            if (mTrainingListAdapter.getGroupType(groupPosition) == TrainingPerProgram.ITEM_TYPE.FREE_TRAINING
                    .ordinal()) {
                final TrainingPerProgram trainingPerProgram = mTrainingListAdapter
                        .getGroup(groupPosition);
                final Training training = trainingPerProgram.getTraining(0);
                openTrainingDetails(training);
                analyticsGroupType = true;
            }
            return analyticsGroupType;
        }
    };

    /**
     * Long click listener for the list.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // position is a flat list position; it is converted to a packed position to get the
            // group and child indices.
            long pos = mTrainingListView.getExpandableListPosition(position);
            int groupPos = ExpandableListView.getPackedPositionGroup(pos);
            int childPos = NO_SELECTION;
            if ((ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)) {
                // Header groups return false, so a long press on them is not consumed and no
                // dialog opens.
                if (mTrainingListAdapter.isHeader(groupPos)) {
                    return false;
                }
            } else {
                childPos = ExpandableListView.getPackedPositionChild(pos);
            }

            // Reached for any non-header group, with childPos still NO_SELECTION, or for a child
            // row.
            showActionListDialog(groupPos, childPos);
            return true;
        }
    };

    @Override
    public void onMonthDataLoaded(MonthData monthData) {
        // Kept for the share dialog, which reads its totals.
        mCurrentMonthData = monthData;
        updateUI(mCurrentMonthData);
    }

    @Override
    public void onMonthChanged(int year, int month) {
        // Resets to day 1 of the chosen month, then reloads the list and the totals and records
        // the new view name.
        mCalendar = new GregorianCalendar(year, month, 1);
        loadTrainings(year, month);
        mMonthDataLoader.getMonthData(year, month, 2);
        mDbViews.add("training_month_data_" + String.valueOf(year) +
                "_" + String.valueOf(month));
    }

    /**
     * Updates the UI with the MonthDataInfo received.
     *
     * @param monthData MonthDataInfo where the information is stored.
     */
    public void updateUI(MonthData monthData) {

        final String noDataString = getString(R.string.WM_TILE_HISTORY_NO_DATA);

        // A null month shows the "no data" text on every tile. Sharing is turned off on this
        // path.
        if (monthData == null) {
            mCanShare = false;
            getActivity().invalidateOptionsMenu();
            mOverallTime.setValue(noDataString);
            mOverallCalories.setValue(noDataString);
            mOverallDistance.setValue(noDataString);
            mOverallCo2.setValue(noDataString);
            mOverallAverageSpeed.setValue(noDataString);
            mOverallPausedTime.setValue(noDataString);
        } else {
            // A month with data but zero distance still fills the tiles, yet the share item stays
            // hidden.
            if (monthData.getTotalTrainingDistance() > 0) {
                mCanShare = true;
                getActivity().invalidateOptionsMenu();
            } else {
                mCanShare = false;
                getActivity().invalidateOptionsMenu();
            }

            // The tiles are filled with formatted values through the DateTimeUtils and
            // CalculateData helpers.
            mOverallTime.setValue(DateTimeUtils.getWalkingTimeStamp(
                    monthData.getTotalTrainingTime()));
            mOverallCalories.setValue(CalculateData.getCaloriesBurnedString(
                    monthData.getTotalTrainingDistance(), Locale.getDefault(), false, false));
            mOverallDistance.setValue(CalculateData.getFormattedDistance(
                    monthData.getTotalTrainingDistance(), false, false));
            // The distance is divided by the user's average stride length and cast to int before
            // CalculateData.getCO2; for example 1500 over a stride of 0.75 gives 2000.
            mOverallCo2.setValue(CalculateData.getCO2(
                    (int) (monthData.getTotalTrainingDistance()
                            / ApplicationData.getPreferences().getUserAverageStrideLength()),
                            true));
            mOverallPausedTime.setValue(DateTimeUtils.getWalkingTimeStamp(
                    monthData.getTotalTrainingPausedTime()));
            mOverallAverageSpeed.setValue(CalculateData.getFormattedSpeed(
                    monthData.getTrainingAverageSpeed()));

        }
    }

    /**
     * Shows the dialog option with a list form.
     *
     * @param groupPos Selected group index.
     * @param childPos Selected child index.
     */
    private void showActionListDialog(int groupPos, int childPos) {
        // The indices are stored before the dialog is shown, so the delete path reads the row that
        // was pressed.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_LONG_PRESS_ACTION_LIST)) {
            MultipleActionDialog dialog = new MultipleActionDialog();
            mLastGroupSelected = groupPos;
            mLastMemberSelected = childPos;
            dialog.setArrayResId(R.array.list_action_delete);
            dialog.setListener(getActionListDialogListener());
            dialog.show(getFragmentManager(), DIALOG_LONG_PRESS_ACTION_LIST);
        }
    }

    private DialogInterface.OnClickListener getActionListDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OPTION_DELETE, index 0, has an action; any other index is logged.
                switch (which) {
                    case OPTION_DELETE:
                        showConfirmDeleteDialog();
                        break;
                    default:
                        Logger.LOGW(this.getClass().getName(), "Invalid Switch State");
                        break;
                }
            }
        };
    }

    private void showShareDialog() {
        // The dialog gets the training count from getAmountTraining, the month's distance and time
        // totals, and mCalendar's time in milliseconds.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), "dialog_share")) {
            DialogFragment shareFrag = ShareDialogFragment.getTrainingHistoryShareDialog(
                    getFragmentManager(), getAmountTraining(),
                    mCurrentMonthData.getTotalTrainingDistance(),
                    mCurrentMonthData.getTotalTrainingTime(), mCalendar.getTimeInMillis());
            shareFrag.show(getFragmentManager(), "dialog_share");
        }
    }

    private int getAmountTraining() {
        String type;
        int count = 0;
        // Adds up children of every group except those whose type text is HEADER_PROGRAM; with one
        // free training group and one program of three trainings, the count is 4.
        for (int i = 0; i < (mTrainingsList.size()); i++) {
            type = (mTrainingsList.get(i).getTrainingType()).toString();
            if (!HEADER_PROGRAM.equals(type)) {
                count += mTrainingsList.get(i).getChildrenCount();
            }
        }
        return count;
    }

    private void showConfirmDeleteDialog() {
        // The negative button has no listener, so it only closes the dialog.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_DELETE_TRAINING)) {
            BasicDialogFragment dialogConfirm = new BasicDialogFragment();
            dialogConfirm.setCustomTitle(getString(R.string.WM_DIALOG_TITLE_DELETE_TRAINING));
            dialogConfirm.setCustomMessage(getString(R.string.WM_DIALOG_MESSAGE_DELETE_TRAINING));
            dialogConfirm.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            dialogConfirm.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialogConfirm.show(getFragmentManager(), DIALOG_DELETE_TRAINING);
        }
    }

    private DialogInterface.OnClickListener getPositiveConfirmDelete() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Reads the group stored at long press; the adapter was not changed in
                        // between unless a reload replaced it.
                        final TrainingPerProgram tpp = mTrainingListAdapter
                                .getGroup(mLastGroupSelected);
                        // For a whole group, a programmed group is deleted by its program id with
                        // flag true; any other group is deleted through the id of its first
                        // training with flag false.
                        if (mLastMemberSelected == NO_SELECTION) {
                            if (tpp.getTrainingType() == TrainingPerProgram.ITEM_TYPE.PROGRAMMED_TRAINING) {
                                TrainingData.deleteTraining(tpp.getProgram().getId(), true);
                            } else {
                                final List<Training> groupTrainings = tpp.getTrainings();
                                TrainingData.deleteTraining(groupTrainings.get(0)
                                                .getTrainingId(),
                                        false);
                            }
                        } else {
                            // A child row deletes only that training, by its own id.
                            TrainingData.deleteTraining(
                                    tpp.getTraining(mLastMemberSelected).getTrainingId(), false);
                        }

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The toast is shown whatever the result; doInBackground always returns
                        // true.
                        Toast.makeText(ApplicationData.getAppContext(),
                                R.string.WM_TOAST_REMOVED_TRAINING, Toast.LENGTH_SHORT)
                                .show();

                        // The adapter is updated to match the database; when the last child of a
                        // group is removed, the group is collapsed and removed as well.
                        if (mLastMemberSelected == NO_SELECTION) {
                            mTrainingListAdapter.removeProgramAt(mLastGroupSelected);
                        } else {
                            mTrainingListAdapter.removeTrainingAt(mLastGroupSelected,
                                    mLastMemberSelected);
                            if (mTrainingListAdapter.getGroup(mLastGroupSelected)
                                    .getChildrenCount() == 0) {
                                mTrainingListView.collapseGroup(mLastGroupSelected);
                                mTrainingListAdapter.removeProgramAt(mLastGroupSelected);
                            }
                        }
                        // After the list refresh, the loader is asked to invalidate the shown
                        // month's totals with the same third argument 2.
                        mTrainingListAdapter.notifyDataSetChanged();
                        mMonthDataLoader.invalidateMonthData(mCalendar.get(Calendar.YEAR),
                                mCalendar.get(Calendar.MONTH), 2);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /**
     * A dialog restored by the fragment manager does not get this fragment's listeners back, so
     * new ones are created here; only one of the two dialogs is checked per call, the action list
     * first.
     */
    private void restoreListeners() {
        FragmentManager fragMan = getFragmentManager();
        MultipleActionDialog multipleDialog = (MultipleActionDialog) fragMan
                .findFragmentByTag(DIALOG_LONG_PRESS_ACTION_LIST);
        if (multipleDialog != null) {
            multipleDialog.setListener(getActionListDialogListener());
        } else {
            BasicDialogFragment basicDialog = (BasicDialogFragment) fragMan
                    .findFragmentByTag(DIALOG_DELETE_TRAINING);
            if (basicDialog != null) {
                basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
                basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            }
        }
    }
}
