/*
 * Lists the user's stored training programs, loaded once on a background task, and lets each card
 * start a GPS or indoor training by broadcast. Each card can also open an options dialog to edit,
 * delete or set the program as the smartwatch default, and a button opens the editor for a new
 * program. Because the instance is retained, the adapter, the loader task and the selection fields
 * outlive activity recreation. onActivityCreated then rebuilds the adapter, reuses a finished load
 * and reattaches listeners to any dialog still shown. The options menu adds countdown, auto-pause
 * and history entries, and a local smartwatch broadcast redraws the list while resumed.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melnykov.fab.FloatingActionButton;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.util.LiveWareUtils;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.MultipleActionDialog;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.training.program.DeleteProgramTask;
import com.velnenor.androidapp.walkmate.view.training.program.EditorFrament;
import com.velnenor.androidapp.walkmate.view.training.program.ProgramsAdapter;
import com.velnenor.androidapp.walkmate.view.traininghistory.BaseTrainingHistory;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Fragment that manage the list of the programmed training
 */
public class ProgramsListFragment extends TrainingFlowListFragments implements OnBackPressedListener {

    /**
     * Bundle keys for the saved instance state; they hold mOptionsArrayID, mLastItemSelected and
     * mSelectedProgram.
     */
    private static final String EXTRA_OPTIONS_MENU_ARRAY = "options_menu_array";

    private static final String EXTRA_SELECTED = "selected";

    private static final String EXTRA_SELECTED_PROGRAM = "selected_program";

    /**
     * Key for the program in both the editor's arguments and the result Intent read in
     * onActivityResult.
     */
    private static final String EXTRA_PROGRAM = "program";

    private static final String DIALOG_OPTIONS_MENU = "dialog_options_menu";

    private static final String DIALOG_START_TRAINING_COUNTDOWN = "dialog_start_training_countdown";

    /**
     * The result handler adds a program only for this request code together with RESULT_OK.
     */
    public static final int REQUEST_CODE_CREATE = 0;

    /**
     * Dialog positions compared with the index the options dialog passes back, so the entries in
     * both programs_actions arrays must keep this order: edit, delete, watch.
     */
    private static final int OPTION_EDIT = 0;

    private static final int OPTION_DELETE = 1;

    private static final int OPTION_WATCH = 2;

    private static final String DIALOG_TAG_DELETE_PROGRAM = "confirm_delete_dialog";

    private static final String DIALOG_TRAINING_AUTOPAUSE = "dialog_training_autopause";

    /**
     * Every tag in this array is dismissed in onDestroyView; a new dialog tag must be added here
     * to get the same handling.
     */
    private static final String[] DIALOGS = {
            DIALOG_OPTIONS_MENU,
            DIALOG_START_TRAINING_COUNTDOWN,
            DIALOG_TAG_DELETE_PROGRAM,
            DIALOG_TRAINING_AUTOPAUSE
    };

    private ProgramsAdapter mListProgramsAdapter;

    /**
     * Position of the card whose options were opened; edit and delete read the adapter item at
     * this position when the dialog is clicked.
     */
    private int mLastItemSelected;

    private FloatingActionButton mAdd;

    private RelativeLayout mEmptyView;

    private ListView mProgramsList;

    private ProgressBar mProgress;

    /**
     * Array resource shown by the last options dialog; the watch option reads it to choose between
     * setting and clearing the default program.
     */
    private int mOptionsArrayID;

    /**
     * Null means no card has been touched; onResume refreshes the list only in that case.
     */
    private Program mSelectedProgram = null;

    /**
     * Kept across recreation by the retained instance, so a load finished during a rotation can be
     * reused instead of repeated.
     */
    private AsyncTask<Void, Void, ArrayList<Program>> mProgramsLoaderTask;

    /**
     * Built lazily on the first resume and reused for every later registration.
     */
    private IntentFilter mIntentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With the instance retained, onCreate runs once while onActivityCreated runs again after
        // each activity recreation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        UIUtils.sendGoogleAnalyticsScreenData("Programs List");
        super.onCreate(savedInstanceState);

