package com.velnenor.androidapp.walkmate.utils;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Class Chronometer implementation. Provides functions to handle and process
 * exercise time
 */

public class Chronometer implements Runnable {

    /**
     * mStatus holds one of these values. start() acts only from IDLE, pause() only from RUNNING,
     * resume() only from PAUSED.
     */
    public static final int STATUS_IDLE = 0x00;
    public static final int STATUS_RUNNING = 0x01;
    public static final int STATUS_PAUSED = 0x02;
    public static final int STATUS_STOPPED = 0x03;

    private static final int DEFAULT_TIMER_UPDATE_FREQUENCY = 400;
    /**
     * Counted in scheduled ticks, not elapsed time. At the default 400 ms rate the callback fires
     * every fourth tick (1600 ms).
     */
    private static final int DEFAULT_TOLERANCE_STEP_TIME = 1500;

    private ChronometerListener mListener;

    private int mStatus = Chronometer.STATUS_IDLE;
    private long mToleranceTime = 0;
    private long mTime = 0;
    private long mLastUpdatedTime = 0;

    private int mUpdateRate = DEFAULT_TIMER_UPDATE_FREQUENCY;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, and run() executes on
     * that thread.
     */
    private Handler mTimer = new Handler();

    /**
     * Constructor for Chronometer.
     */
    public Chronometer() {
    }

    /**
     * Constructor for Chronometer.
     * @param rateTime , frequency rate
     */
    public Chronometer(final int rateTime) {
        mUpdateRate = rateTime;
    }

    /**
     * setListener sets the listener
     * @param listener , the listener to handle callback events
     */
    public synchronized void setListener(final ChronometerListener listener) {
        this.mListener = listener;
    }

    /**
     * Get the time
     * @return mTime , the time elapsed
     */
    public synchronized long getTime() {
        return mTime;
    }

    public synchronized void setTime(final long time) {
        this.mTime = time;
    }

    /**
     * Unlike setTime, this notifies the listener.
     */
    public synchronized void addTime(final long timeDiff) {
        this.mTime = this.mTime + timeDiff;
        if (null != mListener) {
            mListener.onTimeChanged();
        }
    }

    /**
     * Start the timer.
     */
    public synchronized void start() {
        if (mStatus == Chronometer.STATUS_IDLE) {
            mStatus = Chronometer.STATUS_RUNNING;
            // Sets the baseline so the first tick adds only the time since start.
            mLastUpdatedTime = SystemClock.elapsedRealtime();
            mTimer.postDelayed(this, mUpdateRate);
            mToleranceTime = 0;
        }
    }

    /**
     * Reset the timer.
     */
    public synchronized void reset() {
        // Pending ticks are removed before returning to IDLE, so a later start() posts a single
        // loop.
        stop();
        mStatus = Chronometer.STATUS_IDLE;
        mTime = 0;
        mLastUpdatedTime = SystemClock.elapsedRealtime();
    }

    /**
     * Stop the timer.
     */
    public synchronized void stop() {
        // STOPPED is not IDLE, so start() does nothing afterward; use reset() or restart().
        mStatus = Chronometer.STATUS_STOPPED;
        mTimer.removeCallbacks(this);
    }

    /**
     * Do the counting works of the timer
     */
    @Override
    public synchronized void run() {

        if (mStatus == Chronometer.STATUS_RUNNING) {

            long newTime = SystemClock.elapsedRealtime();

            mToleranceTime += mUpdateRate;
            // Adds real elapsed time from the monotonic clock, so a late tick loses no time.
            mTime += newTime - mLastUpdatedTime;
            mLastUpdatedTime = newTime;
            //checking if it has spent tolerance steps without updating steps.
            if (mToleranceTime >= DEFAULT_TOLERANCE_STEP_TIME) {
                if (null != mListener) {
                    mListener.onToleranceTimeExpired();
                }
                mToleranceTime = 0;
            }
            // Listener callbacks run while this object's lock is held.
            if (null != mListener) {
                mListener.onTimeChanged();
            }
        }
        // Reposts on every tick, including while paused; only stop() ends the loop.
        mTimer.postDelayed(this, mUpdateRate);
    }

    /**
     * Pause the timer.
     */
    public synchronized void pause() {

        if (mStatus == Chronometer.STATUS_RUNNING) {
            mStatus = Chronometer.STATUS_PAUSED;
            if (null != mListener) {
                mListener.onPause();
            }

        }
    }

    /**
     * Resume the count of the timer.
     */
    public synchronized void resume() {
        // The tolerance count resets even when the timer is not paused.
        mToleranceTime = 0;
        if (mStatus == Chronometer.STATUS_PAUSED) {
            // A new baseline keeps the paused interval out of mTime.
            mLastUpdatedTime = SystemClock.elapsedRealtime();
            mStatus = Chronometer.STATUS_RUNNING;
            if (null != mListener) {
                mListener.onResume();
            }
        }
    }

    /**
     * Restart the timer
     */
    public synchronized void restart() {
        // Zeroes the time and runs from any status, unlike start().
        mTime = 0;
        mToleranceTime = 0;
        mLastUpdatedTime = SystemClock.elapsedRealtime();
        mStatus = Chronometer.STATUS_RUNNING;
        mTimer.removeCallbacks(this);
        mTimer.postDelayed(this, mUpdateRate);
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    /**
     * Formats a lap time for the lap lists, see {@link DateTimeUtils#getChronometerTimeStamp(long)}.
     *
     * @param lapTime the lap time in milliseconds
     */
    public static String getLapTimeStamp(final long lapTime) {
        return DateTimeUtils.getChronometerTimeStamp(lapTime);
    }

    /**
     * Formats an amount of seconds as HH:MM:SS, see {@link WalkingTimer#getWalkingTimeStamp(float)}.
     */
    public static String getTimeStamp(final float seconds) {
        return WalkingTimer.getWalkingTimeStamp(seconds);
    }
}
