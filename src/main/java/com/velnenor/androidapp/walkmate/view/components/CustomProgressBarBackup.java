/*
 * Draws either a determinate bar, filled to a clamped percentage over a grey background, or an
 * indeterminate bar shown as a moving dashed line. The accent color is read once in initialize. In
 * indeterminate mode, each onDraw shifts the dash offset and schedules the next frame itself.
 * setIndeterminate only flips the flag, so the mode change shows on the next redraw.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

public class CustomProgressBarBackup extends View {

    private static final float DEFAULT_HEIGHT_IN_DIP = 5f;

    private static final int BACKGROUND_COLOR = Color.parseColor("#B0C0C7");

    private RectF mBaseRect;

    private DashPathEffect mDashPathFx;

    private Paint mPaint;

    private Path mPath;

    private float mProgress = 0;

    private static final float DASH_PATH_ON = 100f;

    private static final float DASH_PATH_OFF = 50f;

    private int mProgressbarColor;

    private boolean mIndeterminate = false;

    /**
     * The pixel shift of the dash pattern, cycling from -50 up to 100 in steps of 10.
     */
    private int mOffsetX = 0;

    private final boolean mIsRtl;

    public CustomProgressBarBackup(Context context) {
        super(context);
        mIsRtl = MarketHelper.isRightToLeftLanguage();
        initialize();
    }

    public CustomProgressBarBackup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsRtl = MarketHelper.isRightToLeftLanguage();
        initialize();
    }

    public CustomProgressBarBackup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsRtl = MarketHelper.isRightToLeftLanguage();
        initialize();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        int defaultHeightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_HEIGHT_IN_DIP, getResources().getDisplayMetrics());

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                heightSize = defaultHeightInPx;
                break;
            case MeasureSpec.AT_MOST:
                if (defaultHeightInPx <= heightSize) {
                    heightSize = defaultHeightInPx;
                }
                break;
            default:
                break;
        }

        // Unlike the tripled height in CustomProgressBar, the chosen height is used as is.
        setMeasuredDimension(w, heightSize);
    }

    private void initialize() {
        if (isInEditMode()) {
            return;
        }
        mBaseRect = new RectF(0, 0, 0, 0);
        setDrawingCacheEnabled(false);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // prepare for dash path
        mProgressbarColor = ThemeUtils.getAccentColor();
        // A repeating pattern of 100px drawn and 50px gap, starting at phase 0.
        mDashPathFx = new DashPathEffect(new float[] {
                DASH_PATH_ON, DASH_PATH_OFF
        }, 0);
        mPath = new Path();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            super.onLayout(changed, left, top, right, bottom);
            // mBaseRect is refreshed only when the bounds change and is the background area used
            // by determinate drawing.
            mBaseRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    public void setProgress(float progress) {
        // Clamps to the range 0 to 100, so the filled width never exceeds the view.
        if (Float.compare(progress, 0) < 0) {
            progress = 0;
        } else if (Float.compare(progress, 100) > 0) {
            progress = 100;
        }

        mProgress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (mIsRtl) {
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        if (mIndeterminate) {
            // The horizontal midline path is built once, on the first indeterminate draw, and is
            // not rebuilt if the size later changes.
            if (mPath.isEmpty()) {
                mPath.moveTo(0, (float) getMeasuredHeight() / 2f);
                mPath.lineTo(getMeasuredWidth(), (float) getMeasuredHeight() / 2f);
            }

            // paint dashed line
            mPaint.setColor(mProgressbarColor);
            mPaint.setPathEffect(mDashPathFx);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(5);
            // save flags 2: clip only
            final int checkPoint = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, 2);
            canvas.translate(mOffsetX, 0);
            canvas.drawPath(mPath, mPaint);
            canvas.restoreToCount(checkPoint);

            // refresh the animation
            mOffsetX += DASH_PATH_ON / 10;
            // The offset runs 0, 10, and so on up to 90, then reaches 100 and wraps to -50, which
            // is one dash-plus-gap period of 150px back.
            if (mOffsetX >= DASH_PATH_ON) {
                mOffsetX = 0 - (int) DASH_PATH_OFF;
            }
            // Keeps the animation going at about one frame per 30ms; once the flag is cleared, the
            // next draw takes the other branch and stops scheduling frames.
            postInvalidateDelayed(30);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(BACKGROUND_COLOR);
            canvas.drawRect(mBaseRect, mPaint);

            mPaint.setColor(mProgressbarColor);
            // For example, 40 percent on a 300px bar fills 120px.
            int progress = (int) ((mProgress * getMeasuredWidth()) / 100);
            canvas.drawRect(0, 0, progress, getHeight(), mPaint);
        }

    }

    /**
     * @param active set true if you want to have an indeterminate state for the bar
     */
    public void setIndeterminate(final boolean active) {
        mIndeterminate = active;
    }

}
