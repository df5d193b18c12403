package com.velnenor.androidapp.walkmate.view.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.GoalsData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.receiver.CounterSchedule;
import com.velnenor.androidapp.walkmate.utils.BiDiActivity;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.tts.SpeakFeedback;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Activity class that implements the Settings screen.
 */
public class SettingsActivity extends BiDiActivity {

    /** The key for the last shown dialog. This key is used for storing information in bundles. */
    private static final String KEY_LAST_SHOWN_DIALOG = "last_shown_dialog";

    /** The key for the last scroll position. This key is used for storing information in bundles. */
    private static final String KEY_VERTICAL_SCROLL_POSITION = "vertical_scroll_position";

    /** The selected unit for distance. */
    private int mDistanceUnit = 0;

    /** The selected unit for mass. */
    private int mMassUnit = 0;

    /** The value of the weight the user inserted. */
    private float mWeight = 0;

    /** The value for VUI Status. */
    private boolean mVUIStatus = false;

    /** This flag used for enable support TTS in devices. */
    private boolean mInstallTTS;

    /** Flag for save string Yes or No for TTS if the user select it. */
    private boolean mIsSelected = false;

    /** Flag for starting counter is enabled or not. */
    private boolean mStartScheduleStatus;

    /** Flag for stop counter status. */
    private boolean mStopScheduleStatus;

    /** Flag that set to true when the 12 or 24 hour format has changed in the system. */
    private boolean mTimeFormatHasChanged = false;

    /** Flag that set to true when settings are fully loaded. */
    private boolean mSettingsLoaded = false;

    /** The last shown dialog. */
    private int mLastShownDialog = -1;

    /** The last scroll position. */
    private int mParentScrollY;

    /** The value of the elements is auto pause times array. */
    private int mAutoPause = -1;

    /** The type of goal to follow: daily, weekly or monthly. */
    private int mWalkGoalType = 0;

    /** The value of the goal for every day. */
    private int mDailyGoal = 0;

    /** The value of the goal for every week. */
    private int mWeeklyGoal = 0;

    /** The value of the goal for every month. */
    private int mMonthlyGoal = 0;

    /** The value for VUI Show Distance. */
    private boolean mVUIInfoDistance = false;

    /** The value for VUI Show Speed. */
    private boolean mVUIInfoSpeed = false;

    /** The value for VUI Show Calories. */
    private boolean mVUIInfoCalories = true;

    /** The value for VUI Show Duration. */
    private boolean mVUIInfoDuration = false;

    /** The value for VUI Distance Trigger. */
    private float mVUIDistanceTrigger = 1;

    /** The value of the time that triggers the Voice Feedback Option information item. */
    private int mVUITimeTrigger = 3;

    /** The selected language for Voice Feedback. */
    private int mVUILanguage = 2;

    /** The UI settings item for setting the distance unit. */
    private SingleSelectionItemView mSetDistanceItem;

    /** The UI settings item for setting the voice feedback. */
    private SingleSelectionItemView mSetVoiceFeedbackStatusItem;

    /** The UI settings item for setting the mass unit. */
    private SingleSelectionItemView mSetMassUnitItem;

    /** The UI settings item for setting the Language for Voice Feedback. */
    private LanguageVoiceFeedbackItemView mSetLanguageVoiceFeedback;

    /** The UI settings item for setting the Voice Feedback Option information. */
    private MultipleSelectionCheckView mSetVoiceOptionFeedbackItem;

    /** The UI settings item for setting the user's mass. */
    private WeightItemView mSetWeightItem;

    /** The UI settings item for setting the type of walking goal. */
    private SingleSelectionItemView mSetWalkGoalTypeItem;

    /** The UI settings item for setting the walking goal. */
    private WalkingGoalSetItemView mSetWalkGoalValueItem;

    /** The UI settings item for setting the auto pause time. */
    private SingleSelectionItemView mSetAutoPauseItem;

    /** The UI settings item for setting the voice feedback period. */
    private SingleSelectionItemView mSetVoiceFBPeriodItem;

    /** The UI settings item for setting the voice feedback by distance. */
    private DistanceVoiceFeedbackItemView mSetVoiceFBDistanceItem;

    /** The UI settings item for setting the time and date the daily counters starts. */
    private ScheduleItemView mStartCounterItem;

    /** The UI settings item for setting the time and date the daily counters stops. */
    private ScheduleItemView mStopCounterItem;

    /** The UI settings item for setting the heart beat sensors and workout. */
    private HeartBeatItemView mHeartBeatSensorItem;

    /** The UI item for restoring and backing up the settings. */
    private RestoreBackupItemView mRestoreBackupItemView;

    /** The number formatter for the different weight and mass formats. */
    private NumberFormat mNumberFormatter;

    /** The background task for loading the preferences. */
    private AsyncTask<Void, Void, Void> mLoadPreferences;

    /** The helper class used to get preferences in the application. */
    private SharedPreferencesHelper mPreferencesHelper;

    /** Flag is true if the user has made any changes in the configuration and there must be saved. */
    private boolean mHasChanges = false;

    /** Flag for signal the Settings Activity when the data should be saved. */
    private boolean mShouldSave = true;

    /**
     * The listener for when the user changes value in the lists of a settings item that uses lists or drop boxes for
     * selecting values.
     */
    private SingleSelectionItemView.OptionChangedListener mOnOptionChangedListener =
            new SingleSelectionItemView.OptionChangedListener() {

                @Override
                public void onOptionChanged(int option, SingleSelectionItemView view) {

                    if (view == mSetDistanceItem) {
                        changeDistanceUnit(option);
                    } else if (view == mSetMassUnitItem) {
                        // Selection index 0 becomes mass unit constant 4, and every other index
                        // becomes 5. initializeLabels reverses this with mMassUnit == 4 ? 0 : 1.
                        changeMassUnit(option == 0 ? 4 : 5);
                    } else if (view == mSetWalkGoalTypeItem) {
                        changeWalkingGoal(option);
                    } else if (view == mSetAutoPauseItem) {
                        changeAutoPauseTime(option);
                    } else if (view == mSetVoiceFeedbackStatusItem) {
                        changeStatusSelection(option);
                    } else if (view == mSetVoiceFBPeriodItem) {
                        changeVoiceTimer(option);
                    }

                    setConfigurationHasChanged();
                }

                @Override
                public void onOptionChangeCancelled() {
                    // A cancelled dialog clears the id so it is not reopened after recreation.
                    mLastShownDialog = -1;
                }

            };

