/*
 * Stand-in for android.support.wearable.view.DelayedConfirmationView of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * A circular button with a timer: start() runs it for the total time set with setTotalTimeMs,
 * drawing the elapsed part as an arc round the circle, then calls the listener's
 * onTimerFinished. Tapping the view stops the timer and calls onTimerSelected instead.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class DelayedConfirmationView extends CircularButton {

    /** Told when the timer ends or the view is tapped. */
    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private static final long REDRAW_INTERVAL_MS = 50L;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs;
    private long mStartTime;
    private boolean mRunning;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mRunning = false;
            invalidate();
            if (mListener != null) {
                mListener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setColor(Color.WHITE);
        mArcPaint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    /** The time from start() to onTimerFinished. */
    public void setTotalTimeMs(long totalTimeMs) {
        mTotalTimeMs = totalTimeMs;
    }

    /** Starts (or restarts) the timer. */
    public void start() {
        removeCallbacks(mFinish);
        mStartTime = SystemClock.uptimeMillis();
        mRunning = true;
        postDelayed(mFinish, Math.max(0L, mTotalTimeMs));
        invalidate();
    }

    @Override
    public boolean performClick() {
        removeCallbacks(mFinish);
        mRunning = false;
        invalidate();
        if (mListener != null) {
            mListener.onTimerSelected(this);
        }
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view that is gone ends its timer without telling anyone.
        removeCallbacks(mFinish);
        mRunning = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRunning && mTotalTimeMs > 0) {
            float elapsed = SystemClock.uptimeMillis() - mStartTime;
            float sweep = Math.min(1f, elapsed / mTotalTimeMs) * 360f;
            float inset = mArcPaint.getStrokeWidth() / 2f;
            float size = Math.min(getWidth(), getHeight()) - 2 * inset;
            float left = (getWidth() - size) / 2f;
            float top = (getHeight() - size) / 2f;
            mArcBounds.set(left, top, left + size, top + size);
            canvas.drawArc(mArcBounds, -90f, sweep, false, mArcPaint);
            postInvalidateDelayed(REDRAW_INTERVAL_MS);
        }
    }
}
