package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;
import android.content.Intent;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;

import java.text.NumberFormat;

/**
 * The timer is used to keep track of the accumulated time spent walking during the day.
 */
public class WalkingTimer implements Runnable {
    private float mWalkingTimeInSeconds = 0;
    private long mMillisToday = 0;
    private volatile boolean mThreadIsRunning = false;
    private volatile boolean mThreadIsPaused = true;
    private float mSeconds = 0;

    // Constructor
    public WalkingTimer(Context context) {
        // Records the current day so the run loop can detect a day change against the day of
        // construction.
        mMillisToday = DateTimeUtils.getMillisToday();
    }

    /**
     * Walked seconds is a method that can be called to get the walked time during
     * the current day.
     * 
     * @return The walked time in seconds
     */
    public int getWalkedSeconds() {
        // Reports 0 until run() has started, and again after killThread().
        if (mThreadIsRunning) {
            return (int) mSeconds;
        }
        return 0;
    }

    /**
     * Set the walking timer base time to the given amount. This is typically used to make a continuation
     * of the database as necessary.
     * 
     * @param iSeconds
     */
    public synchronized void setWalkingSeconds(int iSeconds) {
        // Sets both the base and the current value, so a paused timer resumes from this amount.
        mWalkingTimeInSeconds = iSeconds;
        mSeconds = iSeconds;
    }

    /**
     * The method sets the timers thread to idle (paused) and indicates a killed thread.
     */
    public void killThread() {
        mThreadIsPaused = true;
        mThreadIsRunning = false;
    }

    /**
     * Starts the timer, runs with a 100 millisecond interval. No compensation is done.
     * The Timer is assumed idle until setThreadIsPaused(false) is called.
     */
    @Override
    public void run() {
        mThreadIsRunning = true;
        // Receivers listen for this action. The time travels in the "activity_time" extra as whole
        // seconds.
        final String walkingTime = "com.velnenor.androidapp.walkmate.action.POST_TIME_ON_UI_THREAD";
        // Created once and reused. Each putExtra replaces the previous "activity_time" value.
        Intent broadcastIntent = new Intent(walkingTime);
        while (mThreadIsRunning) {
            if (!mThreadIsPaused) {
                // Check if the day has changed since last timer iteration.
                if (mMillisToday != DateTimeUtils.getMillisToday()) {
                    mMillisToday = DateTimeUtils.getMillisToday();
                    // Restart counter and take what is present in database as base walking time.
                    mSeconds = DailyData.getWalkingTimeForToday(DateTimeUtils.getDateToday());
                }
                // Advance the walking time by one 100 millisecond interval
                mSeconds = 0.1f + mSeconds;
                // Broadcast the time to update the ui.
                broadcastIntent.putExtra("activity_time", (int) mSeconds);
                try {
                    // If the application context is ever nulled, the thread have to stop.
                    ApplicationData.getAppContext().sendBroadcast(broadcastIntent);
                } catch (NullPointerException e) {
                    // Terminates the thread.
                    mThreadIsRunning = false;
                }
            }
            // InterruptedException is swallowed, so only mThreadIsRunning == false ends the outer
            // loop.
            try {
                // 100 milliseconds
                Thread.sleep(100);
                // The thread has been put on idle, set up the new base time.
                if (mThreadIsPaused) {
                    // The walking time is the last "stored value" from previous running loop.
                    // This is later used to set mSeconds.
                    mWalkingTimeInSeconds = mSeconds;
                    // Polls every 100 ms until setThreadIsPaused(false). An interrupt only breaks
                    // out of the current sleep.
                    while (mThreadIsPaused && mThreadIsRunning) {
                        // Sleep again until the mThreadIsPaused flag is set to false.
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sets the Idle state of the timer thread.
     * 
     * @param state
     */
    public void setThreadIsPaused(boolean state) {
        mThreadIsPaused = state;
    }

    /**
     * Starts the walking time counter over (from the present value in the daily database).
     */
    public void restartCounter() {
        mSeconds = 0;
        setWalkingSeconds(DailyData.getWalkingTimeForToday(DateTimeUtils.getDateToday()));
        // Updates the day stamp so the run loop does not treat the next iteration as a day change.
        mMillisToday = DateTimeUtils.getMillisToday();
    }

    /**
     * Set the millis today value (update to the present). This value is used to compare
     * if the day has changed to a new day.
     * 
     * @param millisToday
     */
    public void setMillisToday(long millisToday) {
        mMillisToday = millisToday;
    }

    /**
     * Get a formatted time markup for an amount of seconds.
     * 
     * @param fSeconds amount of time
     * @return formatted time stamp in HH:MM:SS format
     */
    public static String getWalkingTimeStamp(float fSeconds) {
        int m = (int) (fSeconds / 60f);
        int h = m / 60;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        // Minutes and hours are not limited to 24 hours. For example, 3725 seconds gives m = 62, h
        // = 1 and "01:02:05". Digits and fraction follow the default locale.
        String sSeconds = nf.format(fSeconds % 60f);
        String sMinutes = nf.format(m % 60);
        String sHours = nf.format(h);
        // The formatted markup.
        return sHours + ":" + sMinutes + ":" + sSeconds;
    }
    
    /**
     * 
     * @return true if timer thread is paused.
     */
    public boolean isThreadPaused() {
        return mThreadIsPaused;
    }
}
