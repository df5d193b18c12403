/*
 * Drives a watch screen for a ghost training, in which a run is compared against a stored earlier
 * training, showing one metric page at a time with a row of radio-button dots as the page
 * indicator. Construction inflates and lays out the layout, registers a broadcast receiver, and
 * then does one of two things: it broadcasts a start request for the preferred ghost training, or
 * it shows a panel that leads to the app's ghost training list. Training broadcasts and lifecycle
 * calls bind and unbind the indoor or outdoor training service. Once connected, a 100 ms handler
 * loop copies chronometer, distance, speed, heartbeat and ghost-gap values into fields and
 * re-renders when they change. A separate binding to the countdown service shows a countdown layer
 * fed by the CountDownListener callbacks, and touch releases are routed by whichever layer is
 * visible.
 */
package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtensionCallback;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CountDownListener;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingList;

import java.util.Locale;

public class GhostView extends ExtensionViewBase implements CountDownListener {

    /**
     * Page indices shown in the holder. They are also the ids of the indicator radio buttons, so
     * mScrollController.check(mCurrentView) selects the matching dot.
     */
    private static final int VIEW_TIME_DIF = 0;
    private static final int VIEW_DISTANCE = 1;
    private static final int VIEW_SPEED = 2;
    private static final int VIEW_CALORIES = 3;
    private static final int VIEW_SAVED_CO2 = 4;
    private static final int VIEW_HEARTBEAT = 5;
    /**
     * Number of pages including the heartbeat page, which is skipped when no heart sensor is
     * connected; getViewsCount returns this count even then.
     */
    private static final int VIEW_COUNT = 6;
    /**
     * Value returned by getViewId.
     */
    public static final int VIEW_ID = 122;

    private ImageButton mPlayButton;
    private RelativeLayout mCountDownLayout;
    private RelativeLayout mNoProgramLayout;
    private RelativeLayout mGhostFinishedLayout;

    private TextView mCountDownText;
    private TextView mNoText;
    private TextView mStartNowText;

    /**
     * Written from service connection callbacks and read by the polling runnable and the touch
     * handler. Null means not connected; isBound() tests exactly this.
     */
    private volatile BaseTrainingService mTrainingService;
    /**
     * True once a bindService call for the training service has succeeded, and decides whether
     * doUnbindService must unbind. It is kept apart from mTrainingService, which only turns
     * non-null when the connection callback arrives.
     */
    private boolean mTrainingBound;
    /**
     * Guards registerForBroadcasts against double registration; handleStop clears it.
     */
    private boolean mReceiverRegistered;
    private CountDownTimeService mCountDownTimeService;
    /**
     * Same role as mTrainingBound, for the countdown binding.
     */
    private boolean mCountdownBound;

    /**
     * Values copied from the service on each poll; updateUI formats whichever one matches
     * mCurrentView.
     */
    private float mCurrentDistance;
    private float mCurrentSpeed;
    private String mSavedCO2;
    private int mCurrentHeartbeat;
    private long mCurrentTime;
    private String mCalories;
    /**
     * Chronometer time minus the ghost point's time, refreshed only while the time-difference page
     * is shown.
     */
    private long mDifferenceTime;
    private boolean mShowHeartBeat = false;
    /**
     * Last GPS broadcast action, kept as the raw action string so handleTouch can decide what a
     * tap on the GPS layer does.
     */
    private String mGPSClick;

    /**
     * Created on the constructing thread, so the polling loop and the touch debounce run on that
     * thread's looper.
     */
    private Handler mHandler = new Handler();

    private RadioGroup mScrollController;
    private ImageView mHolderIcon;
    private TextView mHolderValue;
    private TextView mHolderText;

    private ImageView mGPSSinalImg;
    private RelativeLayout mGPSSinalLayout;


