/*
 * Shows one training statistic at a time on the watch widget. Two self-reposting Handler loops do
 * the work. Every 2 s the data loop either asks the training service for numbers by broadcast, or
 * reads today's step count when no training runs. Every 4 s the widget loop moves to the next view
 * and draws it through NewmanWidgetImage. mReceiver fills the fields from the response broadcast
 * and records the watch as connected when pinged. The constructor registers the receiver,
 * onStartRefresh starts both loops, onStopRefresh stops them, and onDestroy undoes both.
 */
package com.velnenor.androidapp.walkmate.liveware.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;

public class NewmanWidget extends WidgetExtension {
    
    /**
     * Bundle keys that NewmanWidgetImage reads back: the view id and its preformatted text.
     */
    public static final String EXTRA_VIEW = "extra_view";
    
    public static final String EXTRA_VALUE = "extra_value";

    /**
     * The order of these ids matters, because updateWidget steps through them by incrementing.
     * During training it cycles 1 to 4; otherwise it stays at 0.
     */
    public static final int VIEW_STEPS = 0;

    public static final int VIEW_DISTANCE = 1;

    public static final int VIEW_SPEED = 2;

    public static final int VIEW_TIME = 3;

    public static final int VIEW_BPM = 4;
    
    /**
     * Both delays are in milliseconds and are passed to Handler.postDelayed.
     */
    public static final int REQUEST_DATA_DELAY = 2000;
    
    public static final int UPDATE_DELAY = 1000 * 4;
    
    private int mStepsToday = 0;

    private float mDistance = 0;

    private float mCurrentSpeed = 0;

    private long mTrainingTime = 0;

    private int mBeatsPerMinute = 0;

    /**
     * Index of the view last drawn; updateWidget advances it before each draw.
     */
    private int mCurrentView = VIEW_STEPS;

    /**
     * Set only by mReceiver, from whether the latest training response carried a heart rate.
     */
    private boolean mShowHeartBeat = false;
    
    /**
     * True from onStartRefresh until the first data arrives, so that no frame is drawn with empty
     * values.
     */
    private boolean mIsFirstUpdate;
    
    /**
     * Registers for training updates.
     */
    public NewmanWidget(Context context, String packageName) {
        super(context, packageName);
        // Listens for the training response and for the are_you_there ping; both are handled in
        // mReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_RESPONSE_TRAINING_UPDATE");
        filter.addAction("com.velnenor.androidapp.walkmate.action.are_you_there");
        // Registered on the application context, so onDestroy must unregister on the same context.
        ApplicationData.getAppContext().registerReceiver(mReceiver, filter);
    }
    
    @Override
    public void onStartRefresh() {
        // Both runnables are posted at once; the widget runnable then does nothing until
        // updateData or mReceiver clears this flag.
        mIsFirstUpdate = true;
        mHandler.post(mUpdateDataRunnable);
        mHandler.post(mUpdateWidgetRunnable);
    }
    
    @Override
    public void onStopRefresh() {
        mHandler.removeCallbacks(mUpdateDataRunnable);
        mHandler.removeCallbacks(mUpdateWidgetRunnable);
    }

    @Override
    public void onDestroy() {
        ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        // Also removes any pending posts, so neither loop runs after the widget is destroyed.
        onStopRefresh();
    }
    
    private void updateWidget() {
        if (BaseTrainingService.isTrainingRunning()) {
            // Worked example: at view 3 (time) the index becomes 4. With no heart rate it becomes
            // 5 and wraps to 1 (distance). Steps (0) are never shown while training runs.
            mCurrentView++;

            if (mCurrentView == VIEW_BPM && !mShowHeartBeat) {
                mCurrentView++; // skip heart rate when it is not available
            }

            if (mCurrentView > VIEW_BPM) {
                mCurrentView = 1;
            }
        } else {
            // With no training, the widget shows only the step count.
            mCurrentView = 0;
        }

        Bundle data = new Bundle();
        switch (mCurrentView) {
        case VIEW_STEPS:
            data.putString(EXTRA_VALUE, String.valueOf(mStepsToday));
            break;
        case VIEW_DISTANCE:
            data.putString(EXTRA_VALUE, CalculateData.getFormattedDistance(mDistance, false, false));
            break;
        case VIEW_SPEED:
            data.putString(EXTRA_VALUE, CalculateData.getFormattedSpeed(mCurrentSpeed));
            break;
        case VIEW_TIME:
            data.putString(EXTRA_VALUE, DateTimeUtils.getWalkingTimeStamp(mTrainingTime));
            break;
        case VIEW_BPM:
            data.putString(EXTRA_VALUE, CalculateData.getFormattedHeartRate(mBeatsPerMinute));
            break;
        default:
            // Reached only if mCurrentView falls outside 0..4; a frame is still drawn, just
            // without a value.
            Logger.LOGW(getClass().getName(), "Invalid View: ");
            break;
        }
        data.putInt(EXTRA_VIEW, mCurrentView);
        // A new image is built for every frame and rendered to a bitmap for the host.
        showBitmap(new NewmanWidgetImage(mContext, mCurrentView, data).getBitmap());
    }
    
    private void updateData() {
        if (BaseTrainingService.isTrainingRunning()) {
            // The reply arrives later through mReceiver; the fields and mIsFirstUpdate change only
            // there.
            mContext.sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_REQUEST_TRAINING_UPDATE"));
        } else {
            // Outside training, the steps are read directly, so the first frame can be drawn on
            // the next widget tick.
            mStepsToday = DailyData.getStepsForToday();
            mIsFirstUpdate = false;
        }
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_RESPONSE_TRAINING_UPDATE".equals(action)) {
                mDistance = intent.getFloatExtra("training_distance", 0);
                mTrainingTime = intent.getLongExtra("training_time", 0);
                mCurrentSpeed = intent.getFloatExtra("current_speed", 0);
                // Whether the extra is present decides whether the BPM view joins the rotation; a
                // missing extra keeps the last mBeatsPerMinute but hides it.
                if (intent.hasExtra("heart_beat")) {
                    mShowHeartBeat = true;
                    mBeatsPerMinute = intent.getIntExtra("heart_beat", 0);
                } else {
                    mShowHeartBeat = false;
                }
                mIsFirstUpdate = false;
            } else if ("com.velnenor.androidapp.walkmate.action.are_you_there".equals(action)) {
                // Answers the ping by recording in preferences that the watch is connected.
                SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
                prefsHelper.setSmartWatchConnected(true);
            }
        }
    };
    
    private Runnable mUpdateDataRunnable = new Runnable() {
        @Override
        public void run() {
            updateData();
            // Reposts itself, so the loop runs until onStopRefresh removes it.
            mHandler.postDelayed(this, REQUEST_DATA_DELAY);
        }
    };
    
    private Runnable mUpdateWidgetRunnable = new Runnable() {
        @Override
        public void run() {
            // While the first data is still pending, it skips drawing but keeps rescheduling
            // itself.
            if (!mIsFirstUpdate) {
                updateWidget();
            }
            mHandler.postDelayed(this, UPDATE_DELAY);
        }
    };
    
    /**
     * new Handler() binds to the Looper of the thread that builds the widget, and both loops run
     * on that thread.
     */
    private Handler mHandler = new Handler();

}
