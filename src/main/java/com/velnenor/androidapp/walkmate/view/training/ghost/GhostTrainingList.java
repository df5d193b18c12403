/*
 * Shows the stored trainings as a list that can be searched, narrowed to indoor or tracked
 * trainings, and tapped either to start a ghost run or to mark one as the watch's default shadow.
 * Trainings and programs are loaded on a background task. A search query travels as a local
 * broadcast from the search view to the receiver registered while the screen is resumed. doFilter
 * then narrows the loaded list into mFilteredList, which backs the adapter. A tapped training with
 * no program is first saved as a program on another task before the start-training broadcast is
 * sent. Lists, filter choices and the selected shadow id are kept across configuration changes
 * through the saved state, and dialog listeners are set again after recreation.
 */
package com.velnenor.androidapp.walkmate.view.training.ghost;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.util.LiveWareUtils;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.MultipleActionDialog;
import com.velnenor.androidapp.walkmate.view.dialog.SupportProgressDialog;
import com.velnenor.androidapp.walkmate.view.ghosthistory.BaseGhostHistory;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToAnimationFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.training.TrainingFlowFragments;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The Screen which shows the List of {@code Program}s and {@code Trainings}
 * fulfilling the condition of user's search.
 *
 */
public class GhostTrainingList extends TrainingFlowFragments implements OnBackPressedListener {

    /**
     * Constants
     */
    private static final String EXTRA_PROGRAMS = "programs";
    /**
     * Bundle key for the full training list, so a recreated screen can skip reloading it from the
     * database.
     */
    private static final String EXTRA_LIST = "extra_list";
    /**
     * Bundle key for the filtered list, which initialize prefers over the full list when both are
     * restored.
     */
    private static final String EXTRA_FILTERED_LIST = "extra_filtered_list";
    /**
     * Action of the local broadcast that carries a search query from the search view to mReceiver;
     * the receiver only gets it between onResume and onPause.
     */
    public static final String INTENT_SHADOW_TRAINING_QUERY = "action_shadow_history_query";
    /**
     * Extra holding the query text; an empty string means "show everything" to loadTrainings.
     */
    public static final String EXTRA_QUERY = "action_shadow_history_queryextra_query";
    /**
     * Bundle key for mSelectedShadowId, whose "none" value is -1 both here and on restore.
     */
    private static final String EXTRA_DEFAULT_WATCH_SHADOW_ID = "default_shadow_id";
    private static final String DIALOG_FILTER_TRAININGS = "filter_dialog_tag";
    /**
     * Index of the watch action in the options menu dialog; every other index is ignored by its
     * listener.
     */
    private static final int OPTION_WATCH = 0;
    private static final String DIALOG_OPTIONS_MENU = "dialog_options_menu";
    /**
     * Shared across instances so doFilter can hand the previous error toast to UIUtils.showToast
     * and keep the one it returns.
     */
    private static Toast sMessageErrorToast;
    private static final String DIALOG_START_TRAINING_COUNTDOWN = "dialog_start_training_countdown";

    /**
     * The Views of the screen
     */
    private ListView mGhostTrainingList = null;
    /**
     * Heading text whose wording follows the filter choice; both changeChoosePhraseParameter and
     * doFilter write to it.
     */
    private TextView mChoosePhrase = null;
    private ImageButton mFilterIcon = null;
    private View mListEmptyView = null;
    private SearchView mSearchView = null;
    /**
     * Shown while trainings load or a training is being started, and hidden again when loading
     * ends or a conversion fails.
     */
    private ProgressBar mProgress = null;
    private Button mLearnMore = null;

    /**
     * To save user's training filter options choices between configuration changes.
     */
    private String EXTRA_FILTER_OPTION = "filter_option";

    /**
     * Fragment to return when clicking on the back button.
     */
    private Fragment mFragmentToReturn = new ClassicFragment();

    /**
     * The adapter of training List
     */
    private GhostListAdapter mGhostListAdapter = null;
    /**
     * The Thread to load trainings in background.
     */
    private AsyncTask<String, Void, List<Training>> mLoadTrainingsTask;
    /**
     * The list of trainings
     */
    private ArrayList<Training> mTrainings = null;
    /**
     * The list of training filtered by {@link #mFilterOptions}.
     */
    private ArrayList<Training> mFilteredList;
    /**
     * The list of {@link Program}s represented by the trainings.
     */
    private ArrayList<Program> mPrograms = null;
    /**
     * Only the dialog created by showFilterDialog is kept here; after recreation restoreListeners
     * finds the dialog by tag instead.
     */
    private ChoiceDialogFragment mFilterDialog;
    /**
     * Index 0 selects indoor trainings and index 1 tracked ones; both true (the default) shows
     * every training, and exactly one true keeps only that kind.
     */
    private boolean[] mFilterOptions = {true, true};