    /**
     * The layer is set up only if it was hidden, so a repeated connect does not overwrite a number
     * the listener has already updated.
     */
    private ServiceConnection mCountdownConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            CountDownTimeService.LocalBinder b = (CountDownTimeService.LocalBinder) service;
            mCountDownTimeService = b.getService();
            if (mCountDownTimeService != null) {
                mCountDownTimeService.addListener(GhostView.this);
                if (mCountDownLayout.getVisibility() != View.VISIBLE) {
                    mCountDownLayout.setVisibility(View.VISIBLE);
                    mCountDownText.setText(String.valueOf(mCountDownTimeService.getCounterNumber()));
                    mBaseExtensionCallback.requestRender();
                }
            }
        }

        // Removes the listener, drops the reference and pops this view off the stack; nothing
        // happens if doUnbindCountDown already cleared the service.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            if (mCountDownTimeService != null) {
                mCountDownTimeService.removeListener(GhostView.this);
                mCountDownTimeService = null;
                mBaseExtensionCallback.popStack();
            }
        }
    };

    /**
     * Reposts itself every 100 ms for as long as it stays posted, even while unbound, so the loop
     * carries on across a reconnect. Only handlePause removes it, and updateData runs only while a
     * service is connected.
     */
    private Runnable mUpdateData = new Runnable() {
        public void run() {
            if (isBound()) {
                updateData();
            }
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Dispatches on the action string. Every branch, and the registered power-save action that
     * matches none of them, ends in the single requestRender at the bottom.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A started training of another type hands the watch over to TrainingView by replacing
            // this view on the stack. A ghost training binds here unless a service is already
            // connected.
            if ("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED".equals(action)) {
                if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.GHOST) {
                    updateActionButtons();
                    if (mTrainingService == null)
                        doBindService();
                } else {
                    mBaseExtensionCallback.popStack();
                    mBaseExtensionCallback.addToStack(TrainingView.VIEW_ID, null);
                }
            } else if ("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED".equals(action)) {
                // Zeroes the shown figures and hides the finished layer, then leaves this view.
                eraseData();
                mBaseExtensionCallback.popStack();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED".equals(action)) {
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED".equals(action)) {
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED".equals(action)) {
                // Resume passes 2 to setScreenState, the same value used when the service connects
                // while not paused.
                setScreenState(2);
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED".equals(action)) {
                updateUI();
            } else if ("com.velnenor.androidapp.walkmate.action.are_you_there".equals(action)) {
                // Answers the presence check by recording in preferences that the watch is
                // connected.
                ApplicationData.getPreferences().setSmartWatchConnected(true);
            } else if ("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED".equals(action)) {
                // The bind happens only if the countdown service reports itself active; see
                // doBindCountDown.
                doBindCountDown();
            }else if (action.equals("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED")) {
                doBindService();
            }else if (action.equals("com.velnenor.androidapp.walkmate.action.TRAINING_STOPPED")) {
                // Unbinding also erases the figures and rebuilds the indicator before this view is
                // left.
                doUnbindService();
                mBaseExtensionCallback.popStack();
            }else if (action.equals("check_gps_started")) {
                // The GPS layer stays visible while searching, when no signal is found and when
                // GPS is disabled; only a found signal hides it. The stored action decides what a
                // tap does in handleTouch.
                mGPSSinalLayout.setVisibility(View.VISIBLE);
                mGPSClick = "check_gps_started";
            }else if (action.equals("check_gps_signal_found")) {
                mGPSSinalLayout.setVisibility(View.GONE);
                mGPSClick = "check_gps_signal_found";
            }else if (action.equals("check_gps_signal_not_found")) {
                mGPSSinalLayout.setVisibility(View.VISIBLE);
                mGPSSinalImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_location_not_found));
                mGPSClick = "check_gps_signal_not_found";
            }else if (action.equals("check_gps_disabled")) {
                mGPSSinalLayout.setVisibility(View.VISIBLE);
                mGPSSinalImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_location_not_found));
                mGPSClick = "check_gps_disabled";
            }
            mBaseExtensionCallback.requestRender();

        }
    };

    /**
     * The binder is cast using the same isTrackedWorkout test that doBindService uses to pick the
     * class, so the two must stay in step.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            if(BaseTrainingService.isTrackedWorkout()){
                OutdoorTrainingService.LocalBinder binder = (OutdoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            }else{
                IndoorTrainingService.LocalBinder binder = (IndoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            }
            // A connection removes the no-program panel, which would otherwise keep capturing taps
            // in handleTouch.
            if(mNoProgramLayout.getVisibility() == View.VISIBLE)
                mNoProgramLayout.setVisibility(View.GONE);
            // Rebuilds the indicator so the heartbeat dot matches mShowHeartBeat and the saved
            // page is checked, then starts polling after 250 ms.
            initScroller();
            updateActionButtons();
            mHandler.postDelayed(mUpdateData, 250);
            // Screen state 2 while running and 1 while paused; setScreenState drops both on
            // mIsSmartWatch2.
            int state = 2;
            if (mTrainingService.isPaused())
                state = 1;
            setScreenState(state);
            mBaseExtensionCallback.requestRender();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clearing the service makes isBound false, so the polling loop keeps running but
            // skips updateData.
            mTrainingService = null;
            mBaseExtensionCallback.popStack();
        }
    };

    /**
     * Starts a ghost training only when no training runs or the running one isn't a ghost. With no
     * preferred ghost id (-1), it shows the no-program panel instead, with a larger text size on
     * mIsSmartWatch2.
     */
    public GhostView(Context context, boolean isSW2, BaseExtensionCallback callback, Bundle extras) {
        super(context, isSW2, callback, extras);

        // Must run first, because it fills mNoProgramLayout and mNoText, which are used just
        // below.
        initialize();
        if (!BaseTrainingService.isTrainingRunning()
                || BaseTrainingService.getTrainingType() != BaseTrainingService.TrainingType.GHOST) {
            if (ApplicationData.getPreferences().getDefaultShadowIDForWatch() != -1)
                startTrainingService();
            else {
                mNoProgramLayout.setVisibility(View.VISIBLE);
                if (mIsSmartWatch2) {
                    mNoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_text_size_normal));
                }
            }
        }
    }

    /**
     * Binds only when the countdown service reports itself active; BIND_AUTO_CREATE creates the
     * service if needed. The OR keeps an earlier successful bind recorded when this attempt
     * returns false, so doUnbindCountDown still unbinds.
     */
    private void doBindCountDown() {
        if(CountDownTimeService.isCountDownServiceActive()){
            mCountdownBound = mContext.bindService(new Intent(mContext, CountDownTimeService.class), mCountdownConn, Context.BIND_AUTO_CREATE) || mCountdownBound;
        }
    }

    private void doUnbindCountDown() {
        // The layer goes with the binding; binding again shows it with the current number.
        mCountDownLayout.setVisibility(View.GONE);
        if (mCountDownTimeService != null) {
            mCountDownTimeService.removeListener(this);
            mCountDownTimeService = null;
        }
        if (mCountdownBound) {
            mContext.unbindService(mCountdownConn);
            mCountdownBound = false;
        }
    }

    /**
     * The condition reduces to: no training service active, or one active for a non-ghost type.
     * The work is posted to a Handler on the calling thread, so it runs after the constructor has
     * returned.
     */
    private void startTrainingService() {
        if ((!BaseTrainingService.isTrainingServiceActive() || (BaseTrainingService.isTrainingServiceActive()
                && BaseTrainingService.getTrainingType() != BaseTrainingService.TrainingType.GHOST))) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Loads the preferred ghost and its program, broadcasts the start request, and
                    // records both as last used.
                    Training ghost = TrainingData.getTrainingById(ApplicationData.getPreferences().getDefaultShadowIDForWatch(), false);
                    Program prog = ProgramData.select(ghost.getProgramId());
                    startGhostTraining(prog, ghost);
                    ApplicationData.getPreferences().setLastUsedProgramId(ghost.getProgramId());
                    ApplicationData.getPreferences().setLastUsedTrainingId(ApplicationData.getPreferences().getDefaultShadowIDForWatch());
                    mBaseExtensionCallback.requestRender();
                }
            });
        }
    }

    /**
     * The start request goes out as a broadcast rather than a direct service call. The GPS extra
     * mirrors whether the ghost was a tracked workout, and the shadow id is the ghost's own
     * training id.
     */
    private void startGhostTraining(Program program, Training ghost) {
        Intent startServiceIntent = new Intent("com.velnenor.androidapp.walkmate.action.START_TRAINING");
        startServiceIntent.putExtra("START_TRAINING_USING_GPS_EXTRA", ghost.isTrackedWorkout());
        startServiceIntent.putExtra("START_TRAINING_PROGRAM_EXTRA", (java.io.Serializable) program);
        startServiceIntent.putExtra("START_TRAINING_SHADOW_ID_EXTRA", ghost.getTrainingId());
        ApplicationData.getAppContext().sendBroadcast(startServiceIntent);
    }

    @Override
    public int getViewId() {
        return VIEW_ID;
    }

    /**
     * Order matters. The preferences must set mCurrentView and mShowHeartBeat before initScroller,
     * reached through initializeViews, builds the indicator from them. The receiver is registered
     * last, once every view it touches exists.
     */
    private void initialize() {
        startControlVariables();
        initializeViews();
        registerForBroadcasts();
    }

    private void startControlVariables() {
        // The heartbeat page is offered only if a heart sensor is connected at construction.
        mShowHeartBeat = ApplicationData.getHeartSensorHelper().isConnectedToDevice();
        // Restores the page last shown, which updateHolder saves.
        mCurrentView = ApplicationData.getPreferences().getSmartWatchTrainingLastView();
        mIsSwippable = true;
    }

    private void initializeViews() {
        int width = getWidth();
        int height = getHeight();

        // Four layouts: mIsSmartWatch2 and a right-to-left locale each decide one choice.
        if (mIsSmartWatch2) {
            if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
                mMainLayout = RelativeLayout.inflate(mContext, R.layout.sw_training_view_rtl, null);
            } else {
                mMainLayout = RelativeLayout.inflate(mContext, R.layout.sw_training_view, null);
            }
        } else {
            if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
                mMainLayout = RelativeLayout.inflate(mContext, R.layout.rtl_sw_training_view_newman, null);
            } else {
                mMainLayout = RelativeLayout.inflate(mContext, R.layout.sw_training_view_newman, null);
            }
        }

        // OR-ing EXACTLY with the pixel size forms the measure spec directly, as
        // MeasureSpec.makeMeasureSpec would for sizes below the mode bits. The layout is then
        // placed at full size so the hit rect read in getUIElements is valid.
        int measuredWidth = View.MeasureSpec.EXACTLY | width;
        int measuredHeight = View.MeasureSpec.EXACTLY | height;
        mMainLayout.measure(measuredWidth, measuredHeight);
        mMainLayout.layout(0, 0, width, height);

        getUIElements();

    }

    private void getUIElements() {
        mPlayButton = (ImageButton) mMainLayout.findViewById(R.id.play_button);

        Rect rect = new Rect();
        mHolder = (RelativeLayout) mMainLayout.findViewById(R.id.holder);
        mHolder.getHitRect(rect);
        // Negative holder width; for example, a 220 px wide holder gives -220.
        mLeftBorder = (rect.right - rect.left) * -1;

        mHolderText = (TextView) mMainLayout.findViewById(R.id.holder_text);
        mHolderIcon = (ImageView) mMainLayout.findViewById(R.id.holder_icon);
        mHolderValue = (TextView) mMainLayout.findViewById(R.id.value_and_unit);

        mScrollController = (RadioGroup) mMainLayout.findViewById(R.id.scroll_controller);

        mCountDownLayout = (RelativeLayout) mMainLayout.findViewById(R.id.sw_countdown_layer);
        mCountDownText = (TextView) mMainLayout.findViewById(R.id.sw_counter);
        mStartNowText = (TextView) mMainLayout.findViewById(R.id.sw_start_now);

        // Text sizes are raw pixels from dimension resources, per watch model; the other branch
        // sizes only the value text.
        if (mIsSmartWatch2) {
            mHolderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_title));
            mHolderValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_text_size_big));
            mCountDownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_countdown));
            mStartNowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_title));
        } else {
            mHolderValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_text_size_big));
        }
        mNoProgramLayout = (RelativeLayout) mMainLayout.findViewById(R.id.sw_no_shadow_training_layout);
        mNoText = (TextView) mMainLayout.findViewById(R.id.sw_no_shadow_training_text);
        mGhostFinishedLayout = (RelativeLayout) mMainLayout.findViewById(R.id.sw_ghost_finished_layout);

        mGPSSinalLayout = (RelativeLayout) mMainLayout.findViewById(R.id.sw_gps_signal_layer);
        mGPSSinalImg = (ImageView) mMainLayout.findViewById(R.id.sw_gps_signal_img);

        // Needs mScrollController, so it must follow the lookups above.
        initScroller();
    }

    /**
     * Without a context it leaves the view. Otherwise it rebuilds the indicator from scratch: a 5
     * px spacer, then for each page a 10 by 10 dot whose id is the page index, followed by another
     * spacer, skipping the heartbeat page when there is no sensor. Without a sensor that gives 5
     * dots and 6 spacers; with one, 6 dots and 7 spacers.
     */
    private void initScroller() {
        if (mContext == null) {
            mBaseExtensionCallback.popStack();
        } else {
            mScrollController.clearCheck();
            mScrollController.removeAllViews();

            View v = new View(mContext);
            // One params object is shared by all spacers: width 5, height 0.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(5, 0);
            v.setLayoutParams(params);

            mScrollController.addView(v);

            for (int i = 0; i < VIEW_COUNT; i++) {
                if (i == VIEW_HEARTBEAT && !mShowHeartBeat) {
                    continue;
                }
                RadioButton rb = new RadioButton(mContext);
                rb.setButtonDrawable(R.drawable.sw_radio_btn);
                rb.setBackground(null); // no ripple: check() runs on the slide timer's thread
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(10, 10);
                rb.setId(i);
                rb.setLayoutParams(params1);
                mScrollController.addView(rb);

                View v1 = new View(mContext);
                v1.setLayoutParams(params);
                mScrollController.addView(v1);
            }
            // Passes mCurrentView itself as dx to move off a hidden heartbeat page. A saved page 5
            // without a sensor becomes 5 + 5 = 10, then wraps to 0. A saved 0 takes the else
            // branch and stays.
            checkForUnwantedViews(mCurrentView);
            updateHolder();
        }
    }

    /**
     * Runs only while bound, from the polling loop. It snapshots time, distance and speed, and
     * puts the ghost's label in the title when the title differs. While a training runs, it also
     * refreshes every figure.
     */
    private void updateData() {
        boolean shouldUpdate = false;
        long currTime = mCurrentTime;
        float currDistance = mCurrentDistance;
        float currSpeed = mCurrentSpeed;
        if (mTrainingService.getGhostTraining() != null && mHolderText != null && !mHolderText.getText().equals(mTrainingService.getGhostTraining().getTrainingLabel())) {
            mHolderText.setText(mTrainingService.getGhostTraining().getTrainingLabel());
            shouldUpdate = true;
        }
        if (BaseTrainingService.isTrainingRunning()) {
            mCurrentTime = mTrainingService.getChronometerTime();
            mCurrentDistance = mTrainingService.getDistance();
            mCurrentSpeed = mTrainingService.getCurrentSpeed();
            mCalories = CalculateData.getCaloriesBurnedString(mCurrentDistance, Locale.getDefault(), false, false);
            // CO2 takes a step count: distance divided by the average stride length, rounded. For
            // example, 1500 / 0.75 gives 2000.
            mSavedCO2 = CalculateData.getCO2(Math.round(mCurrentDistance / ApplicationData.getPreferences().getUserAverageStrideLength()), true);
            mCurrentHeartbeat = mTrainingService.getCurrentHearbeat();
            if (mTrainingService.getGhostTraining() != null) {
                // The ghost gap is computed only for the time-difference page, so switching to
                // that page shows the previous mDifferenceTime until the next poll.
                if (mCurrentView == VIEW_TIME_DIF) {
                    // The point is built from the current distance, with the other arguments zero
                    // or empty, and is used to ask the service for the ghost's point. The gap is
                    // chronometer time minus that point's time, for example 600000 - 540000 =
                    // 60000.
                    GeoPoint point = new GeoPoint(mCurrentDistance, 0, 0, new double[0], 0);
                    GeoPoint ghostPoint = mTrainingService.getLastGhostPosition(point);
                    if (ghostPoint != null) {
                        mDifferenceTime = (mCurrentTime - ghostPoint.getTime());
                    }
                }
            }
            // Shows the result layer once the ghost run has finished. A thumbs up needs timeDiff
            // <= 0 and distanceDifference >= 0: durations 1800000 vs 1850000 and distances 5000 vs
            // 4900 give -50000 and 100, so the result is up.
            if (mTrainingService.isGhostTrainingFinished()) {
                mGhostFinishedLayout.setVisibility(View.VISIBLE);
                ImageView img = (ImageView) mMainLayout.findViewById(R.id.sw_ghost_finished_img);
                long timeDiff = 0;
                float distanceDifference = 0;

                if (mTrainingService != null) {
                    Training training = mTrainingService.getTraining();
                    Training ghostTraining = mTrainingService.getGhostTraining();
                    if (training != null && ghostTraining != null) {
                        distanceDifference = mCurrentDistance - ghostTraining.getTotalDistance();
                        timeDiff = training.getTrainingDuration() - ghostTraining.getTrainingDuration();
                    }
                }
                if (timeDiff <= 0 && distanceDifference >= 0) {
                    img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_up_green));
                } else if (timeDiff == 0 && distanceDifference == 0) {
                    img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_draw_competition));
                } else {
                    img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_down_red));
                }
            } else {
                mGhostFinishedLayout.setVisibility(View.GONE);
            }
            // While running, this overwrites the label result, so a render happens only if time,
            // distance or speed changed since the last poll.
            if ((mCurrentTime != currTime) || (mCurrentDistance != currDistance) || (mCurrentSpeed != currSpeed)) {
                shouldUpdate = true;
            } else {
                shouldUpdate = false;
            }
        }
        if (shouldUpdate) {
            updateUI();
            mBaseExtensionCallback.requestRender();
        }
    }

    /**
     * Registered on the application context, which handleStop also uses to unregister.
     */
    private void registerForBroadcasts() {
        if (mReceiverRegistered) {
            return;
        }
        IntentFilter showIn = new IntentFilter();
        showIn.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.are_you_there");
        showIn.addAction("com.sonyericsson.extras.aef.control.ACTIVE_POWER_SAVE_MODE_STATUS_CHANGED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
        showIn.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STOPPED");
        showIn.addAction("check_gps_signal_found");
        showIn.addAction("check_gps_signal_not_found");
        showIn.addAction("check_gps_disabled");
        showIn.addAction("check_gps_started");
        ApplicationData.getAppContext().registerReceiver(mReceiver, showIn);
        mReceiverRegistered = true;
    }

    /**
     * Play icon when stopped or paused, pause icon when running and not paused. When unbound,
     * isPaused stays false, so a running training shows the pause icon.
     */
    private void updateActionButtons() {
        boolean isPaused = false;
        if (isBound())
            isPaused = mTrainingService.isPaused();
        if (BaseTrainingService.isTrainingRunning()) {
            if (isPaused) {
                mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_watch_play));
            } else {
                mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_watch_pause));
            }
        } else {
            mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_watch_play));
        }
    }


    /**
     * Forwarded to the callback only when mIsSmartWatch2 is false.
     */
    private void setScreenState(int screenState) {
        if (!mIsSmartWatch2)
            mBaseExtensionCallback.requestScreenState(screenState);
    }

    /**
     * Calories and CO2 are recomputed from zero distance rather than nulled, so updateUI shows
     * formatted zero values instead of the previous training's.
     */
    private void eraseData() {
        mCurrentSpeed = 0f;
        mCurrentDistance = 0f;
        mSavedCO2 = CalculateData.getCO2(Math.round(mCurrentDistance / ApplicationData.getPreferences().getUserAverageStrideLength()), true);
        mCurrentHeartbeat = 0;
        mCurrentTime = 0l;
        mCalories = CalculateData.getCaloriesBurnedString(mCurrentDistance, Locale.getDefault(), false, false);
        mDifferenceTime = 0l;
        mGhostFinishedLayout.setVisibility(View.GONE);
    }

    /**
     * Synchronized with doUnbindService. Flag 0 means no auto-create, so the bind attaches only to
     * a service that is already running. The |= keeps an earlier success recorded.
     */
    private synchronized void doBindService() {
        if (!isBound()) {
            Class c = BaseTrainingService.isTrackedWorkout() ? OutdoorTrainingService.class : IndoorTrainingService.class;
            mTrainingBound |= mContext.bindService(new Intent(mContext.getApplicationContext(), c), mServiceConnection, 0);
        }
    }

    /**
     * Acts only if a bind succeeded. Because unbindService delivers no onServiceDisconnected call,
     * this method clears the service itself, zeroes the figures, rebuilds the indicator and play
     * icon, and renders.
     */
    private synchronized void doUnbindService() {
        if (mTrainingBound) {
            if (mServiceConnection != null) {
                mContext.unbindService(mServiceConnection);
                mTrainingBound = false;
                mTrainingService = null;
                eraseData();
                initScroller();
                updateActionButtons();
                mBaseExtensionCallback.requestRender();
            }
        }

    }

    /**
     * Connected means a service reference has been delivered; a bind still in flight counts as
     * unbound.
     */
    private boolean isBound() {
        return mTrainingService != null;
    }


    @Override
    public void handleStart() {
        // Registration is idempotent through mReceiverRegistered, and the countdown rebinds only
        // if its service is active.
        registerForBroadcasts();
        doBindCountDown();
    }

    @Override
    public void handleStop() {
        try {

            // The flag is cleared before unregistering, and the IllegalArgumentException from a
            // receiver that isn't registered is swallowed, so handleStop can run twice.
            mReceiverRegistered = false;
            ApplicationData.getAppContext().unregisterReceiver(mReceiver);

        } catch (IllegalArgumentException e) {
        }
        doUnbindCountDown();

    }

    @Override
    public void handleResume() {
        // On resume, rebinds only to an active ghost-type service, matching the unbind in
        // handlePause.
        if (BaseTrainingService.isTrainingServiceActive()
                && BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.GHOST) {
            doBindService();
        }
    }

    @Override
    public void handlePause() {
        // Polling stops here and restarts only when a service connects again.
        mHandler.removeCallbacks(mUpdateData);
        doUnbindService();
    }


    @Override
    public void handleTouch(ControlTouchEvent e) {
        // Touches count only when connected, or when the no-program panel is showing.
        if (mTrainingService != null || mNoProgramLayout.getVisibility() != View.GONE) {
            // 2 is the touch release action
            if (e.getAction() == 2) {
                // Debounce: after a handled release, mValidated is cleared and mValidateAction is
                // posted for 1000 ms later. Releases before then return here without rendering.
                if (!mValidated)
                    return;
                // The no-program panel opens the app's main activity on the ghost training list
                // and leaves this view.
                if (mNoProgramLayout.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("pending_fragment", GhostTrainingList.class.getName());
                    mContext.startActivity(intent);
                    mBaseExtensionCallback.popStack();
                } else {
                    Rect playButtonBox = getTrueClickBox(mPlayButton);
                    // Layers are checked in priority order: GPS layer, countdown, play button,
                    // then the left and right thirds for paging. While the GPS search is still
                    // running, a tap on its layer does nothing; with GPS disabled, a tap opens
                    // location settings.
                    if (mGPSSinalLayout.getVisibility() == View.VISIBLE){
                        if(!mGPSClick.equals("check_gps_started")){
                            if(mGPSClick.equals("check_gps_disabled")){
                                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(myIntent);
                                mBaseExtensionCallback.popStack();
                            } else if (mGPSClick.equals("check_gps_signal_not_found")) {
                                mBaseExtensionCallback.popStack();
                            }
                        }
                    }else if(mCountDownLayout.getVisibility() == View.VISIBLE){
                        // A tap anywhere on the screen during the countdown stops the countdown
                        // service.
                        mCountDownTimeService.stopService();
                    }else if (playButtonBox.contains(e.getX(), e.getY())){
                            // Play and pause are blocked once the ghost run has finished.
                            if(!mTrainingService.isGhostTrainingFinished())
                                startButtonClick();
                    }else if (e.getX() <= getWidth() / 3) {
                        handleSwipe(3);
                    } else if (e.getX() >= (getWidth() / 3) * 2) {
                        handleSwipe(2);
                    }
                }
                mValidated = false;
                mHandler.postDelayed(mValidateAction, 1000);
            }
            mBaseExtensionCallback.requestRender();
        }
    }


    /**
     * Acts only when bound; a status other than 0, 1 or 2 is ignored.
     */
    private void startButtonClick() {
        if (isBound()) {
            int chronometerStatus = mTrainingService.getChronometerStatus();

            // 0: stopped, 1: running, 2: paused
            switch (chronometerStatus) {
                case 0:
                    mTrainingService.startTrainingGps();
                    break;
                case 1:
                    mTrainingService.pauseTraining();
                    break;
                case 2:
                    mTrainingService.resumeTraining();
                    break;
            }
        }
    }

    /**
     * Sets the icon and value colour for the page, saves the page so the next construction
     * restores it, checks its dot and refreshes the value.
     */
    @Override
    protected void updateHolder() {
        if (mContext != null) {

            Resources res = mContext.getResources();
            switch (mCurrentView) {
                case VIEW_TIME_DIF:
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_speed));
                    mHolderValue.setTextColor(res.getColor(R.color.color_time));
                    break;
                case VIEW_DISTANCE:
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_distance));
                    mHolderValue.setTextColor(res.getColor(R.color.color_distance));
                    break;
                case VIEW_SPEED:
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_time));
                    mHolderValue.setTextColor(res.getColor(R.color.color_avg_speed));
                    break;
                case VIEW_CALORIES:
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_burned_kcal));
                    mHolderValue.setTextColor(res.getColor(R.color.color_cal_burned));
                    break;
                case VIEW_SAVED_CO2:
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_co2_saved));
                    mHolderValue.setTextColor(res.getColor(R.color.color_saved_co2));
                    break;
                case VIEW_HEARTBEAT:
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_heartbeat));
                    mHolderValue.setTextColor(res.getColor(R.color.color_avg_heartbeat));
                    break;
                default:
                    break;
            }

            ApplicationData.getPreferences().setSmartWatchTrainingLastView(mCurrentView);
            mScrollController.check(mCurrentView);
            updateUI();
        }
    }

    /**
     * Formats the field for the current page. Calories and CO2 are computed lazily when null, as
     * they are before the first poll. The last line passes whatever text the holder now has
     * through changeUnitSize for every page, the default case included.
     */
    private void updateUI() {
        switch (mCurrentView) {
            case VIEW_TIME_DIF:
                mHolderValue.setText(DateTimeUtils.getChronometerTimeStamp(mDifferenceTime, true, true));
                break;
            case VIEW_DISTANCE:
                mHolderValue.setText(CalculateData.getFormattedDistance(mCurrentDistance, false, false));
                break;
            case VIEW_SPEED:
                mHolderValue.setText(CalculateData.getFormattedSpeed(mCurrentSpeed));
                break;
            case VIEW_CALORIES:
                if(mCalories == null)
                    mCalories = CalculateData.getCaloriesBurnedString(mCurrentDistance, Locale.getDefault(), false, false);
                mHolderValue.setText(mCalories);
                break;
            case VIEW_SAVED_CO2:
                if (mSavedCO2 == null) {
                    mSavedCO2 = CalculateData.getCO2(Math.round(mCurrentDistance
                            / ApplicationData.getPreferences().getUserAverageStrideLength()), true);
                }
                mHolderValue.setText(mSavedCO2);
                break;
            case VIEW_HEARTBEAT:
                mHolderValue.setText(CalculateData.getFormattedHeartRate(mCurrentHeartbeat));
                break;
            default:
                break;
        }
        mHolderValue.setText(changeUnitSize(mHolderValue.getText().toString()));
    }

    @Override
    public void handleLocaleChange() {

    }

    /**
     * Moves off a hidden heartbeat page by stepping a further dx in the same direction. Forward
     * moves also wrap to 0 past the last page, so dx 1 at page 5 without a sensor gives 6, then 0.
     * Backward, dx -1 at page 5 gives 4; no wrap below 0 happens here.
     */
    @Override
    protected void checkForUnwantedViews(int dx) {
        if (dx > 0) {
            if (mCurrentView == VIEW_HEARTBEAT && !mShowHeartBeat)
                mCurrentView += dx;
            if (mCurrentView >= getViewsCount())
                mCurrentView = 0;
        } else {
            if (mCurrentView == VIEW_HEARTBEAT && !mShowHeartBeat)
                mCurrentView += dx;
        }
    }

    @Override
    public int getViewsCount() {
        return VIEW_COUNT;
    }

    /**
     * Called with each new count; updates the counter text and renders.
     */
    @Override
    public void onNumberChanged(int count) {
        mCountDownText.setText(String.valueOf(count));
        mBaseExtensionCallback.requestRender();
    }

    /**
     * Hides the layer, renders and drops the countdown binding; doUnbindCountDown also hides the
     * layer.
     */
    @Override
    public void onCountDownFinish() {
        if (mCountDownLayout.getVisibility() == View.VISIBLE) {
            mCountDownLayout.setVisibility(View.GONE);
        }
        mBaseExtensionCallback.requestRender();
        doUnbindCountDown();

    }
}