    /** Listener for when the user changes value in the Language Voice Feedback dialog. */
    private LanguageVoiceFeedbackItemView.VUILanguageChangedListener mOnOptionChangeLanguageListener =
            new LanguageVoiceFeedbackItemView.VUILanguageChangedListener() {

                @Override
                public void onOptionChanged(int index, LanguageVoiceFeedbackItemView languageVoiceFeedbackItemView) {
                    mVUILanguage = index;
                    // The language is persisted at once. The speech engine gets it only when
                    // onPause saves.
                    mPreferencesHelper.setVUILanguage(mVUILanguage);
                    setConfigurationHasChanged();
                }

                @Override
                public void onOptionChangeCancelled() {
                    mLastShownDialog = -1;
                }

            };

    /** Listener for when the user changes value in the Voice Feedback Option information. */
    private MultipleSelectionCheckView.MultipleChoiceListener mOnMultipleChangedListener =
            new MultipleSelectionCheckView.MultipleChoiceListener() {

                @Override
                public void onOptionChanged(boolean[] optionsChanged) {
                    // The array order is calories, distance, duration, speed. initialize() and
                    // getArrayPositionOptionsVoiceFeedBack() use the same order.
                    mVUIInfoCalories = optionsChanged[0];
                    mVUIInfoDistance = optionsChanged[1];
                    mVUIInfoDuration = optionsChanged[2];
                    mVUIInfoSpeed = optionsChanged[3];

                    // An empty choice is never stored. Voice feedback is switched off and calories
                    // is restored as the only checked option.
                    if (mVUIInfoCalories == false && mVUIInfoDistance == false &&
                            mVUIInfoDuration == false && mVUIInfoSpeed == false) {

                        mSetVoiceFeedbackStatusItem.setSelection(1);
                        // This is set before the call so changeStatusSelection takes its first
                        // branch, which also disables the dependent voice items and not just the
                        // status.
                        mInstallTTS = true;
                        changeStatusSelection(1);

                        mSetVoiceOptionFeedbackItem
                                .setSelection(getString(R.string.WM_SETTINGS_ITEM_FEEDBACK_INFORMATION));
                        mVUIInfoCalories = true;

                        mPreferencesHelper.setVUIInformation(new boolean[] { true, false, false, false });

                    } else {
                        mPreferencesHelper.setVUIInformation(optionsChanged);
                    }

                    setConfigurationHasChanged();
                }

                @Override
                public void onCancel(Dialog dialog) {
                    mLastShownDialog = -1;
                }

            };

    /** The listener for when the user changes amount the weight value. */
    private WeightItemView.WeightChangedListener mOnWeightChangedListener =
            new WeightItemView.WeightChangedListener() {

                @Override
                public void onWeightChanged(float newWeight) {
                    changeWeight(newWeight);
                    setConfigurationHasChanged();
                }

                @Override
                public void onCancel(Dialog dialog) {
                    mLastShownDialog = -1;
                }

            };

    /** The listener for when the user changes the selected walk goal value. */
    private WalkingGoalSetItemView.WalkGoalChangedListener mOnWalkingGoalChangedListener =
            new WalkingGoalSetItemView.WalkGoalChangedListener() {

                @Override
                public void onGoalChanged(int goal) {
                    recalculateGoalsWalking(goal);
                    setConfigurationHasChanged();
                }

                @Override
                public void onCancel(Dialog dialog) {
                    mLastShownDialog = -1;
                }

            };

    /** The listener for when the user changes time in the start time menu. */
    private ScheduleItemView.TimeChangedListener mOnStartCounterTimeChangedListener =
            new ScheduleItemView.TimeChangedListener() {

                @Override
                public void onTimeChanged(int hour, int minute) {

                    // Hours and minutes are zero-padded to "HH:MM", for example 7 and 5 become
                    // "07:05". verifyTimerSchedule compares this exact text with the stored
                    // values.
                    String time = (hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : (minute));

                    // A time equal to either stored schedule time is ignored without feedback.
                    // Picking the start time it already has is ignored too, and the change flag
                    // and dialog id are left as they were.
                    if (verifyTimerSchedule(time)) {
                        mStartCounterItem.setTime(time);
                        mPreferencesHelper.setStartScheduleValue(time);

                        setConfigurationHasChanged();
                    }

                }

                @Override
                public void onCancel(Dialog dialog) {

                    // When onResume has rebuilt the dialog for a new 12/24-hour format, the old
                    // dialog's cancel must not clear mLastShownDialog. The flag is used up by that
                    // one cancel.
                    if (mTimeFormatHasChanged) {
                        mTimeFormatHasChanged = false;
                    } else {
                        mLastShownDialog = -1;
                    }

                }

            };

    /** The listener for when the user changes time in the stop time counter menu. */
    private ScheduleItemView.TimeChangedListener mOnStopCounterTimeChangedListener =
            new ScheduleItemView.TimeChangedListener() {

                @Override
                public void onTimeChanged(int hour, int minute) {

                    String time = (hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : (minute));

                    if (verifyTimerSchedule(time)) {
                        mStopCounterItem.setTime(time);

                        mPreferencesHelper.setStopScheduleValue(time);

                        setConfigurationHasChanged();
                    }
                }

                @Override
                public void onCancel(Dialog dialog) {

                    if (mTimeFormatHasChanged) {
                        mTimeFormatHasChanged = false;
                    } else {
                        mLastShownDialog = -1;
                    }

                }

            };

    /** Listener that listens to when the daily counter schedule is enabled or disabled. */
    private ScheduleItemView.CounterScheduleChangedListener mCounterScheduleChangedListener =
            new ScheduleItemView.CounterScheduleChangedListener() {

                @Override
                public void onStatusChanged(View element, boolean status) {

                    if (element == mStartCounterItem) {
                        mPreferencesHelper.setStartScheduleStatus(status);
                    } else if (element == mStopCounterItem) {
                        mPreferencesHelper.setStopScheduleStatus(status);
                    }

                }

            };

    /** The listener for when the user changes amount the distance goal for auto feedback. */
    private DistanceVoiceFeedbackItemView.OnDistanceVoiceChangedListener mOnDistanceVoiceChangedListener =
            new DistanceVoiceFeedbackItemView.OnDistanceVoiceChangedListener() {
                @Override
                public void onDistanceGoalChanged(float newGoal) {

                    mVUIDistanceTrigger = newGoal;
                    mPreferencesHelper.setVUIDistanceTrigger(newGoal);

                    setConfigurationHasChanged();

                    // A zero period index together with a zero distance is not kept. Voice
                    // feedback is turned off and both triggers are reset to period index 3 and
                    // distance 1, overwriting the value just stored.
                    if (mVUIDistanceTrigger == 0 && mVUITimeTrigger == 0) {
                        mSetVoiceFeedbackStatusItem.setSelection(1);
                        mInstallTTS = true;
                        changeStatusSelection(1);

                        mVUITimeTrigger = 3;
                        mVUIDistanceTrigger = 1;

                        mPreferencesHelper.setVUITimeTrigger(mVUITimeTrigger);
                        mPreferencesHelper.setVUIDistanceTrigger(mVUIDistanceTrigger);
                    }
                }
            };