    /**
     * The list of dialogs that can be shown by this screen List.
     */
    private static final String[] DIALOGS = {
            DIALOG_START_TRAINING_COUNTDOWN,
            DIALOG_OPTIONS_MENU,
            DIALOG_FILTER_TRAININGS,
    };

    /**
     * The selected training when user click on it.
     */
    private Training mSelectedTraining = null;

    /**
     * Guards onCardClick so a second tap cannot start another run while one is starting; it is
     * cleared on resume and when a conversion fails.
     */
    private boolean isGhostTrainingStarted;
    /**
     * Training id whose options menu was opened last, compared with the watch default to choose
     * between the add and remove actions; -1 means none.
     */
    private long mSelectedShadowId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a countdown already running, the screen jumps straight to the training fragment.
        // The rest of onCreate still runs.
        if (CountDownTimeService.isCountDownServiceActive())
            ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                    new GhostTrainingFragment(), false);
        // The unchecked casts hold because onSaveInstanceState stores ArrayList instances under
        // these same keys.
        if (savedInstanceState != null) {
            mTrainings = (ArrayList<Training>) savedInstanceState.getSerializable(EXTRA_LIST);
            mFilteredList = (ArrayList<Training>) savedInstanceState
                    .getSerializable(EXTRA_FILTERED_LIST);
            // This replaces the default {true, true} with the saved choices, so the filter phrase
            // and the list match what the user picked before the change.
            mFilterOptions = savedInstanceState.getBooleanArray(EXTRA_FILTER_OPTION);
            mPrograms = (ArrayList<Program>) savedInstanceState.getSerializable(EXTRA_PROGRAMS);
            mSelectedShadowId = savedInstanceState.getLong(EXTRA_DEFAULT_WATCH_SHADOW_ID, -1);
        }

        // Needed so onCreateOptionsMenu is called to add the countdown, history, how-to and search
        // items.
        setHasOptionsMenu(true);

        UIUtils.sendGoogleAnalyticsScreenData("Ghost Training List");

        // Records the current watch pairing state in preferences when the screen is created.
        ApplicationData.getPreferences().setSmartWatchConnected(LiveWareUtils.isSmartWatchPaired());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built with no parent; initialize later looks its children up through the
        // activity, which works once the view is attached.
        return View.inflate(getActivity(), R.layout.layout_ghost_training_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up here and not in onCreateView, because initialize finds them through
        // getActivity().findViewById.
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_GHOST_TRAINING);
        // initializing views and loading data
        initialize();
        // Runs after initialize so the dialogs that the fragment manager restored act on the
        // rebuilt views and lists.
        restoreListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so search queries and watch-state changes only
        // reach the list while the screen is visible.
        registerForBroadcasts();
        // The adapter is only refreshed when no training was tapped, so a pending start keeps its
        // hidden list untouched.
        if (mGhostListAdapter != null && mSelectedTraining == null) {
            //To hide connect to watch message when watch got connected.
            mGhostListAdapter.notifyDataSetChanged();
        }
        // Cleared on every resume, so returning from a started run lets the user tap a training
        // again.
        isGhostTrainingStarted = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items: countdown (750), shadow history (160), how to (151)
        menu.add(Constants.MENU_GROUP_TRAINING, Constants.MENU_ITEM_TRAINING_COUNTDOWN, 0, getString(R.string.WM_MENU_TRAINING_COUNTDOWN));

        // The history and how-to items share a group, separate from the countdown item.
        menu.add(Constants.MENU_GROUP_GHOST, Constants.MENU_ITEM_SHADOW_HISTORY, 0,
                getString(R.string.WM_MENU_SHADOW_HISTORY));
        menu.add(Constants.MENU_GROUP_GHOST, Constants.MENU_ITEM_HOW_TO, 0,
                getString(R.string.WM_MENU_ITEM_HOW_TO));

        inflater.inflate(R.menu.options_menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The searchable configuration comes from the hosting activity's component, looked up
        // through the system search service.
        SearchManager searchManager = (SearchManager) getActivity()
                .getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            mSearchView = (SearchView) searchItem.getActionView();
        }
        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                    .getComponentName()));
            // A submitted query is broadcast locally and not loaded here; mReceiver then sets the
            // query text and calls loadTrainings.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Intent fragIntent = new Intent(
                            INTENT_SHADOW_TRAINING_QUERY);
                    fragIntent.putExtra(EXTRA_QUERY, query);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                            fragIntent);
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Only clearing the text reloads the full list. Any other edit returns false
                    // and waits for submit, so typing does not start a database load per key.
                    if (query.equals("")) {
                        Intent fragIntent = new Intent(
                                INTENT_SHADOW_TRAINING_QUERY);
                        fragIntent.putExtra(EXTRA_QUERY, query);
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(fragIntent);
                        mSearchView.clearFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_HOW_TO:
                // Without a MainActivity host the item does nothing but fall through to the
                // superclass.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).replaceFragment(getActivity()
                        .getFragmentManager(), new HowToAnimationFragment(),
                        false);
                break;
            case Constants.MENU_ITEM_SHADOW_HISTORY:
                BaseGhostHistory ghostHistory = new BaseGhostHistory();
                Bundle args = new Bundle();
                if (getActivity() instanceof MainActivity) {
                    // Tells the history screen which class to return to on back press; the
                    // arguments are only attached when the host is MainActivity.
                    args.putString("control_back_press", getClass().getName());
                    ghostHistory.setArguments(args);
                    ((MainActivity) getActivity()).replaceFragment(getFragmentManager(),
                            ghostHistory, true);
                }
                break;
            case Constants.MENU_ITEM_TRAINING_COUNTDOWN:
                // The helper may return null, for example when such a dialog is already shown, so
                // the null check avoids showing a second one.
                ChoiceDialogFragment countDownDialog = SettingsUtils.getCountDownDialog(
                        getFragmentManager(), getCountDownListener());
                if (countDownDialog != null) {
                    countDownDialog.setCustomTitle(R.string.WM_DIALOG_TITLE_COUNTDOWN);
                    countDownDialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_COUNTDOWN);
                    countDownDialog.show(getFragmentManager(), DIALOG_START_TRAINING_COUNTDOWN);
                }
                break;
        }

        // The superclass result is returned even for handled items, so hosts further up can still
        // react to the same selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fragMan = getFragmentManager();
        // getView() is still set right after super.onDestroyView, which is what lets its window
        // token be used to close the keyboard.
        UIUtils.hideSoftKeyboard(getActivity(), getView().getWindowToken());
        // Every dialog this screen can show is dismissed by tag, so none survives holding
        // listeners that point at the destroyed views.
        for (String tag : DIALOGS) {
            BasicDialogFragment.dismissDialogByTag(tag, fragMan);
        }
    }

    // ////////////////////////////
    // Methods
    // ///////////////////////////

    /**
     * Initializes the Layout of the screen.
     */
    private void initialize() {
        // Views are only bound while attached. The data branch below still runs and expects
        // mGhostTrainingList to have been set.
        if (isAdded()) {
            mLearnMore = (Button)getActivity().findViewById(R.id.btnLearnMore);
            // Opens the how-to animation in place of this list, the same way the how-to menu item
            // does.
            mLearnMore.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity)getActivity()).replaceFragment(getActivity()
                            .getFragmentManager(), new HowToAnimationFragment(),
                            false);
                    
                }
            });
            
            mChoosePhrase = (TextView) getActivity().findViewById(R.id.choose_training_message);
            // Called before the list exists, so the heading reflects restored filter choices right
            // away.
            changeChoosePhraseParameter();

            mListEmptyView = getActivity().findViewById(R.id.emptyListView);
            mFilterIcon = (ImageButton) getActivity().findViewById(R.id.filter_button);
            mFilterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterDialog();
                }
            });
            mGhostTrainingList = (ListView) getActivity().findViewById(R.id.list);
            mProgress = (ProgressBar) getActivity().findViewById(R.id.progress_bar);
        }

        // A null list means a first creation or a reload, so everything is loaded with an empty
        // query. Restored lists are reused without touching the database.
        if (mTrainings == null) {
            loadTrainings("");
        } else {
            // A restored filtered list wins over the full one, so the earlier indoor or tracked
            // choice stays applied.
            if (mFilteredList == null) {
                mGhostListAdapter = new GhostListAdapter(mTrainings, getActivity(),
                        mOnGhostCardClickInterface);
                mGhostTrainingList.setAdapter(mGhostListAdapter);
            } else {
                mGhostListAdapter = new GhostListAdapter(mFilteredList, getActivity(),
                        mOnGhostCardClickInterface);
                mGhostTrainingList.setAdapter(mGhostListAdapter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) stops onPostExecute from running after the fragment is gone.
        if (mLoadTrainingsTask != null) {
            mLoadTrainingsTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Load the {@code Trainings} asynchronously from the Database. Fill the
     * {@link #mPrograms} and the {@link #mTrainings} lists when necessary.
     *
     * @param query the filtering query to test the Trainings name.
     */
    private void loadTrainings(String query) {
        // Any earlier load is cancelled so a slower, older query cannot overwrite the newer
        // result.
        if (mLoadTrainingsTask != null) {
            mLoadTrainingsTask.cancel(true);
        }
        mLoadTrainingsTask = new AsyncTask<String, Void, List<Training>>() {
            // Filled on the background thread and only published to mPrograms in onPostExecute on
            // the main thread.
            ArrayList<Program> loadedPrograms = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Training> doInBackground(String... params) {

                // With the query "Park", a training labelled "City park loop" is kept because both
                // sides are lower-cased before the substring test.
                String query = params[0];
                List<Training> trainings;

                // An empty query loads everything. Any other query filters training labels by
                // case-insensitive substring, and keeps programs whose name matches or that a
                // kept training uses.
                if (query.equals("")) {

                    loadedPrograms = ProgramData
                            .select(false);
                    trainings = TrainingData.select(false);

                } else {

                    List<Program> tempProgs = ProgramData
                            .select(false);

                    loadedPrograms = new ArrayList<>();
                    for (Program p : tempProgs) {

                        // Programs are matched by name separately from trainings, so a program can
                        // be kept even when none of its trainings match.
                        if (p.getName().toLowerCase().contains(query.toLowerCase())) {
                            loadedPrograms.add(p);
                        }
                    }
                    List<Training> tempTrainings = TrainingData.select(false);
                    trainings = new ArrayList<>();
                    for (Training t : tempTrainings) {

                        if (t.getTrainingLabel().toLowerCase().contains(query.toLowerCase())) {
                            trainings.add(t);
                        }
                    }
                    // A kept training's program is added even if its name did not match, so
                    // onCardClick can find the program by id for any shown training.
                    for (Training t : trainings) {
                        Program probe = new Program();
                        probe.setId(t.getProgramId());
                        // The probe only carries the id, so the lookup depends on Program equality
                        // comparing ids.
                        int index = tempProgs.indexOf(probe);
                        if (index != -1 && !loadedPrograms.contains(probe)) {
                            loadedPrograms.add(tempProgs.get(index));
                        }
                    }
                }
                return trainings;
            }

            @Override
            protected void onPostExecute(List<Training> result) {
                mPrograms = loadedPrograms;
                mTrainings = (ArrayList<Training>) result;

                // Filtering runs before the adapter is built, so the current indoor or tracked
                // choice also applies to fresh search results.
                doFilter();

                // When both filter options are set, mFilteredList is the very same object as
                // mTrainings, and the adapter shares it.
                mGhostListAdapter = new GhostListAdapter(mFilteredList, getActivity(),
                        mOnGhostCardClickInterface);

                // The result is stored even when detached, but the views are only touched while
                // the fragment is attached.
                if (isAdded()) {

                    mProgress.setVisibility(View.GONE);
                    // The empty view is set here, so it only appears after a load has finished and
                    // not while loading.
                    mGhostTrainingList.setEmptyView(mListEmptyView);
                    mGhostTrainingList.setAdapter(mGhostListAdapter);
                    mGhostTrainingList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                }
            }
        };
        // Runs on AsyncTask's default executor; the conversion tasks below use the thread pool so
        // they do not queue behind a load.
        mLoadTrainingsTask.execute(query);
    }

    /**
     * Converts the selected {@link Training} into a {@link Program} asynchronously
     * and then starts the ghost training.
     *
     * @param trainingId the id of the selected training
     */
    private void runTrainingToProgramTask(long trainingId) {

        // Data access runs on a worker thread while a progress dialog blocks further input.
        new AsyncTask<Long, Void, Boolean>() {

            Program program = null;
            Training training = null;
            SupportProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = new SupportProgressDialog();
                progressDialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_CREATING_PROGRAM_00);
                progressDialog.show(getFragmentManager(), SupportProgressDialog.class
                        .getSimpleName());
            }

            @Override
            protected Boolean doInBackground(Long... params) {

                // A training id that no longer exists ends in false, which brings the list back in
                // onPostExecute.
                training = TrainingData.getTrainingById(params[0], true);

                if (training == null) {
                    return false;
                } else {

                    // The new program id is written back to the stored training, so a later load
                    // sees the link and skips converting again.
                    program = ProgramData.insertTrainingAsProgram(training);
                    training.setTrainingProgramId(program.getId());
                    TrainingData.updateTraining(training);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // The dialog is dismissed before branching, so it closes on failure too.
                progressDialog.dismiss();
                if (result) {
                    // The in-memory training and program list are updated too, so a later tap
                    // takes the direct path without converting again.
                    mSelectedTraining.setTrainingProgramId(program.getId());
                    if (mPrograms != null) {
                        mPrograms.add(program);
                    }
                    // On success the list stays hidden and the progress bar stays shown while the
                    // start broadcast is handled.
                    startGhostTraining(program, training);
                } else if (isAdded()) {
                    mProgress.setVisibility(View.GONE);
                    // Undoes what onCardClick hid and clears the guard, so the user can pick
                    // another training.
                    mGhostTrainingList.setVisibility(View.VISIBLE);
                    isGhostTrainingStarted = false;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trainingId);
    }

    /**
     * Like runTrainingToProgramTask, but it only makes sure the training has a program and then
     * stores it as the watch's default shadow instead of starting a run.
     */
    private void runTrainingToProgramTaskForWatch(long trainingId) {

        new AsyncTask<Long, Void, Boolean>() {

            Program program = null;
            Training training = null;
            SupportProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = new SupportProgressDialog();
                progressDialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_CREATING_PROGRAM_00);
                progressDialog.show(getFragmentManager(), SupportProgressDialog.class
                        .getSimpleName());
            }

            @Override
            protected Boolean doInBackground(Long... params) {

                training = TrainingData.getTrainingById(params[0], true);

                if (training == null) {

                    return false;

                } else {
                    // A training already linked to a program is not converted again, so the
                    // program field stays null on this path.
                    if (training.getProgramId() != -1) {
                        // the training is already a program so no need to add it as a program
                        return true;
                    } else {
                        program = ProgramData.insertTrainingAsProgram(training);
                        training.setTrainingProgramId(program.getId());
                        TrainingData.updateTraining(training);
                        return true;
                    }


                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressDialog.dismiss();
                if (result) {
                    //set default watch shadow id
                    ApplicationData.getPreferences().setDefaultShadowForWatch(mSelectedShadowId);
                    // Refreshes the cards so the new watch default shows in the list.
                    mGhostListAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trainingId);
    }

    /**
     * Start the launching procedure of the ghost training.
     *
     * @param program  the concerned program
     * @param training the ghost training to launch
     */
    private synchronized void startGhostTraining(Program program, Training training) {
        // The run is started through an app-wide broadcast rather than a direct call, so whichever
        // receiver handles this action does the launch.
        Intent startServiceIntent = new Intent(
                "com.velnenor.androidapp.walkmate.action.START_TRAINING");
        // Tells the receiver whether to use GPS, based on whether the training was recorded as a
        // tracked workout.
        startServiceIntent.putExtra(
                "START_TRAINING_USING_GPS_EXTRA",
                training.isTrackedWorkout());
        startServiceIntent.putExtra(
                "START_TRAINING_PROGRAM_EXTRA",
                (java.io.Serializable) program);
        startServiceIntent.putExtra(
                "START_TRAINING_SHADOW_ID_EXTRA",
                training.getTrainingId());

        // The application context is used so the broadcast is still sent if the fragment detaches
        // during the conversion task.
        ApplicationData.getAppContext().sendBroadcast(startServiceIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Kept together with the lists, so the restored filtered list and the phrase built from
        // these options agree after recreation.
        outState.putBooleanArray(EXTRA_FILTER_OPTION, mFilterOptions);
        outState.putSerializable(EXTRA_LIST, mTrainings);
        outState.putSerializable(EXTRA_FILTERED_LIST, mFilteredList);
        outState.putSerializable(EXTRA_PROGRAMS, mPrograms);
        // Saved so a restored options dialog still acts on the same training.
        outState.putLong(EXTRA_DEFAULT_WATCH_SHADOW_ID, mSelectedShadowId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restore the listeners of Dialogs which are displayed on screen.
     */
    private void restoreListeners() {

        // Dialogs that the fragment manager recreates lose their anonymous listeners, so these are
        // set again to point at this instance.
        FragmentManager fragMan = getFragmentManager();

        final ChoiceDialogFragment filterDialog = (ChoiceDialogFragment) fragMan
                .findFragmentByTag(DIALOG_FILTER_TRAININGS);
        // Only one of the two dialogs is expected at a time, so the options menu is checked only
        // when no filter dialog was found.
        if (filterDialog != null) {
            filterDialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK,
                    getFilterDialogListener(filterDialog));
            filterDialog.setOnDetachListener(getOnDialogDetachListener());
        } else {
            final MultipleActionDialog optionsMenuDialog = (MultipleActionDialog) fragMan
                    .findFragmentByTag(DIALOG_OPTIONS_MENU);
            if (optionsMenuDialog != null) {
                optionsMenuDialog.setListener(getOptionsMenuDialogDialogListener());
            }
        }
    }

    // ////////////////////////////
    // Dialogs
    // ///////////////////////////

    // dialogs Listeners

    /**
     * @return
     *         A new instance of a Dialog Listener for countdown choice selection
     */
    private DialogInterface.OnClickListener getCountDownListener() {
        // which is the chosen item's index, stored as the countdown setting for the next training
        // start.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationData.getPreferences().setTrainingStartCount(which);
            }
        };
    }

    /**
     * Returns a list of Trainings according the option provided
     * @param filterTrackedTrainings The option, true if the list of trainings must only
     *                              contain Tracked Trainings. False if the list must only
     *                              contain Indoor Trainings.
     * @return filteredList the list of filtered Trainings according the Trackability option.
     */
    private ArrayList<Training> filterTrainings(boolean filterTrackedTrainings) {
        // Returns a new list and never changes mTrainings. With two indoor trainings and one
        // tracked training, passing false returns the two indoor ones.
        ArrayList<Training> filteredList = new ArrayList<>();
        for (Training training : mTrainings) {
            if (training.isTrackedWorkout() == filterTrackedTrainings) {
                filteredList.add(training);
            }
        }
        return filteredList;
    }

    /**
     * Create and shows a filter dialog.
     */
    private void showFilterDialog() {
        // canAddDialog keeps the detach listener from stacking a second filter dialog on top of
        // one already shown.
        if (getActivity() != null
                && BasicDialogFragment.canAddDialog(getActivity().getFragmentManager(),
                DIALOG_FILTER_TRAININGS)) {
            mFilterDialog = new ChoiceDialogFragment();
            mFilterDialog.setCustomTitle(R.string.WM_DIALOG_TITLE_FILTER_LIST_TRAINING);
            mFilterDialog.setOptionsArrayResId(R.array.filter_shadow_training_options);
            mFilterDialog.setSingleSelection(false);
            // Starts from the current choices, so cancelling keeps both the dialog state and
            // mFilterOptions unchanged.
            mFilterDialog.setSelectedOptions(mFilterOptions);
            // Not cancelable, so the dialog can only close through OK or Cancel, both of which
            // lead to the detach check.
            mFilterDialog.setCancelable(false);
            mFilterDialog.setPositiveButton(R.string.WM_DIALOG_BUTTON_OK,
                    getFilterDialogListener(mFilterDialog));
            mFilterDialog.setNeutralButton(R.string.WM_DIALOG_BUTTON_CANCEL,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
            // On detach, the dialog opens again if OK left every option off.
            mFilterDialog.setOnDetachListener(getOnDialogDetachListener());
            mFilterDialog.show(getActivity().getFragmentManager(),
                    DIALOG_FILTER_TRAININGS);
        }
    }

    /**
     * Creates the listener applying the options selected in the Filter Dialog.
     *
     * @param dialog the filter dialog
     * @return the corresponding DialogListener
     */
    private DialogInterface.OnClickListener getFilterDialogListener(final ChoiceDialogFragment dialog) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // Copies each choice in place so mFilterOptions keeps its two-slot array, which
                // the phrase and filter code index directly.
                boolean[] choices = dialog.getSelectedOptions();
                for (int i = 0; i < choices.length; i++) {
                    mFilterOptions[i] = choices[i];
                }
                //Filtering
                doFilter();

                // Runs after doFilter because doFilter also writes the heading when both options
                // are on, and this call sets the final wording.
                changeChoosePhraseParameter();

                //Adapter Notify
                mGhostListAdapter = new GhostListAdapter(mFilteredList, getActivity(), mOnGhostCardClickInterface);
                mGhostTrainingList.setAdapter(mGhostListAdapter);
                mGhostListAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Set the {@link #mFilteredList} according to the Filter Dialog parameters.
     */
    private void doFilter() {

        Resources res = ApplicationData.getAppContext().getResources();

        // The count of enabled options picks the branch: none keeps the previous list and only
        // shows an error, one keeps a single kind, and two keeps everything.
        int optionsSelected = 0;
        for (boolean filterOption : mFilterOptions) {
            if (filterOption) {
                optionsSelected++;
            }
        }
        switch (optionsSelected) {
            case 0:
                setsMessageErrorToast(UIUtils.showToast(ApplicationData.getAppContext()
                        .getString(R.string.WM_TOAST_DIALOG_FILTER_HISTORY_ERROR),
                        sMessageErrorToast, true, Toast.LENGTH_SHORT));
                break;
            case 1:
                // With {true, false} only option 0 (indoor) is on, so filterTrainings(false) keeps
                // the trainings that are not tracked; with {false, true} it keeps the tracked
                // ones.
                mFilteredList = filterTrainings(!mFilterOptions[0]);
                break;
            case 2:
                mChoosePhrase.setText(MessageFormat.format(
                        res.getString(R.string.WM_SHADOW_CHOOSE_TRAINING_PHRASE), ""));
                // The filtered list is the full list itself and not a copy, so both fields point
                // at the same list.
                mFilteredList = mTrainings;
                break;
            default:
                mChoosePhrase.setText(MessageFormat.format(
                        res.getString(R.string.WM_SHADOW_CHOOSE_TRAINING_PHRASE), ""));
                mFilteredList = mTrainings;
                break;
        }
    }

    /**
     * Static setter for the shared toast, so the next error replaces the one still on screen.
     */
    private static void setsMessageErrorToast(Toast sMessageErrorToast) {
        GhostTrainingList.sMessageErrorToast = sMessageErrorToast;
    }

    /**
     * Create a Detach Listener for the Filter Dialog.
     * The Listener shows the Filter Dialog again when no filter option is selected.
     *
     * @return A Dialog Listener.
     */
    private BasicDialogFragment.DetachListener getOnDialogDetachListener() {
        return new BasicDialogFragment.DetachListener() {
            @Override
            public void onDialogDetach(int dialogTitleId) {

                // The listener can fire while the fragment is being torn down, and showing a
                // dialog then would fail.
                if (isAdded()) {
                    // Handle the case that the FilterDialog is detached
                    // and no filterOptions are selected in the displayed
                    // dialog fragment.

                    boolean displayDialogAgain = true;

                    // Any single selected option is enough to let the dialog close for good.
                    for (boolean option : mFilterOptions) {
                        if (option) {
                            displayDialogAgain = false;
                        }
                    }
                    if (displayDialogAgain) {
                        showFilterDialog();
                    }
                }
            }
        };
    }

    /**
     * Change the "choose training" phrase regarding the selected filter options.
     */
    private void changeChoosePhraseParameter() {
        if (isAdded()) {
            Resources res = getResources();
            // Both on or both off show the generic heading. Exactly one on inserts that kind's
            // label: indoor for option 0, tracked for option 1.
            if ((mFilterOptions[0] == false && mFilterOptions[1] == false)
                    || (mFilterOptions[0] && mFilterOptions[1])) {
                mChoosePhrase.setText(MessageFormat.format(
                        res.getString(R.string.WM_SHADOW_CHOOSE_TRAINING_PHRASE), ""));
            } else {
                mChoosePhrase.setText(MessageFormat.format(
                        res.getString(R.string.WM_SHADOW_CHOOSE_TRAINING_PHRASE),
                        mFilterOptions[0] ?
                                res.getString(R.string.WM_FILTER_LABEL_SHADOW_TRAINING_INDOOR)
                                : res.getString(R.string.WM_FILTER_LABEL_SHADOW_TRAINING_TRACKED)));
            }
        }
    }

    private void showOptionsMenuDialog() {
        // Nothing is shown if a dialog with this tag is already open.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_OPTIONS_MENU)) {
            final MultipleActionDialog dialog = new MultipleActionDialog();
            SharedPreferencesHelper prefs = ApplicationData.getPreferences();
            long defaultShadowId = prefs.getDefaultShadowIDForWatch();
            // The action list depends on whether the chosen training is already the watch default:
            // add when it is not, remove when it is.
            if (defaultShadowId != mSelectedShadowId) {
                dialog.setArrayResId(R.array.shadow_actions_add_training_watch);
            } else {
                dialog.setArrayResId(R.array.shadow_actions_remove_training_watch);
            }
            dialog.setListener(getOptionsMenuDialogDialogListener());
            dialog.show(getActivity().getFragmentManager(), DIALOG_OPTIONS_MENU);
        }
    }

    private DialogInterface.OnClickListener getOptionsMenuDialogDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case OPTION_WATCH:
                        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                        // This toggles the watch default: the same id clears it to -1 at once, and
                        // a different id goes through conversion first, because the watch needs a
                        // program.
                        if (mSelectedShadowId == prefs.getDefaultShadowIDForWatch()) {
                            prefs.setDefaultShadowForWatch(-1);
                            mGhostListAdapter.notifyDataSetChanged();
                        } else {
                            runTrainingToProgramTaskForWatch(mSelectedShadowId);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    //For Broadcasts
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read once for the second test; the first test compares on the
            // constant's side.
            String action = intent.getAction();

            if ((INTENT_SHADOW_TRAINING_QUERY).equals(intent.getAction())) {
                // A query only reloads while a search view exists, so one arriving before the menu
                // is built is dropped.
                if (mSearchView != null) {

                    // Echoes the query into the search view without submitting it again, which
                    // would send the same broadcast and loop.
                    mSearchView.setQuery(intent.getStringExtra(EXTRA_QUERY), false);
                    loadTrainings(intent.getStringExtra(EXTRA_QUERY));
                }
            } else if (action.equals("smartwatch_connection_state")) {
                if (mGhostListAdapter != null) {
                    mGhostListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * The adapter reports positions in whatever list it shows, so both callbacks look the position
     * up in mFilteredList first, matching the adapter built from it.
     */
    private GhostListAdapter.OnGhostCardClickInterface mOnGhostCardClickInterface = new GhostListAdapter.OnGhostCardClickInterface() {
        @Override
        public synchronized void onCardClick(int pos) {

            if (mFilteredList != null) {
                // mFilteredList is null only before the first filter has run.
                mSelectedTraining = mFilteredList.get(pos);
            } else if (mTrainings != null) {
                mSelectedTraining = mTrainings.get(pos);
            }
            if (mSelectedTraining != null) {
                if (!isGhostTrainingStarted) {
                    isGhostTrainingStarted = true;

                    // The list is hidden and the progress shown until the run starts, or until a
                    // failed conversion brings the list back.
                    mProgress.setVisibility(View.VISIBLE);
                    mGhostTrainingList.setVisibility(View.GONE);

                    // A training that already has a program starts at once with the program taken
                    // from mPrograms, which loadTrainings filled with the program of every kept
                    // training.
                    if (mSelectedTraining.getProgramId() != -1) {
                        Program programId = new Program();
                        programId.setId(mSelectedTraining.getProgramId());
                        startGhostTraining(mPrograms.get(mPrograms.indexOf(programId)), mSelectedTraining);
                    } else {
                        //Training has no assignment id. The Training must be converted into a Program.
                        runTrainingToProgramTask(mSelectedTraining.getTrainingId());
                    }
                }
            }
        }

        @Override
        public synchronized void onOptionsCardClick(int pos) {
            // The position is only a fallback id for when neither list exists; otherwise the id of
            // the training at that position replaces it.
            mSelectedShadowId = pos;
            if (mFilteredList != null) {
                mSelectedShadowId = mFilteredList.get(pos).getTrainingId();
            } else if (mTrainings != null) {
                mSelectedShadowId = mTrainings.get(pos).getTrainingId();
            }
            // The dialog reads mSelectedShadowId to choose between its add and remove actions, so
            // the id is set before it is shown.
            showOptionsMenuDialog();
        }
    };

    /**
     * **** End of Dialogs and Dialogs helper Methods ********
     */

    @Override
    public Fragment onBackPressed() {
        // Back always leads to the same fragment, created together with this screen.
        return mFragmentToReturn;
    }

    private void registerForBroadcasts() {
        IntentFilter itFilter = new IntentFilter();
        // Registered in onResume and removed in onPause, so updates only arrive while the screen
        // is in front.
        itFilter.addAction("smartwatch_connection_state");
        itFilter.addAction(INTENT_SHADOW_TRAINING_QUERY);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, itFilter);
    }
}
