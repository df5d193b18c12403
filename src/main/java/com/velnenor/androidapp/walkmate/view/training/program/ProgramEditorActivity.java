/*
 * Lets the user create a training program or edit one passed in the launch intent: a name plus an
 * ordered list of intervals, each with a level (0, 1 or 2, one per button) and either a distance
 * target (type 0) or a time target. The intervals live in two views kept in step, the list adapter
 * (newest shown first) and the chart, and the totals are recomputed from the adapter. A
 * NumberPickerDialog reports new or edited intervals through a listener. Fields mirror its
 * in-progress values so onSaveInstanceState, onRestoreInstanceState and onResume can rebuild it
 * after recreation. Saving and deleting run on AsyncTasks that write through TrainingProgramsData,
 * broadcast the outcome, then finish.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.ProgramObj;
import com.velnenor.androidapp.walkmate.model.TrainingInterval;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.persistence.TrainingProgramsData;
import com.velnenor.androidapp.walkmate.utils.BiDiActivity;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.dialog.DialogHelper;
import com.velnenor.androidapp.walkmate.view.settings.SettingsItemClickListener;
import com.velnenor.androidapp.walkmate.view.training.editor.TrainingDataItemView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Program editor activity. It consists in;
 *  1. Program name edit text.
 *  2. Buttons: Light, Moderate and Intense. These ones add a row in the list below.
 *  3. Chart: graphic that shows the result of add a new row in the list below.
 *  4. List of the actual interval created. It can be edit or deleted in a popup dialog list.
 */
public class ProgramEditorActivity extends BiDiActivity {

    /**
     * Keys of the Bundles handed from showDialog to onCreateDialog. ARGS_EDITING and EXTRA_EDITING
     * share a value but are used in different bundles, so they do not collide.
     */
    private static final String ARGS_TRAINING = "training";
    private static final String ARGS_EDITING = "editing";
    private static final String ARGS_INDEX = "index";
    private static final String ARGS_RELOAD = "reloading";
    /**
     * Used as the launch-extra key for the program, the saved-state key for its ProgramObj
     * container and the broadcast extra carrying the saved program.
     */
    private static final String EXTRA_PROGRAM = "program";
    private static final String EXTRA_EDITING = "editing";
    private static final String EXTRA_PROGRAM_NAME = "program_name";
    private static final String EXTRA_INTERVALS_HAS_CHANGED = "intervals_has_changed";
    private static final String EXTRA_NAME_HAS_CHANGED = "name_has_changed";
    // Dialogs ID
    private static final int DIALOG_SET_PROGRAM_NAME = 0;
    /**
     * The ids are keys for Activity's managed dialogs. A dialog built for an id is reused until
     * removeDialog drops it, which is why callers remove before showing again with new arguments.
     */
    private static final int DIALOG_ALTER_GOAL_TYPE = 1;
    private static final int DIALOG_INSERT_GOAL_TYPE = 2;
    private static final int DIALOG_DELETE_INTERVAL = 3;
    // Menu action bar ID
    private static final int MENU_SAVE = 0;
    /**
     * Item ids for the options menu. They are compared in onMenuItemSelected together with
     * android.R.id.home.
     */
    private static final int MENU_DELETE = 1;
    /**
     * Saved-state keys for the picker and delete-confirmation state that onRestoreInstanceState
     * reads back.
     */
    private static final String EXTRA_DIALOG_EXIST = "dialog_exist";
    private static final String EXTRA_VALUE_DIALOG_DISTANCE = "dialog_value_distance";
    private static final String EXTRA_VALUE_DIALOG_TIME = "dialog_value_time";
    private static final String EXTRA_INTERVAL_CHANGE = "dialog_interval_change";
    private static final String EXTRA_VALUE_INTERVAL = "value_interval_index";
    private static final String EXTRA_LEVEL_INTERVAL = "value_level_interval";
    private static final String EXTRA_NEW_INTERVAL = "new_interval";
    private static final String EXTRA_INTERVAL_TIME = "interval_time";
    private static final String EXTRA_DELETE_DIALOG = "delete_dialog";
    private static final String EXTRA_TRAINING_INTERVAL_DELETE = "training_interval_delete";
    /**
     * Position of the program in the caller's list. It is sent back in the update and remove
     * broadcasts and stays -1 when creating.
     */
    private int mProgramIndexInList = -1;
    /**
     * True only when launched with a program. It selects update instead of insert, the edit title
     * and the Delete menu item.
     */
    private boolean mIsEditing = false;
    /**
     * When editing, the program as launched; its intervals stay unchanged until save because the
     * list and chart hold copies. It is null when creating until the save task builds one.
     */
    private TrainingProgram mProgram;
    /**
     * The current name. saveProgram refuses an empty name.
     */
    private String mProgramName = "";  
    private TrainingDataItemView mTrainingNameItem;
    private ListView mIntervalsList;
    private IntervalListAdapter mListAdapter;
    private TextView mTotalTraining;
    private ProgramIntervalsChart mChart;
    /**
     * Sums rebuilt by updateTotalTraining: distances of type 0 intervals and times of the others.
     */
    private float mTotalDistance = 0;
    private int mTotalTime = 0;
    /**
     * Preferred distance unit, read once in initialize and used only to format the total.
     */
    private int mDistanceUnit;
    /**
     * Together with mIntervalsHasChanged, this decides whether back or up asks to save before
     * leaving.
     */
    private boolean mNameHasChanged = false;
    private boolean mIntervalsHasChanged = false;
    /**
     * Created during construction, so it posts to that thread's looper. onCreate uses it to defer
     * the list reveal.
     */
    private Handler mHandler = new Handler();
    private ScrollView mScrollParent;
    private NumberFormat mNumberFormatter;
    private TextView mTvLightInterval;
    private TextView mTvModerateInterval;
    private TextView mTvIntenseInterval;
    /**
     * Three tones: index 0 tints the light button, 1 the moderate button and 2 the intense button.
     */
    private int[] mAccentColors;
    /**
     * The picker most recently built by onCreateDialog. Its current values are read back in
     * onSaveInstanceState.
     */
    private NumberPickerDialog mDialog;
    /**
     * Set when a picker is built and cleared when it reports a change or a cancel. While true, the
     * restore paths rebuild the picker.
     */
    private boolean isDialogExist;
    /**
     * Set at the end of onRestoreInstanceState and cleared in onSaveInstanceState. This keeps
     * onResume from rebuilding a picker that restore already showed.
     */
    private boolean onRestore;
    private boolean isInvertalChange;
    /**
     * Set once the picker reports a distance or time, so the restore paths know to carry those
     * values over.
     */
    private boolean isNewInterval;
    /**
     * Mirrors the picker's type: false for distance (type 0), true for time (type 1).
     */
    private boolean isIntervalTime;
    /**
     * True while the delete-interval confirmation is pending, so restore can show it again.
     */
    private boolean isDeleteDialog;
    /**
     * Display position of the interval being edited, or -1 when adding a new one.
     */
    private long mIndexInterval = -1;
    private int mLevelInterval;
    /**
     * The picker's last distance and time, saved and restored so a rebuilt picker reopens with
     * them.
     */
    private float mDistanceDialog;
    private long mTimeDialog;
    /**
     * On a rebuilt picker, trainingOld is the adapter item being edited and trainingNew holds the
     * restored values. When a change is reported with both set, the values are copied onto
     * trainingOld.
     */
    private TrainingInterval trainingOld;
    private TrainingInterval trainingNew;
    /**
     * Interval awaiting delete confirmation, saved so the confirmation can reappear after
     * recreation.
     */
    private TrainingInterval mTrainingIntervalDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before setContentView so the inflated layout picks it up.
        setTheme(ThemeUtils.getDefaultTheme(this));
        setContentView(R.layout.training_program_editor);
        
