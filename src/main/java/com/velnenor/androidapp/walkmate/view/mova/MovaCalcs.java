/*
 * Decides every five minutes whether the user has been active enough to push the movement reminder
 * two hours back. movaDataReceived turns accelerometer readings above a threshold into
 * time-stamped points, and turns step-counter readings into a running step total. A self-reposting
 * Runnable on mHandler checks either the step total, when PedometerService reports the step sensor
 * in use, or the filtered mean of the points. When the threshold is met it calls
 * MovaAlarmCreator.setAlarms, and then it clears its data. startMovaCalcs starts the cycle and
 * stopHandler ends it.
 */
package com.velnenor.androidapp.walkmate.view.mova;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;

import com.velnenor.androidapp.walkmate.model.MovaPoints;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MovaCalcs {
    /**
     * Counted in seconds: each repost waits TIMEOUT_INTERVAL * 3 * 1000 = 300000 ms, which is five
     * minutes.
     */
    private static final int TIMEOUT_INTERVAL = 100;

    private static final int NO_STEPS = -1;

    /**
     * Values are in squared g (see movaDataReceived), so readings at rest sit near 1.
     */
    private static final double GFORCE_AVG_THRESHOLD = 1.15;
    private static final double GFORCE_THRESHOLD = 0.6;

    private long mLastShakeTime = 0;
    private long mShakeTimeDetected = 0;
    private long mStepTimeDetected = 0;

    private List<MovaPoints> mListPoints = new ArrayList<>();
    private List<MovaPoints> mListPointsFiltered = new ArrayList<>();
    private MovaPoints mMovaPoints;
    private MovaPoints mMovaPointsFiltered;

    private MovaAlarmCreator mAlarmCreator = new MovaAlarmCreator();
    private int mFrame = 0;
    /**
     * NO_STEPS means no step-counter reading has arrived yet, so the first one that does becomes
     * the baseline.
     */
    private int mTotalDetectedSteps = NO_STEPS;
    private int mSumSteps;
    private static final int TIMEOUT_STEP_FACTOR = 2;

    private final Runnable mRunnableSteps = new Runnable() {

        @Override
        public void run() {
            if (PedometerService.isIsUsingKKSenor()) {
                stepCalc();
                Logger.LOGI("MOVA", "Is Using Step Calc");
            } else {
                gForceCalc();
                Logger.LOGI("MOVA", "Is Using gForce Calc");
            }
        }
    };
    private final Handler mHandler;


    public MovaCalcs() {
        // Handler() binds to the Looper of the calling thread, so MovaCalcs must be built on a
        // thread that has one, and every run is posted there.
        this.mHandler = new Handler();
    }

    public void startMovaCalcs() {
        if (!mListPoints.isEmpty()) mListPoints.clear();
        // Runs the first check at once on an empty list, which only schedules the next run; each
        // call starts another chain, and stopHandler removes them all.
        mRunnableSteps.run();
    }

    private void gForceCalc() {
        float mSum = 0;
        float mNewSum = 0;

        if (!mListPoints.isEmpty()) {
            for (MovaPoints values : mListPoints) {
                     mSum  += values.getGForce();
            }
            Logger.LOGI("Soma " + mSum);
            float mMedia = mSum / mListPoints.size();
            Logger.LOGI("Desvio Padrao: " + calculateStandardDeviation(mListPoints));
            // Removes outliers: points at or above mean + 2σ are not copied into
            // mListPointsFiltered.
            stdDevFilter(calculateStandardDeviation(mListPoints), mMedia);

            for (MovaPoints valuesNew : mListPointsFiltered) {
                mNewSum += valuesNew.getGForce();
            }

            float mNewMedia = mNewSum / mListPointsFiltered.size();
            Logger.LOGI(" Media Filtrada: " + (mNewSum / mListPointsFiltered.size()));

            // Example: kept points 1.1 and 1.3 give a mean of 1.2, which is above 1.15, so the
            // reminder moves two hours ahead.
            if (mNewMedia > GFORCE_AVG_THRESHOLD) {
                mAlarmCreator.setAlarms(ApplicationData.getAppContext());
                Logger.LOGI("MOVA", "SET ALARM");
            }

            Logger.LOGI("Media: " + mMedia);
        }

        // Both lists are cleared on every run, including runs with no points, so each five-minute
        // window starts empty.
        mListPointsFiltered.clear();
        mListPoints.clear();

        mHandler.postDelayed(mRunnableSteps, TIMEOUT_INTERVAL * 3 * 1000);
        Logger.LOGI("MOVACALS", "mFrame: " + mFrame++);
    }

    private double calculateStandardDeviation(List<MovaPoints> list) {
        float stdDev = 0;

        float mSum = 0;
        for (MovaPoints values : list) {
            mSum += values.getGForce();
        }
        float mAverage = mSum / list.size();

        for (MovaPoints values : list) {
            stdDev += (values.getGForce() - mAverage) * (values.getGForce() - mAverage);
        }


        // Population standard deviation, dividing by n rather than n - 1; the only caller passes a
        // non-empty list.
        return (Math.sqrt(stdDev / list.size()));
    }

    private void stdDevFilter(double stdDev, float media) {
        for (MovaPoints values : mListPoints) {
            if ((media + 2 * stdDev) > values.getGForce()) {
                mMovaPointsFiltered = new MovaPoints(values.getGForce(), values.getGForceTime());
                mListPointsFiltered.add(mMovaPointsFiltered);
            }
        }
    }

    public void movaDataReceived (SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            // squared magnitude divided by squared standard gravity
            float gForce =  (x * x + y * y + z * z) / 96.17039F;

            // An over-threshold reading more than 50 ms after the previous one updates
            // mLastShakeTime. It is stored only if more than 200 ms have passed since the last
            // stored point, so at most five points per second reach the list.
            if (gForce > GFORCE_THRESHOLD) {
                if (System.currentTimeMillis() - mLastShakeTime > 50 ) {

                    if (((System.currentTimeMillis() - mShakeTimeDetected > 100 )) && (System.currentTimeMillis() - mStepTimeDetected > 200)){
                        mMovaPoints = new MovaPoints(gForce, System.currentTimeMillis());
                        mListPoints.add(mMovaPoints);
                        mStepTimeDetected = System.currentTimeMillis();
                    }
                    mLastShakeTime = System.currentTimeMillis();
                }
            }

        } else if (mySensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // TYPE_STEP_COUNTER reports a cumulative count, so the first value only sets the
            // baseline and later ones add their difference; e.g. baseline 1200, then a reading of
            // 1230 adds 30 to mSumSteps.
            if (mTotalDetectedSteps == NO_STEPS) {
                mTotalDetectedSteps = (int) sensorEvent.values[0];
                Logger.LOGI("MOVA","Passos A: " + 0);
            } else {
                int newSteps = ((int) sensorEvent.values[0]) - mTotalDetectedSteps;
                mTotalDetectedSteps += newSteps;
                mSumSteps += newSteps;
                Logger.LOGI("MOVA","Passos B: " + mSumSteps);
            }
        }
    }


    public void stopHandler() {
        // Removes every pending post of the Runnable, which ends the five-minute cycle.
        mHandler.removeCallbacks(mRunnableSteps);
    }


    private void stepCalc() {
        Logger.LOGI("MOVA", "Numero de passos em 300000 minutos: " + mSumSteps);
        // 400 or more steps in the last five-minute window counts as active, and the counter
        // resets whether or not the threshold was met.
        if (mSumSteps >= 400) {
            mAlarmCreator.setAlarms(ApplicationData.getAppContext());
            Logger.LOGI("MOVA", "SET ALARM");
        }
        mSumSteps = 0;
        mHandler.postDelayed(mRunnableSteps, TIMEOUT_INTERVAL * 3 * 1000);
    }
}