    /** The listener for when the user clicks items in the settings list. */
    private SettingsItemClickListener mSettingsItemClickListener = new SettingsItemClickListener() {
        @Override
        public void onItemClick(int dialogId) {
            // Removing the dialog first forces onCreateDialog to build it again from current
            // values instead of reusing a cached instance. The id is kept so the dialog can be
            // reopened after recreation.
            removeDialog(dialogId);
            mLastShownDialog = dialogId;
            showDialog(dialogId);
        }
    };

    /** The listener for when a backup is restored or stored. */
    private RestoreBackupItemView.BackupRestoreListener mOnBackupRestoreListener =
            new RestoreBackupItemView.BackupRestoreListener() {

                @Override
                public void onBackupRestoreStarted() {
                    // Once a backup restore has started, onPause no longer writes the in-memory
                    // values back over the restored preferences.
                    mShouldSave = false;
                }

                @Override
                public void onBackupRestoreCancelled() {
                    // Do nothing...
                }
            };

    /**
     * The main receiver for this activity. The purpose for this receiver is receiving requests to finish this
     * activity.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST".equals(action)) {
                // Saving is disabled on any finish request, even one that does not list this
                // activity.
                mShouldSave = false;
                Bundle extras = intent.getExtras();
                ArrayList<String> activities = extras.getStringArrayList("activities_names_array");
                // The activity finishes only when its class name is in the request's list.
                if (activities.contains(SettingsActivity.class.getName())) {
                    finish();
                }
            }
        }
    };

    // ******************************************************************************************
    // ************************************ CYCLE *******************************************
    // ******************************************************************************************

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the window and the inflated
        // views use it.
        setTheme(ThemeUtils.getDefaultTheme(getApplicationContext()));

        prepareActionBar();

        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.WM_TITLE_SETTINGS));
        setTitleColor(ThemeUtils.getAccentColor(this));

        setContentView(R.layout.settings);

        mPreferencesHelper = ApplicationData.getPreferences();

        // The dialog id is read here too, so it is already set when the background load finishes,
        // whether or not onRestoreInstanceState runs.
        if (savedInstanceState != null) {
            mLastShownDialog = savedInstanceState.getInt(KEY_LAST_SHOWN_DIALOG);
        }

        // Preference reads and view lookups run off the UI thread, while labels, listeners and the
        // dialog restore run in onPostExecute. Until then the item fields are null, which is why
        // onResume and onDestroy catch NullPointerException and onCreateDialog checks
        // mSettingsLoaded.
        mLoadPreferences = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                initialize();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                initializeLabels();

                mSettingsLoaded = true;

                // When mLastShownDialog is -1, or any id not built in onCreateDialog, no dialog is
                // created and nothing is shown.
                showDialog(mLastShownDialog);
            }

        };

        mLoadPreferences.execute();

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity.
        registerReceiver(mReceiver, new IntentFilter("com.velnenor.androidapp.walkmate.action.FINISH_REQUEST"));

    }

    /**
     * Prepares the action bar.
     */
    private void prepareActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.WM_MENU_SETTINGS));
            actionBar.setLogo(R.drawable.launcher);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.removeAllTabs();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {

        // If the system time format changed while the screen was away, the shown times are
        // refreshed, and an open start or stop dialog is rebuilt.
        if (ScheduleItemView.checkForConfigurationChanges(this)) {
            try {
                mStartCounterItem.updateFields();
                mStopCounterItem.updateFields();

                // Recreate the start (6) or stop (7) counter dialog for the new time format.
                if (mLastShownDialog == 6 || mLastShownDialog == 7) {
                    mTimeFormatHasChanged = true;
                    removeDialog(mLastShownDialog);
                    showDialog(mLastShownDialog);
                }

            } catch (NullPointerException e) {
                // The schedule items are not set until the preferences have been loaded.
            }
        }

        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Values are saved only if something changed and neither a restore nor a finish request
        // has disabled saving.
        if (mHasChanges && mShouldSave) {
            savePreferences();
        }
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Cancelling stops onPostExecute from running on a stopped activity. If the task had not
        // finished, mSettingsLoaded stays false.
        mLoadPreferences.cancel(true);
        super.onStop();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Remove listeners of all components (sensors and so on).
        try {
            mHeartBeatSensorItem.removeListeners();
        } catch (NullPointerException e) {
            // The heart beat item is not set until the preferences have been loaded.
        }

        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ScrollView parent = (ScrollView) findViewById(R.id.settings_main_scrollview);
        mParentScrollY = parent.getScrollY();

        outState.putInt(KEY_LAST_SHOWN_DIALOG, mLastShownDialog);
        outState.putInt(KEY_VERTICAL_SCROLL_POSITION, mParentScrollY);

        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mLastShownDialog = savedInstanceState.getInt(KEY_LAST_SHOWN_DIALOG);
            mParentScrollY = savedInstanceState.getInt(KEY_VERTICAL_SCROLL_POSITION);

            // The scroll is posted 200 ms later and uses the restored position rather than
            // scrolling immediately.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    ScrollView parent = (ScrollView) findViewById(R.id.settings_main_scrollview);
                    parent.smoothScrollTo(0, mParentScrollY);
                }
            }, 200);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    // ******************************************************************************************
    // ******************************************************************************************
    // ************************************** DIALOGS *******************************************
    // ******************************************************************************************
    // ******************************************************************************************

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        // Before loading finishes the item fields are still null, so every id falls through to the
        // superclass.
        if (mSettingsLoaded) {
            switch (id) {
                case 1: {
                    return mSetDistanceItem.createDialog(R.string.WM_SLIDER_TITLE_DISTANCE);
                }
                case 2: {
                    return mSetMassUnitItem.createDialog(R.string.WM_SLIDER_TITLE_MASS);
                }
                case 4: {
                    return mSetWeightItem.createDialog();
                }
                case 5: {
                    return mSetWalkGoalTypeItem.createDialog(R.string.WM_SLIDER_TITLE_GOAL_TYPE);
                }
                case 8: {
                    return mSetWalkGoalValueItem.createDialog();
                }
                case 12: {
                    return mSetAutoPauseItem.createDialog(R.string.WM_SETTINGS_ITEM_AUTO_PAUSE);
                }
                case 6: {
                    return mStartCounterItem.createDialog();
                }
                case 7: {
                    return mStopCounterItem.createDialog();
                }

                case 13: {

                    // The status dialog is built only once a TTS engine is confirmed. Otherwise
                    // isTTSInstalled starts the check, and onActivityResult calls showDialog(13)
                    // again when it passes.
                    if (mIsSelected == true) {
                        return mSetVoiceFeedbackStatusItem.createDialog(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_STATUS);
                    } else {

                        // isTTSInstalled sets mIsSelected to true synchronously when a default
                        // engine is known, so the dialog can be built straight away.
                        isTTSInstalled();

                        if (mIsSelected == true) {
                            return mSetVoiceFeedbackStatusItem
                                    .createDialog(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_STATUS);
                        }

                    }
                    break;
                }
                case 14: {
                    return mSetVoiceFBPeriodItem.createDialog(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_PERIOD);
                }
                case 15: {
                    return mSetVoiceFBDistanceItem.createDialog();
                }
                case 16: {
                    return mSetVoiceOptionFeedbackItem.createDialog(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_OPTIONS);
                }
                case 18: {
                    return mSetLanguageVoiceFeedback.createDialog(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_LANGUAGE);
                }
                case 19: {
                    return mHeartBeatSensorItem.getDialog();
                }
    
                default: {
                    break;
                }
            }
        }
        return super.onCreateDialog(id, bundle);
    }

    // ******************************************************************************************
    // ******************************************************************************************
    // ********************************* INITIALIZE AND SAVE ************************************
    // ******************************************************************************************
    // ******************************************************************************************

    /**
     * Saves the user's preferences.
     */
    private void savePreferences() {

        // The first two entries of this date are passed as year and month for the monthly goal.
        int[] today = DateTimeUtils.getDateToday();

        SpeakFeedback TTSFeedback = ((ApplicationData) getApplication()).getSpeakFeedback();
        TTSFeedback.setSpeechPeriod(mVUITimeTrigger);
        TTSFeedback.setVoiceLanguage(mVUILanguage);

        TTSFeedback.setSayCalories(mVUIInfoCalories);
        TTSFeedback.setSayDistance(mVUIInfoDistance);
        TTSFeedback.setSayTrainingDuration(mVUIInfoDuration);
        TTSFeedback.setSaySpeed(mVUIInfoSpeed);
        TTSFeedback.setVoiceFeedbackStatus(mVUIStatus);

        TTSFeedback.setDistanceUnit(mDistanceUnit);
        TTSFeedback.setVoiceFeedbackByDistance(mVUIDistanceTrigger);
        // The distance trigger is scaled by 1000 here, so a setting of 1.5 is passed on as 1500.
        TTSFeedback.setVoiceFeedbackDistanceTrigger(mVUIDistanceTrigger * 1000);

        // The schedule statuses are written from the items before CounterSchedule reloads, so the
        // reload reads the current statuses.
        mPreferencesHelper.setStartScheduleStatus(mStartCounterItem.scheduleIsOn());
        mPreferencesHelper.setStopScheduleStatus(mStopCounterItem.scheduleIsOn());

        CounterSchedule.loadCounterSchedules(getApplicationContext());

        DailyData.setDailyGoal(today, mDailyGoal);
        GoalsData.setWeeklyGoal(mWeeklyGoal, today);
        GoalsData.setMonthlyGoal(mMonthlyGoal, today[0], today[1]);

        // Broadcast the changed values.
        Intent optionsChangeIntent = new Intent("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        optionsChangeIntent.putExtra("daily_goal", mDailyGoal);
        optionsChangeIntent.putExtra("distance_unit", mDistanceUnit);
        optionsChangeIntent.putExtra("weekly_goal", mWeeklyGoal);
        optionsChangeIntent.putExtra("monthly_goal", mMonthlyGoal);
        optionsChangeIntent.putExtra("auto_pause", mAutoPause);
        optionsChangeIntent.putExtra("user_weight", mWeight);

        optionsChangeIntent.putExtra("voice_feedback_enabled", mVUIStatus);
        optionsChangeIntent.putExtra("voice_feedback_timer", mVUITimeTrigger);
        optionsChangeIntent.putExtra("voice_feedback_language", mVUILanguage);
        optionsChangeIntent.putExtra("distance_voice_feedback", mVUIDistanceTrigger);
        optionsChangeIntent.putExtra("voice_feedback_distance", mVUIInfoDistance);
        optionsChangeIntent.putExtra("voice_feedback_speed", mVUIInfoSpeed);
        optionsChangeIntent.putExtra("voice_feedback_calories", mVUIInfoCalories);
        optionsChangeIntent.putExtra("voice_feedback_duration", mVUIInfoDuration);

        optionsChangeIntent.putExtra("user_weight", mWeight);
        sendBroadcast(optionsChangeIntent);
    }

    /**
     * Initializes all components with retrieved preferences.
     */
    private void initialize() {

        mNumberFormatter = NumberFormat.getInstance();
        mNumberFormatter.setMaximumFractionDigits(2);

        int[] currentDate = DateTimeUtils.getDateToday();

        // Getting the unit settings.
        mDistanceUnit = mPreferencesHelper.getDistanceUnit();
        mSetDistanceItem = (SingleSelectionItemView) findViewById(R.id.settings_configure_distance_unit);

        // Getting the Voice Feedback Status settings.
        mVUIStatus = mPreferencesHelper.getVUIStatus();
        mSetVoiceFeedbackStatusItem = (SingleSelectionItemView) findViewById(R.id.settings_voice_status);

        // Getting unit setting for the body's weight.
        mMassUnit = mPreferencesHelper.getMassUnit();
        mSetMassUnitItem = (SingleSelectionItemView) findViewById(R.id.settings_configure_mass_unit);

        // Getting the user's weight.
        mWeight = mPreferencesHelper.getUserWeight();
        mSetWeightItem = (WeightItemView) findViewById(R.id.settings_configure_weight);

        // Getting the auto pause settings.
        mAutoPause = mPreferencesHelper.getAutoPause();
        mSetAutoPauseItem = (SingleSelectionItemView) findViewById(R.id.settings_configure_auto_pause_time);

        // Getting the Voice Feedback Option Time Trigger settings.
        mVUITimeTrigger = mPreferencesHelper.getVUITimeTrigger();
        mSetVoiceFBPeriodItem = (SingleSelectionItemView) findViewById(R.id.settings_voice_timer);

        // Getting the Voice Feedback Distance Trigger settings.
        mVUIDistanceTrigger = mPreferencesHelper.getVUIDistanceTrigger();
        mSetVoiceFBDistanceItem = (DistanceVoiceFeedbackItemView) findViewById(R.id.settings_voice_distance);

        mVUILanguage = java.util.Arrays.asList(SharedPreferencesHelper.VUI_LANGUAGES_V1).indexOf(mPreferencesHelper.getVUILanguage());
        mSetLanguageVoiceFeedback = (LanguageVoiceFeedbackItemView) findViewById(R.id.settings_language_voice_feedback);

        // Getting the Voice Feedback Option information settings.
        boolean[] optionsChecked = mPreferencesHelper.getVUIInformation();

        // The stored array order is calories, distance, duration, speed.
        mVUIInfoDistance = optionsChecked[1];
        mVUIInfoSpeed = optionsChecked[3];
        mVUIInfoCalories = optionsChecked[0];
        mVUIInfoDuration = optionsChecked[2];
        mSetVoiceOptionFeedbackItem = (MultipleSelectionCheckView) findViewById(R.id.settings_voice_option_feedback);

        mHeartBeatSensorItem = (HeartBeatItemView) findViewById(R.id.settings_heart_beat);

        // Getting the type of walking goal from the preferences helper.
        mWalkGoalType = mPreferencesHelper.getStandardGoalType();
        mSetWalkGoalValueItem = (WalkingGoalSetItemView) findViewById(R.id.settings_walk_goal);
        mSetWalkGoalTypeItem = (SingleSelectionItemView) findViewById(R.id.settings_type_of_goal_walking);
        mSetVoiceFBDistanceItem = (DistanceVoiceFeedbackItemView) findViewById(R.id.settings_voice_distance);

        // Getting the status of the start schedule.
        mStartScheduleStatus = mPreferencesHelper.getStartScheduleStatus();

        // Getting the status of the stop schedule.
        mStopScheduleStatus = mPreferencesHelper.getStopScheduleStatus();

        // Finding daily, weekly and monthly goals using the current year, month and day.
        mDailyGoal = DailyData.findDailyGoalByDate(currentDate);
        mWeeklyGoal = GoalsData.findWeeklyGoalByDate(currentDate);
        mMonthlyGoal = GoalsData.findMonthlyGoalByDate(currentDate);

        // -1 means no goal is stored for the date. The defaults 10000, 70000 and 280000 keep the
        // 1:7:28 ratio used by recalculateGoalsWalking.
        mDailyGoal = mDailyGoal == -1 ? Constants.DEFAULT_DAILY_GOAL : mDailyGoal;
        mWeeklyGoal = mWeeklyGoal == -1 ? 70000 : mWeeklyGoal;
        mMonthlyGoal = mMonthlyGoal == -1 ? 280000 : mMonthlyGoal;

        mRestoreBackupItemView = (RestoreBackupItemView) findViewById(R.id.settings_load_backup);
        mRestoreBackupItemView.setBackupRestoreListener(mOnBackupRestoreListener);

    }

    /**
     * Initializes all components with labels.
     */
    private void initializeLabels() {

        // Setting the distance unit labels.
        mSetDistanceItem.setItemTitle(getString(R.string.WM_SETTINGS_DISTANCE));

        mSetDistanceItem.setOptionsArray(getResources().getStringArray(R.array.distance_unit_types_array));

        // A distance unit of 0 selects option 0, and any other stored value selects option 1.
        mSetDistanceItem.setSelection(mDistanceUnit == 0 ? 0 : 1);
        mSetDistanceItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetDistanceItem.setDialogId(1);
        mSetDistanceItem.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the Enable/Disable Voice Feedback labels.
        mSetVoiceFeedbackStatusItem.setItemTitle(getString(R.string.WM_SETTINGS_ITEM_VOICE_FEEDBACK_STATUS));

        mSetVoiceFeedbackStatusItem.setOptionsArray(getResources().getStringArray(R.array.voice_status_types_array));

        // Option 0 means voice feedback is on and option 1 means off, matching
        // changeStatusSelection.
        mSetVoiceFeedbackStatusItem.setSelection(mVUIStatus ? 0 : 1);
        mSetVoiceFeedbackStatusItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetVoiceFeedbackStatusItem.setDialogId(13);
        mSetVoiceFeedbackStatusItem.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the Voice Feedback time trigger labels.
        mSetVoiceFBPeriodItem.setEnabled(mVUIStatus);
        mSetVoiceFBPeriodItem.setItemTitle(getString(R.string.WM_SETTINGS_ITEM_VOICE_FEEDBACK_PERIOD), mVUIStatus);

        mSetVoiceFBPeriodItem.setOptionsArray(getResources().getStringArray(R.array.voice_time_array));

        mSetVoiceFBPeriodItem.setSelection(mVUITimeTrigger, mVUIStatus);
        mSetVoiceFBPeriodItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetVoiceFBPeriodItem.setDialogId(14);
        mSetVoiceFBPeriodItem.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the Language Voice Feedback labels.
        mSetLanguageVoiceFeedback.setEnabled(mVUIStatus);
        mSetLanguageVoiceFeedback.setItemTitle(getString(R.string.WM_SETTINGS_VOICE_FEEDBACK_LANGUAGE), mVUIStatus);

        mSetLanguageVoiceFeedback.setOptionsArray(getResources().getStringArray(R.array.voice_language_array));

        mSetLanguageVoiceFeedback.setSelection(mVUILanguage, mVUIStatus);
        mSetLanguageVoiceFeedback.setOnOptionChangedListener(mOnOptionChangeLanguageListener);
        mSetLanguageVoiceFeedback.setDialogId(18);
        mSetLanguageVoiceFeedback.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the Voice Feedback Option information labels.
        mSetVoiceOptionFeedbackItem.setEnabled(mVUIStatus);
        mSetVoiceOptionFeedbackItem.setItemTitle(getString(R.string.WM_SETTINGS_ITEM_VOICE_FEEDBACK_OPTIONS), mVUIStatus);

        mSetVoiceOptionFeedbackItem
                .setOptionsArray(getResources().getStringArray(R.array.options_voice_feedback_array));

        mSetVoiceOptionFeedbackItem.setSelection(getArrayPositionOptionsVoiceFeedBack(), mVUIStatus);
        mSetVoiceOptionFeedbackItem.setOnMultipleChangedListener(mOnMultipleChangedListener);
        mSetVoiceOptionFeedbackItem.setDialogId(16);
        mSetVoiceOptionFeedbackItem.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the mass unit labels.
        mSetMassUnitItem.setItemTitle(getString(R.string.WM_SETTINGS_MASS));

        mSetMassUnitItem.setOptionsArray(getResources().getStringArray(R.array.mass_unit_types_array));

        // This is the inverse of the mapping in mOnOptionChangedListener: constant 4 shows option
        // 0, and anything else shows option 1.
        mSetMassUnitItem.setSelection(mMassUnit == 4 ? 0 : 1);
        mSetMassUnitItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetMassUnitItem.setDialogId(2);
        mSetMassUnitItem.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the weight item view.
        mSetWeightItem.setItemTitle(getString(R.string.WM_SETTINGS_WEIGHT));
        mSetWeightItem.setOnWeightChangedListener(mOnWeightChangedListener);
        mSetWeightItem.setWeight(mWeight);
        mSetWeightItem.setMassUnitType(mMassUnit);
        mSetWeightItem.setDialogId(4);
        mSetWeightItem.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the auto pause labels.
        mSetAutoPauseItem.setItemTitle(getString(R.string.WM_SETTINGS_ITEM_AUTO_PAUSE));

        mSetAutoPauseItem.setOptionsArray(getResources().getStringArray(R.array.auto_pause_time_array));

        mSetAutoPauseItem.setSelection(getArrayPositionAutoPause());
        mSetAutoPauseItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetAutoPauseItem.setDialogId(12);
        mSetAutoPauseItem.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the goal type item view.
        mSetWalkGoalTypeItem.setItemTitle(getString(R.string.WM_SETTINGS_GOAL_TYPE));
        mSetWalkGoalTypeItem.setOptionsArray(getResources().getStringArray(
                R.array.walk_goal_types_array));
        mSetWalkGoalTypeItem.setSelection(mWalkGoalType);
        mSetWalkGoalTypeItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetWalkGoalTypeItem.setDialogId(5);
        mSetWalkGoalTypeItem.setOnItemClickListener(mSettingsItemClickListener);

        // Setting the walking goal item view.
        mSetWalkGoalValueItem.setItemTitle(getString(R.string.WM_SETTINGS_WALK_GOAL));
        mSetWalkGoalValueItem.setWalkGoalChangedListener(mOnWalkingGoalChangedListener);
        mSetWalkGoalValueItem.setDialogId(8);
        mSetWalkGoalValueItem.setOnItemClickListener(mSettingsItemClickListener);

        // Initializing field with limits for the walk goal.
        changeWalkingGoal(mWalkGoalType);

        // Setting the Voice Feedback distance trigger item view.
        mSetVoiceFBDistanceItem.setEnabled(mVUIStatus);
        mSetVoiceFBDistanceItem.setItemTitle(getString(R.string.WM_SETTINGS_ITEM_VOICE_FEEDBACK_BY_DISTANCE), mVUIStatus);
        mSetVoiceFBDistanceItem.setDistanceUnit(mDistanceUnit);
        mSetVoiceFBDistanceItem.setDistanceVoiceChangedListener(mOnDistanceVoiceChangedListener);
        mSetVoiceFBDistanceItem.setDialogId(15);
        mSetVoiceFBDistanceItem.setOnItemClickListener(mSettingsItemClickListener);
        mSetVoiceFBDistanceItem.setDistanceGoal(mVUIDistanceTrigger, mVUIStatus);

        // Setting the start schedule item view.
        mStartCounterItem = (ScheduleItemView) findViewById(R.id.settings_startcounter);
        // The schedule items are looked up here on the UI thread, not in initialize(). They stay
        // null until loading completes.
        mStartCounterItem.setStatus(mStartScheduleStatus);
        mStartCounterItem.setItemTitle(getString(R.string.WM_SETTINGS_START_COUNTER));
        mStartCounterItem.setTime(mPreferencesHelper.getStartScheduleValue());
        mStartCounterItem.setOnTimeChangedListener(mOnStartCounterTimeChangedListener);
        mStartCounterItem.setDialogId(6);
        mStartCounterItem.setOnItemClickListener(mSettingsItemClickListener);
        mStartCounterItem.setCounterScheduleChangedListener(mCounterScheduleChangedListener);

        // Setting the stop schedule item view.
        mStopCounterItem = (ScheduleItemView) findViewById(R.id.settings_stopcounter);
        mStopCounterItem.setStatus(mStopScheduleStatus);
        mStopCounterItem.setItemTitle(getString(R.string.WM_SETTINGS_STOP_COUNTER));
        mStopCounterItem.setTime(mPreferencesHelper.getStopScheduleValue());
        mStopCounterItem.setOnTimeChangedListener(mOnStopCounterTimeChangedListener);
        mStopCounterItem.setDialogId(7);
        mStopCounterItem.setOnItemClickListener(mSettingsItemClickListener);
        mStopCounterItem.setCounterScheduleChangedListener(mCounterScheduleChangedListener);

        // Setting listeners for the heart beat item view.
        mHeartBeatSensorItem.setDialogId(19);
        mHeartBeatSensorItem.setOnItemClickListener(mSettingsItemClickListener);

        // This reset runs after the period and distance items were given the loaded values, and it
        // changes only the fields, not the stored preferences.
        if (mVUIDistanceTrigger == 0 && mVUITimeTrigger == 0) {
            mVUITimeTrigger = 3;
            mVUIDistanceTrigger = 1;

        }

    }

    /**
     * Sets a new user weight to the functionality.
     *
     * @param newWeight The new weight of the user.
     */
    private void changeWeight(float newWeight) {
        mWeight = newWeight;
        mPreferencesHelper.setUserWeight(mWeight);

        // This drops the cached weight dialog so the next open shows the new weight.
        removeDialog(4);
    }

    /**
     * Marks the current configuration as "has new information, and should save afterwards".
     */
    private void setConfigurationHasChanged() {
        mHasChanges = true;
        // A completed change also clears the dialog id, since the dialog has closed with a
        // selection.
        mLastShownDialog = -1;
    }

    /**
     * Changes the unit of distance measurement based on the index of the configuration array (kilometers or miles).
     *
     * @param unitIndex The index number in the configuration array that corresponds to the new distance unit.
     *
     */
    private void changeDistanceUnit(int unitIndex) {
        mDistanceUnit = unitIndex;
        // The distance trigger item is given the new unit along with the preference.
        mSetVoiceFBDistanceItem.setDistanceUnit(mDistanceUnit);
        mPreferencesHelper.setDistanceUnit(mDistanceUnit);
    }

    /**
     * Changes the unit of mass measurement used (kilograms or pounds).
     *
     * @param newUnit The constant of the new unit of mass (4 for the first option, 5 for the second).
     *
     */
    private void changeMassUnit(int newUnit) {
        mMassUnit = newUnit;
        mSetWeightItem.setMassUnitType(newUnit);
        mPreferencesHelper.setMassUnit(mMassUnit);

        // The weight dialog is rebuilt on next open so it uses the new mass unit.
        removeDialog(4);
    }

    /**
     * Changes the auto pause time based on the selected index of the configuration array.
     *
     * @param newAutoPauseIndex The index number corresponding to the new auto pause time.
     */
    private void changeAutoPauseTime(int newAutoPauseIndex) {
        mAutoPause = getAutoPauseValueByIndex(newAutoPauseIndex);
        mPreferencesHelper.setAutoPause(mAutoPause);
    }

    /**
     * Changes the Status of the Voice Feedback Feature based on the selected index of the configuration array.
     *
     * @param newVoiceStatus The index number corresponding to the status of Voice Feedback.
     */
    private void changeStatusSelection(int newVoiceStatus) {

        // Without a confirmed TTS engine, the status is forced off and the selector is reset to
        // option 1, whatever the user picked.
        if (mInstallTTS == true) {
            // Option 1 means off, and any other option means on.
            mVUIStatus = (newVoiceStatus != 1);
            mSetVoiceFBDistanceItem.setEnabled(mVUIStatus);
            mSetVoiceFBPeriodItem.setEnabled(mVUIStatus);
            mSetVoiceOptionFeedbackItem.setEnabled(mVUIStatus);
            mSetLanguageVoiceFeedback.setEnabled(mVUIStatus);

            mSetLanguageVoiceFeedback.setItemTitle(getString(R.string.WM_SETTINGS_VOICE_FEEDBACK_LANGUAGE), mVUIStatus);
            mSetLanguageVoiceFeedback.setSelection(mVUILanguage, mVUIStatus);

            mSetVoiceFBPeriodItem.setItemTitle(getString(R.string.WM_SETTINGS_ITEM_VOICE_FEEDBACK_PERIOD), mVUIStatus);
            mSetVoiceFBPeriodItem.setSelection(mVUITimeTrigger, mVUIStatus);

            mSetVoiceFBDistanceItem.setItemTitle(getString(R.string.WM_SETTINGS_ITEM_VOICE_FEEDBACK_BY_DISTANCE), mVUIStatus);
            mSetVoiceFBDistanceItem.setDistanceGoal(mVUIDistanceTrigger, mVUIStatus);

            mSetVoiceOptionFeedbackItem.setItemTitle(getString(R.string.WM_SETTINGS_ITEM_VOICE_FEEDBACK_OPTIONS),
                    mVUIStatus);
            mSetVoiceOptionFeedbackItem.setSelection(getArrayPositionOptionsVoiceFeedBack(), mVUIStatus);
        } else {
            mVUIStatus = false;
            mSetVoiceFeedbackStatusItem.setSelection(1);
        }
        // The resulting status is persisted in both branches.
        mPreferencesHelper.setVUIStatus(mVUIStatus);
    }

    /**
     * Changes the Voice Feedback Time Trigger based on the selected index of the configuration array.
     *
     * @param newTimerIndex The index number corresponding to the Voice Feedback Time Trigger.
     */
    private void changeVoiceTimer(int newTimerIndex) {
        mVUITimeTrigger = newTimerIndex;

        mPreferencesHelper.setVUITimeTrigger(mVUITimeTrigger);
        if (mVUITimeTrigger == 0 && mVUIDistanceTrigger == 0) {
            mSetVoiceFeedbackStatusItem.setSelection(1);
            // As in the other resets, forcing this flag makes changeStatusSelection disable the
            // dependent voice items.
            mInstallTTS = true;
            changeStatusSelection(1);

            mVUITimeTrigger = 3;
            mVUIDistanceTrigger = 1;

            mPreferencesHelper.setVUITimeTrigger(mVUITimeTrigger);
            mPreferencesHelper.setVUIDistanceTrigger(mVUIDistanceTrigger);
        }

    }

    /**
     * A helper method to retrieve the value of an index in the auto pause options array.
     *
     * @param autoPauseIndex The index of the element in the array that the caller is interested in.
     *
     * @return The value of the element at the defined index. Will return 30000 if the index was not found.
     */
    private int getAutoPauseValueByIndex(int autoPauseIndex) {
        // An index outside 0 to 5 yields 30000, the same value as index 3.
        int autopauseValue = 30000;
        switch (autoPauseIndex) {

            case 0:
                // Index 0 is stored as -1. getArrayPositionAutoPause maps -1 back to index 0.
                autopauseValue = -1;
                break;

            case 1:
                autopauseValue = 5000;
                break;

            case 2:
                autopauseValue = 10000;
                break;

            case 3:
                autopauseValue = 30000;
                break;

            case 4:
                autopauseValue = 60000;
                break;

            case 5:
                autopauseValue = 120000;
                break;

            default:
                break;
        }

        return autopauseValue;
    }

    /**
     * A helper method to retrieve the correct array selection for the current active auto pause time.
     *
     * @return The index int value of the option selected in the configuration array for auto pause. Will return 4
     *         if the value was not found.
     */
    private int getArrayPositionAutoPause() {

        // 60000 has no case of its own. It and any unrecognised stored value fall to index 4,
        // which getAutoPauseValueByIndex maps back to 60000.
        int autopauseIndex = 4;
        switch (mAutoPause) {

            case -1:
                autopauseIndex = 0;
                break;

            case 5000:
                autopauseIndex = 1;
                break;

            case 10000:
                autopauseIndex = 2;
                break;

            case 30000:
                autopauseIndex = 3;
                break;

            case 120000:
                autopauseIndex = 5;
                break;

            default:
                break;
        }

        return autopauseIndex;
    }

    /**
     * A helper method to retrieve the correct array selection for the current active.
     *
     * @return The index int value of the option selected in the configuration array for Voice Feedback Options.
     */
    private boolean[] getArrayPositionOptionsVoiceFeedBack() {

    	// The order must match the option array and the listener: calories, distance, duration,
    	// speed.
    	boolean index[] = { mVUIInfoCalories, mVUIInfoDistance, mVUIInfoDuration, mVUIInfoSpeed };

    	return index;
    }

    /**
     * Changes the walking goal type based on given parameter.
     *
     * @param newWalkingGoalType The index of one of the walking goal types in the configuration array.
     */
    private void changeWalkingGoal(int newWalkingGoalType) {
        int newGoal;
        int goalType;

        // Any goal type other than 0 or 1 is treated as monthly (2).
        if (newWalkingGoalType == 0) {
            goalType = 0;
            newGoal = mDailyGoal;
        } else if (newWalkingGoalType == 1) {
            goalType = 1;
            newGoal = mWeeklyGoal;
        } else {
            goalType = 2;
            newGoal = mMonthlyGoal;
        }

        mWalkGoalType = goalType;
        // The goal type is persisted at once. The goal values themselves reach DailyData and
        // GoalsData only when onPause saves.
        mPreferencesHelper.setStandardGoalType(mWalkGoalType);

        mSetWalkGoalValueItem.setGoalType(goalType);
        mSetWalkGoalValueItem.setSelectedGoal(newGoal);

        recalculateGoalsWalking(newGoal);

        // This drops the cached goal dialog, so the next open builds it for the new goal type and
        // value.
        removeDialog(8);
    }

    /**
     * Recalculates the corresponding day, week and month walking goal based on the newWalkingGoal parameter.
     *
     * @param goal the new goal value to convert.
     */
    private void recalculateGoalsWalking(int goal) {

        switch (mWalkGoalType) {
            case 0: {
                mDailyGoal = goal;
                // A daily goal scales up by 7 for the week and by 28 for the month. For example,
                // 10000 gives 70000 and 280000, the same ratio as the defaults used in
                // initialize().
                mWeeklyGoal = mDailyGoal * 7;
                mMonthlyGoal = mDailyGoal * 7 * 4;

                mSetWalkGoalValueItem.setSelectedGoal(mDailyGoal);
                break;
            }

            case 1: {
                mWeeklyGoal = goal;
                // The daily goal is the weekly goal divided by 7 with truncation, so 70005 gives
                // 10000 and 69999 gives 9999.
                mDailyGoal = mWeeklyGoal / 7;
                mMonthlyGoal = mWeeklyGoal * 4;

                mSetWalkGoalValueItem.setSelectedGoal(mWeeklyGoal);
                break;
            }

            case 2: {
                mMonthlyGoal = goal;
                // Monthly goals go down through integer division by 4 and then by 7, truncating at
                // each step. For example, 280000 gives a weekly goal of 70000 and a daily goal of
                // 10000, while 30000 gives a weekly goal of 7500 and a daily goal of 1071.
                mDailyGoal = (mMonthlyGoal / 4) / 7;
                mWeeklyGoal = (mMonthlyGoal / 4);

                mSetWalkGoalValueItem.setSelectedGoal(mMonthlyGoal);
                break;
            }
            default:
                break;
        }

        // The stored standard goal value is always the daily figure, whichever goal type is
        // active. The weekly and monthly figures are written only by savePreferences().
        mPreferencesHelper.setStandardGoalValue(mDailyGoal);

    }

    // ******************************************************************************************
    // ******************************************************************************************
    // ************************************* VOICE FEEDBACK ***************************************
    // ******************************************************************************************
    // ******************************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing here still goes through onPause, which saves any pending changes.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Prepare for a text to speech engine; If engine not available, a dialog is displayed to ask the user
     * for confirmation of installation.
     *
     * @return true if TTS exists, false if not
     */
    public boolean isTTSInstalled() {
        boolean status = true;

        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

            // When a default engine is known, the check intent is limited to that package.
            // Otherwise any engine may answer it.
            if (((ApplicationData) getApplicationContext()).getDefaulEngineSpeak() != null) {
                mInstallTTS = true;
                mIsSelected = true;
                checkIntent.setPackage(((ApplicationData) getApplicationContext()).getDefaulEngineSpeak());
                ((ApplicationData) getApplicationContext()).setEngineSpeakEnable(true);
            }

            // The result arrives in onActivityResult under request code 0. If nothing can handle
            // the intent, the exception path below turns voice feedback off.
            startActivityForResult(checkIntent, 0);

        } catch (Exception e) {

            // This flag is set so changeStatusSelection disables the dependent items. The error
            // dialog's OK button clears it again.
            mInstallTTS = true;
            mIsSelected = false;
            mSetVoiceFeedbackStatusItem.setSelection(1);
            changeStatusSelection(1);
            ((ApplicationData) getApplicationContext()).setEngineSpeakEnable(false);

            displayDialogTTS(false, getString(R.string.WM_MESSAGE_ERROR_VOICE_FEEDBACK_TTS));
            status = false;
            e.fillInStackTrace();
        }
        return status;
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {

            switch (resultCode) {

                case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:

                    mIsSelected = true;
                    mInstallTTS = true;
                    // mIsSelected is now true, so onCreateDialog builds the status dialog
                    // directly.
                    showDialog(13);

                    break;

                case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:

                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    // No result is awaited here. The user has to open the status item again after
                    // installing.
                    startActivity(installIntent);
                    break;

                case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:

                    displayDialogTTS(true, getString(R.string.WM_DIALOG_MESSAGE_VOICE_FEEDBACK_TTS));
                    break;

                case TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL:
                    mIsSelected = false;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Displays a dialog box to the user, asking the user if the TTS installation should be accepted.
     *
     * @param type    The type for the dialog. false for error dialog, true for installation dialog.
     * @param message The message to be shown in the body of the dialog.
     */
    public void displayDialogTTS(boolean type, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // true builds the Yes/No install prompt, and false builds an error with a single OK
        // button.
        if (type == true) {
            builder.setMessage(message)
                    .setCancelable(false)
                    .setTitle(getString(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_TTS))
                    .setPositiveButton(getString(R.string.WM_BUTTON_YES), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            Intent installIntent = new Intent();
                            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            startActivity(installIntent);
                            // Every button in both dialogs clears mInstallTTS, so
                            // changeStatusSelection keeps voice feedback off until a later check
                            // sets the flag again.
                            mInstallTTS = false;

                        }
                    })
                    .setNegativeButton(getString(R.string.WM_BUTTON_NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            mInstallTTS = false;
                        }
                    });
        } else {

            builder.setMessage(message)
                    .setCancelable(false)
                    .setTitle(getString(R.string.WM_DIALOG_TITLE_VOICE_FEEDBACK_TTS))
                    .setPositiveButton(getString(R.string.WM_BUTTON_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mInstallTTS = false;
                        }
                    });
        }

        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            // The dialog cannot be shown when the activity no longer has a valid window token.
        }
    }

    /**
     * Verifying timer schedule to avoid the same time for starting and stopping the daily counter.
     *
     * @param scheduledTime The text field that will be updated.
     *
     * @return True if the values do not match, false otherwise.
     */
    public boolean verifyTimerSchedule(String scheduledTime) {
    	
    	boolean status = true;
        // The check compares against both stored times, start and stop, so the start and stop
        // times can never be saved as the same string.
        if (mPreferencesHelper.getStartScheduleValue().equals(scheduledTime)
             || mPreferencesHelper.getStopScheduleValue().equals(scheduledTime)) {
            status = false;
        }

        return status;

    }
}