        super.onCreate(savedInstanceState);
        // Must run before the extras are handled, since it finds the adapter, chart and name item
        // that the edit branch fills.
        initialize();

        // The presence of a program extra is what switches the screen into edit mode.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mProgram = (TrainingProgram) extras.getSerializable(EXTRA_PROGRAM);
            if (mProgram != null) {
                // getInt yields 0 if the launch intent has no index extra.
                mProgramIndexInList = extras.getInt(ARGS_INDEX);
                // The list and chart share copies of the intervals, so edits leave the stored
                // content of mProgram untouched until it is saved.
                final TrainingProgram editable = copyProgram(mProgram);
                // Put intervals into the list:
                mListAdapter.addAll(editable.getIntervals());
                mListAdapter.notifyDataSetChanged();
                // Totals are read from the adapter, so it is filled first.
                updateTotalTraining();
                // Draw intervals over the chart:
                for (TrainingInterval i : editable.getIntervals()) {
                    // The chart receives the same interval objects as the adapter, so a change
                    // made to an adapter item in place is visible to both.
                    mChart.addInterval(i);
                }

                // Not every layout has the scroll view, so the list sizing and scroll restore are
                // skipped without one.
                if (mScrollParent != null) {
                    // Remember the scroll offset before the list grows to show all its rows.
                    final int currentScrollY = mScrollParent.getScrollY();
                    // To avoid auto scroll when rebuilding the list:
                    mIntervalsList.setVisibility(View.GONE);
                    // Sets the list height from its rows so the whole list fits inside the scroll
                    // view.
                    LayoutUtils.setListViewHeightBasedOnChildren(mIntervalsList);
                    // Posting defers the reveal until after the pending layout pass; the list is
                    // then shown and the view scrolls back to the saved offset.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIntervalsList.setVisibility(View.VISIBLE);
                            mScrollParent.smoothScrollTo(0, currentScrollY);
                        }
                    });
                }
                
                // The name comes from the launched program. The change flag starts false and is
                // set later by the text listener.
                mProgramName = mProgram.getName();
                mTrainingNameItem.setTrainingName(mProgramName);
                mTrainingNameItem.setItemDescription(mProgramName);
                this.mIsEditing = true;
            }
        }

        // Run last so the title reflects mIsEditing.
        prepareActionBar();
    }

    /**
     * Called when this activity is about to be destroyed by the system. We
     * store the current program container to avoid losing info about it
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Shares the activity lock with the save task, so the copy is not taken while
        // doInBackground is rewriting mProgram. Editing keeps the program's id and other fields;
        // creating starts from an empty program.
        final TrainingProgram program;
        synchronized (this) {
            program = mIsEditing ? copyProgram(mProgram) : new TrainingProgram();
        }
        // The saved intervals are the chart's current ones, so unsaved edits survive recreation.
        program.getIntervals().clear();
        program.addIntervals(mChart.getIntervals());
        // Wrapped in a ProgramObj; onRestoreInstanceState reads back element 0.
        final ProgramObj programContainer = new ProgramObj();
        programContainer.addProgram(program);
        // trainingNew is rebuilt from the saved fields on restore.
        trainingNew = null;

        // Captures what the picker shows now. When no picker exists yet, the previous values are
        // kept.
        try {
            mTimeDialog = mDialog.getSelectedTime();
            mDistanceDialog = mDialog.getSelectedDistance();
        } catch (NullPointerException e) {
        }
        outState.putSerializable(EXTRA_PROGRAM, programContainer);
        outState.putBoolean(EXTRA_EDITING, mIsEditing);
        outState.putString(EXTRA_PROGRAM_NAME, mProgramName);
        outState.putBoolean(EXTRA_NAME_HAS_CHANGED, mNameHasChanged);
        outState.putBoolean(EXTRA_INTERVALS_HAS_CHANGED, mIntervalsHasChanged);
        outState.putBoolean(EXTRA_DIALOG_EXIST, isDialogExist);
        outState.putFloat(EXTRA_VALUE_DIALOG_DISTANCE, mDistanceDialog);
        outState.putLong(EXTRA_VALUE_DIALOG_TIME, mTimeDialog);
        outState.putBoolean(EXTRA_INTERVAL_CHANGE, isInvertalChange);
        outState.putLong(EXTRA_VALUE_INTERVAL, mIndexInterval);
        outState.putInt(EXTRA_LEVEL_INTERVAL, mLevelInterval);
        outState.putBoolean(EXTRA_NEW_INTERVAL, isNewInterval);
        outState.putBoolean(EXTRA_INTERVAL_TIME, isIntervalTime);
        outState.putBoolean(EXTRA_DELETE_DIALOG, isDeleteDialog);
        outState.putSerializable(EXTRA_TRAINING_INTERVAL_DELETE, mTrainingIntervalDelete);
        // Drops the managed picker so the framework does not restore it by itself; it is rebuilt
        // from the saved fields instead.
        removeDialog(DIALOG_ALTER_GOAL_TYPE);

        // Lets a following onResume without a restore rebuild the picker.
        onRestore = false;
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onResume() {
        // Rebuild the interval dialog when it was open and the state was not restored:
        if (isDialogExist && !onRestore && isDialogExist) {
            // Rebuild the pending interval from the stored level and type: 0 is distance, 1 is
            // time.
            trainingNew = new TrainingInterval();
            trainingNew.setLevel(mLevelInterval);
            if (!isIntervalTime) {
                trainingNew.setType(0);
            } else {
                trainingNew.setType(1);
            }
            // For a new interval, only the value matching the chosen type is carried over, and
            // there is no adapter item to update.
            if (isNewInterval) {
                if (mTimeDialog != 0 && isIntervalTime) {
                    trainingNew.setTargetTime(mTimeDialog);
                }
                if (mDistanceDialog != 0 && !isIntervalTime) {
                    trainingNew.setTargetDistance(mDistanceDialog);
                }
                trainingOld = null;
            }
            // For an edit, the adapter item at the stored display position becomes trainingOld.
            // Restored picker values win; if both are 0, the old item's type and target are
            // copied. For example, reopening an untouched 2000 distance interval copies type 0 and
            // 2000.
            if (mIndexInterval != -1) {
                trainingOld = mListAdapter.getItem((int) mIndexInterval);
                if (mTimeDialog != 0 && isIntervalTime) {
                    trainingNew.setTargetTime(mTimeDialog);
                } else if (mDistanceDialog != 0 && !isIntervalTime) {
                    trainingNew.setTargetDistance(mDistanceDialog);
                } else if (mDistanceDialog == 0 && mTimeDialog == 0) {
                    if (trainingOld.getTargetDistance() != 0) {
                        trainingNew.setType(trainingOld.getType());
                        trainingNew.setTargetDistance(trainingOld.getTargetDistance());
                    } else if (trainingOld.getTargetTime() != 0) {
                        trainingNew.setType(trainingOld.getType());
                        trainingNew.setTargetTime(trainingOld.getTargetTime());
                    }
                }                
            }
            // Clears any previous managed picker. dismissDialog throws IllegalArgumentException
            // for a dialog never shown, and that case is ignored.
            try {
                dismissDialog(DIALOG_ALTER_GOAL_TYPE);
                removeDialog(DIALOG_ALTER_GOAL_TYPE);
            } catch (IllegalArgumentException e) {
            }
            // The picker is shown only if it is not already on screen. ARGS_RELOAD true marks it
            // as a rebuilt dialog.
            if (!mDialog.isShowing()) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean(ARGS_EDITING, isInvertalChange);
                bundle.putLong(ARGS_INDEX, mIndexInterval != -1 ? mIndexInterval : -1);
                bundle.putSerializable(ARGS_TRAINING, trainingNew);
                bundle.putBoolean(ARGS_RELOAD, true);             
                showDialog(DIALOG_ALTER_GOAL_TYPE, bundle);
                isDialogExist = true;
            }    
        }
        super.onResume();
    }

    /**
     * Called when this activity is recreated after dying. We restore our
     * previous stored state if any.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIsEditing = savedInstanceState.getBoolean(EXTRA_EDITING);
            // Restores the container written by onSaveInstanceState; its first program holds the
            // intervals as they were.
            final ProgramObj programContainer = (ProgramObj) savedInstanceState
                    .getSerializable(EXTRA_PROGRAM);
            mProgram = programContainer.getPrograms().get(0);
            // Draw intervals over the chart:
            mChart.removeAllIntervals();
            mChart.setIntervals(mProgram.getIntervals());
            mIntervalsList.setAdapter(null);
            mListAdapter.clear();
            mListAdapter.addAll(mProgram.getIntervals());
            mIntervalsList.setAdapter(mListAdapter);
            mProgramName = savedInstanceState.getString(EXTRA_PROGRAM_NAME);
            mTrainingNameItem.setTrainingName(mProgramName);
            mTrainingNameItem.setItemDescription(mProgramName);
            // An empty name shows the placeholder text instead.
            if (mProgramName.equals("")) {
                String text = getString(R.string.WM_TITLE_TXT_TRAINING_PROGRAM);
                mTrainingNameItem.setItemDescription(text);
            }
            // When creating, the container was only a carrier, so mProgram goes back to null as on
            // a fresh start.
            if (!mIsEditing) {
                mProgram = null;      
            }
            mNameHasChanged = savedInstanceState.getBoolean(EXTRA_NAME_HAS_CHANGED);
            mIntervalsHasChanged = savedInstanceState.getBoolean(EXTRA_INTERVALS_HAS_CHANGED);
            isDialogExist = savedInstanceState.getBoolean(EXTRA_DIALOG_EXIST);
            mTimeDialog = savedInstanceState.getLong(EXTRA_VALUE_DIALOG_TIME);
            mDistanceDialog = savedInstanceState.getFloat(EXTRA_VALUE_DIALOG_DISTANCE);
            isInvertalChange = savedInstanceState.getBoolean(EXTRA_INTERVAL_CHANGE);
            mIndexInterval = savedInstanceState.getLong(EXTRA_VALUE_INTERVAL);
            mLevelInterval = savedInstanceState.getInt(EXTRA_LEVEL_INTERVAL);
            isNewInterval = savedInstanceState.getBoolean(EXTRA_NEW_INTERVAL);
            isIntervalTime = savedInstanceState.getBoolean(EXTRA_INTERVAL_TIME);
            isDeleteDialog = savedInstanceState.getBoolean(EXTRA_DELETE_DIALOG);
            mTrainingIntervalDelete = (TrainingInterval) savedInstanceState
                    .getSerializable(EXTRA_TRAINING_INTERVAL_DELETE);
            // Totals are recomputed from the refilled adapter.
            updateTotalTraining();
            
            // Same rebuild as in onResume, done here because restore runs before it. onRestore
            // then keeps onResume from repeating it.
            if (isDialogExist) {    
                trainingNew = new TrainingInterval();
                trainingNew.setLevel(mLevelInterval);
                if (!isIntervalTime) {
                    trainingNew.setType(0);
                } else {
                    trainingNew.setType(1);
                }
                if (isNewInterval) {
                    if (mTimeDialog != 0 && isIntervalTime) {
                        trainingNew.setTargetTime(mTimeDialog);
                    }
                    if (mDistanceDialog != 0 && !isIntervalTime) {
                        trainingNew.setTargetDistance(mDistanceDialog);
                    }
                    trainingOld = null;
                }
                if (mIndexInterval != -1) {
                    trainingOld = mListAdapter.getItem((int) mIndexInterval);
                    if (mTimeDialog != 0 && isIntervalTime) {
                        trainingNew.setTargetTime(mTimeDialog);
                    } else if (mDistanceDialog != 0 && !isIntervalTime) {
                        trainingNew.setTargetDistance(mDistanceDialog);
                    } else if (mDistanceDialog == 0 && mTimeDialog == 0) {
                        if (trainingOld.getTargetDistance() != 0) {
                            trainingNew.setType(trainingOld.getType());
                            trainingNew.setTargetDistance(trainingOld.getTargetDistance());
                        } else if (trainingOld.getTargetTime() != 0) {
                            trainingNew.setType(trainingOld.getType());
                            trainingNew.setTargetTime(trainingOld.getTargetTime());
                        }
                    }                
                }
                try {
                    dismissDialog(DIALOG_ALTER_GOAL_TYPE);
                    removeDialog(DIALOG_ALTER_GOAL_TYPE);
                } catch (IllegalArgumentException e) {
                }  
                final Bundle bundle = new Bundle();
                bundle.putBoolean(ARGS_EDITING, isInvertalChange);
                bundle.putLong(ARGS_INDEX, mIndexInterval != -1 ? mIndexInterval : -1);
                bundle.putSerializable(ARGS_TRAINING, trainingNew);
                bundle.putBoolean(ARGS_RELOAD, true);   
                showDialog(DIALOG_ALTER_GOAL_TYPE, bundle);
                isDialogExist = true;                
            }  
            // Reopens the delete confirmation for the interval saved with the state.
            if (isDeleteDialog) {
                removeDialog(DIALOG_DELETE_INTERVAL);
                displayDialogDelete(mTrainingIntervalDelete);
            }
        }
        // Tells the next onResume that restore has already rebuilt the picker.
        onRestore = true;
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
        // Frees the chart's resources. The receiver registered in initialize is unregistered here,
        // pairing the two calls.
        mChart.releaseResources();
        mChart = null;
        unregisterReceiver(mReceiver);
        mDialog = null;
        super.onDestroy();
    }
 
    private void prepareActionBar() {
        // getActionBar returns null when the theme has no action bar, so the setup is skipped in
        // that case.
        ActionBar actionBar = getActionBar();
        // set the ActionBar properties:
        if (actionBar != null) {
            actionBar.setTitle(mIsEditing ? getString(R.string.WM_TITLE_EDIT_PROGRAM)
                    : getString(R.string.WM_TITLE_CREATE_PROGRAM));
            actionBar.setLogo(R.drawable.launcher);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            // The up arrow arrives as android.R.id.home in onMenuItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    private void initialize() {
        // Lets other screens close this one by broadcast. The matching unregister is in onDestroy.
        registerReceiver(mReceiver, new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.FINISH_REQUEST"));
        
        mAccentColors = ThemeUtils.getAccentColorTones(this);
        
        mScrollParent = (ScrollView) findViewById(R.id.scrollview);
        final SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
        mDistanceUnit = prefsHelper.getDistanceUnit();
        // Set the number formatter fixed to 2 digits:
        mNumberFormatter = NumberFormat.getInstance();
        mNumberFormatter.setMinimumFractionDigits(2);
        mNumberFormatter.setMaximumFractionDigits(2);
        // Set the item table view to insert or edit program name:
        mTrainingNameItem = (TrainingDataItemView) findViewById(R.id.item_program_name);
        // Tapping the name row calls mIOnClickListener, which rebuilds and shows the name dialog.
        mTrainingNameItem.setOnItemClickListener(mIOnClickListener);
        mTrainingNameItem.setDialogId(DIALOG_SET_PROGRAM_NAME);
        mTrainingNameItem.setItemTitle(this.getString(R.string.WM_TITLE_TRAINING_NAME));
        mTrainingNameItem.setItemDescription(this
                .getString(R.string.WM_TITLE_TXT_TRAINING_PROGRAM));
        // Only onTextChanged matters for the name row. Editing counts as a change when the text
        // differs from the stored name; creating counts any non-empty name. An emptied name counts
        // as a change only when editing.
        mTrainingNameItem.setOnTrainingDataChangedListener(new TrainingDataItemView.TrainingDataChangedListener() {

            @Override
            public void onTextChanged(String text, TrainingDataItemView view) {
                mProgramName = text;
                if (text.equals("")) {
                    String defaultName = getString(R.string.WM_TITLE_TXT_TRAINING_PROGRAM);
                    mTrainingNameItem.setItemDescription(defaultName);
                    mNameHasChanged = true ? mIsEditing : false;
                } else {
                    mTrainingNameItem.setItemDescription(text);
                    if (mIsEditing) {
                        mNameHasChanged = mProgramName.equals(mProgram.getName()) ? false : true;
                    } else {
                        mNameHasChanged = true;
                    }
                }
            }

            @Override
            public void onDistanceChanged(float distanceInMeters, TrainingDataItemView view) {
            }

            @Override
            public void onDateChanged(int year, int monthOfYear, int dayOfMonth,
                    TrainingDataItemView view) {
            }

            @Override
            public void onDistanceCancelled(int integerValue, int decimalValue) {
            }
        });

        // Set the training intervals' section buttons:
        mTvLightInterval = (TextView) findViewById(R.id.interval_light);
        // MULTIPLY tints each button's background with its accent tone.
        mTvLightInterval.getBackground().setColorFilter(mAccentColors[0], PorterDuff.Mode.MULTIPLY);
        mTvModerateInterval = (TextView) findViewById(R.id.interval_moderate);
        mTvModerateInterval.getBackground().setColorFilter(mAccentColors[1], PorterDuff.Mode.MULTIPLY);
        mTvIntenseInterval = (TextView) findViewById(R.id.interval_intense);
        mTvIntenseInterval.getBackground().setColorFilter(mAccentColors[2], PorterDuff.Mode.MULTIPLY);

        // One listener serves all three buttons and tells them apart by identity.
        mTvLightInterval.setOnClickListener(mOnClickListener);
        mTvModerateInterval.setOnClickListener(mOnClickListener);
        mTvIntenseInterval.setOnClickListener(mOnClickListener);

        // Set the intervals list and the chart reference:
        mIntervalsList = (ListView) findViewById(R.id.intervals_list);
        mChart = (ProgramIntervalsChart) findViewById(R.id.intervals_chart);
        // The row layout id is passed, but the adapter's constructor gives ArrayAdapter
        // android.R.layout.list_content. Rows are built in getView in either case.
        mListAdapter = new IntervalListAdapter(this, R.layout.training_section_row_layout);
        mIntervalsList.setAdapter(mListAdapter);
        // A long press opens the edit/delete options for that row.
        mIntervalsList.setOnItemLongClickListener(mOnLongClickListener);
        // Set the TextView reference of the total training:
        mTotalTraining = (TextView) findViewById(R.id.total_training_program);
        mTotalTraining.setTextColor(ThemeUtils.getAccentColor(this));
        // With an empty adapter both totals are 0, so the composition row starts hidden.
        updateTotalTraining();
    }
    
    private void updateTotalTraining() {
        // Reset on every call, so the totals are recomputed from the adapter rather than kept up
        // to date step by step.
        mTotalDistance = 0;
        mTotalTime = 0;
        if (mListAdapter != null && mListAdapter.getCount() > 0) {
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                // Type 0 intervals add their distance and every other type adds its time.
                // Intervals 1000 (distance), 600000 (time) and 500 (distance) give distance 1500
                // and time 600000.
                if (mListAdapter.getItem(i).getType() == 0)  {
                    mTotalDistance += mListAdapter.getItem(i).getTargetDistance();
                } else {
                    mTotalTime += mListAdapter.getItem(i).getTargetTime();
                }
            }
        }
        // Integer division gives whole minutes: 600000 becomes 10, and 90000 truncates to 1.
        final String totalTime = DateTimeUtils
                .formatProgramTime(mTotalTime / 1000 / 60);
        final String totalDistance = CalculateData.getDistancePerUnit(
                mTotalDistance, mDistanceUnit, true);
        final LinearLayout layoutComposition = (LinearLayout) 
                findViewById(R.id.layoutComposition);

        // Both totals present shows "time + distance", one total shows alone, and none hides the
        // composition row.
        if (mTotalTime != 0 && mTotalDistance != 0) {
            mTotalTraining.setText(totalTime + " + " + totalDistance);
            layoutComposition.setVisibility(View.VISIBLE);
        } else if (mTotalDistance != 0) {
            mTotalTraining.setText(totalDistance);
            layoutComposition.setVisibility(View.VISIBLE);
        } else if (mTotalTime != 0) {
            mTotalTraining.setText(totalTime);
            layoutComposition.setVisibility(View.VISIBLE);
        } else {
            layoutComposition.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Returning null for an unknown id, or from showDialogOptions, means no dialog is shown.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SET_PROGRAM_NAME:
                dialog = mTrainingNameItem.getSetTrainingNameDialog();
                break;
            case DIALOG_ALTER_GOAL_TYPE:
                // This case needs the args bundle. A new interval comes from a button tap and an
                // edit from the options dialog.
                TrainingInterval trainingInterval =
                        (TrainingInterval) args.getSerializable(ARGS_TRAINING);
                long index = args.getLong(ARGS_INDEX);
                boolean isEditing = args.getBoolean(ARGS_EDITING);
                boolean isReload = args.getBoolean(ARGS_RELOAD);
                // Both branches build the same picker. An edit passes the row position, a new
                // interval passes -1, and isInvertalChange records which one is open.
                if (isEditing) {
                    final NumberPickerDialog dialogMain = new NumberPickerDialog(this,
                            trainingInterval, isEditing, index, isReload);
                    dialog = dialogMain;
                    dialogMain.setOnIntervalChangedListener(mOnIntervalChangedListener);
                    isDialogExist = true;
                    isInvertalChange = true;
                    mDialog = dialogMain;
                } else {
                    final NumberPickerDialog dialogMain = new NumberPickerDialog(this,
                            trainingInterval, isEditing, -1L, isReload);
                    dialog = dialogMain;
                    dialogMain.setOnIntervalChangedListener(mOnIntervalChangedListener);
                    isDialogExist = true;
                    isInvertalChange = false;
                    mDialog = dialogMain;
                }
                break;
            // Despite its name, this id opens the edit/delete options for the long-pressed row.
            case DIALOG_INSERT_GOAL_TYPE:
                index = args.getLong(ARGS_INDEX);
                dialog = showDialogOptions(index);
                break;
            // This id confirms deletion of the whole program, not of one interval.
            case DIALOG_DELETE_INTERVAL:
                dialog = getConfirmDeleteDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    private Dialog showDialogOptions(final long index) {
        AlertDialog dialogMain = null;
        // A position outside the adapter returns null, so nothing is shown.
        if (index >= 0 && index < mListAdapter.getCount()) {
            final CharSequence[] options = {
                    getString(R.string.WM_MENU_OPTION_EDIT),
                    getString(R.string.WM_MENU_OPTION_DELETE)
            };
            // Reads through the list view at the display position, matching the adapter's reversed
            // getItem.
            final TrainingInterval ti =
                    (TrainingInterval) mIntervalsList.getItemAtPosition((int) index);
            // The position is recorded before the user chooses, so a rebuilt picker edits the same
            // row.
            mIndexInterval = index;
            isInvertalChange = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Option 0 is Edit, which reopens the picker for this item and position. Any
                    // other choice is Delete, which asks for confirmation and records the pending
                    // interval.
                    if (which == 0) {
                        removeDialog(DIALOG_ALTER_GOAL_TYPE);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ARGS_EDITING, true);
                        bundle.putLong(ARGS_INDEX, index);
                        bundle.putSerializable(ARGS_TRAINING, ti);
                        showDialog(DIALOG_ALTER_GOAL_TYPE, bundle);

                    } else {
                        displayDialogDelete(ti);
                        isDeleteDialog = true;
                        mTrainingIntervalDelete = ti;
                    }
                    dialog.dismiss();
                }
            });
            dialogMain = builder.create();
        }
        return dialogMain;
    }

    /**
     * Receives the picker's results. The value callbacks mirror its live state into fields for
     * save and restore.
     */
    private NumberPickerDialog.OnIntervalChangedListener mOnIntervalChangedListener = 
            new NumberPickerDialog.OnIntervalChangedListener() {

                @Override
                public void onIntervalChanged(TrainingInterval ti, long index, boolean edited) {
                    // Dropping the managed picker makes the next showDialog build a fresh one.
                    removeDialog(DIALOG_ALTER_GOAL_TYPE);
                    isDialogExist = false;
                    // A new interval is appended to both the adapter and the chart. An edit adds
                    // nothing, and the chart is refreshed below.
                    if (!edited) {
                        mListAdapter.add(ti);
                        mChart.addInterval(ti);
                    }
                    mIntervalsHasChanged = true;
                    // After a rebuild, the restored values are copied onto the adapter item, which
                    // the chart shares, and the chart is refreshed with it. Both references are
                    // cleared so the next change takes the else branch.
                    if (trainingOld != null && trainingNew != null) {
                        trainingOld.setTargetDistance(trainingNew.getTargetDistance());
                        trainingOld.setTargetTime(trainingNew.getTargetTime());
                        trainingOld.setType(trainingNew.getType());

                        mChart.updateInterval(trainingOld);
                        trainingNew = null;
                        trainingOld = null;
                    } else {
                        mChart.updateInterval(ti);
                    }
                    // Totals first, then a list refresh so the rows show the new values.
                    updateTotalTraining();
                    mListAdapter.notifyDataSetChanged();
                    // The list height is recalculated only where LayoutUtils reports an mdpi
                    // device.
                    if (LayoutUtils.isMpdiDevice(ProgramEditorActivity.this)) {
                        LayoutUtils.setListViewHeightBasedOnChildren(mIntervalsList);
                    }
                }

                @Override
                public void onCancel(boolean wasEditing) {
                    // Cancelling closes the pending picker state, so nothing is rebuilt on
                    // restore.
                    isDialogExist = false;
                    trainingNew = null;
                    if (wasEditing) {
                        mIntervalsHasChanged = mIntervalsHasChanged;
                    }
                }

                @Override
                public void onDistanceChange(float distance) {
                    // Any value change marks the values as worth carrying into a rebuilt picker.
                    isNewInterval = true;
                    mDistanceDialog = distance;
                }

                @Override
                public void onTimeChange(long time) {
                    isNewInterval = true;
                    mTimeDialog = time;
                }

                @Override
                public void onTypeChange(int type) {
                    // Type 0 is distance, any other value is time.
                    isIntervalTime = type != 0;
                }
            };

    private SettingsItemClickListener mIOnClickListener = new SettingsItemClickListener() {

        @Override
        public void onItemClick(int dialogId) {
            // Removing first rebuilds the name dialog from the name row's current state. The
            // dialog id argument is not used.
            removeDialog(DIALOG_SET_PROGRAM_NAME);
            showDialog(DIALOG_SET_PROGRAM_NAME);
        }
    };

    private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adpter, View view, int position, long id) {
            // Rebuilt on every long press so the options dialog captures this position.
            removeDialog(DIALOG_INSERT_GOAL_TYPE);
            Bundle bundle = new Bundle();
            bundle.putLong(ARGS_INDEX, position);
            showDialog(DIALOG_INSERT_GOAL_TYPE, bundle);
            // Returning true consumes the long press so no item click follows.
            return true;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Maps each button to its level: light 0, moderate 1, intense 2. The level is also
            // stored for a rebuild after recreation.
            int level = 0;
            if (v == mTvLightInterval) {
                level = 0;
                mLevelInterval = 0;
            } else if (v == mTvModerateInterval) {
                level = 1;
                mLevelInterval = 1;
            } else if (v == mTvIntenseInterval) {
                level = 2;
                mLevelInterval = 2;
            }
            // Resets edit tracking so a rebuild treats this picker as a new interval.
            mIndexInterval = -1;
            trainingNew = null;
            isNewInterval = false;

            TrainingInterval ti = new TrainingInterval();
            ti.setLevel(level);
            removeDialog(DIALOG_ALTER_GOAL_TYPE);
            Bundle bundle = new Bundle();
            bundle.putSerializable(ARGS_TRAINING, ti);
            // No reload flag is put, so the picker reads ARGS_RELOAD as false.
            bundle.putBoolean(ARGS_EDITING, false);
            showDialog(DIALOG_ALTER_GOAL_TYPE, bundle);
        }
    };

    /**
     * ArrayAdapter.remove drops the first equal item and notifies the list by default. The chart
     * drops it as well, keeping the two in step.
     */
    public void onItemRemoved(TrainingInterval t) {
        mListAdapter.remove(t);
        updateTotalTraining();
        mChart.removeInterval(t);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save is always offered, and Delete only when editing an existing program.
        menu.add(0, MENU_SAVE, 0, getString(R.string.WM_BUTTON_INTERVALS_SAVE));
        if (mIsEditing) {
            menu.add(0, MENU_DELETE, 0, getString(R.string.WM_BUTTON_INVERVALS_DELETE));
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE:
                saveProgram();
                break;
            case MENU_DELETE:
                showDialog(DIALOG_DELETE_INTERVAL);
                break;
            case android.R.id.home:
                // With nothing changed, up closes at once; otherwise the user is asked whether to
                // save.
                if (!mNameHasChanged && !mIntervalsHasChanged) {
                    finish();
                    break;
                }
                adviseToSave();
                break;
            default:
                break;
        }

        return true;
    }

    private void saveProgram() {

        // Validation reads the chart's intervals, while the program is built from the adapter
        // below. The two hold the same items.
        final Collection<TrainingInterval> intervals = mChart.getIntervals();
        // An empty name is checked before an empty interval list, so only one error shows at a
        // time.
        if (mProgramName.equals("")) {
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getResources().getString(
                            R.string.WM_MESSAGE_ERROR_INSERT_TRAINING), Toast.LENGTH_LONG).show();

        } else if (intervals.size() == 0) {
            Toast mToast = Toast.makeText(this, getApplicationContext().getString
                    (R.string.WM_MESSAGE_ERROR_INSERT_INTERVALS), Toast.LENGTH_LONG);
            mToast.show();
        } else {
            final Dialog busyDialog = DialogHelper.getBusyDialog(this, getString(
                    R.string.WM_MESSAGE_INTERVALS_DIALOG), null);
            busyDialog.show();

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // The same lock guards onSaveInstanceState's copy of mProgram.
                    synchronized (ProgramEditorActivity.this) {
                        long newId = -1;
                        // first check if program name is not being used
                        long programNameOwnerId = TrainingProgramsData
                                .getProgramIdByName(mProgramName);

                        if (mIsEditing) {
                            // getProgramIdByName gives the owning program's id, or -1
                            // when the name is free. An edit may keep its own name, but it fails
                            // with false if another program holds the name.
                            if (programNameOwnerId == -1
                                    || programNameOwnerId == mProgram.getId()) {
                                // it can be modified: check if it's in use by any
                                // training data. If so we should make a deep copy
                                final boolean isInUse = TrainingData.isUsingTrainingProgram(mProgram
                                        .getId());
                                // When past training data use this program, its unchanged launched
                                // content is inserted as a new, non-selectable row and the
                                // references move to it. For example, id 7 gets a copy with id 12
                                // and references move 7 to 12. Row 7 then receives the new name
                                // and intervals.
                                final long oldId = mProgram.getId();
                                if (isInUse) {
                                    mProgram.setSelectable(false);
                                    mProgram.setId(-1);
                                    newId = TrainingProgramsData.insert(mProgram);
                                    // Update all references (if any) with the new
                                    // id:
                                    TrainingData.updateTrainingProgramsReferences(oldId, newId);
                                }
                                mProgram.setId(oldId);
                                mProgram.setSelectable(true);
                                mProgram.setName(mProgramName);
                                mProgram.getIntervals().clear();
                                // Walking positions from the end through the reversed getItem adds
                                // intervals oldest first. With 3 items, i=2, 1 and 0 read
                                // underlying items 0, 1 and 2.
                                for (int i = mListAdapter.getCount() - 1; i >= 0; i--) {
                                    mProgram.addInterval(mListAdapter.getItem(i));
                                }
                                TrainingProgramsData.update(mProgram);
                            } else {
                                return false;
                            }

                        } else {
                            // first create the program:
                            mProgram = new TrainingProgram();
                            // Creating needs a name that no program owns; a taken name returns
                            // false and shows the message.
                            if (programNameOwnerId == -1) {
                                mProgram.setName(mProgramName);
                            } else {
                                return false;
                            }

                            for (int i = mListAdapter.getCount() - 1; i >= 0; i--) {
                                mProgram.addInterval(mListAdapter.getItem(i));
                            }
                            // insert returns the new row id, which the broadcast program carries.
                            final long id = TrainingProgramsData.insert(mProgram);
                            mProgram.setId(id);
                        }
                        // Computes the sums before the program is broadcast.
                        mProgram.calculateIntervalsSum();
                        // The action tells listeners to update an existing row or add a new one.
                        // new_id stays -1 unless a copy was inserted for past training data.
                        final Intent updateData = new Intent(
                                mIsEditing ? "com.velnenor.androidapp.walkmate.action.NOTIFY_UPDATE_ITEM_LIST_PROGRAMS"
                                        : "com.velnenor.androidapp.walkmate.action.NOTIFY_ADD_ITEM_LIST_PROGRAMS");
                        updateData.putExtra(EXTRA_PROGRAM, mProgram);
                        updateData.putExtra(ARGS_INDEX, mProgramIndexInList);
                        updateData.putExtra("new_id", newId);
                        ApplicationData.getAppContext().sendBroadcast(updateData);
                        return true;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // A false result means the name is taken, so the user stays to change it;
                    // success closes the editor.
                    busyDialog.dismiss();
                    if (!result) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(
                                R.string.WM_MESSAGE_INFOR_INSERT_TRAINING), Toast.LENGTH_LONG).show();
                    } else {
                        finish();
                    }   
                }

            }.execute();
        }
    }

    private Dialog getConfirmDeleteDialog() {
        // Confirms deletion of the whole program. The negative button has no listener, so it only
        // dismisses.
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.WM_DIALOG_DELETE_PROGRAM));
        b.setMessage(getString(R.string.WM_MESSAGE_DIALOG_DELETE_PROGRAM));
        b.setPositiveButton(getString(R.string.WM_BUTTON_DIALOG_DELETE_PROGRAM_CONFIRM),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        deleteProgram();
                    }
                });
        b.setNegativeButton(getString(R.string.WM_BUTTON_DIALOG_DELETE_PROGRAM_NOTCONFIRM), null);
        return b.create();
    }

    public void displayDialogDelete(final TrainingInterval t) {
        // Not cancelable, so isDeleteDialog is cleared only by the Yes or No buttons.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.WM_MESSAGE_DIALOG_DELETE_TRAINING_INTERVALS))
                .setCancelable(false)
                .setTitle(getString(R.string.WM_TITLE_DIALOG_DELETE_TRAINING_INTERVALS))
                .setPositiveButton(getString(R.string.WM_BUTTON_YES),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                onItemRemoved(t);
                                // While editing, any removal counts as a change. When creating, it
                                // counts only if intervals remain, so removing the last one allows
                                // leaving without a prompt.
                                if (mIsEditing) {
                                    mIntervalsHasChanged = true;
                                } else {
                                    mIntervalsHasChanged = mListAdapter.getCount() > 0 ? true
                                            : false;
                                }
                                if (LayoutUtils.isMpdiDevice(ProgramEditorActivity.this)) {
                                    LayoutUtils.setListViewHeightBasedOnChildren(mIntervalsList);
                                }
                                isDeleteDialog = false;
                            }
                        })
                .setNegativeButton(getString(R.string.WM_BUTTON_NO), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        isDeleteDialog = false;       
                    }
                });
        // show throws BadTokenException once the activity's window is gone, and the dialog is then
        // skipped.
        try {
            builder.create().show();
        } catch (final WindowManager.BadTokenException e) {
            // We try to update the dialog, but the activity was ended
            return;
        }
    }

    private void deleteProgram() {
        // Only a stored program in edit mode can be deleted; otherwise nothing happens.
        if (mIsEditing && mProgram != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // A program used by training data is kept but marked not selectable, so the
                    // references stay valid. Otherwise its row is deleted.
                    if (TrainingData.isUsingTrainingProgram(mProgram.getId())) {
                        mProgram.setSelectable(false);
                        TrainingProgramsData.update(mProgram);
                    } else {
                        TrainingProgramsData.deleteTrainingProgram(mProgram.getId());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // In both cases the list owner is told to remove the row at
                    // mProgramIndexInList, and then the editor closes.
                    final Intent updateData = new Intent(
                            "com.velnenor.androidapp.walkmate.action.NOTIFY_REMOVE_ITEM_LIST_PROGRAMS");
                    updateData.putExtra(ARGS_INDEX, mProgramIndexInList);
                    ApplicationData.getAppContext().sendBroadcast(updateData);
                    finish();
                }
            }.execute();
        }

    }

    @Override
    public void onBackPressed() {
        // Same rule as the up arrow: leave directly when nothing changed, otherwise offer to save.
        if (!mNameHasChanged && !mIntervalsHasChanged) {
            finish();
        } else {
            adviseToSave();
        }
    }

    private void adviseToSave() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getString(
                R.string.WM_TITLE_ADVISE_BACKPRESSED));
        builder.setMessage(getApplicationContext().getString(
                R.string.WM_MESSAGE_ADVISE_BACK_PRESSED));
        builder.setPositiveButton(
                getApplicationContext().getString(R.string.WM_BUTTON_YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Yes runs the full save, which can keep the screen open with a toast if
                        // validation fails.
                        saveProgram();
                    }
                });
        builder.setNegativeButton(
                getApplicationContext().getString(R.string.WM_BUTTON_NO),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // No leaves without saving and discards the edits.
                        finish();
                    }
                });
        try {
            builder.create().show();
        } catch (final WindowManager.BadTokenException e) {
            // We try to update the dialog, but the activity was ended
            return;
        }
    }

    /**
     * Deep copy through Java serialization. It requires the program and its intervals to be
     * serializable, and any failure surfaces as a RuntimeException. The copy's intervals are
     * separate objects, so changes to them leave the original alone.
     */
    private static TrainingProgram copyProgram(TrainingProgram program) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(program);
            out.close();
            return (TrainingProgram) new ObjectInputStream(
                    new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows intervals in reverse insertion order by reversing positions in getItem, so the newest
     * appears first.
     */
    public class IntervalListAdapter extends ArrayAdapter<TrainingInterval> {

        public IntervalListAdapter(Context context, int textViewResourceId) {
            super(context, android.R.layout.list_content);
        }

        /**
         * A new row is built on every call, and convertView is not reused. The item comes through
         * the outer field, which refers to this adapter after initialize.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Create a new view, but reversed position:
            TrainingInterval ti = mListAdapter.getItem(position);
            // The order label is the 1-based insertion number. With 4 items, position 0 shows
            // underlying item 3 labelled 4.
            final int order = getCount() - position;
            ProgramSectionRow row = new ProgramSectionRow(ProgramEditorActivity.this, ti.getType());
            row.setTrainingInterval(ti);
            row.setOrder(order);
            row.update();
            return row;
        }

        @Override
        public TrainingInterval getItem(int position) {
            // Get the correct reversed position:
            return super.getItem(getCount() - position - 1);
        }
    }
    
    /**
     * Finishes the activity when a FINISH_REQUEST broadcast lists this class's name under
     * activities_names_array.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST".equals(action)) {
                final Bundle bundle = intent.getExtras();
                final ArrayList<String> activityNames = bundle
                        .getStringArrayList("activities_names_array");
                if (activityNames.contains(ProgramEditorActivity.class.getName())) {
                    finish();
                }
            }
        }
    };
}
