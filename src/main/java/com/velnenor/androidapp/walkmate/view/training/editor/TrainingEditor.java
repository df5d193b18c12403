/*
 * Lets the user enter a new training by hand or edit a stored one: name, date, distance and a list
 * of lap durations, with a running total time. initialize builds the three TrainingDataItemView
 * rows and the lap list, either from a fresh Training or from the one passed in the EXTRA_TRAINING
 * extra. The rows report edits through mOnTrainingDataChangedListener, which updates mTraining and
 * the mHasChanges and mNameHasChanged flags. LapListAdapter holds per-lap durations and keeps
 * mTraining's duration and the total-time label in step on every add and remove. Saving runs an
 * AsyncTask that writes through TrainingData, turning per-lap durations back into running totals,
 * then broadcasts the result and returns to the history screen. The open managed dialog is tracked
 * in mLastDialogShown and carried with the rest of the form across recreation by
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.velnenor.androidapp.walkmate.view.training.editor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.TrainingObj;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.BiDiActivity;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.components.NumericPicker;
import com.velnenor.androidapp.walkmate.view.settings.CancelListener;
import com.velnenor.androidapp.walkmate.view.settings.SettingsItemClickListener;
import com.velnenor.androidapp.walkmate.view.traininghistory.ActivityEmpty;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingHistoryActivity;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The fields below are shared by lifecycle callbacks, dialog listeners and the save task. All of
 * these run on the main thread except the body of doInBackground.
 */
public class TrainingEditor extends BiDiActivity {
    /**
     * The name of the extra to hold the changed status between orientations.
     */
    public static final String EXTRA_HAS_CHANGES = "has_changed";

    /**
     * The name of the extra to hold the saved hours of the lap time in between orientations.
     */
    public static final String EXTRA_LAP_HOURS = "lap_hours";

    /**
     * The name of the extra to hold the saved minutes of the lap time in between orientations.
     */
    public static final String EXTRA_LAP_MINUTES = "lap_minutes";

    /**
     * The name of the extra to hold the changed name status between orientations.
     */
    public static final String EXTRA_NAME_HAS_CHANGED = "name_has_changed";

    /**
     * The name of the extra to hold the index of the editing lap.
     */
    public static final String EXTRA_LAP_INDEX = "lap_index";

    /**
     * The name of the extra to hold the selected distance time in between orientations.
     */
    public static final String EXTRA_TRAINING_DISTANCE = "training_distance";

    /**
     * The name of the extra to hold the selected name time in between orientations.
     */
    public static final String EXTRA_TRAINING_NAME = "training_name";

    /**
     * The name of the extra to hold the to-be-set name of the training.
     */
    public static final String EXTRA_TRAINING_TEMP_NAME = "training_temp_name";

    /**
     * The name of the extra to hold the selected date of the training in between orientations.
     */
    public static final String EXTRA_TRAINING_DATE = "training_date";

    /**
     * The name of the extra to hold the laps of the training in between orientations.
     */
    public static final String EXTRA_TRAINING_LAPS = "training_laps";

    /**
     * The name of the extra to hold the selected training.
     */
    public static final String EXTRA_TRAINING = "training";

    /**
     * The name of the extra to hold the last shown dialog in between orientations.
     */
    public static final String EXTRA_LAST_SHOWN_DIALOG = "last_shown_dialog";

    /**
     * The name of the extra to hold the integer part of the selected distance value.
     */
    public static final String EXTRA_DISTANCE_INTEGER = "distance_integer";

    /**
     * The name of the extra to hold the decimal part of the selected distance value.
     */
    public static final String EXTRA_DISTANCE_DECIMAL = "distance_decimal";

    /**
     * Ids for the managed dialogs built in onCreateDialog. DIALOG_NO_DIALOG is what
     * mLastDialogShown holds when no dialog needs reopening.
     */
    public static final int DIALOG_NO_DIALOG = -1;

    public static final int DIALOG_SET_TRAINING_NAME = 0;

    public static final int DIALOG_SET_TRAINING_DATE = 1;

    public static final int DIALOG_SET_TRAINING_DISTANCE = 2;

    public static final int DIALOG_ADD_LAP = 3;

    public static final int DIALOG_DELETE_LAP = 4;

    public static final int DIALOG_CONFIRM_DELETE_LAP = 5;

    /**
     * Set by the save button before saveTraining and cleared in onPostExecute, so a second tap
     * while a save is running is ignored.
     */
    private boolean mIsSaving = false;

    /**
     * True when onCreate found a Training in the EXTRA_TRAINING extra. It selects the title, the
     * initial values, the change-detection rules and which save branch runs.
     */
    private boolean mIsEditing = false;

    /**
     * Set by onRestoreInstanceState after it has reopened the last dialog, and cleared in
     * onSaveInstanceState. onResume reopens the dialog itself only while this is false, so a
     * restored dialog is not shown twice.
     */
    private boolean onRestore;

    /**
     * Id of the dialog to reopen after recreation or resume. Each handler resets it to
     * DIALOG_NO_DIALOG once its dialog has done its work.
     */
    private int mLastDialogShown = DIALOG_NO_DIALOG;

    /**
     * Each of the three rows opens its dialog by id through mOnItemClickListener and reports edits
     * through mOnTrainingDataChangedListener.
     */
    private TrainingDataItemView mSetTrainingNameItem;

    private TrainingDataItemView mSetTrainingDateItem;

    private TrainingDataItemView mSetTrainingDistanceItem;

    private ListView mLapList;

    private ScrollView mScrollParent;

    private LinearLayout mAddLapItem;

    private Training mTraining;

    private LapListAdapter mLapListAdapter;

    /**
     * Picker positions for the add-lap dialog, not hours and minutes. Position 1 stands for zero,
     * so 3 means two hours. They survive rotation through EXTRA_LAP_HOURS and EXTRA_LAP_MINUTES.
     */
    private int mLapHours = 1;

    private int mLapMinutes = 1;

    private TextView mTvTrainingTime;

    private Button mSaveButton;

    private Button mCancelButton;

    private TextView mComposer;

    /**
     * Formatted date text for the date row. It starts as today and becomes the stored date when
     * editing.
     */
    private String mDate;

