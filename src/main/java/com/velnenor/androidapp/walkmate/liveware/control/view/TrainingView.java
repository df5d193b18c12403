/*
 * Drives a watch-screen training display that shows one live metric at a time (time, speed,
 * distance, calories, heartbeat, saved CO2), with a row of dots marking the current page. It binds
 * to the running indoor or outdoor training service and to the countdown service, copies values
 * from the training service every 100 ms through a Handler, and re-renders only when time,
 * distance or speed change. Broadcasts drive the lifecycle: training start/stop, pause/resume,
 * countdown start and GPS status all switch overlays, buttons and bindings. handleStart registers
 * the receiver and handleStop unregisters it, while handleResume binds and starts polling and
 * handlePause stops polling and unbinds. Touch releases are routed by priority through the GPS
 * overlay, the countdown overlay, the play and lap buttons and the left or right screen thirds.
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
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CountDownListener;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.util.Locale;

/**
 * Screen built by hand off a fixed layout; every visible change ends with a requestRender call on
 * the extension callback so the layout is redrawn on the watch.
 */
public class TrainingView extends ExtensionViewBase implements CountDownListener {

    /**
     * Page indices; they double as the RadioButton ids in mScrollController, so
     * check(mCurrentView) selects the matching dot.
     */
    private class TrainingViews {
        private static final int VIEW_TIME = 0;
        private static final int VIEW_SPEED = 1;
        private static final int VIEW_DISTANCE = 2;
        private static final int VIEW_CALORIES = 3;
        private static final int VIEW_HEARTBEAT = 4;
        private static final int VIEW_SAVED_CO2 = 5;
        /**
         * Counts every page, including heartbeat when it is hidden, so it is an upper bound for
         * mCurrentView and not the number of dots.
         */
        private static final int VIEW_COUNT = 6;
    }

    public static final int VIEW_ID = 121;

    private RadioGroup mScrollController;
    private LinearLayout mLapButton;
    private ImageButton mPlayButton;
    private TextView mHolderText;
    private ImageView mHolderIcon;
    private TextView mHolderValue;
    private TextView mHolderTotalValue;
    private TextView mLapTextView;
    private LinearLayout mHolderTotal;
    private RelativeLayout mCountDownLayout;
    private TextView mCountDownText;
    private TextView mStartNowText;
    private RelativeLayout mGPSSinalLayout;
    private ImageView mGPSSinalImg;
    /**
     * Last GPS broadcast action received (or null after CheckGPSService_stop); handleTouch
     * compares it against the action strings to decide what a tap on the GPS overlay does.
     */
    private String mGPSClick;

    private String mSectionInfo;
    /**
     * Set and cleared from service-connection callbacks and read by the polling runnable and touch
     * handling; null means no training data is available.
     */
    private volatile BaseTrainingService mTrainingService;
    /**
     * Becomes true once bindService succeeds and only goes false in doUnbindTrainingService, which
     * uses it to avoid unbinding a connection that was never bound.
     */
    private boolean mTrainingBound;
    /**
     * Guards against registering mReceiver twice when both the constructor and handleStart call
     * registerForBroadcasts.
     */
    private boolean mReceiverRegistered;
    private CountDownTimeService mCountDownTimeService;
    private int mSectionProgress;
    private int mSectionTotal;
    private long mCurrentTime;
    private float mCurrentSpeed;
    private float mCurrentDistance;
    private String mCalories;
    private String mSavedCO2;
    private int mCurrentHeartbeat;
    private boolean mShowHeartBeat = false;

    /**
     * Last section number seen by updateData; the page holder is refreshed only when the program
     * moves to a new section.
     */
    private int mLastSectionProgress;

