package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtensionCallback;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Displays the Smart Watch Classic View.
 */
public class ClassicView extends ExtensionViewBase {

    /**
     * Unique identifier for this view.
     */
    public static final int VIEW_ID = 11;

    /**
     * Page indices. They double as the RadioButton ids made in initScroller and the value passed
     * to mScrollController.check(), so they must stay contiguous from 0 to VIEW_COUNT - 1.
     */
    private final static int VIEW_STEPS = 0;
    private final static int VIEW_GOAL = 1;
    private final static int VIEW_DISTANCE = 2;
    private final static int VIEW_CO2 = 3;
    private final static int VIEW_CALORIES = 4;
    private final static int VIEW_COUNT = 5;

    /**
     * This is null while unbound. updateData reaches it through the NullPointerException fallback,
     * which reloads today's totals from the database instead.
     */
    private volatile PedometerService mPedometerService;

    private TextView mHolderValue;
    private ImageView mHolderIcon;
    private RadioGroup mScrollController;

    private int mSteps;
    private String mCalories;
    private String mCO2Saved;
    private float mDistance;
    private int mDailyGoal;

    private volatile boolean mIsBound = false;

    private AsyncTask<Void, Void, Void> mLoadStepsTask;

    /**
     * The handler is bound to the looper of the thread that builds this view. mUpdateData always
     * runs there.
     */
    private Handler mHandler = new Handler();

    /**
     * Runnable executed when changing the UI for classic view,
     * it will update the UI every 100 ms.
     */
    private Runnable mUpdateData = new Runnable() {

        @Override
        public void run() {
            updateData();
            // The task re-posts itself, so refreshing continues every 100 ms until handlePause
            // removes it.
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Constructor of the handler for the Smart Watch Classic View.
     */
    public ClassicView(Context ctx, boolean isSmartWatch2, BaseExtensionCallback baseExtensionCallback,
            Bundle savedInstanceState) {
        super(ctx, isSmartWatch2, baseExtensionCallback, savedInstanceState);
        initialize();
    }

    /**
     * Initialize the class attributes.
     */
    private void initialize() {
        startControlVariables();
        initializeViews();
        updateDataFromDB();
        registerForBroadcasts();
    }

    /**
     * Initialize the control variables for this view.
     */
    private void startControlVariables() {
        mIsSwippable = true;

        // Restores the page shown last time. updateHolder saves it on every page change.
        mCurrentView = ApplicationData.getPreferences().getSmartWatchClassicLastView();
        // A stored index at or past getViewsCount() falls back to the steps page.
        checkForUnwantedViews(mCurrentView);
    }

    /**
     * Initialize this view.
     */
    private void initializeViews() {
        int width = getWidth();
        int height = getHeight();

        if (mIsSmartWatch2) {
            mMainLayout = RelativeLayout.inflate(mContext, R.layout.sw2_step_counter_view, null);
        } else {
            mMainLayout = RelativeLayout.inflate(mContext, R.layout.sw_step_counter_view, null);
        }

        // Pre-measure the layout.
        int measuredWidth = View.MeasureSpec.EXACTLY | width;
        int measuredHeight = View.MeasureSpec.EXACTLY | height;

        mMainLayout.measure(measuredWidth, measuredHeight);
        mMainLayout.layout(0, 0, width, height);

        getUIElements();
    }

    /**
     * Initializes UI elements for this view.
     */
    private void getUIElements() {
        Rect holderRect = new Rect();

        mHolder = (RelativeLayout) mMainLayout.findViewById(R.id.holder);
        mHolder.getHitRect(holderRect);

        // Holds the holder's width as a negative offset. For example, a holder 220 px wide gives
        // -220.
        mLeftBorder = ((holderRect.right - holderRect.left) * -1);

        mHolderValue = (TextView) mMainLayout.findViewById(R.id.value_and_unit);
        mHolderIcon = (ImageView) mMainLayout.findViewById(R.id.holder_icon);

        if (mIsSmartWatch2) {
            mHolderValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mContext.getResources().getDimension(R.dimen.smart_watch_2_classic_value_size));
            // The icon is drawn 20% larger on smart watch 2, to go with the larger value text.
            mHolderIcon.setScaleX(1.2f);
            mHolderIcon.setScaleY(1.2f);
        }

        mScrollController = (RadioGroup) mMainLayout.findViewById(R.id.scroll_controller);

        initScroller();
    }

    /**
     * Iterate through the number of views and add a check box for each on the
     * hold information.
     */
    private void initScroller() {
        View v = new View(mContext);
        // A 5 px wide, zero-height spacer. It goes before the first button and after each button,
        // so five pages give 11 children: spacer, dot 0, spacer, dot 1, and so on.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(5, 0);
        v.setLayoutParams(layoutParams);
        mScrollController.addView(v);

        for (int i = 0; i < VIEW_COUNT; i++) {
            RadioButton rb = new RadioButton(mContext);
            rb.setButtonDrawable(R.drawable.sw_radio_btn);
            rb.setBackground(null); // no ripple: check() runs on the slide timer's thread

            LinearLayout.LayoutParams rbParams = new LinearLayout.LayoutParams(10, 10);
            // The id equals the page index, so check(mCurrentView) selects the matching dot.
            rb.setId(i);
            rb.setLayoutParams(rbParams);

            mScrollController.addView(rb);

            View v1 = new View(mContext);
            v1.setLayoutParams(layoutParams);
            mScrollController.addView(v1);
        }
        // This runs only after the buttons exist, because updateHolder checks one of them by id.
        updateHolder();
    }

    /**
     * Execute the task to only update the stored data in DB.
     */
    private void updateDataFromDB() {
        // Cancels any earlier load so that only the newest task reaches onPostExecute and renders.
        if (mLoadStepsTask != null) {
            mLoadStepsTask.cancel(true);
            mLoadStepsTask = null;
        }

        mLoadStepsTask = new AsyncTask<Void, Void, Void>() {
            private int steps;
            private float distance;
            private String co2Saved;
            private String calories;
            private int dailyGoal;

            @Override
            protected Void doInBackground(Void... params) {
                // These values are loaded on the worker thread. They are copied into the view's
                // fields on the UI thread in onPostExecute.
                steps = DailyData.getStepsForToday();
                distance = DailyData.getWalkedDistanceForToday();
                co2Saved = CalculateData.getCO2(steps, true);
                calories = CalculateData.getCaloriesBurnedString(distance, Locale.getDefault(),
                        false, false);
                dailyGoal = ApplicationData.getPreferences().getDailyGoalValue();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mSteps = steps;
                mDistance = distance;
                mCO2Saved = co2Saved;
                mCalories = calories;
                mDailyGoal = dailyGoal;
                updateUI();
                mBaseExtensionCallback.requestRender();
                super.onPostExecute(result);
            }
        };
        mLoadStepsTask.execute();
    }

    /**
     * Updates the next data on the classic band view, but only updates the
     * screen if there's any difference between the current values and the
     * previous.
     */
    private void updateData() {
        boolean shouldUpdate = false;

        // Snapshot of the shown values, so the screen is re-rendered only when something actually
        // changed.
        int currStepsCount = mSteps;
        float currWalkingDistance = mDistance;
        int currDailyGoal = mDailyGoal;

        // The goal is re-read on every tick, so a changed goal shows within about 100 ms.
        mDailyGoal = ApplicationData.getPreferences().getDailyGoalValue();

        try {
            mSteps = mPedometerService.getCurrentStepsCount();
            mDistance = mPedometerService.getCurrentDistance();
            mCO2Saved = CalculateData.getCO2(mSteps, true);
            mCalories = CalculateData.getCaloriesBurnedString(mDistance, Locale.getDefault(),
                    false, false);
        } catch (NullPointerException e) {
            // While unbound, every tick starts a fresh database load, and each load cancels the
            // one before it.
            updateDataFromDB();
        }

        // Floats are compared exactly, so any change in distance, however small, triggers a
        // render.
        if (mSteps != currStepsCount
                || mDistance != currWalkingDistance || mDailyGoal != currDailyGoal) {
            shouldUpdate = true;
        }

        if (shouldUpdate) {
            updateUI();
            mBaseExtensionCallback.requestRender();
        }
    }

    private void registerForBroadcasts() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        filter.addAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.are_you_there");

        // This is registered on the application context, so handleStop has to unregister it from
        // that same context.
        ApplicationData.getAppContext().registerReceiver(mReceiver, filter);
    }