    /**
     * Formatted distance text for the distance row; it is zero for a new training.
     */
    private String mDistance;

    //current storage distance unit meters or miles
    private int mDistanceUnit;

    /**
     * Label the edited training was opened with. onTextChanged compares new text against it to
     * decide whether the name changed. It stays null for a new training.
     */
    private String mName;

    /**
     * Date of the edited training as it was opened, the baseline for date changes. It is only read
     * in edit mode.
     */
    private long mOldTime;

    /**
     * Distance as opened in edit mode. For a new training it is never set, so it stays 0 and
     * serves as the unchanged distance.
     */
    private float mOldDistance;

    /**
     * Tracks the name alone, while mHasChanges covers laps, date and distance. Either flag makes
     * back navigation ask before leaving.
     */
    private boolean mNameHasChanged = false;

    private boolean mHasChanges = false;

    /**
     * Integer and decimal positions of the distance picker, in that order. They are read from the
     * distance row and handed back to it on resume.
     */
    private int[] mDistanceValues = {1, 1};

    /**
     * Written by the save task when it refuses to save because another training already has the
     * label. onPostExecute reads it to pick the toast.
     */
    private boolean isExists = false;

    /**
     * Raised by onSaveInstanceState just before it removes the add-lap dialog. It makes the
     * dismiss handling keep the picker positions and mLastDialogShown for restoration instead of
     * resetting them.
     */
    private boolean isForceDismissing = false;

    /**
     * Shared by the back key and the home button. With unsaved edits it offers to save; otherwise
     * it leaves straight to the history or empty screen.
     */
    protected void checkForChanges() {
        if (mHasChanges || mNameHasChanged) {
            showConfirmChangesDialog();
        } else {
            quitToTrainingHistory();
        }

    }