        // Records in preferences whether a smartwatch is paired at the moment the fragment is
        // created.
        ApplicationData.getPreferences().setSmartWatchConnected(LiveWareUtils.isSmartWatchPaired());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All three items go into the training group; their ids are handled in
        // onOptionsItemSelected.
        menu.add(Constants.MENU_GROUP_TRAINING, Constants.MENU_ITEM_TRAINING_COUNTDOWN, Menu.NONE,
                getString(R.string.WM_MENU_TRAINING_COUNTDOWN));
        menu.add(Constants.MENU_GROUP_TRAINING, Constants.MENU_ITEM_TRAINING_AUTO_PAUSE, Menu.NONE,
                getString(R.string.WM_MENU_TRAINING_AUTO_PAUSE));
        menu.add(Constants.MENU_GROUP_TRAINING, Constants.MENU_ITEM_TRAINING_HISTORY, Menu.NONE,
                getString(R.string.WM_MENU_TRAINING_HISTORY));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        FragmentManager fragMan = getActivity().getFragmentManager();
        ChoiceDialogFragment dialog;

        // Returns true for the three items added here and false for any other id, leaving that
        // item to other handlers.
        switch (item.getItemId()) {

            case Constants.MENU_ITEM_TRAINING_HISTORY:
                BaseTrainingHistory historyFragment = new BaseTrainingHistory();
                Bundle args = new Bundle();
                // History opens only when the host is MainActivity, and this class's name is
                // passed under "control_back_press"; true is returned either way.
                if (getActivity() instanceof MainActivity) {
                    args.putString("control_back_press",
                            new ProgramsListFragment().getClass().getName());
                    historyFragment.setArguments(args);
                    ((MainActivity) getActivity()).replaceFragment(fragMan, historyFragment, true);
                }
                return true;

            case Constants.MENU_ITEM_TRAINING_AUTO_PAUSE:
                // SettingsUtils may return no dialog, in which case nothing is shown; the listener
                // stores the chosen index.
                dialog = SettingsUtils.getAutoPauseDialog(getFragmentManager(), getAutoPauseListener());
                if (dialog != null) {
                    dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_AUTO_PAUSE);
                    dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_AUTO_PAUSE);
                    dialog.show(getFragmentManager(), DIALOG_TRAINING_AUTOPAUSE);
                }
                return true;

            case Constants.MENU_ITEM_TRAINING_COUNTDOWN:
                dialog = SettingsUtils.getCountDownDialog(getFragmentManager(), getCountDownListener());
                if (dialog != null) {
                    dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_COUNTDOWN);
                    dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_COUNTDOWN);
                    dialog.show(getFragmentManager(), DIALOG_START_TRAINING_COUNTDOWN);
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_PROGRAMMED_TRAININGS);

        // The three fields are restored only on recreation; the dialog listeners read them at
        // click time, so they must be in place before restoreListeners reattaches those listeners.
        if (savedInstanceState != null) {
            mLastItemSelected = savedInstanceState.getInt(EXTRA_SELECTED);
            mSelectedProgram = (Program) savedInstanceState.getSerializable(EXTRA_SELECTED_PROGRAM);
            mOptionsArrayID = savedInstanceState.getInt(EXTRA_OPTIONS_MENU_ARRAY);
        }
        // initialize builds a fresh adapter each time, and restoreListeners must follow so any
        // surviving dialog points at this fragment's handlers.
        initialize();
        restoreListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).toolbarIconToArrow();
        // Registered on every resume and unregistered in onPause, so smartwatch updates redraw the
        // list only while visible.
        registerForBroadcasts();
        // Skipped when no adapter exists yet; also skipped once a program was selected.
        if (mListProgramsAdapter != null && mSelectedProgram == null) {
            mListProgramsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerForBroadcasts in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_select_program, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For a retained fragment this runs only on final removal, so cancelling the loader here
        // does not affect rotations.
        UIUtils.removeFragmentChild(this);
        if (mProgramsLoaderTask != null) {
            // Interrupts a load still running; nulling the field means no later finished result is
            // reused.
            mProgramsLoaderTask.cancel(true);
            mProgramsLoaderTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).setIconDrawerNormal();

        FragmentManager fragMan = getFragmentManager();
        // Closes each dialog this fragment may have opened, looked up by tag.
        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    /**
     * Method for initialization the views and the others interface components
     */
    private void initialize() {
        // Does nothing while detached; otherwise replaces the adapter, so the list contents come
        // only from the loader result.
        if (this.isAdded()) {
            mListProgramsAdapter = new ProgramsAdapter(getActivity());
            mListProgramsAdapter.setOnClick(new ProgramsAdapter.OnClickInterface() {

                // A plain card click records the selection without opening anything.
                @Override
                public void onProgramCardClick(int pos) {
                    mSelectedProgram = mListProgramsAdapter.getItem(pos);
                }

                @Override
                public void onOptionsCardClick(int pos) {
                    // Options and long click share the same path: store program and position, then
                    // show the dialog.
                    mSelectedProgram = mListProgramsAdapter.getItem(pos);
                    // We save the last position item selected, for using when the dialog options fragment is clicked
                    mLastItemSelected = pos;
                    showOptionsMenuDialog();
                }

                @Override
                public void onTrackedOptionClick(int pos) {
                    // Tracked starts a GPS training and indoor does not; both hide the list first
                    // through showProgressBar.
                    showProgressBar();
                    mSelectedProgram = mListProgramsAdapter.getItem(pos);
                    startTraining(mSelectedProgram, true);
                }

                @Override
                public void onIndoorOptionClick(int pos) {
                    showProgressBar();
                    mSelectedProgram = mListProgramsAdapter.getItem(pos);
                    startTraining(mSelectedProgram, false);
                }

                @Override
                public void onLongCardClick(int pos) {
                    mSelectedProgram = mListProgramsAdapter.getItem(pos);
                    // We save the last position item selected, for using when the dialog options fragment is clicked
                    mLastItemSelected = pos;
                    showOptionsMenuDialog();
                }
            });

            // Views are looked up on the activity's hierarchy, not on this fragment's own inflated
            // view.
            mAdd = (FloatingActionButton) getActivity().findViewById(R.id.add_button);
            mEmptyView = (RelativeLayout) getActivity().findViewById(R.id.empty_list_view);
            mProgramsList = getListView();
            mProgress = (ProgressBar) getActivity().findViewById(R.id.progress_bar);

            // Loads or reuses programs before the add button is wired.
            runLoadProgramsTask();
            if (mAdd != null) {
                mAdd.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View p_v) {
                        // Reacts only when the clicked view is the add button itself.
                        if (p_v == mAdd) {
                            showCreateProgramFragment();
                        }

                    }
                });
            }
        }
    }

    /**
     * Loads all the stored programs created by the user, in case of one exists.
     */
    private void runLoadProgramsTask() {
        // Three cases: no task yet starts a load, a finished task's result is reused, and a
        // pending or running task is left alone.
        if (mProgramsLoaderTask == null) {
            mProgramsLoaderTask = new AsyncTask<Void, Void, ArrayList<Program>>() {

                protected ArrayList<Program> doInBackground(Void... params) {
                    return ProgramData.select(true);
                }

                // Reads the adapter field when it runs, so after a recreation during loading it
                // fills the adapter built by the latest initialize.
                protected void onPostExecute(ArrayList<Program> result) {
                    // A null result leaves the adapter empty, but the adapter is still set so the
                    // empty view appears.
                    if (result != null) {
                        mListProgramsAdapter.addAll(result);
                    }
                    if (mProgramsList != null) {
                        // The empty view is attached before the adapter, so an empty result shows
                        // it at once.
                        mProgramsList.setEmptyView(mEmptyView);
                    }
                    setListAdapter(mListProgramsAdapter);
                }
            };

            // The thread-pool executor lets this load run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            mProgramsLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        } else {
            // Any status other than FINISHED leaves the list as it is until onPostExecute runs.
            if (mProgramsLoaderTask.getStatus() == AsyncTask.Status.FINISHED) {
                List<Program> result = null;
                try {
                    // get() does not block here because the task has already finished.
                    result = mProgramsLoaderTask.get();
                } catch (InterruptedException | ExecutionException e) {
                    // the task is FINISHED, so its result is expected to exist; on failure it stays null
                }
                // Example: a task that loaded three programs before a rotation fills the new
                // adapter with those three without touching storage again.
                if (result != null) {
                    mListProgramsAdapter.addAll(result);
                    mListProgramsAdapter.notifyDataSetChanged();
                    if (mProgramsList != null) {
                        mProgramsList.setEmptyView(mEmptyView);
                    }
                    setListAdapter(mListProgramsAdapter);
                } else {
                    // Clearing the task makes the recursive call take the first branch and start a
                    // new load, so the recursion is one level deep.
                    mProgramsLoaderTask = null;
                    // try to reload the result.
                    runLoadProgramsTask();
                }
            }
        }
    }

    /**
     * Starts training service to do a training
     *
     * @param program program related to the training
     * @param usingGps flag that notify if use GPS tracking or not
     */
    private void startTraining(Program program, boolean usingGps) {
        // Starts the training through an app-wide broadcast; the program travels as a Serializable
        // extra next to the GPS flag.
        Intent startServiceIntent = new Intent("com.velnenor.androidapp.walkmate.action.START_TRAINING");
        startServiceIntent.putExtra("START_TRAINING_USING_GPS_EXTRA", usingGps);
        startServiceIntent.putExtra("START_TRAINING_PROGRAM_EXTRA", (java.io.Serializable) program);
        // Uses the application context, so sending does not depend on the fragment still being
        // attached.
        ApplicationData.getAppContext().sendBroadcast(startServiceIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful create result is handled; its Intent is then expected to carry the new
        // program under EXTRA_PROGRAM.
        if (requestCode == REQUEST_CODE_CREATE && resultCode == Activity.RESULT_OK) {
            Program program = (Program) data.getSerializableExtra(EXTRA_PROGRAM);
            mListProgramsAdapter.add(program);
            mListProgramsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selection and the dialog variant are saved so dialog actions still refer to the
        // right program after recreation.
        outState.putInt(EXTRA_SELECTED, mLastItemSelected);
        outState.putSerializable(EXTRA_SELECTED_PROGRAM, mSelectedProgram);
        outState.putSerializable(EXTRA_OPTIONS_MENU_ARRAY, mOptionsArrayID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Fragment onBackPressed() {
        // Back navigates to a new SelectTrainingFragment.
        return new SelectTrainingFragment();
    }

    /**
     * Show a dialog with the options menu
     */
    private void showOptionsMenuDialog() {
        // Skipped when canAddDialog refuses the options tag, which keeps the same dialog from
        // being shown twice.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_OPTIONS_MENU)) {
            MultipleActionDialog dialog = new MultipleActionDialog();
            SharedPreferencesHelper prefs = ApplicationData.getPreferences();
            long defaultWatchProgramId = prefs.getDefaultProgramIDForWatch();
            // Example: with default watch program id 7, selecting program 7 shows the
            // remove-from-watch actions, while program 3 shows the add-to-watch actions.
            if (mSelectedProgram.getId() == defaultWatchProgramId) {
                mOptionsArrayID = R.array.programs_actions_remove_watch;
            } else {
                mOptionsArrayID = R.array.programs_actions_add_watch;
            }
            // The chosen array is stored in mOptionsArrayID so the click listener later knows
            // which variant was shown.
            dialog.setArrayResId(mOptionsArrayID);
            dialog.setListener(getOptionsMenuDialogDialogListener());
            dialog.show(getActivity().getFragmentManager(), DIALOG_OPTIONS_MENU);
        }
    }

    /**
     * Get the listener for the Options Menu dialog
     *
     * @return listener for the event
     */
    private DialogInterface.OnClickListener getOptionsMenuDialogDialogListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                // p_which is the position of the tapped entry in the array shown.
                switch (p_which) {
                    case OPTION_EDIT:
                        EditorFrament frag = new EditorFrament();
                        Bundle args = new Bundle();
                        // Edit passes the adapter item at mLastItemSelected to the editor under
                        // EXTRA_PROGRAM.
                        args.putSerializable(EXTRA_PROGRAM,
                                mListProgramsAdapter.getItem(mLastItemSelected));
                        frag.setArguments(args);

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).replaceFragment(
                                    getActivity().getFragmentManager(), frag, false);
                        }
                        break;
                    case OPTION_DELETE:
                        showConfirmDeleteDialog();
                        break;
                    case OPTION_WATCH:
                        // Example: in the add variant the selected id becomes the watch default;
                        // in the remove variant -1L is stored to clear it.
                        if (mOptionsArrayID == R.array.programs_actions_add_watch) {
                            ApplicationData.getPreferences().setDefaultProgramForWatch(
                                    mSelectedProgram.getId());
                        } else {
                            ApplicationData.getPreferences().setDefaultProgramForWatch(-1L);
                        }
                        // Redraws the cards after the watch default changes.
                        mListProgramsAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Show confirm delete Dialog
     */
    private void showConfirmDeleteDialog() {
        // Skipped when canAddDialog refuses the delete tag; No gets no listener.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_TAG_DELETE_PROGRAM)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_DELETE_PROGRAM_00);
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_DIALOG_DELETE_PROGRAM_00);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            dialog.show(getFragmentManager(), DIALOG_TAG_DELETE_PROGRAM);
        }
    }

    /**
     * Obtain the positive button of dialog to delete programs
     *
     * @return listener OnClickListener for the dialog delete
     */
    private DialogInterface.OnClickListener getPositiveConfirmDelete() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored program is deleted by DeleteProgramTask while the card is removed
                // from the adapter straight away; both getItem calls run before the removal, so
                // they return the same program.
                new DeleteProgramTask().execute(mListProgramsAdapter.getItem(mLastItemSelected));
                mListProgramsAdapter.remove(mListProgramsAdapter.getItem(mLastItemSelected));
                mListProgramsAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Restore the listeners when the Fragment is recreated.
     */
    private void restoreListeners() {
        // Dialog listeners are set in code rather than saved with the dialog, so a dialog
        // surviving recreation gets them reattached here.
        FragmentManager fragMan = getFragmentManager();
        MultipleActionDialog maDialog = (MultipleActionDialog) fragMan.findFragmentByTag(DIALOG_OPTIONS_MENU);
        // The chain stops at the first tag found, in the order options, delete, countdown,
        // auto-pause, so one dialog is rebound per call.
        if (maDialog != null) {
            maDialog.setListener(getOptionsMenuDialogDialogListener());
        } else {
            BasicDialogFragment basicDialog = (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_TAG_DELETE_PROGRAM);
            if (basicDialog != null) {
                basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveConfirmDelete());
                basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, null);
            } else {
                ChoiceDialogFragment dialog = (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_START_TRAINING_COUNTDOWN);
                if (dialog != null) {
                    // The countdown dialog also gets its value list set again, besides its OK
                    // listener.
                    dialog.setArrayValues(SettingsUtils.valuesWithUnit());
                    dialog.setPositiveButton(R.string.WM_BUTTON_OK, getCountDownListener());
                } else {
                    ChoiceDialogFragment autoPauseDialog;
                    autoPauseDialog = (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_TRAINING_AUTOPAUSE);
                    if (autoPauseDialog != null) {
                        // The auto-pause dialog only needs its OK listener back.
                        autoPauseDialog.setPositiveButton(R.string.WM_BUTTON_OK, getAutoPauseListener());
                    }
                }
            }
        }
    }

    /**
     * Show the fragment with the editor component
     */
    private void showCreateProgramFragment() {
        // Any editor fragment already present under its simple class name is removed first, so a
        // fresh editor replaces it.
        Fragment frag = getActivity().getFragmentManager().findFragmentByTag(EditorFrament.class.getSimpleName());
        if (frag != null) {
            // commitAllowingStateLoss lets the removal commit even after state was saved, at the
            // cost of possibly losing it.
            getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
        }
        Fragment frag1 = new EditorFrament();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(), frag1, false);
        }
    }

    /**
     * @return the click listener for auto pause dialog
     */
    private DialogInterface.OnClickListener getAutoPauseListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the chosen index; preferences then supply the matching delay in
                // milliseconds.
                SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                prefs.setAutoPause(which);

                //Send new value through a BroadCast
                Intent notifyOptionsChanged = new Intent("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
                // The broadcast carries the millisecond value so receivers get the new auto-pause
                // setting without rereading preferences.
                notifyOptionsChanged.putExtra("auto_pause", prefs.getAutoPauseInMillis());
                ApplicationData.getAppContext().sendBroadcast(notifyOptionsChanged);
            }
        };
    }

    /**
     * @return the click listener for countdown dialog
     */
    private DialogInterface.OnClickListener getCountDownListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the index chosen in the countdown dialog as the training start count.
                ApplicationData.getPreferences().setTrainingStartCount(which);
            }
        };
    }

    /**
     * registering for broadcast from companion connection
     */
    private void registerForBroadcasts() {

        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
            // The one action handled by mReceiver.
            mIntentFilter.addAction("smartwatch_connection_state");
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mReceiver, mIntentFilter);
    }

    /**
     * Created once with the fragment, so the same receiver object is registered and unregistered
     * on every resume and pause.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connection-state action causes a redraw; the adapter is checked first
            // because it may not exist yet.
            if (intent.getAction().equals("smartwatch_connection_state")) {
                if (mListProgramsAdapter != null) {
                    mListProgramsAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private void showProgressBar() {
        // Hides the list and add button while a training starts; nothing here shows them again.
        mProgress.setVisibility(View.VISIBLE);
        mProgramsList.setVisibility(View.GONE);
        mAdd.setVisibility(View.GONE);
    }
}
