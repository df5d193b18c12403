package com.velnenor.androidapp.walkmate.view.picker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * Turns the touches on a picker into vertical scroll distances: drags are passed on as they come,
 * flings and programmatic scrolls are animated. When a scroll comes to rest the listener is asked
 * to justify, that is to scroll the remaining offset back so an item sits centred; then the scroll
 * is finished.
 */
public class PickerScroller {

    /**
     * Receives the scroll distances, in pixels; a positive distance moves the content down.
     */
    public interface ScrollingListener {

        void onScroll(int distance);

        void onScrollStarted();

        void onScrollFinished();

        /**
         * Called when the scrolling comes to rest; the listener may then call performScroll to
         * reach a rest position.
         */
        void onJustify();
    }

    /** Duration of a programmatic scroll, in milliseconds. */
    private static final int SCROLLING_DURATION = 400;

    /** An animation this close to its end, in pixels, ends at once. */
    private static final int MIN_DELTA_FOR_SCROLLING = 1;

    private static final int MESSAGE_SCROLL = 0;

    private static final int MESSAGE_JUSTIFY = 1;

    private final ScrollingListener mListener;

    private final Scroller mScroller;

    private final GestureDetector mGestureDetector;

    private int mLastScrollY;

    private float mLastTouchedY;

    private boolean mIsScrollingPerformed;

    /** True while the listener handles a scroll distance. */
    private boolean mIsNotifyingScroll;

    /**
     * Steps the running animation: each message passes on the distance covered since the last one.
     */
    private final Handler mAnimationHandler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    mScroller.computeScrollOffset();
                    int currY = mScroller.getCurrY();
                    int delta = mLastScrollY - currY;
                    mLastScrollY = currY;
                    if (delta != 0) {
                        notifyScroll(delta);
                    }
                    if (Math.abs(currY - mScroller.getFinalY()) < MIN_DELTA_FOR_SCROLLING) {
                        mScroller.forceFinished(true);
                    }
                    if (!mScroller.isFinished()) {
                        mAnimationHandler.sendEmptyMessage(msg.what);
                    } else if (msg.what == MESSAGE_SCROLL) {
                        justify();
                    } else {
                        finishScrolling();
                    }
                    return true;
                }
            });

    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    // Drags are passed on from onTouchEvent.
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    mLastScrollY = 0;
                    mScroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE,
                            Integer.MAX_VALUE);
                    setNextMessage(MESSAGE_SCROLL);
                    startScrolling();
                    return true;
                }
            };

    /**
     * @param context the context of the picker
     * @param listener receives the scrolling
     */
    public PickerScroller(Context context, ScrollingListener listener) {
        mListener = listener;
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Handles a touch on the picker.
     *
     * @return true, the picker takes every touch
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any animation; the finger now drives the picker.
                mLastTouchedY = event.getY();
                mScroller.forceFinished(true);
                clearMessages();
                break;

            case MotionEvent.ACTION_MOVE:
                int distance = (int) (event.getY() - mLastTouchedY);
                if (distance != 0) {
                    startScrolling();
                    // Only whole pixels are passed on; the rest is kept for the next move.
                    mLastTouchedY += distance;
                    notifyScroll(distance);
                }
                break;

            default:
                break;
        }

        // A release that is no fling comes to rest at once.
        if (!mGestureDetector.onTouchEvent(event)
                && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    /**
     * Scrolls by the distance in an animation.
     *
     * @param distance pixels; the listener receives the opposite, so an offset given here is
     *            scrolled back to 0
     */
    public void performScroll(int distance) {
        mScroller.forceFinished(true);
        mLastScrollY = 0;
        mScroller.startScroll(0, 0, 0, distance, SCROLLING_DURATION);
        setNextMessage(MESSAGE_SCROLL);
        startScrolling();
    }

    /**
     * Stops the running animation where it is; the scroll then comes to rest as usual.
     */
    public void stopScrolling() {
        mScroller.forceFinished(true);
    }

    /**
     * Stops the scrolling at once and finishes it, without justifying. Ignored while the listener
     * handles a scroll distance of this scroller, as the picker then only moves on by an item.
     */
    public void forceScrollStop() {
        if (mIsNotifyingScroll) {
            return;
        }
        mScroller.forceFinished(true);
        clearMessages();
        finishScrolling();
    }

    private void notifyScroll(int distance) {
        mIsNotifyingScroll = true;
        try {
            mListener.onScroll(distance);
        } finally {
            mIsNotifyingScroll = false;
        }
    }

    private void setNextMessage(int message) {
        clearMessages();
        mAnimationHandler.sendEmptyMessage(message);
    }

    private void clearMessages() {
        mAnimationHandler.removeMessages(MESSAGE_SCROLL);
        mAnimationHandler.removeMessages(MESSAGE_JUSTIFY);
    }

    private void justify() {
        mListener.onJustify();
        setNextMessage(MESSAGE_JUSTIFY);
    }

    private void startScrolling() {
        if (!mIsScrollingPerformed) {
            mIsScrollingPerformed = true;
            mListener.onScrollStarted();
        }
    }

    private void finishScrolling() {
        if (mIsScrollingPerformed) {
            mListener.onScrollFinished();
            mIsScrollingPerformed = false;
        }
    }
}