    /**
     * Created on the constructing thread, so mUpdateData and mValidateAction run on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();

    public TrainingView(Context context, boolean isSmartWatch, BaseExtensionCallback callback,
            Bundle configBundle) {

        super(context, isSmartWatch, callback, configBundle);
        // startControlVariables must run before initializeViews, because building the dots reads
        // mShowHeartBeat and mCurrentView.
        initialize();
        
    }

    private ServiceConnection mCountdownConn = new ServiceConnection(){
    	// Hides the GPS overlay so the countdown overlay is the one shown and the one that
    	// receives taps.
    	public void onServiceConnected(ComponentName className, IBinder binder) {
            CountDownTimeService.LocalBinder b = (CountDownTimeService.LocalBinder) binder;
            mCountDownTimeService = b.getService();
            mGPSSinalLayout.setVisibility(View.GONE);

            if (mCountDownTimeService != null ){
            	// Registering as listener makes onNumberChanged and onCountDownFinish fire for
            	// this view.
            	mCountDownTimeService.addListener(TrainingView.this);

                // Only fills the number when the overlay is newly shown; later numbers arrive
                // through onNumberChanged.
                if (mCountDownLayout.getVisibility() != View.VISIBLE ){
                	mCountDownLayout.setVisibility(View.VISIBLE);
                	mCountDownText.setText(String.valueOf(mCountDownTimeService.getCounterNumber()));
                	mBaseExtensionCallback.requestRender();
                }
            }
        }

        // Drops the listener and the reference so handleTouch and doUnbindCountDown do not use a
        // dead service.
        public void onServiceDisconnected(ComponentName className) {
            if( mCountDownTimeService != null ){
            	mCountDownTimeService.removeListener(TrainingView.this);
            	mCountDownTimeService = null;
            }

        }
    };
    
    /**
     * Binds only while a countdown is in progress; BIND_AUTO_CREATE is harmless here because the
     * service is already running.
     */
    private void doBindCountDown(){
    	if (CountDownTimeService.isCountDownServiceActive()){
            mContext.bindService(new Intent(mContext, CountDownTimeService.class), mCountdownConn, Context.BIND_AUTO_CREATE);    		
    	}
    }
    
    /**
     * Safe to call repeatedly: the unbind runs only when a service reference is held, and the
     * reference is cleared afterwards.
     */
    private void doUnbindCountDown(){
        // The layer goes with the binding; binding again shows it with the current number.
        mCountDownLayout.setVisibility(View.GONE);
        if (mCountDownTimeService != null) {
        	mCountDownTimeService.removeListener(this);
        	mContext.unbindService(mCountdownConn);
        	mCountDownTimeService = null;
        }    	
    }
    
    /**
     * Registers the receiver here as well, so broadcasts are caught even before handleStart.
     */
    private void initialize() {
        startControlVariables();
        initializeViews();
        registerForBroadcasts();
    }

    private void startControlVariables() {
        // Heartbeat page visibility is fixed from the sensor connection state at construction;
        // initScroller and checkForUnwantedViews read this value and nothing in this class
        // refreshes it.
        mShowHeartBeat = ApplicationData.getHeartSensorHelper().isConnectedToDevice();
        // Restores the page last stored by updateHolder, so the view reopens on the metric the
        // user last looked at.
        mCurrentView = ApplicationData.getPreferences().getSmartWatchTrainingLastView();
        mIsSwippable = true;
    }

