package com.velnenor.androidapp.walkmate.view.animation;

import android.os.Handler;
import android.view.View;

/**
 * MapAnimationTask will expand or shrink the view passed by constructor.
 *
 */
public class MapAnimationTask implements Runnable {

    private Handler mHandler;

    private View mView;

    private int mTargetHeight;

    private int mInitialHeight;

    private boolean mIsExpanded = false;

    private int mDuration = 250;

    private int mStep;

    /**
     * Constructor.
     * @param handler
     *            {@link Handler} where the task will be initiated.
     * @param view
     *            View that will be expanded or shrink.
     * @param targetHeight
     *            The height that must be achieved.
     * @param isExpanded
     *            True if the view must expand or false if it has to be shrinked..
     */
    public MapAnimationTask(final Handler handler, final View view, final int targetHeight, final boolean isExpanded) {
        mHandler = handler;
        mView = view;
        mInitialHeight = mView.getHeight();
        mTargetHeight = targetHeight;
        mIsExpanded = isExpanded;

        /**
         * Define the serial step based on the number of frames to be achieved.
         */
        int frameCount = 30;
        // Integer division over 30 frames. Going from 100 to 400 px gives 10 px per frame; a
        // nonzero difference smaller than 30 px gives a step of 1 px in its direction.
        mStep = (mTargetHeight - mInitialHeight) / frameCount;
        if (mStep == 0) {
            mStep = Integer.signum(mTargetHeight - mInitialHeight);
        }
    }

    /**
     * Set the tasks duration. Default value is 250. Changing this value will
     * re-calculate the serial step of the task.
     *
     * @param duration
     *            Int value representing the duration of the task.
     */
    public void setDuration(final int duration) {
        mDuration = duration;
        int frameCount = 30;
        mStep = (mTargetHeight - mInitialHeight) / frameCount;
        if (mStep == 0) {
            mStep = Integer.signum(mTargetHeight - mInitialHeight);
        }
    }

    /**
     * Get the task duration.
     *
     * @return Int value representing the task duration.
     */
    public int getDuration() {
        return mDuration;
    }

    @Override
    public void run() {
        // Each frame adds the step to the current height, not to the initial one.
        int newHeight = mView.getHeight() + mStep;
        if (newHeight < 0) {
            newHeight = 0;
        } else if (!mIsExpanded && newHeight > mTargetHeight) {
            newHeight = mTargetHeight;
        }

        mView.getLayoutParams().height = newHeight;
        mView.requestLayout();

        // Reposts itself every 30 ms until the height passes the target in the direction set by
        // mIsExpanded.
        if (mIsExpanded && newHeight > mTargetHeight || !mIsExpanded && newHeight < mTargetHeight) {
            // Posting the same runnable is enough.
            int frameDuration = 30;
            mHandler.postDelayed(this, frameDuration);
        }
    }
}
