/*
 * Drives a pedometer widget on a SmartWatch host. App broadcasts keep cached fields for steps,
 * distance, speed, training time and heart rate up to date. A scheduled refresh every UPDATE_DELAY
 * ms rotates the shown view and pushes a rendered bitmap to the host. requestOrLoadData gets data
 * by broadcasting a request to the running pedometer service, or reads today's steps from storage
 * when no service runs. While refresh is active, a Handler runnable repeats that request every
 * REQUEST_DATA_DELAY ms. The receiver registered in the constructor is unregistered in onDestroy.
 */
package com.velnenor.androidapp.walkmate.liveware.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;
import com.velnenor.androidapp.walkmate.liveware.service.WalkMateExtService;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

/**
 * This class manages all updates on the Widgets data
 */
public class WalkMateWidget extends WidgetExtension {

    /**
     * Bundle keys shared with the image builders; EXTRA_VALUE holds an int, float or long by view,
     * or a formatted string for the Newman device.
     */
    public static final String EXTRA_VIEW = "extra_view";
    public static final String EXTRA_VALUE = "extra_value";

    /**
     * View ids in rotation order; updateWidget relies on VIEW_BPM being the highest id and
     * VIEW_DISTANCE being the wrap target.
     */
    public static final int VIEW_STEPS = 0;
    public static final int VIEW_DISTANCE = 1;
    public static final int VIEW_SPEED = 2;
    public static final int VIEW_TIME = 3;
    public static final int VIEW_BPM = 4;

    /**
     * Milliseconds between scheduled refreshes, i.e. how long each view stays on screen.
     */
    public static final int UPDATE_DELAY = 4000;
    public static final int REQUEST_DATA_DELAY = 1000;

    private int mStepsToday = 0;
    private float mDistance = 0;
    private float mCurrentSpeed = 0;
    private long mTrainingTime = 0;
    private int mBeatsPerMinute = 0;
    /**
     * Kept across refreshes so each refresh advances from the view shown last.
     */
    private int mCurrentView = VIEW_STEPS;
    /**
     * Set only by training updates that carry a heart_beat extra; decides whether the rotation
     * includes VIEW_BPM.
     */
    private boolean mShowHeartBeat = false;