    private void initializeViews() {
        int width = getWidth(); // Screen width
        int height = getHeight(); // Screen height

        // Picks one of four layouts: two screen variants, each in a left-to-right and a
        // right-to-left form.
        if( mIsSmartWatch2 ){
            if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
                mMainLayout = RelativeLayout.inflate(mContext, R.layout.sw_training_view_rtl, null);
            } else {
                mMainLayout = RelativeLayout.inflate(mContext, R.layout.sw_training_view, null);
            }
        }
        else{
            if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
                mMainLayout = RelativeLayout.inflate(mContext, R.layout.rtl_sw_training_view_newman, null);
            } else {
                mMainLayout = RelativeLayout.inflate(mContext, R.layout.sw_training_view_newman, null);
            }
        }

        // The inflated layout has no parent, so it is measured and laid out by hand at the screen
        // size; OR-ing EXACTLY into the size forms an exact measure spec as long as the size fits
        // the spec's size bits. getHitRect in getUIElements depends on this layout having run.
        mMainLayout.measure(View.MeasureSpec.EXACTLY | width, View.MeasureSpec.EXACTLY | height);
        mMainLayout.layout(0, 0, width, height);

        getUIElements();

    }

    private void getUIElements() {
        mPlayButton = (ImageButton)mMainLayout.findViewById(R.id.play_button);
        mLapButton = (LinearLayout)mMainLayout.findViewById(R.id.lap_button);
        Rect mHitPoint = new Rect();

        mHolder = (RelativeLayout)mMainLayout.findViewById(R.id.holder);
        mHolder.getHitRect(mHitPoint);
        // Stores the negated width of the holder's hit rect; for a holder 220 px wide, mLeftBorder
        // is -220.
        mLeftBorder = (mHitPoint.right - mHitPoint.left) * -1;
        mHolderText = (TextView)mMainLayout.findViewById(R.id.holder_text);
        mHolderIcon = (ImageView)mMainLayout.findViewById(R.id.holder_icon);
        mHolderValue = (TextView)mMainLayout.findViewById(R.id.value_and_unit);
        mHolderTotalValue = (TextView)mMainLayout.findViewById(R.id.value_total);
        mHolderTotal = (LinearLayout)mMainLayout.findViewById(R.id.value_total_holder);
        mLapTextView = (TextView)mMainLayout.findViewById(R.id.laps_info);

        mScrollController = (RadioGroup)mMainLayout.findViewById(R.id.scroll_controller);

        mCountDownLayout = (RelativeLayout)mMainLayout.findViewById(R.id.sw_countdown_layer);
        mCountDownText   = (TextView)mMainLayout.findViewById(R.id.sw_counter);
        mStartNowText   = (TextView)mMainLayout.findViewById(R.id.sw_start_now);
        
        mGPSSinalLayout = (RelativeLayout)mMainLayout.findViewById(R.id.sw_gps_signal_layer);
        mGPSSinalImg    = (ImageView)mMainLayout.findViewById(R.id.sw_gps_signal_img);
        
        // This screen variant overrides text sizes with pixel dimensions from resources, using
        // COMPLEX_UNIT_PX so the values are not scaled again.
        if( mIsSmartWatch2 ){
        	mHolderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_title));
        	mHolderValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_text_size_huge));
        	mCountDownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_countdown));
        	mStartNowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smart_watch_2_title));
        	
        }
        initScroller();
    }
    
   /**
    * Rebuilds the page dots from scratch so their number follows mShowHeartBeat; it is called
    * again whenever training data is reset or a service connects.
    */
   private void initScroller(){
       if(mContext == null){
    	   // Without a context no views can be built, so the screen is removed from the stack
    	   // instead.
    	   mBaseExtensionCallback.popStack();
           return;
       }
       
       // Clearing the check first keeps the group from holding a selection for buttons that are
       // about to be removed.
       mScrollController.clearCheck();
       mScrollController.removeAllViews();
       // Spacers 5 px wide separate the dots; one shared params object is reused for every spacer.
       View view = new View(mContext);
       LinearLayout.LayoutParams layoutParam= new LinearLayout.LayoutParams(5, 0);
       view.setLayoutParams(layoutParam);
       mScrollController.addView(view);
       
       // With heartbeat hidden this adds 5 buttons and 11 children in total (leading spacer plus
       // button and spacer per page); with heartbeat shown, 6 buttons and 13 children.
       for(int i = 0; i < TrainingViews.VIEW_COUNT; i++){
       	if((i == TrainingViews.VIEW_HEARTBEAT) && (!mShowHeartBeat)) { //controlled by heart beat connection
       		continue;
       	}
       	RadioButton btn = new RadioButton(mContext);
       	btn.setButtonDrawable(R.drawable.sw_radio_btn);
       	btn.setBackground(null); // no ripple: check() runs on the slide timer's thread
       	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(10,10);
       	btn.setId(i);
       	btn.setLayoutParams(param);
       	mScrollController.addView(btn);
       	view = new View(mContext);
       	view.setLayoutParams(layoutParam);
       	mScrollController.addView(view);
       }
       // Passing mCurrentView as the direction moves a restored hidden heartbeat page off-screen:
       // 4 plus 4 gives 8, which is at least 6 and wraps to page 0.
       checkForUnwantedViews(mCurrentView);
       updateHolder();
   }

    /**
     * Registers on the application context, so handleStop must unregister from that same context.
     */
    private void registerForBroadcasts() {
        if (mReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.are_you_there");
        filter.addAction("com.sonyericsson.extras.aef.control.ACTIVE_POWER_SAVE_MODE_STATUS_CHANGED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STOPPED");
        filter.addAction("check_gps_signal_found");
        filter.addAction("check_gps_signal_not_found");
        filter.addAction("check_gps_disabled");
        filter.addAction("check_gps_started");
        filter.addAction("CheckGPSService_stop");
        // The receiver runs on the main thread, the same thread that touches the views it updates.
        ApplicationData.getAppContext().registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    /**
     * Snapshots time, distance and speed first so a render is requested only when one of them
     * changed since the last tick.
     */
    private void updateData() {
        boolean shouldUpdate = false;
        long tempTime = mCurrentTime;
        float tempDist = mCurrentDistance;
        float tempSpeed = mCurrentSpeed;

        // Without a running training and a bound service there is nothing to show, so the screen
        // leaves the stack.
        if (BaseTrainingService.isTrainingRunning() && mTrainingService != null) {
            mCurrentTime = mTrainingService.getChronometerTime();
            mCurrentDistance = mTrainingService.getDistance();
            mCurrentSpeed = mTrainingService.getCurrentSpeed();
            // Calories and saved CO2 derive from distance alone; CO2 uses a step count of distance
            // divided by stride, e.g. distance 1500 with stride 0.75 rounds to 2000 steps.
            mCalories = CalculateData.getCaloriesBurnedString(mCurrentDistance, Locale.getDefault(), false, false);
            mSavedCO2 = CalculateData.getCO2(Math.round(mCurrentDistance /
            		ApplicationData.getPreferences().getUserAverageStrideLength()), true);
            mCurrentHeartbeat = mTrainingService.getCurrentHearbeat();
            // The section list size feeds the lap counter text in updateUI.
            mSectionTotal = mTrainingService.getTraining().getTrainingSections().size();

            if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.PROGRAMMED &&
                    mTrainingService.getTrainingProgram() != null) {
                // Section index is zero-based; adding 1 gives the number shown, e.g. index 0 shows
                // section 1.
                mSectionProgress = mTrainingService.getTrainingProgram()
                        .getCurrentSectionIndex() + 1;
                // A section change calls updateHolder to re-apply icon, colour and dot for the
                // current page.
                if( mSectionProgress != mLastSectionProgress ){
                    mLastSectionProgress = mSectionProgress;
                    updateHolder();
                }
                ProgramSection currSection = mTrainingService.getTrainingProgram()
                        .getCurrentSection();
                // mSectionInfo is the current section's target distance, shown in the total field
                // by updateUI on one screen variant.
                mSectionInfo = CalculateData.getFormattedDistance(currSection
                        .getTargetDistance(), false, false);
                mHolderText.setText(mTrainingService.getTrainingProgram().getName());
                if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.PROGRAMMED &&
                        mIsSmartWatch2) {
                    mHolderTotal.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mBaseExtensionCallback.popStack();
        }

        // Only time, distance or speed count as changes; a new heartbeat value alone does not
        // trigger updateUI or a render.
        if (mCurrentTime != tempTime ||
                mCurrentDistance != tempDist ||
                mCurrentSpeed != tempSpeed) {
            shouldUpdate = true;
        }
        if (shouldUpdate) {
            updateUI();
            mBaseExtensionCallback.requestRender();
        }

    }

    /**
     * Queries the pause state from the bound service; with no service it counts as not paused.
     */
    private void updateActionButtons() {
        boolean isTrainingPaused = false;
        if (mTrainingService != null){
            isTrainingPaused = mTrainingService.isPaused();
        }
        if (BaseTrainingService.isTrainingRunning() && (BaseTrainingService
                .getTrainingType() == BaseTrainingService.TrainingType.FREE || BaseTrainingService
                        .getTrainingType() == BaseTrainingService.TrainingType.PROGRAMMED)) {
            // Lap button exists only for free training; programmed training hides it because
            // sections come from the program.
            if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.PROGRAMMED) {
                mLapButton.setVisibility(View.GONE);
            } else {
                mLapButton.setVisibility(View.VISIBLE);
            }
            if (isTrainingPaused) {
                mPlayButton.setImageDrawable(mContext.getResources().
                        getDrawable(R.drawable.ic_watch_play));
            } else {
                mPlayButton.setImageDrawable(mContext.getResources().
                        getDrawable(R.drawable.ic_watch_pause));
            }
        } else {
            mLapButton.setVisibility(View.GONE);
        }
    }

    /**
     * The state is forwarded only when mIsSmartWatch2 is false; on that variant the call does
     * nothing.
     */
    private void setScreenState(int state){
    	if( !mIsSmartWatch2 ){
    		mBaseExtensionCallback.requestScreenState(state);
    	}
    }
    
    /**
     * Resets counters to zero and recomputes calories and CO2 from zero distance so updateUI shows
     * formatted zeros and not stale text; mSectionInfo and the section progress fields keep their
     * values.
     */
    private void eraseData() {
        mCurrentSpeed = 0;
        mCurrentDistance = 0;
        mSavedCO2 = CalculateData.getCO2(Math.round(mCurrentDistance /
        		ApplicationData.getPreferences().getUserAverageStrideLength()), true);
        mCurrentHeartbeat = 0;
        mCurrentTime = 0;
        mSectionTotal = 0;
        mCalories = CalculateData.getCaloriesBurnedString(mCurrentDistance, Locale.getDefault(), false, false);
        if (mIsSmartWatch2) {
            mHolderTotal.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized with doUnbindTrainingService so bind and unbind calls from different callers do
     * not interleave on mTrainingBound.
     */
    private synchronized void doBindTrainingService(){
        if( BaseTrainingService.isTrainingServiceActive() ){
            // The class bound must match the binder cast in mTrainingConn, which reads the same
            // isTrackedWorkout flag.
            Class classTypeService = BaseTrainingService.isTrackedWorkout() ?
                    OutdoorTrainingService.class : IndoorTrainingService.class;
	        // Flags 0 means the service is not created by this bind; it only connects to a service
	        // that is running. The OR keeps mTrainingBound true across repeated calls.
	        mTrainingBound |= mContext.bindService(new Intent(mContext.getApplicationContext(),
	                classTypeService), mTrainingConn, 0);
        }
    }
    
    /**
     * After unbinding, data is cleared and the dots and buttons rebuilt so the screen shows an
     * idle state before any new connection.
     */
    private synchronized void doUnbindTrainingService(){
        if (mTrainingBound) {
            mContext.unbindService(mTrainingConn);
            mTrainingBound = false;
            mTrainingService = null;
            eraseData();
            initScroller();
            updateActionButtons();
            mBaseExtensionCallback.requestRender();
        }
    }
    
    /**
     * Polls every 100 ms and keeps reposting itself even when no data is read; only
     * removeCallbacks in handlePause stops it.
     */
    private Runnable mUpdateData = new Runnable() {

        @Override
        public void run() {
            if (mTrainingService != null && BaseTrainingService.isTrainingRunning()) {
            	updateData();
            }

            mHandler.postDelayed(this, 100L);
        }
    };

    /**
     * On connect, the service reference is taken, the section info primed and the dots and buttons
     * refreshed to match the training.
     */
    private ServiceConnection mTrainingConn = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if( BaseTrainingService.isTrackedWorkout() ){
                OutdoorTrainingService.LocalBinder binder = (OutdoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();

            } else {
                IndoorTrainingService.LocalBinder binder = (IndoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            }

            // The section info is filled only for a training program; free training leaves
            // mSectionInfo as it was.
            if (mTrainingService.getTrainingProgram() != null) {
                ProgramSection currSection = mTrainingService.getCurrentProgramSection();
                mSectionInfo = CalculateData.getFormattedDistance(currSection.
                        getTargetDistance(), false, false);
            }
            initScroller();
            updateActionButtons();
            // Forwards screen state 2 through setScreenState, which only acts when mIsSmartWatch2
            // is false.
            setScreenState(2);
        }

        // Losing the training service ends this screen, since it has no data source left.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTrainingService = null;
            mBaseExtensionCallback.popStack();
        }
    };

    /**
     * Dispatches on the action string; every branch is followed by a render request at the end of
     * onReceive.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED".equals(action)) {
            	// Training types other than free or programmed are shown by GhostView, so this
            	// screen is swapped for it on the stack.
            	if (BaseTrainingService.getTrainingType() != BaseTrainingService.TrainingType.FREE
                        && BaseTrainingService.getTrainingType() != BaseTrainingService.TrainingType.PROGRAMMED) {
                    mBaseExtensionCallback.popStack();
                    mBaseExtensionCallback.addToStack(GhostView.VIEW_ID, null);
                } else {
                    doBindTrainingService();
                    updateActionButtons();
                }
            } else if ("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED".equals(action)) {
                // On finish the counters are zeroed and the dots rebuilt, but the service binding
                // is left as it is.
                eraseData();
                initScroller();
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED".equals(action)) {
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED".equals(action)) {
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED".equals(action)) {
                setScreenState(2);
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED".equals(action)){
            	updateUI();
            } else if("com.velnenor.androidapp.walkmate.action.are_you_there".equals(action)) {
            	// Answers a presence query by recording in preferences that the watch is
            	// connected.
            	ApplicationData.getPreferences().setSmartWatchConnected(true);
            } else if (intent.getAction().equals("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED")) {
            	doBindCountDown();
            } else if (intent.getAction().equals("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED")) {
            	doBindTrainingService();
            } else if (intent.getAction().equals("com.velnenor.androidapp.walkmate.action.TRAINING_STOPPED")) {
            	doUnbindTrainingService();
            	mBaseExtensionCallback.popStack();
            } else if (intent.getAction().equals("check_gps_started")) {
            	mGPSSinalLayout.setVisibility(View.VISIBLE);
            	mGPSClick = "check_gps_started";
            } else if (intent.getAction().equals("check_gps_signal_found")) {
            	mGPSSinalLayout.setVisibility(View.GONE);
            	mGPSClick = "check_gps_signal_found";
            } else if (intent.getAction().equals("check_gps_signal_not_found")) {
            	mGPSSinalLayout.setVisibility(View.VISIBLE);
            	mGPSSinalImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_location_not_found));
            	mGPSClick = "check_gps_signal_not_found";
            } else if (action.equals("check_gps_disabled")) {
            	mGPSSinalLayout.setVisibility(View.VISIBLE);
            	mGPSSinalImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_location_not_found));
            	mGPSClick = "check_gps_disabled";
            } else if (intent.getAction().equals("CheckGPSService_stop")) {
            	mGPSSinalLayout.setVisibility(View.GONE);
            	mGPSClick = null;
            }
            
            mBaseExtensionCallback.requestRender();        	
        }
    };

    /**
     * Registers for broadcasts and, if a countdown is already running, binds to it so the overlay
     * appears with the current number.
     */
    @Override
    public void handleStart() {
        registerForBroadcasts();
        doBindCountDown();
    }

    /**
     * The flag is cleared before unregistering so a later handleStart registers again even if this
     * call throws.
     */
    @Override
    public void handleStop() {
        try {
            mReceiverRegistered = false;
            ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e){
            // ignore exception if receiver is not registered
        }
        doUnbindCountDown();
    }

    /**
     * With an active training service, binds, refreshes buttons and starts polling after 250 ms;
     * with none, the screen leaves the stack.
     */
    @Override
    public void handleResume() {
        if( BaseTrainingService.isTrainingServiceActive() ){
            doBindTrainingService();
            updateActionButtons();
            mBaseExtensionCallback.requestRender();
            mHandler.postDelayed(mUpdateData, 250L);
        }
        else{
            mBaseExtensionCallback.popStack();
        }
    }

    /**
     * Stops polling before unbinding so mUpdateData does not run against a service reference that
     * is being cleared.
     */
    @Override
    public void handlePause() {
        mHandler.removeCallbacks(mUpdateData);
        doUnbindTrainingService();
    }
    
    /**
     * Touches are ignored entirely while no training service is bound.
     */
    @Override
    public void handleTouch(ControlTouchEvent touch) {
        if (mTrainingService != null) {
            // action 2 is a touch release
            if(touch.getAction() == 2) {
                // After each handled release mValidated is cleared and mValidateAction is posted
                // for 1000 ms later; releases that arrive while it is false return at once.
                if(!mValidated){
                    return;
                }
            	// Button hit boxes are read through getTrueClickBox from the laid-out views, so
            	// they follow the chosen layout.
            	Rect playBox = getTrueClickBox(mPlayButton);
            	Rect lapBox = getTrueClickBox(mLapButton);

            	// The GPS overlay takes priority over every other target; while GPS is still
            	// starting, a tap does nothing.
            	if (mGPSSinalLayout.getVisibility() == View.VISIBLE) {
            		if (!mGPSClick.equals("check_gps_started")) {
            			if (mGPSClick.equals("check_gps_disabled")) {
            	            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            	            // FLAG_ACTIVITY_NEW_TASK is needed because the settings activity is
            	            // started from a non-activity context.
            	            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	            mContext.startActivity(myIntent);
            	            mBaseExtensionCallback.popStack();
            			} else if (mGPSClick.equals("check_gps_signal_not_found")) {
                    		mBaseExtensionCallback.popStack();
            			}
            		}
            	} else if (mCountDownLayout.getVisibility() == View.VISIBLE) {
                	// A tap anywhere on the countdown overlay stops the countdown service.
                	mCountDownTimeService.stopService();
            	} else if (playBox.contains(touch.getX(), touch.getY())) {
            		startButtonClick();
            	} else if (lapBox.contains(touch.getX(), touch.getY())) {
                    mTrainingService.addSection();
                } else if (touch.getX() <= (getWidth() / 3)) {
                	handleSwipe(3);
                } else if (touch.getX() >= (getWidth() / 3) * 2) {
                    handleSwipe(2);
                }
            	mValidated = false;
            	mHandler.postDelayed(mValidateAction, 1000L);
            }
            mBaseExtensionCallback.requestRender();
        }
    }

    /**
     * Cycles the chronometer by status: stopped starts GPS training, started pauses, paused
     * resumes; any other status is ignored.
     */
    private void startButtonClick(){
        int status = mTrainingService.getChronometerStatus();
        // 0: stopped, 1: started, 2: paused
        switch(status){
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

    @Override
    protected void updateHolder() {
        if( mContext != null ){
            Resources resources = mContext.getResources();
            switch(mCurrentView){
                case TrainingViews.VIEW_TIME:
                    mHolderIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_watch_time));
                    mHolderValue.setTextColor(resources.getColor(R.color.color_time));
                    break;
                case TrainingViews.VIEW_SPEED:
                    mHolderIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_watch_speed));
                    mHolderValue.setTextColor(resources.getColor(R.color.color_avg_speed));
                    break;
                case TrainingViews.VIEW_DISTANCE:
                    mHolderIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_watch_distance));
                    mHolderValue.setTextColor(resources.getColor(R.color.color_distance));
                    break;
                case TrainingViews.VIEW_CALORIES:
                    mHolderIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_watch_burned_kcal));
                    mHolderValue.setTextColor(resources.getColor(R.color.color_cal_burned));
                    break;
                case TrainingViews.VIEW_HEARTBEAT:
                    mHolderIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_watch_heartbeat));
                    mHolderValue.setTextColor(resources.getColor(R.color.color_avg_heartbeat));
                    break;
                case TrainingViews.VIEW_SAVED_CO2:
                    mHolderIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_watch_co2_saved));
                    mHolderValue.setTextColor(resources.getColor(R.color.color_saved_co2));
                    break;
                default:
                    break;
            }
            // Stored here so startControlVariables can restore the same page on the next
            // construction.
            ApplicationData.getPreferences().setSmartWatchTrainingLastView(mCurrentView);
            mScrollController.check(mCurrentView);
            updateUI();
        }
    }

    /**
     * Writes the value for the current page from the cached fields; it does not query the service
     * itself.
     */
    private void updateUI() {
        if (mIsSmartWatch2) {
            mHolderTotalValue.setText(mSectionInfo);
        }
        switch(mCurrentView){
            case TrainingViews.VIEW_TIME: {
                mHolderValue.setText(DateTimeUtils.getWalkingTimeStamp(mCurrentTime));
                break;
            }
            case TrainingViews.VIEW_DISTANCE: {
                mHolderValue.setText(CalculateData.getFormattedDistance(mCurrentDistance, false, false));
                break;
            }
            case TrainingViews.VIEW_SPEED: {
                mHolderValue.setText(CalculateData.getFormattedSpeed(mCurrentSpeed));
                break;
            }
            case TrainingViews.VIEW_CALORIES: {
            	// Calories and CO2 are computed lazily when updateUI runs before updateData has
            	// filled them.
            	if (mCalories == null){
            		mCalories = CalculateData.getCaloriesBurnedString(mCurrentDistance, Locale.getDefault(), false, false);
            	}
                mHolderValue.setText(mCalories);
                break;
            }
            case TrainingViews.VIEW_HEARTBEAT: {
                mHolderValue.setText(CalculateData.getFormattedHeartRate(mCurrentHeartbeat));
                break;
            }
            case TrainingViews.VIEW_SAVED_CO2: {
                if (mSavedCO2 == null){
                	mSavedCO2 = CalculateData.getCO2(Math.round(mCurrentDistance /
                			ApplicationData.getPreferences().getUserAverageStrideLength()), true);
                }
                mHolderValue.setText(mSavedCO2);
                break;
            }
            // An unknown page leaves the previous text in place, which is still passed through
            // changeUnitSize below.
            default:
        }
        mLapTextView.setText(Integer.toString(mSectionTotal));
        // changeUnitSize is applied to whatever text the page just set, so every metric goes
        // through the same unit formatting.
        mHolderValue.setText(changeUnitSize(mHolderValue.getText().toString()));
    }

    @Override
    public int getViewId() {
        return VIEW_ID;
    }

	/**
	 * Nothing is rebuilt on a locale change; the layout direction chosen in initializeViews stays
	 * until the view is created again.
	 */
	@Override
	public void handleLocaleChange() {
	}
	
    /**
     * Skips the heartbeat page when it is hidden by moving one more step in the same direction;
     * e.g. from 4 with direction 1 the page becomes 5, with -1 it becomes 3. Only the forward
     * branch wraps back to 0 at getViewsCount.
     */
    @Override
    protected void checkForUnwantedViews(int direction){
    	if(direction > 0){
    		if((mCurrentView == TrainingViews.VIEW_HEARTBEAT) && (!mShowHeartBeat)) { //controlled by heart beat connection
        		mCurrentView +=direction;
        	}
    		if(mCurrentView >= getViewsCount()){
    			mCurrentView = 0;
    		}
    	} else {
    		if((mCurrentView == TrainingViews.VIEW_HEARTBEAT) && (!mShowHeartBeat)) { //controlled by heart beat connection
    			mCurrentView +=direction;
    		}
    	}
    }
    
    @Override
    public int getViewsCount() {
        return TrainingViews.VIEW_COUNT;
    }

    /**
     * Countdown callback; updates the overlay number and redraws.
     */
    @Override
    public void onNumberChanged(int number) {
    	mCountDownText.setText(String.valueOf(number));
        mBaseExtensionCallback.requestRender();
    }

	/**
	 * Hides the overlay and unbinds, so later taps fall through to the play, lap and swipe targets
	 * again.
	 */
	@Override
	public void onCountDownFinish() {
    	if(mCountDownLayout.getVisibility() == View.VISIBLE){
        	mCountDownLayout.setVisibility(View.GONE);
    	}
        mBaseExtensionCallback.requestRender();
		doUnbindCountDown();
	}
}
