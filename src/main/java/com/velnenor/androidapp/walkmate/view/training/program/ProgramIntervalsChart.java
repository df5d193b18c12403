package com.velnenor.androidapp.walkmate.view.training.program;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.TrainingInterval;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Custom view that displays a training program chart. Shows the intervals added
 * and uses a set of accent color tones, one for each interval level.
 */
public class ProgramIntervalsChart extends View {

    private final int GLOW_SPHERE_WHITE = Color.parseColor("#30FFFFFF");

    private final int REFLECTION_WHITE = Color.parseColor("#A0FFFFFF");

    private final int CHART_LINES_COLOR = Color.parseColor("#878787");

    private String[] mIntervalsArray;

    private int mPaddingTop, mPaddingLeft;

    private int mScaleLinesLenght;

    private int mLineSpacing;

    private boolean mIsRTL;

    private int mStrokeWidth, mFontSize;

    private int mChartHeight;

    private int mChartBase;

    private int mDistanceUnit;

    private ArrayList<TrainingInterval> mIntervals;

    private int[] mSectionColors;

    private long mTotalWeight = 0;

    /**
     * Default constructor.
     * 
     * @param context
     * @param attrs
     */
    public ProgramIntervalsChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDistanceUnit = 0;
        mIntervalsArray = getResources().getStringArray(R.array.interval_levels);
        mIntervals = new ArrayList<TrainingInterval>();
        mSectionColors = ThemeUtils.getAccentColorTones(getContext());
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
    }

    /**
     * Sets the distance unit.
     * 
     * @param unit the distance unit
     */
    public void setDistanceUnit(int unit) {
        if (mDistanceUnit != unit) {
            mDistanceUnit = unit;
            postInvalidate();
        }
    }

    /**
     * Adds a new training interval to the graph.
     * 
     * @param t
     */
    public void addInterval(TrainingInterval t) {
        synchronized (mIntervals) {
            mIntervals.add(t);
        }

        // Type 0 is weighted by distance, any other type by time in seconds
        mTotalWeight += (t.getType() == 0) ? t.getTargetDistance()
                : t.getTargetTime() / 1000f;

        postInvalidate();
    }

    /**
     * Updates a training interval when changes for its target time or target
     * distance.
     * 
     * @param t
     */
    public void updateInterval(TrainingInterval t) {
        int index = mIntervals.indexOf(t);
        synchronized (mIntervals) {
            mIntervals.set(index, t);
        }

        mTotalWeight = 0;
        for (TrainingInterval tr : mIntervals) {
            mTotalWeight += (tr.getType() == 0) ? tr.getTargetDistance()
                    : tr.getTargetTime() / 1000f;
        }

        postInvalidate();
    }

    /**
     * Removes a training interval from the graph.
     * 
     * @param t
     */
    public synchronized void removeInterval(TrainingInterval t) {
        mIntervals.remove(t);

        mTotalWeight -= (t.getType() == 1) ? t.getTargetTime() / 1000f : t
                .getTargetDistance();
        postInvalidate();
    }

    /**
     * Removes all training intervals from the graph.
     */
    public synchronized void removeAllIntervals() {
        mIntervals.clear();
        mTotalWeight = 0;
        postInvalidate();
    }

    /**
     * Returns the current training intervals added to the graph.
     * 
     * @return
     */
    public synchronized Collection<TrainingInterval> getIntervals() {
        return mIntervals;
    }

    /**
     * Sets an initial graph with certain intervals..
     * 
     * @param intervals
     */
    public synchronized void setIntervals(Collection<TrainingInterval> intervals) {
        mIntervals.clear();
        mTotalWeight = 0;
        for (TrainingInterval i : intervals) {
            addInterval(i);
        }
        postInvalidate();
    }

    /**
     * Override onMeasure to calculate element sizes (density-independent) and
     * perform measures.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMan = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        winMan.getDefaultDisplay().getMetrics(metrics);

        mChartHeight = (int) (150 * metrics.density);
        mPaddingTop = (int) (20 * metrics.density);
        mPaddingLeft = (int) (6 * metrics.density);
        mScaleLinesLenght = (int) (35 * metrics.density);
        mLineSpacing = (int) (38 * metrics.density);
        mStrokeWidth = (int) (2 * metrics.density);
        mFontSize = (int) (12 * metrics.density);

        mChartBase = mPaddingTop + mLineSpacing * 3;

        setMeasuredDimension(width, mChartHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGlowSphereBkg(canvas);
        drawIntervals(canvas);
        drawChart(canvas);
    }

    /**
     * Draws a radial gradient background centered on the chart base.
     * 
     * @param c
     */
    private void drawGlowSphereBkg(Canvas c) {
        int scrollX = getScrollX();
        float x = scrollX + getWidth() / 2f;
        RadialGradient radialGrad = new RadialGradient(x, mChartBase, mChartBase, GLOW_SPHERE_WHITE,
                0, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGrad);

        c.drawRect(scrollX, 0, getWidth() + scrollX, mChartBase, paint);
    }

    /**
     * Draws the intervals with distinct colors depending on the level. It also
     * draws a gradient background for each one.
     * 
     * @param c
     */
    private synchronized void drawIntervals(Canvas c) {
        int x = 0;
        if (mIntervals.size() >= 1 && mTotalWeight != 0) {
            for (TrainingInterval t : mIntervals) {
                float f = (t.getType() == 1) ? t.getTargetTime() / 1000f
                        : t.getTargetDistance();
                int intervalSize = (int) (getWidth() * f / mTotalWeight);
                x = drawInterval(c, x, t.getLevel(), intervalSize);
            }
        }
    }

    /**
     * Draws each training interval.
     * 
     * @param c
     * @param x
     * @param level
     * @param intervalSize
     * @return
     */
    private int drawInterval(Canvas c, int x, int level, int intervalSize) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);

        // Colors scheme
        int y2 = 0;
        float[] hsv = new float[3];
        switch (level) {
            // First level
            case 0:
                y2 = mChartBase - mLineSpacing;
                Color.colorToHSV(mSectionColors[0], hsv);
                break;
            // Second level
            case 1:
                y2 = mChartBase - mLineSpacing * 2;
                Color.colorToHSV(mSectionColors[1], hsv);
                break;
            // Third level
            case 2:
                y2 = mChartBase - mLineSpacing * 3;
                Color.colorToHSV(mSectionColors[2], hsv);
                break;
        }

        // Gradient shade
        int color = Color.HSVToColor(250, hsv);
        LinearGradient shader = new LinearGradient(0f, mChartBase, 0f, y2 - y2 * 0.25f, color, 0,
                Shader.TileMode.MIRROR);
        paint.setShader(shader);
        c.drawRect(x, y2, x + intervalSize, mChartBase, paint);

        return x + intervalSize;
    }

    /**
     * Draws the grid and labels for each level.
     * 
     * @param c
     */
    private void drawChart(Canvas c) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(mStrokeWidth);
        int scrollX = getScrollX();

        // Reflection background
        Rect reflectionRect = new Rect(scrollX, mChartBase, getWidth() + scrollX, mChartHeight);
        LinearGradient lg = new LinearGradient(0, mChartBase, 0, mChartHeight, REFLECTION_WHITE, 0,
                Shader.TileMode.CLAMP);
        paint.setShader(lg);
        paint.setTextAlign(mIsRTL ? Paint.Align.RIGHT : Paint.Align.LEFT);
        paint.setAlpha(75);
        c.drawRect(reflectionRect, paint);

        paint.setAlpha(255);
        paint.setShader(null);

        // Draw lines and labels
        paint.setTextSize(mFontSize);
        paint.setColor(CHART_LINES_COLOR);
        int y = mChartBase - mLineSpacing;
        for (int i = 0; i < 3; i++) {
            paint.setAlpha(50);
            c.drawLine(0, y, getWidth(), y, paint);
            paint.setAlpha(255);
            c.drawLine(0, y, mScaleLinesLenght, y, paint);
            c.drawText(mIntervalsArray[i], mPaddingLeft, y - 0.2f * mFontSize, paint);
            y -= mLineSpacing;
        }

        c.drawLine(scrollX, mChartBase, mIsRTL ? getWidth() - scrollX : getWidth() + scrollX,
                mChartBase, paint);
    }

    public void releaseResources() {
        mIntervals.clear();
        mIntervals = null;
        mIntervalsArray = null;
        mSectionColors = null;
        setWillNotDraw(true);
    }

}
