/*
 * Stores step counter updates from local broadcasts into daily data. It writes at most once per 15
 * s of elapsed realtime, plus once more when the peer disconnects. Saves run on a single-thread
 * executor, so the database work leaves the receiving thread and runs in order. Registration
 * happens in the constructor, and a disconnection ends it permanently, since register is private
 * and only called there.
 */
package com.velnenor.androidapp.walkmate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.androidapp.walkmate.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.persistence.DailyData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class encapsulates the receiving and the saving of the current step info.
 */
public class StepCounterInfoReceiver {

    //Tolerance time to save data on database.
    private final static long SAVE_TIME_TOLERANCE = TimeUnit.SECONDS.toMillis(15);

    private boolean mRegistered = false;
    /**
     * Starts at 0 and is compared against elapsedRealtime, so the first update saves at once
     * unless the device booted less than 15 s ago.
     */
    private long mLastSaveTime;
    private StepCounterInformation mLastStepInfoReceived;
    private ExecutorService mSingleExecutorService;
    private final IntentFilter mIntentFilter;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("on.peer.disconnected".equals(action)) {
                // Saving before unregister matters: shutdown still finishes tasks already queued,
                // but a task submitted after shutdown would be rejected.
                saveStepCounterInformation(mLastStepInfoReceived);
                unregister();

            } else if ("on.data.changed.step.counter".equals(action)) {
                mLastStepInfoReceived = intent.getParcelableExtra("step.counter.info");

                long timeNow = SystemClock.elapsedRealtime();
                // The latest info is kept even when it is not saved. Example: last save at 100 s,
                // then updates at 110 s and 116 s. Only the 116 s update is written, since 16 s
                // exceeds the 15 s tolerance.
                if (timeNow - mLastSaveTime > SAVE_TIME_TOLERANCE) {
                    mLastSaveTime = timeNow;
                    saveStepCounterInformation(mLastStepInfoReceived);
                }
            }
        }
    };

    public StepCounterInfoReceiver(Context context) {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("on.peer.disconnected");
        mIntentFilter.addAction("on.data.changed.step.counter");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);

        register();
    }

    /**
     * Starts receiving step counter events.
     */
    private void register() {
        if(!mRegistered) {
            // A fresh executor is created on each registration because unregister shuts the
            // previous one down, and a shut-down executor cannot be reused.
            mSingleExecutorService = Executors.newSingleThreadExecutor();
            mLocalBroadcastManager.registerReceiver(mReceiver, mIntentFilter);
            mRegistered = true;
        }
    }

    /**
     * Stops receiving step counter events.
     */
    private void unregister() {
        if(mRegistered) {
            mSingleExecutorService.shutdown();
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    private void saveStepCounterInformation(final StepCounterInformation stepInfo) {
        // Null info is skipped, for example a missing extra or no update before disconnection.
        if(stepInfo != null) {
            mSingleExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    int steps = stepInfo.getSteps();
                    float time = stepInfo.getWalkingTime();
                    float distance = stepInfo.getDistance();
                    long date = stepInfo.getDate();
                    DailyData.saveStepsInformationByDate(steps, time, distance, date);
                }
            });
        }
    }
}
