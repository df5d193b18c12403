package com.velnenor.androidapp.walkmate.view.main;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.GoalsData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.publish.ShareDialogFragment;
import com.velnenor.androidapp.walkmate.service.NotificationHelper;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.service.WidgetService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.walkhistory.WalkHistoryActivity;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.NumberFormat;

/**
 * The Class StandardFragment which is the primary view in WalkMate. It contains
 * general walk info and which is useful for day to day walk recording.
 */
public class StandardFragment extends Fragment {

    /** The TAG for this class. */
    public static final String TAG = "StandardFragment";

    /** The animation for when the user is idle. */
    private static final String ANIMATION_IDLE = "white_idle";

    /** The animation for when the user is walking. */
    private static final String ANIMATION_WALKING = "white_walking";

    /** The animation for when the user has reached his goal. */
    private static final String ANIMATION_CELEBRATING = "celebrating";

    /** The identifier for when no animation has been set yet. */
    private static final String NO_ANIMATION = "no_animation";

    /** Flag to remember last movement state. Used to stop/start the guy's animation. */
    private boolean mMoving = false;

    /** Flag to remember that the guy is celebrating. Used to stop/start the guy's animation. */
    private boolean mIsCelebrating = false;

    /** The button to stop/start recording. */
    private ImageButton mStartStopButton = null;

    /** The label+number that states how many steps has been walked "today". */
    private TextView mStepsCounter = null;

    /** The recording label highlight LED. */
    private ImageView mCounterHighlight = null;

    /** The grid of icons in the screen that fluctuate name value depending on what is selected. */
    private IconsGallery mIconsGallery = null;

    /** The chart that show how many steps has been walked during the last week. */
    private WeekChart mWeekChart = null;

    /** The icon/sprite of a person that walks around when walking. */
    private MirroredImageView mWalkingGuy = null;

    /** Instance variable used to check current animation. */
    private String mLastAnimation = NO_ANIMATION;

    /** Helper used to interact with shared preferences. */
    private SharedPreferencesHelper mPreferencesHelper;

    /** The number steps taken "today". */
    private int mStepsToday = 0;

    /** The todays index for the arrays containing weekly data. */
    private int mTodayIndex = 0;

    /** The time taken occurrence of movement. */
    private float mWalkingTime = 0;

    /** The distance calculated for the daily steps. */
    private float mDistance = 0;

    /** The reference date, "today", used to check when data should be changed to a new day. */
    private long mMillisToday = 0;

    /** Today's stored daily goal that was fetched from the db. Used to check goal progression. */
    private int mDailyGoal = 0;

    /** Weekly goal that was fetched from the db. */
    private int mWeeklyGoal = 0;

    /** Monthly goal that was fetched from the db. */
    private int mMonthlyGoal = 0;

    /** The weekly data used to populate data to the graph. */
    private int[][] mWeekData;

    /** Task used to load most info for "today". */
    private AsyncTask<Void, Void, Void> mLoadDayDataTask;

