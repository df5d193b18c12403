/*
 * Shows the saved trainings in a swipeable gallery and, for the selected one, fills a lap list, a
 * speed or heart-rate chart, a details tab and a goal progress bar. onCreate asks other screens to
 * close, applies the theme, builds the views, and starts a background load of every training plus
 * the programs they reference; onPostExecute installs the adapters and restores the last selected
 * index from shared preferences. Each selection goes through mTrainingSelectedListener, which
 * either fills the views or starts a TrainingLoaderTask whose callback re-runs the selection. A
 * broadcast receiver reacts to unit changes, finish requests and edited trainings, and deletion
 * runs on a worker thread that posts its result back through mHandler.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.persistence.TrainingProgramsData;
import com.velnenor.androidapp.walkmate.publish.ShareDialogFragment;
import com.velnenor.androidapp.walkmate.utils.BiDiActivity;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.components.TrainingProgressBar;
import com.velnenor.androidapp.walkmate.view.settings.SettingsActivity;
import com.velnenor.androidapp.walkmate.view.training.DetailsTab;
import com.velnenor.androidapp.walkmate.view.training.TrainingChart;
import com.velnenor.androidapp.walkmate.view.training.editor.TrainingEditor;

import java.util.ArrayList;
import java.util.HashMap;

public class TrainingHistoryActivity extends BiDiActivity {

    /**
     * The only dialog id that onCreateDialog builds itself; any other id is passed to the
     * superclass.
     */
    private static final int DIALOG_DELETE_TRAINING = 4;

    public static final int DIALOG_EDIT_TRAINING = 3;

    /**
     * Identifier of a dialog for inserting training data.
     */
    public static final int DIALOG_INSERT_TRAINING = 1;

    /**
     * Identifier of a dialog for renaming training data.
     */
    public static final int DIALOG_RENAME_TRAINING = 2;

    /**
     * Menu ids are matched in onOptionsItemSelected and are distinct from the menu order values:
     * share has id 4 but order 5, and settings has id 5 but order 4.
     */
    private static final int MENU_INSERT_TRAINING = 1;

    private static final int MENU_EDIT_TRAINING = 2;

    private static final int MENU_DELETE_TRAINING = 3;

    private static final int MENU_SHARE = 4;

    private static final int MENU_SETTINGS = 5;

    /**
     * Can be null, as the code checks before use; the lap list is resized to fit its rows and the
     * scroll position restored only when this scroll view exists.
     */
    private ScrollView mScrollParent;

    private Gallery mTrainingGallery;

    private ListView mLapList;

    private LapListAdapter mListAdapter;

    private TrainingChart mChart;

    private DetailsTab mDetailsTab;

    private TrainingProgressBar mGoalProgressBar;

    private TextView mTrainingTime;

    private TextView mTvGoalCompletion;

    private TextView mTvTrainingCompletionLabel;

    private TextView mTvTrainingDate;

    private RelativeLayout mProgressBarHolder;

    /**
     * Starts at 0, is overwritten from preferences in the background load, and changes when an
     * OPTIONS_CHANGED broadcast carries a different unit; it is passed to the chart and to every
     * CalculateData string.
     */
    private int mDistanceUnit = 0;

    /**
     * Cached from the selected training so the speed string in chart mode 0 can be built from it.
     */
    private float mAverageSpeed = 0.0f;

    /**
     * Null before the first selection and after the empty-history reset; shareTraining catches the
     * NullPointerException that results, while the chart listener reads it without a check.
     */
    private Training mCurrentTraining = null;

    private SharedPreferencesHelper mSharedPrefs;

    /**
     * Created with the activity, so posted runnables run on the thread that created the activity;
     * used to return from the delete thread and to defer re-showing the lap list.
     */
    private Handler mHandler = new Handler();

    /**
     * Kept so onBackPressed can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, ArrayList<Training>> mLoadTrainingsTask;

    /**
     * Full-screen overlay with a spinner, added on top of the layout in initialize; it is made
     * visible while a training's details load and hidden when a loaded training is shown.
     */
    private LinearLayout mLoadingFrame;

    private TrainingGalleryAdapter mGalleryAdapter;

    /**
     * Maps a program id to the result of TrainingProgramsData.select, filled during the background
     * load; a missing or null entry makes the selection path hide the goal progress bar and its
     * label.
     */
    private HashMap<Long, TrainingProgram> mTrainingPrograms;

    /**
     * Watermark behind the chart; shown only for trainings that have heart-beat values, and its
     * image follows the chart's data type.
     */
    private ImageView mChartBackground;

    /**
     * A broadcast receiver that handles settings changes, finish requests and edited trainings.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED".equals(action)) {
                // Defaults to the current unit, so a broadcast without the extra counts as no
                // change and nothing is redrawn.
                int newUnit = intent.getIntExtra("distance_unit", mDistanceUnit);
                if (newUnit != mDistanceUnit) {
                    // extract distance unit and refresh chart
                    mDistanceUnit = newUnit;
                    mChart.setDistanceUnit(mDistanceUnit);
                    // Re-runs the selection so every distance and speed string is rebuilt in the
                    // new unit; skipped while the load is still running (adapter null) or when
                    // nothing is selected (negative position).
                    int pos = mTrainingGallery.getSelectedItemPosition();
                    if (mGalleryAdapter != null && pos >= 0) {
                        mTrainingSelectedListener.onTrainingSelected(pos);
                    }
                }
            } else if ("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST".equals(action)) {
                Bundle extras = intent.getExtras();
                ArrayList<String> activityNames = extras
                        .getStringArrayList("activities_names_array");
                // The list comes from cleanUpStack in another instance; this screen finishes only
                // when its own class name is listed, and its own cleanUpStack leaves it out.
                if (activityNames.contains(TrainingHistoryActivity.class.getName())) {
                    finish();
                }
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_EDITED".equals(action)) {
                Training training = (Training) intent.getExtras().getSerializable(
                        "restore_training");
                // Read before the adapter changes so an edited training keeps its place; a newly
                // added one is selected at the end, e.g. with 6 items after the add, index 5.
                int selection = mTrainingGallery.getSelectedItemPosition();
                boolean isNewItem = mGalleryAdapter.replaceOrAddItem(training);
                mGalleryAdapter.notifyDataSetChanged();
                if (isNewItem) {
                    mTrainingGallery.setSelection(mTrainingGallery.getCount() - 1);
                } else {
                    mTrainingGallery.setSelection(selection);
                }
            }

        }
    };

    /**
     * A listener that reacts on the training selection event.
     */
    private TrainingGalleryAdapter.OnTrainingSelectedListener mTrainingSelectedListener =
            new TrainingGalleryAdapter.OnTrainingSelectedListener() {

                @Override
                public void onTrainingSelected(int position) {
                    Context context = getApplicationContext();
                    if (position == Integer.MIN_VALUE) {
                        mListAdapter.clear();
                        mTrainingTime.setText("--:--:--");
                        mTvTrainingDate.setText("0000-00-00");
                        mTvGoalCompletion.setText("0%");
                        mChart.resetMarks();
                        mChart.postInvalidate();
                        mGoalProgressBar.setVisibility(View.INVISIBLE);
                        mTvGoalCompletion.setVisibility(View.INVISIBLE);
                        mCurrentTraining = null;
                        // Zero amounts with the current unit so the details tab shows formatted
                        // placeholders instead of stale values from the previous training.
                        String sCalories = CalculateData.getCaloriesBurnedString(0.0f, null, false);
                        String sSpeed = CalculateData.getSpeed(context, 0.0f, mDistanceUnit);
                        String sDistance = CalculateData.getDistancePerUnit(0.0f, mDistanceUnit,
                                false);
                        mProgressBarHolder.setVisibility(View.GONE);
                        mChart.setChartMode(0);
                        mDetailsTab.updateTab(sSpeed, sDistance, sCalories);
                        if (mScrollParent != null) {
                            LayoutUtils.setListViewHeightBasedOnChildren(mLapList);
                        }
                    } else {
                        // The adapter also records the position so it knows which item is current.
                        mCurrentTraining = (Training) mGalleryAdapter.getItem(position);
                        mGalleryAdapter.setPosition(position);
                        // Trainings from the list load hold only summary data; the full data is
                        // fetched on a serial executor, so several requests run one after another,
                        // and this method returns with the overlay shown until onTrainingLoaded
                        // calls it again.
                        if (!mCurrentTraining.isDataLoaded()) {
                            TrainingLoaderTask task = new TrainingLoaderTask(position,
                                    mCurrentTraining.getTrainingId(), mTrainingLoadedListener);
                            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            mLoadingFrame.setVisibility(View.VISIBLE);
                            return;
                        }
                        mLoadingFrame.setVisibility(View.GONE);
                        mListAdapter.clear();
                        mListAdapter.addAll(mCurrentTraining.getTrainingLaps());
                        mListAdapter.notifyDataSetChanged();

                        mTrainingTime.setText(DateTimeUtils.formatChronometerTime(mCurrentTraining
                                .getTrainingDuration()));
                        mTvTrainingDate.setText(DateTimeUtils.getFormattedDateString(
                                TrainingHistoryActivity.this,
                                mCurrentTraining.getTrainingDate()));
                        mChart.setTabWidth(mDetailsTab.getTabPadding());
                        // Completion is truncated, not rounded: 87.9 becomes 87%.
                        int completion = (int) mCurrentTraining.getGoalCompletion();
                        mTvGoalCompletion.setText(completion + "%");

                        // A training with no known program has no intervals to draw, so the bar
                        // and label are hidden.
                        TrainingProgram trainingProg = mTrainingPrograms
                                .get(mCurrentTraining.getProgramId());
                        if (trainingProg != null) {
                            mGoalProgressBar.setIntervals(trainingProg.getIntervals());
                            mGoalProgressBar.setProgress(completion);
                            mProgressBarHolder.setVisibility(View.VISIBLE);
                            mTvTrainingCompletionLabel.setVisibility(View.VISIBLE);
                        } else {
                            mProgressBarHolder.setVisibility(View.GONE);
                            mTvTrainingCompletionLabel.setVisibility(View.GONE);
                        }

                        mChart.resetMarks();
                        mChart.addSpeedMarks(mCurrentTraining.getInstantSpeedValues());
                        mAverageSpeed = mCurrentTraining.getAverageSpeed();
                        mChart.postInvalidate();
                        // Without heart-beat values the chart is forced back to mode 0 (speed), so
                        // a mode chosen on an earlier training cannot leave heart-rate data
                        // showing for this one.
                        if (mCurrentTraining.getHeartBeatValues().size() > 0) {
                            mChart.addHearbeatMarks(mCurrentTraining.getHeartBeatValues());
                            mChartBackground.setVisibility(View.VISIBLE);
                            mChart.setShowHeartbeats(true);
                        } else {
                            mChart.setChartMode(0);
                            mChart.setShowHeartbeats(false);
                            mChartBackground.setVisibility(View.INVISIBLE);
                        }
                        // Read after the chart mode may have been reset above; mode 0 fills the
                        // tab with speed, distance and calories, any other mode with maximum and
                        // minimum heart rate.
                        int mode = mChart.getChartMode();
                        mDetailsTab.setDisplayedInfo(getApplicationContext(),
                                mode, 1);
                        // Built from the total distance with no second argument, in both chart
                        // modes, although only the mode-0 branch uses it.
                        String sCalories = CalculateData
                                .getCaloriesBurnedString(
                                        mCurrentTraining.getTotalDistance(), null, false);
                        if (mode == 0) {
                            String sSpeed = CalculateData.getSpeed(context, mAverageSpeed,
                                    mDistanceUnit);
                            String sDistance = CalculateData.getDistancePerUnit(
                                    mCurrentTraining
                                            .getTotalDistance()
                                    , mDistanceUnit, false);
                            mDetailsTab
                                    .updateTab(sSpeed, sDistance, sCalories);
                        } else {
                            mDetailsTab.updateTab(mCurrentTraining.getMaximumHeartRate(),
                                    mCurrentTraining.getMinimumHeartRate());
                        }
                        mChart.setLaps(mCurrentTraining.getTrainingLaps());
                        mChart.postInvalidate();

                        if (mScrollParent != null) {
                            // The scroll offset is saved before the list is hidden and resized,
                            // because the resize can move the scroll view; the posted runnable
                            // runs after the current main-thread work, then shows the list again
                            // and scrolls back to the saved offset.
                            final int currentScrollY = mScrollParent.getScrollY();
                            // hide the list while it is resized to prevent flickering
                            mLapList.setVisibility(View.GONE);
                            LayoutUtils.setListViewHeightBasedOnChildren(mLapList);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLapList.setVisibility(View.VISIBLE);
                                    mScrollParent.smoothScrollTo(0, currentScrollY);
                                }
                            });
                        }

                    }
                }
            };

    /**
     * Listener that manages chart events.
     */
    private TrainingChart.ChartModeChangedListener mChartModeChangedListener = new TrainingChart.ChartModeChangedListener() {
        @Override
        public void onDisplayDataChanged(int dataType) {
            mDetailsTab.setDisplayedInfo(TrainingHistoryActivity.this, dataType,
                    1);
            if (dataType == 0) {
                mChartBackground.setImageResource(R.drawable.graph_watermark_speed);
            } else {
                mChartBackground.setImageResource(R.drawable.graph_watermark_heartbeat);
            }
            if (dataType == 0) {
                Context context = getApplicationContext();
                String sCalories = CalculateData
                        .getCaloriesBurnedString(
                                mCurrentTraining.getTotalDistance(), null, false);
                String sSpeed = CalculateData.getSpeed(context,
                        mCurrentTraining.getAverageSpeed(),
                        mDistanceUnit);
                String sDistance = CalculateData.getDistancePerUnit(mCurrentTraining
                        .getTotalDistance(), mDistanceUnit, true);
                mDetailsTab
                        .updateTab(sSpeed, sDistance, sCalories);
            } else {
                mDetailsTab.updateTab(mCurrentTraining.getMaximumHeartRate(),
                        mCurrentTraining.getMinimumHeartRate());
            }
        }
    };

    /**
     * A listener used to support the dynamic training loading functionality
     */
    private TrainingLoaderTask.TrainingLoadedListener mTrainingLoadedListener = new TrainingLoaderTask.TrainingLoadedListener() {
        @Override
        public void onTrainingLoaded(Training training, int position) {
            mGalleryAdapter.replaceItem(training, position);
            if (position == mTrainingGallery.getSelectedItemPosition()) {
                mTrainingSelectedListener.onTrainingSelected(position);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // make sure we're starting in a good stack state
        cleanUpStack();
        setTheme(ThemeUtils.getDefaultTheme(getApplicationContext()));
        prepareActionBar();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.training_history);

        initialize();

        // listen for settings changes, finish requests and edited trainings
        registerForBroadcasts();

    }

    /**
     * Asks the settings and training editor activities to finish, so that the
     * stack is clear of them.
     */
    private void cleanUpStack() {

        ArrayList<String> activitiesArray = new ArrayList<String>();
        activitiesArray.add(SettingsActivity.class.getName());
        activitiesArray.add(TrainingEditor.class.getName());

        Bundle b = new Bundle();
        b.putStringArrayList("activities_names_array", activitiesArray);
        Intent intent = new Intent("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST");
        intent.putExtras(b);

        sendBroadcast(intent);
    }

    /**
     * Register intent filter and broadcast receiver for event
     */
    private void registerForBroadcasts() {
        // The three actions match the three branches of mReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_EDITED");
        // Only this app sends these actions, so other apps may not reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Prepares the action bar, adds home button with up navigation capabilities
     */
    private void prepareActionBar() {
        // Can be null, in which case the title, logo and up navigation are not set up.
        final ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.WM_MENU_TRAINING_HISTORY));

            actionBar.setLogo(R.drawable.launcher);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.removeAllTabs();
        }
    }

    /**
     * Initialization of UI components and everything else.
     */
    private void initialize() {
        mSharedPrefs = ApplicationData.getPreferences();
        mTrainingPrograms = new HashMap<Long, TrainingProgram>();

        mLoadingFrame = new LinearLayout(this);
        // Alpha 128 of 255 is a half-transparent black layer; addContentView places the overlay
        // above the inflated layout, filling the screen.
        mLoadingFrame.setBackgroundColor(Color.argb(128, 0, 0, 0));
        mLoadingFrame.setGravity(Gravity.CENTER);
        ProgressBar loadingBar = new ProgressBar(this);
        loadingBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLoadingFrame.addView(loadingBar);
        addContentView(mLoadingFrame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mScrollParent = (ScrollView) findViewById(R.id.scrollview);
        ImageView trainingDivider = (ImageView) findViewById(R.id.training_divider);
        trainingDivider.setBackgroundColor(ThemeUtils.getAccentColor(this));
        mTrainingGallery = (Gallery) findViewById(R.id.training_history_gallery);
        mTrainingTime = (TextView) findViewById(R.id.training_history_tv_totaltime);
        mTrainingTime.setTextColor(ThemeUtils.getAccentColor(this));
        mDetailsTab = new DetailsTab((LinearLayout) findViewById(R.id.training_history_details_tab));
        // When the tab is retracted the chart keeps only 16% of the tab's width clear, e.g. 300 px
        // gives 48 px; when extended it keeps the full width.
        DetailsTab.OnTabMovedListener tabListener = new DetailsTab.OnTabMovedListener() {
            @Override
            public void onTabPositionChanged(boolean isRetracted) {
                if (!isRetracted) {
                    mChart.setTabWidth(mDetailsTab.getTab().getWidth());
                    mChart.setTabIsRetracted(false);
                } else {
                    mChart.setTabWidth((int) (mDetailsTab.getTab().getWidth() *
                            0.16f));
                    mChart.setTabIsRetracted(true);
                }
            }
        };

        mTvTrainingCompletionLabel = (TextView) findViewById(R.id.label_training_completion);
        mProgressBarHolder = (RelativeLayout) findViewById(R.id.progress_bar_holder);
        mTvTrainingDate = (TextView) findViewById(R.id.textView_date);

        mDetailsTab.setTabListener(tabListener);
        mTvGoalCompletion = (TextView) findViewById(R.id.training_history_tv_progress);
        mGoalProgressBar = (TrainingProgressBar) findViewById(R.id.training_history_goalprogress);
        mChart = (TrainingChart) findViewById(R.id.training_history_speedchart);
        mChart.setCanNavigate(true);
        mChart.setShowTimeMarks(true);
        mChart.setChartModeChangedListener(mChartModeChangedListener);

        // save views
        mChartBackground = (ImageView) findViewById(R.id.chart_background);
        mLapList = (ListView) findViewById(R.id.training_history_lv_laps);
        MarketHelper.setAutoDirectionality(mLapList);
        loadTrainings();
    }

    @Override
    public void onBackPressed() {
        mSharedPrefs.setSelectedTrainingIndex(mTrainingGallery.getSelectedItemPosition());
        mLoadTrainingsTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerForBroadcasts in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Load trainings into the memory
     */
    private void loadTrainings() {

        mLoadTrainingsTask = new AsyncTask<Void, Void, ArrayList<Training>>() {
            @Override
            protected ArrayList<Training> doInBackground(Void... params) {

                mDistanceUnit = mSharedPrefs.getDistanceUnit();
                ArrayList<Training> trainings = TrainingData.loadTrainings(
                        "ASC", true);

                for (Training t : trainings) {
                    long programId = t.getProgramId();
                    // containsKey makes each program id cost one query however many trainings
                    // share it, even when select returns null.
                    if (!mTrainingPrograms.containsKey(programId)) {
                        mTrainingPrograms.put(programId, TrainingProgramsData
                                .select(programId));
                    }
                }

                return trainings;
            }

            @Override
            protected void onPostExecute(ArrayList<Training> result) {
                // The gallery adapter is also the gallery's item-selected listener and forwards
                // selections to mTrainingSelectedListener.
                mGalleryAdapter = new TrainingGalleryAdapter(result);
                mGalleryAdapter.setTrainingSelectedListener(mTrainingSelectedListener);
                mTrainingGallery.setOnItemSelectedListener(mGalleryAdapter);
                mTrainingGallery.setAdapter(mGalleryAdapter);
                mGalleryAdapter.updateLabel();
                mChart.setDistanceUnit(mDistanceUnit);

                MarketHelper.setAutoDirectionality(mLapList);
                // The lap adapter exists only from here on, so the selection listener cannot run
                // before loading ends.
                mListAdapter = new LapListAdapter(TrainingHistoryActivity.this,
                        android.R.layout.simple_selectable_list_item);
                mLapList.setAdapter(mListAdapter);

                // An empty history resets every view through the Integer.MIN_VALUE path.
                if (result.size() == 0) {
                    mTrainingSelectedListener.onTrainingSelected(Integer.MIN_VALUE);
                }

                // The saved index is clamped to the last item: a saved 7 with 5 trainings becomes
                // 4; with no trainings it becomes -1.
                int lastSelection = mSharedPrefs.getSelectedTrainingIndex();
                // just in case something goes wrong and the selected index exceeds the gallery's
                // count
                if (lastSelection >= mGalleryAdapter.getCount()) {
                    lastSelection = mGalleryAdapter.getCount() - 1;
                }
                mTrainingGallery.setSelection(lastSelection, true);
            }
        };

        mLoadTrainingsTask.execute();
    }

    /**
     * Delete currently selected training
     */
    private synchronized void deleteCurrentTraining() {
        final int position = mTrainingGallery.getSelectedItemPosition();
        final Training t = (Training) mTrainingGallery.getSelectedItem();

        if (t != null) {
            synchronized (t) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Deleting and checking for remaining trainings run off the main thread;
                        // the outcome is posted back because only the main thread may touch the
                        // views.
                        TrainingData.deleteTraining(t.getTrainingId());
                        final boolean trainingsAvailable = TrainingData.isTrainingHistoryAvailable();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With no trainings left the empty-history screen replaces this
                                // one; otherwise only the deleted item leaves the gallery.
                                if (!trainingsAvailable) {
                                    startActivity(new Intent(getApplicationContext(),
                                            ActivityEmpty.class));
                                    finish();
                                } else {
                                    mGalleryAdapter.removeItem(position);
                                }

                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, MENU_INSERT_TRAINING, 1,
                getString(R.string.WM_TITLE_INSERT_TRAINING));
        menu.add(Menu.NONE, MENU_EDIT_TRAINING, 2,
                getString(R.string.WM_MENU_EDIT_TRAINING));
        menu.add(Menu.NONE, MENU_DELETE_TRAINING, 3,
                getString(R.string.WM_MENU_DELETE_TRAINING));
        menu.add(Menu.NONE, MENU_SETTINGS, 4,
                getString(R.string.WM_MENU_SETTINGS));
        menu.add(Menu.NONE, MENU_SHARE, 5, getString(R.string.WM_TOAST_SHARE))
                .setIcon(android.R.drawable.ic_menu_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_INSERT_TRAINING:
                // REORDER_TO_FRONT brings an existing editor instance forward instead of stacking
                // a new one.
                Intent intent = new Intent(getApplicationContext(), TrainingEditor.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case MENU_EDIT_TRAINING:
                if (mTrainingGallery != null && mTrainingGallery.getCount() > 0) {
                    Training t = (Training) mTrainingGallery.getSelectedItem();
                    // Only a fully loaded training is handed to the editor, as a Serializable
                    // extra under "training"; otherwise the method returns false without calling
                    // the superclass.
                    if (t.isDataLoaded()) {
                        intent = new Intent(getApplicationContext(), TrainingEditor.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("training", (java.io.Serializable) t);
                        startActivity(intent);
                    } else {
                        //Validation, do nothing, once it's fully loaded we won't get here
                        return false;
                    }

                }
                break;
            case MENU_DELETE_TRAINING:
                if (mTrainingGallery != null && mTrainingGallery.getCount() > 0) {
                    // The confirmation is a managed dialog built in onCreateDialog; the deletion
                    // itself starts from its Yes button.
                    showDialog(DIALOG_DELETE_TRAINING);
                }
                break;
            case MENU_SHARE:
                shareTraining();
                break;
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            // The home button acts as up navigation because prepareActionBar enabled it.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // Every handled case except an unloaded edit still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == DIALOG_DELETE_TRAINING) {
            return getDeleteTrainingDialog();
        }
        return super.onCreateDialog(id, args);
    }

    private void shareTraining() {
        // Duration, calories and total distance of the selected training are passed to the share
        // dialog; when mCurrentTraining is null the exception is caught and no dialog appears.
        if (mTrainingGallery != null && mTrainingGallery.getCount() > 0) {
            try {
                float time = mCurrentTraining.getTrainingDuration();
                float kcals = mCurrentTraining.getCaloriesBurned();
                DialogFragment shareFrag = ShareDialogFragment.getTrainingShareDialog(
                        getFragmentManager(), time, mCurrentTraining.getTotalDistance(), kcals);
                shareFrag.show(getFragmentManager(), "dialog_share");
            } catch (NullPointerException e) {
                //There is only a certain time where this object is not available.
                //Just capture the exception to avoid a crash
            }

        }
    }

    /**
     * Creates and returns the dialog to delete the current training entry
     */
    private Dialog getDeleteTrainingDialog() {
        // Yes starts deleteCurrentTraining; No has no listener, so it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(
                getString(R.string.WM_DIALOG_TITLE_DELETE_TRAINING));
        builder.setMessage(getString(R.string.WM_TILE_DELETE_TRAINING));
        builder.setPositiveButton(getString(R.string.WM_BUTTON_YES),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrentTraining();
                    }
                });
        builder.setNegativeButton(getString(R.string.WM_BUTTON_NO), null);
        return builder.create();
    }

}