    /**
     * Binds or unbinds the pedometer service when the counter stops, reloads
     * the data when the options change and marks the smart watch as connected.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION".equals(action)) {
                // When the counter stops or changes, binding follows whether the standard
                // pedometer is still running.
                if (PedometerService.isStandardRunning()) {
                    doBindService();
                } else {
                    doUnbindService();
                }
            } else if ("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED".equals(action)) {
                updateDataFromDB();
            }
            else if ("com.velnenor.androidapp.walkmate.action.are_you_there".equals(action)) {
                ApplicationData.getPreferences().setSmartWatchConnected(true);
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPedometerService = ((PedometerService.LocalBinder) service).getService();

            // 2 keeps the screen on while counting, 1 otherwise
            int stateScreenChange = 1;
            if (PedometerService.isStandardRunning()) {
                stateScreenChange = 2;
            }
            setScreenState(stateScreenChange);
            mBaseExtensionCallback.requestRender();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Requests a screen state from the extension. Ignored on smart watch 2.
     *
     * @param screenState Screen state value to be requested.
     */
    private void setScreenState(int screenState) {
        if (!mIsSmartWatch2) {
            mBaseExtensionCallback.requestScreenState(screenState);
        }
    }

    /**
     * Binds to the PedometerService for active standard walker training.
     */
    private synchronized void doBindService() {
        // With flags 0, binding does not create the service. mPedometerService stays null until
        // onServiceConnected sets it.
        if (!isBound()) {
            mIsBound = mContext.bindService(new Intent(mContext.getApplicationContext(), PedometerService.class),
                    mServiceConnection, 0);
        }
    }