    /** The click listener for the components in the screen that should perform actions when clicked. */
    View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mStartStopButton) {
                switchCounterStatus();
            }
        }
    };

    /** The intent receiver for all kinds of communication. */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFYMOVEMENT")) {
                updateMovement(intent);
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFYSTEPS")) {
                updateSteps(intent.getIntExtra("steps", 0));
                // The cast drops the fractional part before storing into the float field, so 12.7
                // becomes 12.0.
                mWalkingTime = (int)intent.getFloatExtra("activity_time", mWalkingTime);
                mDistance = intent.getFloatExtra("distance", 0.0f);
                mIconsGallery.updateGallery(mStepsToday, mWalkingTime, mDistance,
                        new int[] {mDailyGoal, mWeeklyGoal, mMonthlyGoal});
                updateMovement(intent);
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED")) {
                // Defaults apply only when the extra is absent. The weekly default is seven times
                // the daily one and the monthly default is twenty-eight times it.
                mDailyGoal = intent.getIntExtra("daily_goal", Constants.DEFAULT_DAILY_GOAL);
                mWeeklyGoal = intent.getIntExtra("weekly_goal", 70000);
                mMonthlyGoal = intent.getIntExtra("monthly_goal", 280000);
                // Row for today: column 0 holds steps and column 1 holds the daily goal, which the
                // chart reads.
                mWeekData[mTodayIndex][1]
                        = intent.getIntExtra("daily_goal", mDailyGoal);
                // Celebration runs only while today's steps sit between the daily goal and 20%
                // above it. With a goal of 10000 that is 10000 to 12000 steps inclusive, and a
                // goal of 0 with 0 steps also counts.
                mIsCelebrating = (mStepsToday <= (mDailyGoal + mDailyGoal * 0.2f))
                        && mStepsToday >= mDailyGoal;
                if (mWeekChart != null) {
                    mWeekChart.setWeekData(mWeekData);
                    mWeekChart.forceRedraw();
                }
                int distanceUnit = intent.getIntExtra("distance_unit", 0);
                mIconsGallery.setDistanceUnit(distanceUnit);
                mIconsGallery.updateGallery(mStepsToday, mWalkingTime, mDistance,
                        new int[] {mDailyGoal, mWeeklyGoal, mMonthlyGoal});
                updateSteps(mStepsToday);
                checkAnimationBasedOnStateAndSteps();
            } else if (action.equals(Intent.ACTION_TIME_TICK)) {
                // TIME_TICK arrives once a minute, so a new day is noticed within a minute.
                checkDateChange();
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION")) {
                changeCounterStatusIcon();
                checkAnimationBasedOnStateAndSteps();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mPreferencesHelper = ApplicationData.getPreferences();
        mMillisToday = DateTimeUtils.getMillisToday();
        mTodayIndex = DateTimeUtils.getTodayIndex();
        setHasOptionsMenu(true);
        // Saved state is not passed to the superclass, so the fragment always starts fresh.
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Determine which view version should be used.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Only an exact 960 by 540 pixel portrait display gets the dedicated layout. The same
        // screen in landscape reports the sizes swapped and gets the standard layout.
        if (dm.heightPixels == 960 && dm.widthPixels == 540) {
            return inflater.inflate(R.layout.standard960x540, null);
        } else {
            return inflater.inflate(R.layout.standard, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are found through the activity, so this has to run after the fragment's view is
        // attached. It must run before the status icon, data load and receiver, which all touch
        // these views.
        initializeViews();
        changeCounterStatusIcon();
        loadDayData();
        // Registered on the application context and unregistered only in onDestroy, so broadcasts
        // keep arriving across view recreation.
        registerForBroadcasts();
        // The widget service is started only when a widget is enabled.
        if (WidgetUtils.isWidgetEnabled(getActivity())) {
            getActivity().startService(new Intent(getActivity().getApplicationContext(), WidgetService.class));
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        // cancel(true) interrupts the background work, and a cancelled task never reaches
        // onPostExecute, so no views are touched after detach.
        if (mLoadDayDataTask != null) {
            mLoadDayDataTask.cancel(true);
        }
        super.onDetach();
    }

    /**
     * Register for intents.
     */
    private void registerForBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFYMOVEMENT");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFYSTEPS");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.POST_TIME_ON_UI_THREAD");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        // From API 33 a dynamic receiver takes an export flag. Not exported limits delivery to
        // this app's broadcasts and system ones such as TIME_TICK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApplicationData.getAppContext().registerReceiver(mReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            ApplicationData.getAppContext().registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Initialize views programmatically.
     */
    private void initializeViews() {
        mIconsGallery = (IconsGallery)getActivity().findViewById(R.id.main_icons_gallery);
        mWeekChart = (WeekChart)getActivity().findViewById(R.id.main_weekchart);
        mWalkingGuy = (MirroredImageView)getActivity().findViewById(R.id.main_walking_guy_image);
        mStepsCounter = (TextView)getActivity().findViewById(R.id.main_header_steps_today_value);
        mStepsCounter.setTextColor(ThemeUtils.getAccentColor(getActivity()));
        mCounterHighlight = (ImageView)getActivity().findViewById(R.id.main_footer_highlight);
        mStartStopButton = (ImageButton)getActivity().findViewById(R.id.main_switch_counter_status_button);
        mStartStopButton.setOnClickListener(mButtonOnClickListener);
        mStartStopButton.setColorFilter(ThemeUtils.getAccentColor(getActivity().getApplicationContext()),
                PorterDuff.Mode.MULTIPLY);
    }

    private void switchCounterStatus() {
        if (PedometerService.isStandardRunning()) {
            PedometerService.stopService(getActivity());
        } else {
            PedometerService.startService(getActivity().getApplicationContext());
            NotificationHelper.showStandardNotification(getActivity());
        }
        // Movement is reset, so after a toggle the figure shows idle until the next movement
        // broadcast.
        mMoving = false;
        checkAnimationBasedOnStateAndSteps();
        changeCounterStatusIcon();
    }

    @Override
    public void onDestroyView() {
        try {
            // Clearing the callback stops the animation drawable from holding the view. A missing
            // view or drawable throws and is ignored, and the field is cleared either way.
            mWalkingGuy.getDrawable().setCallback(null);
        } catch (NullPointerException e) {
        } finally {
            mWalkingGuy = null;
        }

        mIconsGallery.releaseResources();
        mIconsGallery = null;
        mStartStopButton = null;
        mStepsCounter = null;
        mCounterHighlight = null;
        mWeekChart.cleanUpResources();
        mWeekChart = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mLoadDayDataTask != null) {
            mLoadDayDataTask.cancel(true);
        }
        ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            // Saves the gallery selection for onResume. A null gallery is ignored.
            mPreferencesHelper.editPreferences(
                    "gallery_last_selection", mIconsGallery.getSelectedItemPosition());
        } catch (NullPointerException e) { }

        // Tells the widget the current counter status each time the screen is left.
        Intent updateWidgetIntent = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION");
        updateWidgetIntent.putExtra("step_counter_status", PedometerService.isStandardRunning());
        ApplicationData.getAppContext().sendBroadcast(updateWidgetIntent);

        super.onPause();
    }

    @Override
    public void onResume() {
        // Restores the selection saved in onPause, defaulting to the first item.
        mIconsGallery.setSelection(mPreferencesHelper.getInt("gallery_last_selection", 0));
        mWeekChart.forceRedraw();
        changeCounterStatusIcon();
        checkDateChange();
        super.onResume();
    }

    /**
     * Checks if there's a new date, so data can be reloaded.
     */
    private void checkDateChange() {
        // The day is reloaded only when the midnight reference changes; otherwise this is a no-op.
        if (mMillisToday != DateTimeUtils.getMillisToday()) {
            mMillisToday = DateTimeUtils.getMillisToday();
            mTodayIndex = DateTimeUtils.getTodayIndex();
            loadDayData();
            checkAnimationBasedOnStateAndSteps();
        }
    }

    /**
     * Updates the recording LED.
     */
    private void changeCounterStatusIcon() {
        int accentColor = ThemeUtils.getAccentColor(getActivity());

        if (PedometerService.isStandardRunning()) {
            // Running: stop icon without tint and accent-lit LED. Stopped: accent-tinted play icon
            // and unlit display.
            mStartStopButton.setImageDrawable(getResources().getDrawable(R.drawable.button_large_icon_stop));
            mStartStopButton.setColorFilter(null);
            mCounterHighlight.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
            mCounterHighlight.setImageDrawable(getResources().getDrawable(R.drawable.standard_display_lighted));
        } else {
            mStartStopButton.setImageDrawable(getResources().getDrawable(R.drawable.button_small_icon_play));
            mStartStopButton.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
            mCounterHighlight.setColorFilter(null);
            mCounterHighlight.setImageDrawable(getResources().getDrawable(R.drawable.standard_display_background));
        }
    }

    /**
     * Updates state for when the user is walking or idle.
     *
     * @param intent the intent
     */
    private void updateMovement(Intent intent) {
        final boolean moving = intent.getBooleanExtra("movement", false);
        // Reacts only to a change, so repeated identical movement broadcasts do not re-check the
        // animation.
        if (moving != mMoving) {
            mMoving = moving;
            checkAnimationBasedOnStateAndSteps();
        }
    }

    /**
     * Updates styling for the steps logged up to day.
     *
     * @param steps the steps taken today
     */
    private void updateSteps(int steps) {
        mStepsToday = steps;
        // Formatted with the default locale's grouping, for example 12345 as "12,345" in an
        // English locale.
        mStepsCounter.setText(NumberFormat.getInstance().format(steps));
        if (mWeekData != null) {
            mWeekData[mTodayIndex][0] = mStepsToday;
            if (mWeekChart != null) {
                mWeekChart.setWeekData(mWeekData);
            }
        }
        mIconsGallery.updateGallery(mStepsToday, mWalkingTime, mDistance,
                new int[] {mDailyGoal, mWeeklyGoal, mMonthlyGoal});
    }

    /**
     * Check if animation should be played based on the state
     * of walking/idling and today's steps amount.
     */
    private void checkAnimationBasedOnStateAndSteps() {
        // 1. Do we have a celebration?
        // 1.1 Yes, but for how long? Still within boundaries? Need to check boundaries.
        // 1.1.1 Yes -> all good.
        // 1.1.2 No -> set flag to stop celebration and use walking/idle instead.
        // 1.2 No, celebration. Need to check goal boundaries.
        // 1.2.1 Yes -> start celebration and set flag.
        // 1.2.2 No -> no celebration, let's check movement flag.
        //
        // 2. Are we supposed to be walking?
        // 2.1 Yes -> start walking animation.
        // 2.2 No -> start idle animation.
        int animationId = 0;
        String animationType = "";
        final float margin = 0.20f;

        // Once celebrating, the flag is recomputed here but this call still selects the
        // celebration. Falling out of the window switches to walking or idle on the next call.
        if (mIsCelebrating) {
            mIsCelebrating = (mStepsToday <= (mDailyGoal + mDailyGoal * margin))
                    && mStepsToday >= mDailyGoal;
            animationId = R.anim.celebration_jumping;
            animationType = ANIMATION_CELEBRATING;
        } else if (mStepsToday >= mDailyGoal
                && mStepsToday <= (mDailyGoal + mDailyGoal * margin)) {
            mIsCelebrating = true;
            animationId = R.anim.celebration_jumping;
            animationType = ANIMATION_CELEBRATING;
        } else if (mMoving) {
            animationId = R.anim.guy_walking;
            animationType = ANIMATION_WALKING;
        } else {
            animationId = R.anim.guy_idle;
            animationType = ANIMATION_IDLE;
        }

        // The drawable is swapped only when the animation type changes, so repeated checks never
        // restart the frames. The view is null after onDestroyView. Stopping before starting makes
        // start take effect even if the drawable already reports running.
        if (!mLastAnimation.equals(animationType) && mWalkingGuy != null) {
            mWalkingGuy.setImageResource(animationId);
            ((AnimationDrawable) mWalkingGuy.getDrawable()).stop();
            ((AnimationDrawable) mWalkingGuy.getDrawable()).start();
            mLastAnimation = animationType;
        }
    }

    /**
     * Loads and populates data fetched from the database. The data
     * is specific to the current date. Such data is the weekly goals
     * and etc.
     */
    private void loadDayData() {
        // Each call replaces the stored task, so only the most recent load is cancelled in
        // onDetach and onDestroy.
        mLoadDayDataTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                int[] today = DateTimeUtils.convertMillisToDate(mMillisToday);

                // Get daily goal from db.
                mDailyGoal = DailyData.findDailyGoalByDate(today);
                // -1 means no goal is stored for this date. The latest goal is copied forward and
                // saved for today, so later lookups for the date find it.
                if (mDailyGoal == -1) {
                    mDailyGoal = DailyData.latestDailyGoal();
                    DailyData.setDailyGoal(today, mDailyGoal);
                }

                // Get weekly goal from db.
                mWeeklyGoal = GoalsData.findWeeklyGoalByDate(today);
                if (mWeeklyGoal == -1) {
                    mWeeklyGoal = GoalsData.latestWeeklyGoal();
                    GoalsData.setWeeklyGoal(mWeeklyGoal, today);
                }

                // Get monthly goal from db.
                mMonthlyGoal = GoalsData.findMonthlyGoalByDate(today);
                if (mMonthlyGoal == -1) {
                    mMonthlyGoal = GoalsData.latestMonthlyGoal();
                    GoalsData.setMonthlyGoal(mMonthlyGoal, today);
                }

                // Get weekly steps.
                mWeekData = DailyData.getStepsForLastWeek(DateTimeUtils.getTodayIndex());
                // Today's step count is column 0 of today's row in the weekly data.
                mStepsToday = mWeekData[DateTimeUtils.getTodayIndex()][0];

                // Walking time
                mWalkingTime = DailyData.getWalkingTimeForToday(DateTimeUtils.convertMillisToDate(System.currentTimeMillis()));

                // Distance
                mDistance = DailyData.getWalkedDistanceForToday(DateTimeUtils.convertMillisToDate(System.currentTimeMillis()));

                // Unit
                int distanceUnit = mPreferencesHelper.getDistanceUnit();

                // Service
                if (mPreferencesHelper.getStepCounterStatus()) {
                    // Restarts counting when the stored status says the counter was left on.
                    PedometerService.startService(getActivity().getApplicationContext());
                }

                mIconsGallery.setDistanceUnit(distanceUnit);

                final float margin = 0.20f;
                // Computed here so that the check in onPostExecute keeps an in-window day
                // celebrating instead of starting from the idle or walking branch.
                mIsCelebrating = (mStepsToday <= (mDailyGoal + mDailyGoal * margin))
                        && mStepsToday >= mDailyGoal;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after the background load, pushing the loaded values into
                // the views.
                updateSteps(mStepsToday);
                checkAnimationBasedOnStateAndSteps();
                changeCounterStatusIcon();
                super.onPostExecute(result);
            }
        };
        mLoadDayDataTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Retitles an item with id FIRST + 5 that must already be in the menu, then adds the
        // history item that onOptionsItemSelected matches.
        menu.findItem(Menu.FIRST + 5).setTitle(getString(R.string.WM_TOAST_SHARE_WALK_DATA));
        menu.add(1, Menu.FIRST + 2, 1, getResources().getString(R.string.WM_MENU_WALK_HISTORY));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case Menu.FIRST + 5:
                SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
                // The smart watch flag is cleared before the are_you_there broadcast is sent.
                sharedPrefs.setSmartWatchConnected(false);
                ApplicationData.getAppContext().sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.are_you_there"));
                DialogFragment shareFrag = ShareDialogFragment.getStandardShareDialog(getFragmentManager(), true, mStepsToday, mDistance, false);
                shareFrag.show(getFragmentManager(), "dialog_share");
                handled = true;
                break;
            case Menu.FIRST + 2:
                Intent intent = new Intent(getActivity(), WalkHistoryActivity.class);
                // Brings an existing history activity forward instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items return false so other handlers can process them.
        return handled;
    }

}
