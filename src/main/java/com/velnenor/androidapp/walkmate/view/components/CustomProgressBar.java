/*
 * Draws a flat horizontal progress bar as two filled rectangles, or one full-width rectangle once
 * progress reaches 100. setProgress stores a value in percent and schedules a redraw; onDraw picks
 * colors from one of two resource arrays based on the type set through setTypeColorCustomProgress.
 * The bar is mirrored horizontally when the layout language is right to left.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

public class CustomProgressBar extends View {

    private static final float DEFAULT_HEIGHT_IN_DIP = 5f;

    private RectF mBaseRect;

    private Paint mPaint;

    private float mProgress = 0;

    private float mDensity;

    private float mScaledDensity;

    /**
     * Read once at construction, so a later language change needs a new view instance.
     */
    private final boolean mIsRtl;

    /**
     * Defaults to 0, which is CUSTOM_PROGRESS_CLASSIC; any value other than the two constants
     * makes onDraw draw nothing.
     */
    private int mTypeColorCustomProgress;

    public static final int CUSTOM_PROGRESS_CLASSIC = 0;

    public static final int CUSTOM_PROGRESS_TRAINING = 1;


    public CustomProgressBar(Context context) {
        super(context);
        mIsRtl = MarketHelper.isRightToLeftLanguage();
        initialize();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsRtl = MarketHelper.isRightToLeftLanguage();
        initialize();
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsRtl = MarketHelper.isRightToLeftLanguage();
        initialize();
    }

    public int getTypeColorCustomProgress() {
        return mTypeColorCustomProgress;
    }

    public void setTypeColorCustomProgress(int typeColorCustomProgress) {

        this.mTypeColorCustomProgress = typeColorCustomProgress;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken as offered regardless of its measure mode.
        int w = MeasureSpec.getSize(widthMeasureSpec);

        int defaultHeightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_HEIGHT_IN_DIP, getResources().getDisplayMetrics());

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // UNSPECIFIED uses 5dp, AT_MOST uses the smaller of 5dp and the limit, and EXACTLY keeps
        // the given size.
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

        // The chosen height is tripled; for example, at density 2 with AT_MOST 50px, 5dp becomes
        // 10px and the measured height becomes 30px.
        setMeasuredDimension(w, heightSize * 3);
    }

    private void initialize() {
        // In the layout editor the paint and rectangle stay unset.
        if (isInEditMode()) {
            return;
        }
        mBaseRect = new RectF(0, 0, 0, 0);
        setDrawingCacheEnabled(false);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mDensity = getContext().getResources().getDisplayMetrics().density;
        mScaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            super.onLayout(changed, left, top, right, bottom);
            mBaseRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    public void setProgress(float progress) {
        // Negative values become 0, but there is no upper clamp; the classic style treats 100 or
        // more as complete.
        if (Float.compare(progress, 0) < 0) {
            progress = 0;
        }
        mProgress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (mIsRtl) {
            // Mirrors around the vertical centre line so the fill grows from the right edge.
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        if (getTypeColorCustomProgress() == CUSTOM_PROGRESS_CLASSIC) {
            int[] beginColor = getResources().getIntArray(R.array.progress_bar_classic_custom);
            // Below 100 the filled width is mProgress percent of the width; for example, 25 on a
            // 400px bar gives 100px in color index 1 over a full background in index 0.
            if (mProgress < 100) {

                mPaint.setColor(beginColor[0]);
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);

                mPaint.setColor(beginColor[1]);
                int progress = (int) ((mProgress * getMeasuredWidth()) / 100);
                canvas.drawRect(0, 0, progress, getMeasuredHeight(), mPaint);
            } else if (mProgress >= 1000) {
                mPaint.setColor(beginColor[2]);
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
            } else {
                mPaint.setColor(beginColor[2]);
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
            }
        } else if (getTypeColorCustomProgress() == CUSTOM_PROGRESS_TRAINING) {
            int[] beginColor2 = getResources().getIntArray(R.array.progress_bar_training_custom);
            mPaint.setColor(beginColor2[0]);
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);

            mPaint.setColor(beginColor2[1]);
            // The same percent-to-pixels rule as the classic style, but values over 100 are not
            // special-cased here.
            int progress = (int) ((mProgress * getMeasuredWidth()) / 100);
            canvas.drawRect(0, 0, progress, getMeasuredHeight(), mPaint);
        }
    }

    private int calculateCanvasDpi(final int dp) {
        return (int) (dp * mDensity);
    }

    private int calculateCanvasFontDpi(final int dp) {
        return (int) (dp * mScaledDensity);
    }

}