    /**
     * Builds the lap-time dialog. The two pickers write their positions into mLapHours and
     * mLapMinutes as they move, so the choice survives rotation, and OK turns the positions into a
     * lap length in milliseconds.
     */
    private Dialog getAddLapDialog() {
        View content = View.inflate(this, R.layout.lap_time_picker_dialog, null);

        final NumericPicker hoursPicker = (NumericPicker) content
                .findViewById(R.id.picker_hours);
        final NumericPicker minutesPicker = (NumericPicker) content
                .findViewById(R.id.picker_minutes);

        // Both ranges start at 1 and the OK handler subtracts one, so position 1 means zero hours
        // or zero minutes.
        hoursPicker.setDisplayedValues(mHoursArray);
        hoursPicker.setMinValue(1);
        // The 24 hour positions give 0 to 23 hours, and the 60 minute positions give 0 to 59
        // minutes.
        hoursPicker.setMaxValue(24);
        hoursPicker.setValue(mLapHours);
        minutesPicker.setDisplayedValues(mMinutesArray);
        minutesPicker.setMinValue(1);
        minutesPicker.setMaxValue(60);
        minutesPicker.setValue(mLapMinutes);

        // A single listener serves both pickers and tells them apart by reference.
        NumberPicker.OnValueChangeListener onValueChangedListener =
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if (picker == hoursPicker) {
                            mLapHours = newVal;
                        } else if (picker == minutesPicker) {
                            mLapMinutes = newVal;
                        }
                    }
                };
        hoursPicker.setOnValueChangedListener(onValueChangedListener);
        minutesPicker.setOnValueChangedListener(onValueChangedListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WM_DIALOG_TITLE_SET_LAP_TIME));
        builder.setView(content);

        // The same listener is given to the Cancel button, the cancel listener and the dismiss
        // listener below.
        final CancelListener cancelListener = new CancelListener() {
            @Override
            public void onCancel(Dialog dialog) {
                // Detaching the listeners first stops later picker events from reaching mLapHours
                // and mLapMinutes.
                hoursPicker.setOnValueChangedListener(null);
                minutesPicker.setOnValueChangedListener(null);
                dialog.dismiss();
                removeDialog(DIALOG_ADD_LAP);
                // On a normal close the picker positions return to 1 (zero) and nothing is marked
                // for reopening. On the forced dismissal from onSaveInstanceState they are kept.
                // The flag is cleared either way.
                if (!isForceDismissing) {
                    mLapHours = 1;
                    mLapMinutes = 1;
                    mLastDialogShown = DIALOG_NO_DIALOG;
                }
                isForceDismissing = false;
            }
        };
        builder.setNegativeButton(getString(R.string.WM_BUTTON_CANCEL), cancelListener);
        builder.setOnCancelListener(cancelListener);
        builder.setPositiveButton(getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hoursPicker.setOnValueChangedListener(null);
                        minutesPicker.setOnValueChangedListener(null);
                        // The stored positions are reset here; the values used below are read from
                        // the pickers themselves.
                        mLapHours = 1;
                        mLapMinutes = 1;

                        // Subtracting one turns positions into real values, so position 1 becomes
                        // 0 hours or minutes.
                        int hours = hoursPicker.getValue() - 1; //offset for min value
                        int minutes = minutesPicker.getValue() - 1; //offset for min value

                        // Example: positions 2 and 31 give 1 h 30 min, so ((1 * 60 + 30) * 60) *
                        // 1000 = 5,400,000 ms. The long literals keep the arithmetic in long.
                        long timeInMillis =
                                (((hours * 60L) + minutes) * 60L) * 1000L;

                        try {
                            Training.Lap lap = new Training.Lap();
                            lap.setLapTime(timeInMillis);

                            // A zero-length lap, with both pickers at position 1, is rejected with
                            // a toast. Otherwise the adapter's add also grows the training
                            // duration and updates the total-time label.
                            if (timeInMillis != 0) {
                                mLapListAdapter.add(lap);
                                mHasChanges = true;
                                mLapListAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getApplicationContext(), getApplicationContext()
                                        .getResources()
                                        .getString(R.string.WM_MESSAGE_ERROR_INSERT_LAP),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (NullPointerException e) {

                        }

                        // Removing the managed dialog makes the next showDialog build it afresh
                        // with reset pickers.
                        removeDialog(DIALOG_ADD_LAP);
                        mLastDialogShown = DIALOG_NO_DIALOG;
                    }
                });
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(cancelListener);
        return dialog;
    }

    /**
     * Second step of lap deletion: it asks for confirmation, then removes the lap at lapIndex.
     * That index counts in the adapter's own order, not the on-screen position.
     */
    private Dialog getConfirmDeleteLapDialog(final int lapIndex) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.WM_DIALOG_DELETE_LAP));
        b.setMessage(getString(R.string.WM_MESSAGE_DIALOG_DELETE_LAP));

        b.setPositiveButton(getString(R.string.WM_BUTTON_YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // The adapter's remove also subtracts the lap time from the training
                        // duration and updates the total label.
                        mLapListAdapter.remove(mLapListAdapter.getItem(lapIndex));
                        dialog.dismiss();
                        // In edit mode any removal counts as a change. For a new training the flag
                        // ends up true only while laps remain.
                        if (mIsEditing || mLapListAdapter.getCount() != 0) {
                            mHasChanges = true;
                        } else {
                            mHasChanges = false;
                        }
                        mLapListAdapter.notifyDataSetChanged();
                    }
                });

        b.setNegativeButton(getString(R.string.WM_BUTTON_NO), null);
        return b.create();
    }

    /**
     * First step of lap deletion: a one-entry menu whose choice opens the confirmation dialog. It
     * passes the same adapter index along in the args bundle.
     */
    private Dialog getDeleteLapDialog(final int lapIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(
                new String[] {
                        getString(R.string.WM_BUTTON_INVERVALS_DELETE)
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle args = new Bundle();
                        args.putInt(EXTRA_LAP_INDEX, lapIndex);
                        showDialog(DIALOG_CONFIRM_DELETE_LAP, args);
                    }
                });

        return builder.create();
    }

    /**
     * Wires up the whole form. It must run after setContentView, and after onCreate has set
     * mIsEditing and mTraining, because both branches below depend on them.
     */
    private void initialize() {
        // The receiver is registered on the application context, so onDestroy unregisters it from
        // that same context.
        ApplicationData.getAppContext()
                .registerReceiver(mReceiver,
                        new IntentFilter("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST"));
        SharedPreferencesHelper preferences = ApplicationData.getPreferences();
        mDistanceUnit = preferences.getDistanceUnit();

        mScrollParent = (ScrollView) findViewById(R.id.scrollview);

        // Defaults for a new training: today's date and a zero distance in the stored unit.
        mDate = DateTimeUtils.getFormattedDateString(this, DateTimeUtils.getMillisToday());

        mDistance = CalculateData.getDistancePerUnit(0, mDistanceUnit, true);

        //name
        mSetTrainingNameItem = (TrainingDataItemView) findViewById(R.id.item_training_name);
        mSetTrainingNameItem.setDistanceUnit(mDistanceUnit);

        // A new training starts with an empty label and today's date. The name row shows
        // placeholder text until a name is typed.
        if (!mIsEditing) {
            mTraining = new Training();
            mTraining.setTrainingLabel("");
            mTraining.setTrainingDate(DateTimeUtils.getMillisToday());
            mSetTrainingNameItem.setItemDescription(getString(
                    R.string.WM_ITEM_NEW_TRAINING));
        } else {
            // In edit mode the stored values fill the rows and become the baselines mName,
            // mOldTime and mOldDistance used to detect changes.
            mName = mTraining.getTrainingLabel();
            mDate = DateTimeUtils.getFormattedDateString(this, mTraining.getTrainingDate());
            mDistance = CalculateData.getDistancePerUnit(mTraining
                            .getTotalDistance(), mDistanceUnit,
                    true);

            mOldTime = mTraining.getTrainingDate();
            mOldDistance = mTraining.getTotalDistance();

            mSetTrainingNameItem.setTrainingName(mName);
            mSetTrainingNameItem.setItemDescription(mName);
        }
        mSetTrainingNameItem.setItemTitle(getString(R.string.WM_INSERT_TRAINING_TITLE));
        mSetTrainingNameItem.setDialogId(DIALOG_SET_TRAINING_NAME);
        mSetTrainingNameItem.setOnItemClickListener(mOnItemClickListener);
        mSetTrainingNameItem.setOnTrainingDataChangedListener(mOnTrainingDataChangedListener);

        //date
        mSetTrainingDateItem = (TrainingDataItemView) findViewById(R.id.item_training_date);
        mSetTrainingDateItem.setItemTitle(getString(R.string.WM_INSERT_TRAINING_DATE));
        mSetTrainingDateItem.setItemDescription(mDate);
        mSetTrainingDateItem.setDialogId(DIALOG_SET_TRAINING_DATE);
        mSetTrainingDateItem.setOnItemClickListener(mOnItemClickListener);
        mSetTrainingDateItem.setOnTrainingDataChangedListener(
                mOnTrainingDataChangedListener);

        //distance
        mSetTrainingDistanceItem = (TrainingDataItemView) findViewById(R.id.item_training_distance);
        mSetTrainingDistanceItem.setItemTitle(getString(R.string.WM_INSERT_TRAINING_DISTANCE));
        mSetTrainingDistanceItem.setItemDescription(mDistance);
        mSetTrainingDistanceItem.setDistanceUnit(mDistanceUnit);
        mSetTrainingDistanceItem.setDistance(mTraining.getTotalDistance());
        mSetTrainingDistanceItem.setDialogId(DIALOG_SET_TRAINING_DISTANCE);
        mSetTrainingDistanceItem.setOnItemClickListener(mOnItemClickListener);
        mSetTrainingDistanceItem.setOnTrainingDataChangedListener(
                mOnTrainingDataChangedListener);

        // Kept so onResume can hand the same picker positions back to the distance row.
        mDistanceValues = mSetTrainingDistanceItem.getDistancePickerValues();

        //lap list
        mLapList = (ListView) findViewById(R.id.lap_list);
        // The adapter keeps laps in the order they are added, and its getView shows them reversed,
        // with the last one on top.
        mLapListAdapter = new LapListAdapter(this, android.R.id.text1);
        mLapList.setAdapter(mLapListAdapter);
        mLapList.setOnItemLongClickListener(mOnItemLongClickListener);

        mComposer = (TextView) findViewById(R.id.container_composer);

        //Add lap button
        mAddLapItem = (LinearLayout) findViewById(R.id.item_add_lap);
        // The dialog id is recorded before showing, so a rotation while the dialog is open reopens
        // it.
        mAddLapItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastDialogShown = DIALOG_ADD_LAP;
                showDialog(DIALOG_ADD_LAP);
            }
        });

        //total time
        mTvTrainingTime = (TextView) findViewById(R.id.total_time);
        mTvTrainingTime.setTextColor(ThemeUtils.getAccentColor(this));
        mTvTrainingTime.setText(DateTimeUtils.formatChronometerTime(0));

        try {
            //save / cancel buttons
            mSaveButton = (Button) findViewById(R.id.button_ok);
            mCancelButton = (Button) findViewById(R.id.button_cancel);
            mSaveButton.setOnClickListener(mOnClickListener);
            mCancelButton.setOnClickListener(mOnClickListener);
        } catch (NullPointerException e) {
        }

        // Edit mode loads the date and laps into the form.
        if (mIsEditing) {
            String time = DateTimeUtils.formatChronometerTime(mTraining.getTrainingDuration());
            long duration = mTraining.getTrainingDuration();
            mSetTrainingDateItem.setDate(DateTimeUtils.convertMillisToDate(mTraining
                    .getTrainingDate()));

            // A recorded training keeps its measured duration. Its date, distance and laps become
            // read-only, the add-lap row is hidden, and only the name stays editable.
            if (!mTraining.isManually()) {
                mTvTrainingTime.setText(DateTimeUtils.formatChronometerTime(mTraining
                        .getTrainingDuration()));
                mAddLapItem.setEnabled(false);
                mSetTrainingDateItem.setEnabled(false);
                mSetTrainingDistanceItem.setEnabled(false);
                mAddLapItem.setVisibility(View.GONE);
                mComposer.setTextColor(Color.GRAY);
                mTvTrainingTime.setTextColor(Color.GRAY);
                findViewById(R.id.lap_list_divider).setVisibility(View.GONE);
            } else {
                // A manual training's duration is zeroed so the lap adds below rebuild it from the
                // laps alone.
                mTraining.setTrainingDuration(0);
            }

            ArrayList<Training.Lap> laps = mTraining.getTrainingLaps();
            //get the difference for every lap between the last one
            for (int i = 0; i < laps.size(); i++) {
                Training.Lap lap = laps.get(i);
                // Stored laps are running times. Each lap except the last becomes the gap to the
                // next one; for example, stored 30, 20 and 10 minutes become 10, 10 and 10. This
                // can run in place because each step reads the next lap before that lap is
                // changed.
                if (i < laps.size() - 1) {
                    lap.setLapTime(
                            Math.abs(lap.getLapTime()
                                    - laps.get((i + 1)).getLapTime()));
                }
            }

            //add reverse order
            for (int i = laps.size() - 1; i >= 0; i--) {
                // Laps are added in reverse, so the last stored lap comes first in the adapter.
                // Each add also adds that lap to the training duration.
                mLapListAdapter.add(laps.get(i));
            }
            //clearing lap list
            mTraining.getTrainingLaps().clear();
            // The training's own lap list has just been emptied, so the adapter is the single
            // holder of laps until saveTraining rebuilds them as running totals.
            mLapListAdapter.notifyDataSetChanged();

            // For a recorded training the adds above have grown the duration, so the duration and
            // the text captured before them are put back.
            if (!mTraining.isManually()) {
                mTraining.setTrainingDuration(duration);
                mTvTrainingTime.setText(time);
            }
        }
    }

    /**
     * The list sits inside a ScrollView. It is hidden while LayoutUtils sets its height, and the
     * rest is posted to the main thread's queue, where the list is shown again and the scroll view
     * is returned to the top.
     */
    private void measureListView() {
        mLapList.setVisibility(View.GONE);
        LayoutUtils.setListViewHeightBasedOnChildren(mLapList);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                //put the listView on the screen
                mLapList.setVisibility(View.VISIBLE);
                //set scrollview to top
                mScrollParent.smoothScrollTo(0, 0);
            }
        });
    }

    /**
     * Back never leaves directly; it goes through the unsaved-changes check.
     */
    @Override
    public void onBackPressed() {
        checkForChanges();
    }

    /**
     * The distance row is told that the activity is being destroyed before the configuration
     * change is passed on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mSetTrainingDistanceItem.setIsDestroyingActivity(true);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The theme is set before super.onCreate and setContentView so the views inflate with it. The
     * training extra is read first because prepareActionBar and initialize both branch on
     * mIsEditing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getDefaultTheme(this));
        if (getIntent().getExtras() != null) {
            mTraining = (Training) getIntent().getExtras().getSerializable(EXTRA_TRAINING);
            mIsEditing =  (mTraining != null);
        }
        prepareActionBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_editor);
        initialize();
    }

    /**
     * Factory for all managed dialogs. The activity caches a dialog per id, so callers that need
     * fresh content call removeDialog first. The distance and add-lap cases record themselves in
     * mLastDialogShown here, so they are reopened after rotation whichever path showed them.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog d;
        switch (id) {
            case DIALOG_SET_TRAINING_NAME:
                //show set name dialog
                d = mSetTrainingNameItem.getSetTrainingNameDialog();
                break;
            case DIALOG_SET_TRAINING_DATE:
                //show set data picker dialog
                d = mSetTrainingDateItem.getSetTrainingDateDialog();
                break;
            case DIALOG_SET_TRAINING_DISTANCE:
                //show number picker dialog
                mLastDialogShown = id;
                d = mSetTrainingDistanceItem.getSetTrainingDistanceDialog();
                break;
            case DIALOG_ADD_LAP:
                //show add lap dialog
                mLastDialogShown = id;
                d = getAddLapDialog();
                break;
            case DIALOG_DELETE_LAP:
                //show delete lap dialog
                d = getDeleteLapDialog(args.getInt(EXTRA_LAP_INDEX));
                break;
            case DIALOG_CONFIRM_DELETE_LAP:
                //show confirm delete lap dialog
                d = getConfirmDeleteLapDialog(args.getInt(EXTRA_LAP_INDEX));
                break;
            default:
                d = super.onCreateDialog(id, args);
                break;
        }
        return d;
    }

    /**
     * Detaches the adapter and listeners and drops references, then unregisters the receiver from
     * the application context it was registered on.
     */
    @Override
    protected void onDestroy() {

        mLapList.setAdapter(null);
        mLapList = null;
        mLapListAdapter.clear();
        mLapListAdapter = null;

        mSetTrainingDateItem.setOnClickListener(null);
        mSetTrainingDateItem = null;

        mSetTrainingDistanceItem.setOnClickListener(null);
        mSetTrainingDistanceItem = null;

        mSetTrainingNameItem.setOnClickListener(null);
        mSetTrainingNameItem = null;

        mTraining = null;

        mAddLapItem.removeAllViews();
        mAddLapItem = null;

        ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * The home button goes through the unsaved-changes check instead of the default handling.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            checkForChanges();
            return false;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * Leaves without saving. When no training history exists, it opens the empty-history screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                boolean isTrainingHistoryAvailable = TrainingData.isTrainingHistoryAvailable();
                finish();
                if (!isTrainingHistoryAvailable) {
                    startActivity(
                            new Intent(getApplicationContext(), ActivityEmpty.class));
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate, so the rows and adapter already exist. It overwrites them with the
     * saved form and then reopens the last dialog.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String savedName = savedInstanceState.getString(EXTRA_TRAINING_NAME);
            long savedTime = savedInstanceState.getLong(EXTRA_TRAINING_DATE);
            float savedDistance = savedInstanceState.getFloat(EXTRA_TRAINING_DISTANCE);
            mHasChanges = savedInstanceState.getBoolean(EXTRA_HAS_CHANGES);
            mNameHasChanged = savedInstanceState.getBoolean(EXTRA_NAME_HAS_CHANGED);

            // A blank saved label leaves the name row as initialize set it.
            if (!savedName.trim().equals("")) {
                mTraining.setTrainingLabel(savedName);
                mSetTrainingNameItem.setTrainingName(savedName);
                mSetTrainingNameItem.setItemDescription(savedName);
            }
            String addTrainingName = savedInstanceState
                    .getString(EXTRA_TRAINING_TEMP_NAME);
            mSetTrainingNameItem.setTrainingTempName(addTrainingName);

            // The array holds year, month and day in positions 0 to 2, the same order
            // getFormattedDateString takes below.
            int[] time = DateTimeUtils.convertMillisToDate(savedTime);
            mTraining.setTrainingDate(savedTime);

            //back to previous date
            mSetTrainingDateItem.setDate(time);

            mSetTrainingDateItem.setItemDescription(DateTimeUtils.getFormattedDateString(this,
                    time[0],
                    time[1],
                    time[2]));

            mSetTrainingDistanceItem.setDistance(savedDistance);

            mSetTrainingDistanceItem.setItemDescription(CalculateData.getDistancePerUnit(
                    savedDistance,
                    mDistanceUnit,
                    true));

            mTraining.setTotalDistance(savedDistance);

            // Picker positions saved by onSaveInstanceState, so the distance dialog reopens where
            // it was left.
            int savedDecimalDistance = savedInstanceState.getInt(EXTRA_DISTANCE_INTEGER);
            int savedFractionDistance = savedInstanceState.getInt(EXTRA_DISTANCE_DECIMAL);
            mSetTrainingDistanceItem.setDistancePickerValues(savedDecimalDistance,
                    savedFractionDistance);

            // The laps were saved as the only training inside a TrainingObj, and index 0 is that
            // training.
            TrainingObj trainings = (TrainingObj) savedInstanceState
                    .getSerializable(EXTRA_TRAINING_LAPS);
            Training training = trainings.getTrainings().get(0);

            //zero the training duration
            mTraining.setTrainingDuration(0);
            //clear list adapter
            mLapListAdapter.clear();
            //add all laps
            for (Training.Lap lap : training.getTrainingLaps()) {
                // The duration was zeroed and the adapter cleared just above, so re-adding
                // rebuilds the total from the saved laps without counting any lap twice. clear
                // itself does not touch the duration.
                mLapListAdapter.add(lap);
            }
            mLastDialogShown = savedInstanceState.getInt(EXTRA_LAST_SHOWN_DIALOG);

            mLapHours = savedInstanceState.getInt(EXTRA_LAP_HOURS);
            mLapMinutes = savedInstanceState.getInt(EXTRA_LAP_MINUTES);

        }
        mLapListAdapter.notifyDataSetChanged();

        // Tells the onResume that follows that the dialog has already been reopened here.
        onRestore = true;

        showDialog(mLastDialogShown);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On a plain resume the distance picker gets back the positions kept in mDistanceValues, and
     * the last dialog is reopened. After a restore, onRestoreInstanceState has already done both.
     */
    @Override
    protected void onResume() {
        if (!onRestore) {
            mSetTrainingDistanceItem.setDistancePickerValues(mDistanceValues[0],
                    mDistanceValues[1]);
            showDialog(mLastDialogShown);
        }
        super.onResume();
    }

    /**
     * Saves the form into outState. The laps are stored as a one-training TrainingObj because the
     * adapter holds them, not mTraining.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_TRAINING_NAME, mTraining.getTrainingLabel());
        outState.putString(EXTRA_TRAINING_TEMP_NAME, mSetTrainingNameItem.getTrainingTempName());
        outState.putLong(EXTRA_TRAINING_DATE, mTraining.getTrainingDate());
        outState.putFloat(EXTRA_TRAINING_DISTANCE, mTraining.getTotalDistance());
        outState.putBoolean(EXTRA_NAME_HAS_CHANGED, mNameHasChanged);
        outState.putBoolean(EXTRA_HAS_CHANGES, mHasChanges);

        outState.putInt(EXTRA_LAST_SHOWN_DIALOG, mLastDialogShown);

        outState.putInt(EXTRA_LAP_HOURS, mLapHours);
        outState.putInt(EXTRA_LAP_MINUTES, mLapMinutes);

        // Read from the row now so the saved positions reflect the open distance dialog, if there
        // is one.
        mDistanceValues = mSetTrainingDistanceItem.getDistancePickerValues();
        outState.putInt(EXTRA_DISTANCE_INTEGER, mDistanceValues[0]);
        outState.putInt(EXTRA_DISTANCE_DECIMAL, mDistanceValues[1]);

        TrainingObj trainingObj = new TrainingObj();
        //saving one training for the list
        Training training = new Training();
        // Adapter order is kept, so the restore adds the laps back in the same order.
        for (int i = 0; i < mLapListAdapter.getCount(); i++) {
            training.addTrainingLap(mLapListAdapter.getItem(i));
        }
        trainingObj.addTraining(training);
        outState.putSerializable(EXTRA_TRAINING_LAPS, trainingObj);

        mLapListAdapter.notifyDataSetChanged();

        // The flag is raised before removal. Removing the add-lap dialog dismisses it, and the
        // flag makes the dismiss handling keep mLapHours, mLapMinutes and mLastDialogShown, which
        // were already stored above.
        isForceDismissing = true;
        removeDialog(DIALOG_ADD_LAP);
        removeDialog(DIALOG_SET_TRAINING_DISTANCE);
        // Cleared so the next onResume reopens dialogs itself, unless a restore happens first.
        onRestore = false;

        super.onSaveInstanceState(outState);
    }

    /**
     * Each time the window gains focus, the lap list is measured and shown again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mScrollParent != null) {
            measureListView();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The title depends on mIsEditing. The home icon is shown as up, and presses on it reach
     * onMenuItemSelected.
     */
    private void prepareActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(
                    mIsEditing ? R.string.WM_TITLE_EDIT_TRAINING
                            : R.string.WM_TITLE_INSERT_TRAINING));
            actionBar.setLogo(R.drawable.launcher);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.removeAllTabs();
        }
    }

    /**
     * Finishes this screen and opens the history list, or the empty screen when TrainingData
     * reports no history.
     */
    private void quitToTrainingHistory() {
        finish();
        if (TrainingData.isTrainingHistoryAvailable()) {
            startActivity(
                    new Intent(getApplicationContext(), TrainingHistoryActivity.class));
        } else {
            startActivity(
                    new Intent(getApplicationContext(), ActivityEmpty.class));
        }
    }

    /**
     * Saves on a thread-pool thread behind a non-cancelable progress dialog. doInBackground
     * returns true after TrainingData has been written. On false, isExists decides which of two
     * toasts is shown.
     */
    protected synchronized void saveTraining() {
        new AsyncTask<Void, Void, Boolean>() {
            android.app.AlertDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Edit path: an empty label, or a label that belongs to another training, stops
                // the save. A result of -1 from getTrainingIdByName is treated as no match.
                if (mIsEditing) {
                    if (mTraining.getTrainingLabel().equals("")) {
                        isExists = false;
                        return false;
                    } else {
                        long existingId = TrainingData
                                .getTrainingIdByName(mTraining.getTrainingLabel());
                        if (existingId != -1
                                && existingId != mTraining.getTrainingId()) {
                            isExists = true;
                            return false;
                        }
                    }

                    // The training row is updated first. A recorded training stops here with true,
                    // so its laps stay as stored.
                    TrainingData.updateTraining(mTraining);
                    if (mTraining.isManually()) {
                        // Average speed is distance over duration in seconds; for example, 3000
                        // over 1,800,000 ms gives 3000 / 1800 ≈ 1.67 per second. With a zero
                        // duration the float division gives Infinity, or NaN if the distance is
                        // also 0, and does not throw.
                        mTraining.setAverageSpeed(
                                mTraining.getTotalDistance() / (mTraining.getTrainingDuration()
                                        / 1000.0f));

                        // The old laps are deleted and replaced. The adapter's per-lap times are
                        // summed back into running totals, so 10, 10 and 10 minutes are stored as
                        // 10, 20 and 30.
                        TrainingData.deleteLaps(mTraining.getTrainingId());
                        isExists = false;
                        long lapTime = 0;
                        ArrayList<Training.Lap> laps =
                                new ArrayList<>();
                        for (int i = 0; i < mLapListAdapter.getCount(); i++) {
                            Training.Lap l = new Training.Lap();
                            lapTime += mLapListAdapter.getItem(i).getLapTime();
                            l.setLapTime(lapTime);
                            laps.add(l);
                        }
                        mTraining.addTrainingLap(laps);
                    } else {
                        return true;
                    }
                } else {
                    // New path: an empty label stops the save, and the training is marked manual
                    // before anything is written.
                    if (mTraining.getTrainingLabel().equals("")) {
                        isExists = false;
                        return false;
                    }

                    mTraining.setManually(true);

                    // A name already in use sets isExists and skips the insert; the id check below
                    // then decides the result.
                    if (TrainingData
                            .getTrainingIdByName(mTraining.getTrainingLabel()) != -1) {
                        isExists = true;
                    } else {
                        // The new row id is stored on mTraining so the laps below are saved under
                        // it.
                        long trainingId = TrainingData.saveTraining(mTraining);
                        mTraining.setTrainingId(trainingId);
                        isExists = false;

                        ApplicationData.getPreferences().setSelectedTrainingIndex(Integer.MAX_VALUE);

                        long lapTime = 0;
                        ArrayList<Training.Lap> laps =
                                new ArrayList<>();
                        for (int i = 0; i < mLapListAdapter.getCount(); i++) {
                            Training.Lap l = new Training.Lap();
                            lapTime += mLapListAdapter.getItem(i).getLapTime();
                            l.setLapTime(lapTime);
                            laps.add(l);
                        }
                        mTraining.setAverageSpeed(
                                mTraining.getTotalDistance() / (mTraining.getTrainingDuration()
                                        / 1000.0f));
                        mTraining.addTrainingLap(laps);
                    }
                }

                // Laps are written only for a training whose id is not -1.
                if (mTraining.getTrainingId() != -1) {
                    TrainingData.saveLaps(mTraining.getTrainingLaps(),
                            mTraining.getTrainingId());
                    return true;
                } else {
                    return false;
                }
            }

            // Runs on the main thread. On success it broadcasts the saved training under
            // restore_training and returns to the history; on failure it stays on the form.
            // mIsSaving is cleared on both paths so the save button works again.
            @Override
            protected void onPostExecute(Boolean b) {
                progressDialog.dismiss();
                progressDialog = null;

                if (!b) {
                    if (isExists) {
                        Toast.makeText(getApplicationContext(), getApplicationContext()
                                .getResources()
                                .getString(R.string.WM_MESSAGE_TITLE_TRAINING_HISTORY),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getApplicationContext()
                                .getResources()
                                .getString(R.string.WM_INSERT_TITLE_DIALOG),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent optionsChangeIntent =
                            new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_EDITED");
                    optionsChangeIntent.putExtra("restore_training", (java.io.Serializable) mTraining);
                    ApplicationData.getAppContext().sendBroadcast(optionsChangeIntent);

                    quitToTrainingHistory();
                }

                mIsSaving = false;
            }

            // The progress dialog cannot be cancelled, so the form cannot be touched until
            // onPostExecute dismisses it.
            @Override
            protected void onPreExecute() {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                ProgressBar progressBar = new ProgressBar(TrainingEditor.this);
                progressBar.setIndeterminate(true);
                progressBar.setLayoutParams(params);

                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(TrainingEditor.this);
                builder.setView(progressBar);
                builder.setCancelable(false);

                progressDialog = builder.create();
                progressDialog.show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * OK saves and leaves through saveTraining's success path, while Cancel drops the edits and
     * leaves at once. If the window can no longer host a dialog, the BadTokenException ends the
     * attempt without showing anything.
     */
    private void showConfirmChangesDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext()
                .getString(R.string.WM_TITLE_ADVISE_BACKPRESSED));
        builder.setMessage(getApplicationContext().getString(
                R.string.WM_MESSAGE_ADVISE_BACK_PRESSED));
        builder.setPositiveButton(getApplicationContext().getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveTraining();
                    }
                });
        builder.setNegativeButton(getApplicationContext().getString(R.string.WM_BUTTON_CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        quitToTrainingHistory();
                    }
                });
        try {
            builder.create().show();
        } catch (WindowManager.BadTokenException e) {

        }
    }

    /**
     * Two-digit labels for the lap pickers, filled once per instance by the initializer block
     * below.
     */
    private final String[] mHoursArray;

    private final String[] mMinutesArray;

    {
        // At least two integer digits and no fraction, so 7 is formatted as 07. The 25 hour labels
        // run from 00 to 24, and the 60 minute labels from 00 to 59.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        nf.setMinimumIntegerDigits(2);

        mHoursArray = new String[25];
        for (int i = 0; i < mHoursArray.length; i++) {
            mHoursArray[i] = nf.format(i);
        }

        mMinutesArray = new String[60];
        for (int i = 0; i < mMinutesArray.length; i++) {
            mMinutesArray[i] = nf.format(i);
        }
    }

    /**
     * Cancel leaves without the unsaved-changes check. Save starts saveTraining at most once until
     * the running save ends.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mCancelButton) {
                finish();
                if (!TrainingData.isTrainingHistoryAvailable()) {
                    startActivity(
                            new Intent(getApplicationContext(), ActivityEmpty.class));
                }
            } else if (v == mSaveButton) {
                if (!mIsSaving) {
                    mIsSaving = true;
                    saveTraining();
                }
            }
        }
    };

    /**
     * Holds per-lap durations in insertion order. add and remove keep mTraining's duration and the
     * total-time label equal to the sum of the laps held, so laps must go through these two
     * methods; clear does not adjust the duration.
     */
    private class LapListAdapter extends ArrayAdapter<Training.Lap> {
        public LapListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public void add(Training.Lap lap) {
            super.add(lap);
            long trainingDuration = mTraining.getTrainingDuration();
            trainingDuration += lap.getLapTime();
            mTraining.setTrainingDuration(trainingDuration);
            mTvTrainingTime.setText(
                    DateTimeUtils.formatChronometerTime(mTraining.getTrainingDuration()));
        }

        /**
         * Maps a list row to an adapter index, newest lap on top. With 3 laps, row 0 is index 2
         * and row 2 is index 0.
         */
        public int getReverseIndex(int position) {
            return getCount() - position - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Create a new view
            if (convertView == null) {
                // Recycled rows are reused as they are, because every field is set again below.
                convertView = LinearLayout.inflate(getContext(), R.layout.training_lap_row, null);
            }
            Training.Lap lap = getItem(getReverseIndex(position));

            TextView lapOrder = (TextView) convertView.findViewById(R.id.training_lap_tv_order);
            // Numbering counts down from the top row. With 3 laps the rows read 3, 2 and 1, so
            // each lap keeps the number of its insertion order.
            lapOrder.setText(String.valueOf(getCount() - position));

            TextView lapTime = (TextView) convertView.findViewById(R.id.training_lap_tv_time);
            lapTime.setText(DateTimeUtils.formatChronometerTime(lap.getLapTime()));

            View classification = convertView
                    .findViewById(R.id.training_lap_tv_classification);
            classification.setVisibility(View.INVISIBLE);

            // Rows of a recorded training are drawn disabled, matching the read-only rows set up
            // in initialize.
            if (mIsEditing && !mTraining.isManually()) {
                lapOrder.setEnabled(false);
                lapTime.setEnabled(false);
            }

            return convertView;
        }

        @Override
        public void remove(Training.Lap lap) {
            // Subtracts the removed lap; for example, a 30-minute duration minus a 10-minute lap
            // leaves 20 minutes.
            super.remove(lap);
            long trainingDuration = mTraining.getTrainingDuration();
            trainingDuration -= lap.getLapTime();
            mTraining.setTrainingDuration(trainingDuration);
            mTvTrainingTime.setText(
                    DateTimeUtils.formatChronometerTime(mTraining.getTrainingDuration()));
        }
    }

    /**
     * Each item row passes its dialog id. Removing the dialog first discards the cached one, so it
     * is rebuilt with current values.
     */
    private final SettingsItemClickListener mOnItemClickListener
            = new SettingsItemClickListener() {
        @Override
        public void onItemClick(int ID) {
            removeDialog(ID);
            showDialog(ID);
        }
    };

    private final TrainingDataItemView.TrainingDataChangedListener
            mOnTrainingDataChangedListener
            = new TrainingDataItemView.TrainingDataChangedListener() {
        @Override
        public void onDateChanged(int year, int monthOfYear, int dayOfMonth,
                                  TrainingDataItemView sender) {
            long selectedTime = DateTimeUtils.convertDateToMillis(
                    year, monthOfYear, dayOfMonth);

            // A new training counts as changed when its date is not today, or when it has laps or a
            // distance. An edited one counts as changed when the date differs from the date it was
            // opened with.
            if (!mIsEditing) {
                long todayTime = DateTimeUtils.getMillisToday();
                if (selectedTime == todayTime) {
                    mHasChanges = mLapListAdapter.getCount() != 0
                            || mTraining.getTotalDistance() != mOldDistance;
                } else {
                    mHasChanges = true;
                }
            } else {
                if (selectedTime == mOldTime) {
                    mHasChanges = false;
                } else {
                    mHasChanges = true;
                }
            }

            // If the training already has this date, the method returns here. That exit leaves
            // mLastDialogShown unchanged, unlike the path below.
            try {
                if (mTraining.getTrainingDate()
                        == DateTimeUtils.convertDateToMillis(year, monthOfYear, dayOfMonth)) {
                    return;
                }

                // The date is stored through the year, month and day overload, and the row text is
                // rebuilt from the same three values.
                mTraining.setTrainingDate(new int[] {year, monthOfYear, dayOfMonth});
                mSetTrainingDateItem.setItemDescription((DateTimeUtils.getFormattedDateString(
                        TrainingEditor.this,
                        year,
                        monthOfYear,
                        dayOfMonth)));

            } catch (NullPointerException e) {

            }
            mLastDialogShown = DIALOG_NO_DIALOG;
        }

        @Override
        public void onDistanceChanged(float distance, TrainingDataItemView sender) {

            // New training: a distance equal to the starting one counts as a change only when laps
            // exist or the date is not today. Edit: any distance other than the one the training
            // was opened with is a change.
            if (!mIsEditing) {
                if (distance == mOldDistance) {
                    mHasChanges = mLapListAdapter.getCount() != 0
                            || mTraining.getTrainingDate() != DateTimeUtils.getMillisToday();
                } else {
                    mHasChanges = true;
                }
            } else {
                // Both branches compare the same values. == and Float.compare disagree only for
                // NaN and for 0.0 against -0.0.
                if (mDistanceUnit == 0) {
                    if (mOldDistance
                            == distance) {
                        mHasChanges = false;
                    } else {
                        mHasChanges = true;
                    }
                } else {
                    // The picker hands over meters in both units.
                    if (Float.compare(distance, mOldDistance) == 0) {
                        mHasChanges = false;
                    } else {
                        mHasChanges = true;
                    }
                }
            }

            mSetTrainingDistanceItem.setItemDescription(
                    CalculateData.getDistancePerUnit(distance, mDistanceUnit, true));
            mTraining.setTotalDistance(distance);
            // Calories are derived from the new distance alone, after the distance is stored.
            float calories = CalculateData.getCaloriesBurned(mTraining.getTotalDistance());
            mTraining.setCaloriesBurned(calories);
            mLastDialogShown = DIALOG_NO_DIALOG;
        }

        // Keeps the picker positions the user left so onResume hands them back, and drops the
        // cached dialog.
        @Override
        public void onDistanceCancelled(int decimalValue, int fractionValue) {
            mDistanceValues = new int[] {decimalValue, fractionValue};
            removeDialog(DIALOG_SET_TRAINING_DISTANCE);
            mLastDialogShown = DIALOG_NO_DIALOG;
        }

        // Edit mode: empty text counts as changed, and other text counts only when it differs from
        // mName. New training: any non-empty text counts as changed. Empty text shows the
        // placeholder in the row in both modes.
        @Override
        public void onTextChanged(String text, TrainingDataItemView sender) {
            mTraining.setTrainingLabel(text);

            if (mIsEditing) {
                if (text.equals("")) {
                    String def = getString(R.string.WM_ITEM_NEW_TRAINING);
                    mSetTrainingNameItem.setItemDescription(def);
                    mNameHasChanged = true;
                } else {
                    mSetTrainingNameItem.setItemDescription(text);
                    mNameHasChanged = !text.equals(mName);
                }
            } else {
                if (text.equals("")) {
                    String def = getString(R.string.WM_ITEM_NEW_TRAINING);
                    mSetTrainingNameItem.setItemDescription(def);
                    mNameHasChanged = false;
                } else {
                    mSetTrainingNameItem.setItemDescription(text);
                    mNameHasChanged = true;
                }
            }
            mLastDialogShown = DIALOG_NO_DIALOG;
        }
    };

    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener
            = new AdapterView.OnItemLongClickListener() {
        // Only new or manual trainings offer deletion. The row position is first turned into an
        // adapter index, and both dialogs are removed so each is built fresh with the new index.
        // For recorded trainings it returns false, leaving the long press unconsumed.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean itemLongClickConsumed;
            if (!mIsEditing || mTraining.isManually()) {
                int reverseIndex = mLapListAdapter.getReverseIndex(position);
                Bundle args = new Bundle();
                args.putInt(EXTRA_LAP_INDEX, reverseIndex);
                removeDialog(DIALOG_DELETE_LAP);
                removeDialog(DIALOG_CONFIRM_DELETE_LAP);
                showDialog(DIALOG_DELETE_LAP, args);

                itemLongClickConsumed = true;
            } else {
                itemLongClickConsumed = false;
            }
            return itemLongClickConsumed;
        }
    };

    /**
     * Receiver that finishes this activity on request.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Finishes only when the request's activities_names_array list holds this class's full
        // name. The extras are read without a null check, so the broadcast must carry that list.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST".equals(action)) {
                final ArrayList<String> extra = intent.getExtras()
                        .getStringArrayList(
                                "activities_names_array");
                //Close activity only if it is named in the request
                if (extra.contains(TrainingEditor.class.getName())) {
                    finish();
                }
            }
        }
    };

}