    public WalkMateWidget(Context context, String hostAppPackageName) {
        super(context, hostAppPackageName);
        // One receiver handles all four actions, so onReceive tells them apart by action string.
        context.registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.NOTIFYSTEPS"));
        context.registerReceiver(
                mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_RESPONSE_TRAINING_UPDATE"));
        context.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        context.registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.are_you_there"));
        // Loads data at construction so the first refresh has values to show.
        requestOrLoadData();
    }

    @Override
    public void onStartRefresh() {
        // Cancels any earlier schedule under the same key first, so restarting refresh does not
        // leave two repeating schedules.
        cancelScheduledRefresh("com.velnenor.androidapp.walkmate.liveware.extension_key");
        // Starts the one-second polling loop at once.
        mHandler.post(mRequestTrainingData);
        // Fires onScheduledRefresh immediately and then every UPDATE_DELAY ms.
        scheduleRepeatingRefresh(System.currentTimeMillis(), UPDATE_DELAY,
                "com.velnenor.androidapp.walkmate.liveware.extension_key");
    }

    @Override
    public void onStopRefresh() {
        // Removing the callback breaks the self-reposting loop of mRequestTrainingData.
        mHandler.removeCallbacks(mRequestTrainingData);
        cancelScheduledRefresh("com.velnenor.androidapp.walkmate.liveware.extension_key");
    }

    @Override
    public void onScheduledRefresh() {
        // Requests sent by broadcast are answered asynchronously, so updateWidget draws the values
        // cached from earlier responses.
        requestOrLoadData();
        updateWidget();
    }

    @Override
    public void onDestroy() {
        mContext.unregisterReceiver(mReceiver);
        onStopRefresh();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.NOTIFYSTEPS".equals(action)) {
                // Keeps the previous count if the intent has no steps extra.
                mStepsToday = intent.getIntExtra("steps", mStepsToday);
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                // The system sends ACTION_TIME_TICK each minute, giving a reload even while
                // refresh is stopped.
                requestOrLoadData();
            } else if ("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_RESPONSE_TRAINING_UPDATE"
                    .equals(action)) {
                Training training = (Training) intent
                        .getSerializableExtra("training_object");
                // A missing training object leaves every cached field unchanged.
                if (training != null) {
                    mDistance = training.getTotalDistance();
                    mTrainingTime = training.getTrainingDuration();
                    mCurrentSpeed = intent.getFloatExtra("current_speed", 0);
                    if (intent.hasExtra("heart_beat")) {
                        mShowHeartBeat = true;
                        mBeatsPerMinute = intent.getIntExtra("heart_beat", 0);
                    } else {
                        mShowHeartBeat = false;
                    }
                }
            } else if ("com.velnenor.androidapp.walkmate.action.are_you_there".equals(action)) {
                final SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
                prefsHelper.setSmartWatchConnected(true);
            }
        }
    };

    /**
     * Re-posts itself after each run, so it repeats every REQUEST_DATA_DELAY ms until
     * removeCallbacks is called.
     */
    private Runnable mRequestTrainingData = new Runnable() {
        @Override
        public void run() {
            requestOrLoadData();
            mHandler.postDelayed(this, REQUEST_DATA_DELAY);
        }
    };

    private Handler mHandler = new Handler();

    private void updateWidget() {

        // During training the rotation runs distance, speed, time, bpm and wraps to distance,
        // skipping bpm without heart-rate data. For example, from VIEW_TIME with no heart rate the
        // id goes to 4, is bumped to 5 and wraps to VIEW_DISTANCE. Outside training only steps is
        // shown.
        if (PedometerService.isTrainingRunning()) {
            mCurrentView++;
            if (mCurrentView == VIEW_BPM && !mShowHeartBeat) {
                mCurrentView++;
            }
            if (mCurrentView > VIEW_BPM) {
                mCurrentView = VIEW_DISTANCE;
            }
        } else {
            mCurrentView = VIEW_STEPS;
        }

        // no text return, numeric value, title as label in view; Newman images show the text
        Bundle bundle = new Bundle();
        String text = null;
        // Each case stores the raw value for Constanza and a formatted text for Newman.
        switch (mCurrentView) {
            case VIEW_STEPS:
                bundle.putInt(EXTRA_VALUE, mStepsToday);
                text = String.valueOf(mStepsToday);
                break;
            case VIEW_DISTANCE:
                bundle.putFloat(EXTRA_VALUE, mDistance);
                text = CalculateData.getFormattedDistance(mDistance, false, false);
                break;
            case VIEW_SPEED:
                bundle.putFloat(EXTRA_VALUE, mCurrentSpeed);
                text = CalculateData.getFormattedSpeed(mCurrentSpeed);
                break;
            case VIEW_TIME:
                bundle.putLong(EXTRA_VALUE, mTrainingTime);
                text = DateTimeUtils.getWalkingTimeStamp(mTrainingTime);
                break;
            case VIEW_BPM:
                bundle.putInt(EXTRA_VALUE, mBeatsPerMinute);
                text = CalculateData.getFormattedHeartRate(mBeatsPerMinute);
                break;
            default:
                break;
        }
        bundle.putInt(EXTRA_VIEW, mCurrentView);
        WalkMateExtService.SmartDevice device =
                WalkMateExtService.getCurrentDevice(mContext, mHostAppPackageName);
        // For Newman the formatted text overwrites the numeric EXTRA_VALUE under the same key;
        // other devices that are neither type get no bitmap.
        if (device == WalkMateExtService.SmartDevice.NEWMAN) {
            bundle.putString(EXTRA_VALUE, text);
            NewmanWidgetImage widget = new NewmanWidgetImage(mContext, mCurrentView, bundle);
            showBitmap(widget.getBitmap());
        } else if (device == WalkMateExtService.SmartDevice.CONSTANZA) {
            Bitmap bitmap = ConstanzaWidgetImage.getBitmap(mContext, mCurrentView, bundle);
            showBitmap(bitmap);
        }
    }

    private void requestOrLoadData() {
        if (PedometerService.isTrainingRunning()) {
            // The service answers with a training-update broadcast that mReceiver stores.
            mContext.sendBroadcast(new Intent(
                    "com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_REQUEST_TRAINING_UPDATE"));
        } else {
            // Outside training, only the steps view is shown.
            mCurrentView = VIEW_STEPS;
            if (PedometerService.isStandardRunning()) {
                mContext.sendBroadcast(new Intent(
                        "com.velnenor.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH"));
            } else {
                // Overriding run replaces the looper loop, so the thread ends right after reading
                // today's steps from storage.
                HandlerThread stdThread = new HandlerThread("walkmate_standard_data_loader") {
                    @Override
                    public void run() {
                        mStepsToday = DailyData
                                .getStepsForToday(DateTimeUtils.getDateToday());
                    }
                };
                stdThread.start();
            }
        }
    }

}