    /**
     * Unbinds from the PedometerService for standard walker training.
     */
    private synchronized void doUnbindService() {
        // Unbinding happens only after a successful bind, which avoids an unbind call for a
        // connection that was never made.
        if (isBound() && mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mPedometerService = null;
            mIsBound = false;
        }
    }

    /**
     * @return True if the view service is already bound.
     */
    private boolean isBound() {
        return mIsBound;
    }

    /**
     * Handling the application start for the classic view.
     */
    @Override
    public void handleStart() {
    }

    /**
     * Handling the application stop for the classic view. Unregisters the
     * broadcast receiver.
     */
    @Override
    public void handleStop() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. The exception is swallowed so a repeated stop does no harm.
            ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            //Ignore
        }
    }

    /**
     * Handles the resuming of the application. If there is a training on going,
     * it binds to Pedometer service, if not, it only updates the data. Also, it
     * starts refreshing the Classic View after 250 ms.
     */
    @Override
    public void handleResume() {
        if (PedometerService.isStandardRunning()) {
            doBindService();
        } else {
            updateDataFromDB();
        }
        // The 100 ms refresh loop starts 250 ms after resume. handlePause removes it.
        mHandler.postDelayed(mUpdateData, 250);
    }

    /**
     * Handles when the application is on it's pause stage, removing any callback
     * from the handler executed to update the real time view and also releasing
     * the binding to the pedometer service.
     */
    @Override
    public void handlePause() {
        mHandler.removeCallbacks(mUpdateData);
        doUnbindService();
        setScreenState(3);
    }

    /**
     * Handles the touch event fired on the smart device. Each location of the
     * touch will execute a different action.
     *
     * @param event Event type received by the click/touch.
     */
    @Override
    public void handleTouch(ControlTouchEvent event) {
        int action = event.getAction();

        // Only action 0 is handled. The screen is split into thirds by integer division: with a
        // width of 220, x <= 73 is the left third and x >= 146 is the right third. Taps in the
        // middle third do nothing.
        if (action == 0) {
            boolean isValidTap = event.getX() <= getWidth() / 3 || event.getX() >= getWidth() / 3 * 2;
            if (isValidTap) {
                if (event.getX() <= getWidth() / 3) {
                    handleSwipe(3);
                } else if (event.getX() >= getWidth() / 3 * 2) {
                    handleSwipe(2);
                }
            }
        }
    }

    /**
     * Handling the language changes on the view.
     */
    @Override
    public void handleLocaleChange() {
        // empty body on purpose
    }

    /**
     * Updates the holder resources with the updated data and stores the
     * current view in the preferences.
     */
    @Override
    protected void updateHolder() {
        // Does nothing when no context is available, so neither the preference nor the radio
        // selection changes.
        if (mContext != null) {
            Resources res = mContext.getResources();
            switch (mCurrentView) {
                case VIEW_STEPS:
                    mHolderValue.setTextColor(res.getColor(R.color.color_steps));
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_step_counter));
                    break;
                case VIEW_GOAL:
                    mHolderValue.setTextColor(res.getColor(R.color.color_daily_goal));
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_goal));
                    break;
                case VIEW_DISTANCE:
                    mHolderValue.setTextColor(res.getColor(R.color.color_distance));
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_distance));
                    break;
                case VIEW_CO2:
                    mHolderValue.setTextColor(res.getColor(R.color.color_saved_co2));
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_co2_saved));
                    break;
                case VIEW_CALORIES:
                    mHolderValue.setTextColor(res.getColor(R.color.color_cal_burned));
                    mHolderIcon.setImageDrawable(res.getDrawable(R.drawable.ic_watch_burned_kcal));
                    break;
            }

            // Saving the page here lets startControlVariables restore it the next time the view is
            // built.
            ApplicationData.getPreferences().setSmartWatchClassicLastView(mCurrentView);
            mScrollController.check(mCurrentView);

            updateUI();
        }
    }

    /**
     * Updates the classic UI elements with the loaded information.
     */
    private void updateUI() {
        // Uses the default locale's grouping with no decimals. For example, 12345 steps shows as
        // "12,345" in an English locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);

        switch (mCurrentView) {
            case VIEW_STEPS:
                mHolderValue.setText(nf.format(mSteps));
                break;
            case VIEW_GOAL:
                mHolderValue.setText(nf.format(mDailyGoal));
                break;
            case VIEW_DISTANCE:
                mHolderValue.setText(CalculateData.getFormattedDistance(mDistance, false, false));
                break;
            case VIEW_CO2:
                mHolderValue.setText(mCO2Saved);
                break;
            case VIEW_CALORIES:
                mHolderValue.setText(mCalories);
                break;
        }

        // Every page's text goes through changeUnitSize after its own formatting.
        mHolderValue.setText(changeUnitSize(mHolderValue.getText().toString()));
    }

    @Override
    public int getViewId() {
        return VIEW_ID;
    }

    @Override
    public int getViewsCount() {
        return VIEW_COUNT;
    }

    @Override
    protected void checkForUnwantedViews(int newView) {
        // Resets to the steps page only when newView is positive and the current index is past the
        // last page.
        if (newView > 0 && mCurrentView >= getViewsCount()) {
            mCurrentView = VIEW_STEPS;
        }
    }
}
