package com.velnenor.androidapp.walkmate.service;

import android.os.Handler;
import android.os.Looper;

import com.velnenor.androidapp.walkmate.listener.CountdownListener;
import com.velnenor.androidapp.walkmate.utils.Constants;

/**
 * The countdown shown on the watch before a training starts. It counts the seconds of
 * {@link Constants#START_TIME_AMOUNT} down on the main thread, reporting each number and the end
 * to a {@link CountdownListener}.
 */
public final class Countdown {

    private static final long ONE_SECOND = 1000;

    private static Countdown sInstance;

    private static volatile boolean sCountdownActive;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private CountdownListener mListener;

    private int mNumber;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mNumber > 0) {
                // 3000 ms reports 3, 2 and 1, a second apart, then finishes a second later.
                mListener.onNumberChanged(mNumber);
                mNumber--;
                mHandler.postDelayed(this, ONE_SECOND);
            } else {
                CountdownListener listener = mListener;
                mListener = null;
                sCountdownActive = false;
                listener.onCountdownFinish();
            }
        }
    };

    private Countdown() {
    }

    public static synchronized Countdown getInstance() {
        if (sInstance == null) {
            sInstance = new Countdown();
        }
        return sInstance;
    }

    /**
     * @return true while a countdown runs; GPS checks must not start then.
     */
    public static boolean isCountdownActive() {
        return sCountdownActive;
    }

    /**
     * @return true when starting a training must go through the countdown first, that is when no
     *         countdown runs already.
     */
    public boolean isCallCountdownTime() {
        return !sCountdownActive;
    }

    /**
     * Starts the countdown, cancelling one that runs. Must be called on the main thread.
     *
     * @param listener receives the numbers and the end of the countdown.
     */
    public void start(CountdownListener listener) {
        cancel();
        mListener = listener;
        mNumber = (int) (Constants.START_TIME_AMOUNT / ONE_SECOND);
        sCountdownActive = true;
        mHandler.post(mTick);
    }

    /**
     * Stops the countdown without reporting its end.
     */
    public void cancel() {
        mHandler.removeCallbacks(mTick);
        mListener = null;
        sCountdownActive = false;
    }
}
