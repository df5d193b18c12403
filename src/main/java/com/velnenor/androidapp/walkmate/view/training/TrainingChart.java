/*
 * Draws a horizontally scrolling line chart of either speed samples or heartbeat samples, with a
 * labelled value scale, baseline tick marks, optional 30-second time marks and, in speed mode, lap
 * markers. onMeasure derives the pixel metrics that every draw helper and getPointY read, so
 * drawing is only meaningful after a measure pass. Callers push data through the add and set
 * methods, which may raise the scale maximum and then scroll to the newest end of the current
 * series. Drags call scrollBy, flings run through a Scroller stepped by a Handler-posted Runnable,
 * and every scroll change and invalidate passes through fixScrollPosition, which clamps scrollX to
 * the data width. In right-to-left layouts x positions are mirrored and the scroll range is
 * negative.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collection;

public class TrainingChart extends View implements View.OnTouchListener {


    /**
     * Values for mChartMode; getPointY and the scale labels treat any value other than
     * MODE_SPEED_DATA as heartbeat mode, while drawSpeedLine draws a line only for these two
     * values.
     */
    public static final int MODE_HEARBEAT_DATA = 1;
    public static final int MODE_SPEED_DATA = 0;

    /** Chart background glow color in white **/
    private final int GLOW_SPHERE_WHITE = Color.parseColor("#30FFFFFF");

    /** Chart reflection color in white **/
    private final int REFLECTION_WHITE = Color.parseColor("#A0FFFFFF");

    /** Internal chart line color **/
    private final int CHART_LINES_COLOR = Color.parseColor("#878787");

    /** Chart value font color **/
    private final int FONT_COLOR = Color.parseColor("#d1d1d1");

    /**
     * Pixel distance a finger may move between the last move event and ACTION_UP for the gesture
     * to still count as a tap.
     */
    private static final int TAP_AREA_TOLERANCE = 100;
    /**
     * Gestures ending within this many milliseconds of ACTION_DOWN that are not taps start a
     * fling.
     */
    private static final int FLING_TO_SCROLL_UNCERTAINTY = 500;

    /**
     * Scales the down-to-up finger distance into the pixels-per-second velocity handed to
     * Scroller.fling.
     */
    private static final int FLING_MULTIPLIER = 4;

    private static final int TAP_TIMEOUT = 100;

    /**
     * Multiplies a speed in SI units to get the miles-based value used for the scale when
     * mDistanceUnit is 1.
     */
    private static final float SI_TO_MILES_CONVERSION = 2.236F;

    /**
     * Theme accent color used for the data line, the lap marks and the glowing end sphere.
     */
    private int mAccentColor;

    /**
     * The pixel sizes below stay 0 until onMeasure sets them from the display density;
     * mScaleLineCount starts at 6 but is recomputed there to fit the height.
     */
    private int mLineSpacing;
    private int mFontSize;
    private int mLineEndSphereRadius;
    private int mScaleLineWidth;
    private int mScaleLineCount = 6;

    private int mPaddingTop;

    private int mChartHeight;

    /**
     * Y coordinate of the zero line; the data area lies above it and the reflection band and time
     * labels lie between it and mChartHeight.
     */
    private int mChartBase;

    private int mMarksSpacing;
    private int mMarksSize;
    private int mStrokeWidth;

    /**
     * Touch x positions in view pixels: mLastMoveX follows every move for drag deltas, mDownTouchX
     * keeps the ACTION_DOWN position for fling distance.
     */
    private volatile int mLastMoveX;
    private volatile int mDownTouchX;

    /**
     * Centre of the end sphere; -100 keeps it off screen until drawSpeedLine has a point to place
     * it on.
     */
    private volatile int mBallX = -100;
    private volatile int mBallY = -100;

    private Handler mHandler;

    /**
     * Top of the speed scale in SI units; addSpeedMark raises it when a sample exceeds it and
     * drawChart lifts it to at least mScaleLineCount.
     */
    private float mSpeedScaleMax = 6;
    private int mHeartbeartScaleMax = 224;

    private Scroller mScroller;

    /**
     * Wall-clock milliseconds of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a
     * fling.
     */
    private volatile long mEventTime;

    /**
     * Fling bounds for Scroller.fling, chosen in initializeAttributes so the scroll range is
     * non-negative for left-to-right and non-positive for right-to-left layouts.
     */
    private int mFlingXMaximum;

    private int mFlingXMinimum;

    private int mChartMode = MODE_SPEED_DATA;

    private boolean mShowTimeMarks = false;

    private boolean mIsRTL;

    /**
     * Is the chart scrollable.
     */
    private boolean mCanNavigate = false;

    /**
     * Extra pixels added to the scroll limit in fixScrollPosition so the newest data can scroll
     * clear of an overlapping tab.
     */
    private float mDetailsTabPosition;

    /** History data collections **/
    private ArrayList<Training.Lap> mLaps = new ArrayList<Training.Lap>();
    /**
     * Speed samples in SI units; sample i is drawn one mMarksSpacing further along than sample
     * i-1.
     */
    private volatile ArrayList<Float> mSpeedMarkers = new ArrayList<Float>();
    private volatile ArrayList<Integer> mHeartbeatMarkers = new ArrayList<Integer>();

    private ChartModeChangedListener mChartModeChangedListener;

    /**
     * Should heartbeat data be enabled
     */
    private boolean mShowHearbeats;

    /**
     * A value of 1 switches scale labels and scale growth checks to the miles conversion; any
     * other value uses SI units.
     */
    private int mDistanceUnit = 0;


    public interface ChartModeChangedListener {

        void onDisplayDataChanged(int display);
    }

    /**
     * Steps the fling one frame at a time and reposts itself until computeScrollOffset reports the
     * fling finished or stopScrolling removes it; each scrollTo lands in onScrollChanged, which
     * may clamp and stop the fling.
     */
    private Runnable mComputeScroll = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                mHandler.post(this);
            }
        }
    };

    public TrainingChart(Context context) {
        super(context);
        initializeAttributes();
    }

    public TrainingChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAttributes();
    }

    /**
     * For a density of 2 the defaults give a height of 6*36+20+36+18 = 290 px, a line count of
     * (290-18-36)/36 = 6 and a baseline at 18+6*36+20 = 254.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasuredSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasuredSize = MeasureSpec.getSize(heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        DisplayMetrics m = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(m);

        mPaddingTop = (int) (9 * m.density);
        mMarksSpacing = (int) (17 * m.density);
        mMarksSize = (int) (1.5f * m.density);
        mStrokeWidth = (int) (1.5f * m.density);
        mLineSpacing = (int) (18 * m.density);

        mFontSize = (int) (10 * m.density);
        mScaleLineWidth = (int) (20 * m.density);

        mMarksSize = (int) (1.5f * m.density);
        mLineEndSphereRadius = (int) (4 * m.density);
        mScaleLineCount = 6;

        // Natural height: the scale lines, one line of label text, one extra spacing for the area
        // below the baseline and the top padding.
        mChartHeight = mScaleLineCount * mLineSpacing + mFontSize + mLineSpacing + mPaddingTop;

        // An exact height from the parent wins, and the line count below is then refitted to it.
        if (heightMode == MeasureSpec.EXACTLY) {
            mChartHeight = heightMeasuredSize;
        }

        // Integer division drops any partial line, so a taller exact height adds whole scale lines
        // only.
        mScaleLineCount = (mChartHeight - mPaddingTop - mLineSpacing) / (mLineSpacing);

        mChartBase = mPaddingTop + (mScaleLineCount * mLineSpacing) + mFontSize;

        // Width is always taken from the spec as given; only the height is computed here.
        setMeasuredDimension(widthMeasuredSize, mChartHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * Called from both constructors; runs the layer, theme, direction and scroller setup before
     * any data or touch can arrive.
     */
    private void initializeAttributes() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        mAccentColor = ThemeUtils.getAccentColor(getContext());

        mIsRTL = MarketHelper.isRightToLeftLanguage();

        // Right-to-left content grows toward negative scroll values, so the fling range is
        // mirrored.
        if (mIsRTL) {
            mFlingXMaximum = 0;
            mFlingXMinimum = -Integer.MAX_VALUE;
        } else {
            mFlingXMaximum = Integer.MAX_VALUE;
            mFlingXMinimum = 0;
        }


        // The Handler is bound to the constructing thread's looper, and mComputeScroll is posted
        // to it.
        mHandler = new Handler();
        mScroller = new Scroller(getContext());
        setOnTouchListener(this);
    }

    /**
     * Redraws only on an actual change; the stored mSpeedScaleMax stays in SI units and is not
     * rescaled.
     */
    public void setDistanceUnit(int unit) {
        if (mDistanceUnit != unit) {
            mDistanceUnit = unit;
            postInvalidate();
        }
    }

    public void setShowHeartbeats(boolean showHearbeats) {
        mShowHearbeats = showHearbeats;
    }

    public void setCanNavigate(boolean navigate) {
        mCanNavigate = navigate;
    }

    /**
     * Notifies the listener even when the mode is unchanged and, unlike the tap toggle, does not
     * scroll to the data edge.
     */
    public void setChartMode(int mode) {
        mChartMode = mode;
        if (mChartModeChangedListener != null) {
            mChartModeChangedListener.onDisplayDataChanged(mode);
        }
        postInvalidate();
    }

    public void setShowTimeMarks(boolean shouldShowTimeMarks) {
        mShowTimeMarks = shouldShowTimeMarks;
    }

    public int getChartMode() {
        return mChartMode;
    }

    public void setChartModeChangedListener(ChartModeChangedListener chartModeChangedListener) {
        mChartModeChangedListener = chartModeChangedListener;
    }

    /**
     * Null or empty input is ignored; the list is locked only around the append.
     */
    public void addLaps(Collection<Training.Lap> laps) {
        if (laps == null || laps.size() == 0) return;

        synchronized (mLaps) {
            mLaps.addAll(laps);
        }
        postInvalidate();
    }

    /**
     * Scrolls using the marker count of the current mode, not the number of laps.
     */
    public void setLaps(ArrayList<Training.Lap> laps) {
        mLaps.addAll(laps);
        scrollToChartEdge();
    }


    /**
     * When a sample exceeds the scale, the new maximum is mScaleLineCount plus the sample, e.g. 6
     * lines and a sample of 230 give 236.
     */
    private void addHeartbeatMark(int heartBeatMark) {
        mHeartbeatMarkers.add(heartBeatMark);

        if (heartBeatMark > mHeartbeartScaleMax) {
            mHeartbeartScaleMax = mScaleLineCount + heartBeatMark;
        }
    }

    /**
     * Content width is sample count times spacing, e.g. 50 samples at 34 px give 1700, negated for
     * right-to-left; onScrollChanged then clamps the target through fixScrollPosition.
     */
    private void scrollToChartEdge() {
        int width;
        if (mChartMode == MODE_SPEED_DATA) {
            width = mSpeedMarkers.size() * mMarksSpacing;
        } else {
            width = mHeartbeatMarkers.size() * mMarksSpacing;
        }

        if (mIsRTL) {
            scrollTo(-width, 0);
        } else {
            scrollTo(width, 0);
        }
        postInvalidate();
    }

    /**
     * @param speedMark in SI units
     */
    private synchronized void addSpeedMark(final float speedMark) {
        mSpeedMarkers.add(speedMark);

        if (mDistanceUnit == 1) {
            int maxValueInMiles = (int) (mSpeedScaleMax * SI_TO_MILES_CONVERSION);
            int currentValueInMiles = (int) (speedMark * SI_TO_MILES_CONVERSION);

            if (currentValueInMiles > maxValueInMiles) {
                mSpeedScaleMax = (mSpeedScaleMax / mScaleLineCount) + speedMark;
            }
        } else {
            if (speedMark > mSpeedScaleMax) {
                mSpeedScaleMax = (mSpeedScaleMax / mScaleLineCount) + speedMark;
            }
        }
    }

    /**
     * Synchronized on the view; the nested addSpeedMark calls reenter the same monitor.
     */
    public synchronized void addSpeedMarks(final ArrayList<Float> speedMarks) {
        if (speedMarks == null || speedMarks.size() == 0) return;

        for (float mark : speedMarks) {
            addSpeedMark(mark);
        }
        scrollToChartEdge();
    }

    public void addHearbeatMarks(final ArrayList<Integer> heartbeatMarks) {
        if (heartbeatMarks == null || heartbeatMarks.size() == 0) return;

        for (int mark : heartbeatMarks) {
            addHeartbeatMark(mark);
        }
        scrollToChartEdge();
    }

    /**
     * Resets the scale to the line count and hides the sphere before adding; heartbeat samples and
     * laps are kept.
     */
    public void replaceSpeedMarks(final ArrayList<Float> newMarkers) {
        mSpeedMarkers.clear();
        scrollTo(0, 0);
        mBallX = -100;
        mBallY = -100;
        mSpeedScaleMax = mScaleLineCount;

        addSpeedMarks(newMarkers);
    }

    public void resetMarks() {
        mSpeedMarkers.clear();
        mHeartbeatMarkers.clear();
        mLaps.clear();
        scrollTo(0, 0);
        mBallX = -100;
        mBallY = -100;
        mSpeedScaleMax = mScaleLineCount;
        postInvalidate();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Training.Lap> getLaps() {
        return mLaps;
    }

    /**
     * Copies the boxed samples into a new primitive array in order.
     */
    public float[] getSpeedArray() {
        float[] transformedSpeedMarks = new float[mSpeedMarkers.size()];
        int i = 0;
        for (float mark : mSpeedMarkers) {
            transformedSpeedMarks[i] = mark;
            i++;
        }
        return transformedSpeedMarks;
    }

    public ArrayList<Float> getSpeedMarks() {

        return mSpeedMarkers;
    }

    /**
     * Maps a value linearly from the baseline up to the top scale line: with 6 lines of 36 px (216
     * px), a speed maximum of 12 and a value of 3, the offset is 54 and the result is 254-54 =
     * 200.
     */
    private int getPointY(float value) {
        float chartHeight = mScaleLineCount * mLineSpacing;
        int yPos = (int) (value * chartHeight / ((mChartMode == MODE_SPEED_DATA) ? mSpeedScaleMax : mHeartbeartScaleMax));
        return mChartBase - yPos;
    }

    public void setTabIsRetracted(boolean isTabRetracted) {
        postInvalidate();
    }

    /**
     * Order sets the layering: the glow goes underneath, then the scale and marks are painted over
     * the data line.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        drawGlowSphereBkg(canvas);
        drawSpeedLine(canvas);
        drawChart(canvas);

        if (mShowTimeMarks) {
            drawTimeMarks(canvas);
        }

        //draw laps only for speed mode
        if (mChartMode == MODE_SPEED_DATA) {
            drawLapMarks(canvas);
        }
    }

    /**
     * The canvas is already translated by the scroll offset, so adding scrollX keeps the radial
     * glow centred on the visible window at the baseline, fading to transparent over a radius
     * equal to the baseline height.
     */
    private void drawGlowSphereBkg(Canvas c) {
        int scrollX = getScrollX();

        float x = scrollX + getWidth() / 2.0f;

        RadialGradient radialGrad = new RadialGradient(
                x, mChartBase, mChartBase, GLOW_SPHERE_WHITE, 0,
                Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setShader(radialGrad);

        c.drawRect(scrollX, 0, getWidth() + scrollX, mChartBase, paint);
    }

    /**
     * Draws the reflection band below the baseline, the labelled scale lines, the baseline with
     * its zero label and the tick marks along it.
     */
    private void drawChart(Canvas c) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        paint.setStrokeWidth(mStrokeWidth);

        int scrollX = getScrollX();
        //draw reflection
        Rect reflectionRect = new Rect(scrollX, mChartBase, getWidth() + scrollX, mChartHeight);
        // Vertical fade from the reflection white to transparent over the band, drawn at alpha 75.
        LinearGradient lg = new LinearGradient(0, mChartBase, 0, mChartHeight, REFLECTION_WHITE, 0, Shader.TileMode.CLAMP);
        paint.setShader(lg);
        paint.setTextAlign(mIsRTL ? Paint.Align.LEFT : Paint.Align.RIGHT);
        paint.setTextSize(mFontSize);
        paint.setAlpha(75);

        c.drawRect(reflectionRect, paint);

        paint.setAlpha(255);
        paint.setShader(null);

        //draw scale marks
        int y = mPaddingTop + mFontSize;
        // y starts one font height below the top padding so the first label fits above the first
        // scale line.
        int scaleGap;
        // Labels are integer multiples of scaleGap, e.g. an SI maximum of 8.5 over 6 lines gives 1
        // (labels 6..1), the same in miles gives 19/6 = 3 (labels 18..3), and a heartbeat maximum
        // of 224 gives 37 (top label 222).
        if (mChartMode == MODE_SPEED_DATA) {
            // Keeping the maximum at or above the line count keeps the SI gap at least 1.
            if (mSpeedScaleMax < mScaleLineCount) {
                mSpeedScaleMax = mScaleLineCount;
            }

            if (mDistanceUnit == 1) {
                scaleGap = (int) (mSpeedScaleMax * SI_TO_MILES_CONVERSION) / mScaleLineCount;
            } else {
                scaleGap = (int) (mSpeedScaleMax / mScaleLineCount);
            }
        } else {
            scaleGap = mHeartbeartScaleMax / mScaleLineCount;
        }

        // Labels end at this x and the opaque part of each scale line stops here; it sits
        // mScaleLineWidth in from the visible edge on the reading-start side.
        final int scaleLineXPosition;
        if (mIsRTL) {
            scaleLineXPosition = getWidth() + scrollX - mScaleLineWidth;
        } else {
            scaleLineXPosition = scrollX + mScaleLineWidth;
        }

        final float x;
        if (mIsRTL) {
            x = getWidth();
        } else {
            x = scrollX;
        }

        final float x2;
        if (mIsRTL) {
            x2 = scrollX;
        } else {
            x2 = getWidth() + scrollX;
        }

        // Lines run from the top down, labelled (count - i) * gap, so the last one sits one
        // spacing above the baseline.
        for (int i = 0; i < mScaleLineCount; i++) {

            paint.setColor(FONT_COLOR);
            c.drawText(
                    String.valueOf((mScaleLineCount - i) * scaleGap), scaleLineXPosition,
                    y - (mStrokeWidth * 2), paint);

            paint.setColor(CHART_LINES_COLOR);
            paint.setAlpha(255);
            c.drawLine(x, y, scaleLineXPosition, y, paint);
            paint.setAlpha(50);
            // Past the label column the scale line is drawn faint so the data line stays readable.
            c.drawLine(scaleLineXPosition, y, x2, y, paint);

            y += mLineSpacing;
        }

        paint.setAlpha(255);
        c.drawLine(scrollX, mChartBase, mIsRTL ? getWidth() - scrollX : getWidth() + scrollX, mChartBase, paint);
        paint.setColor(FONT_COLOR);
        c.drawText("0", scaleLineXPosition, mChartBase - mStrokeWidth, paint);
        paint.setColor(CHART_LINES_COLOR);
        y = mChartBase + (mStrokeWidth / 2);
        // Subtracting scrollX modulo the spacing snaps ticks to multiples of the spacing, so they
        // move with the content, e.g. scrollX 100 and spacing 34 give 68 plus the scale line
        // width.
        float x1 = getScrollX() - (getScrollX() % mMarksSpacing) + mScaleLineWidth;

        if (mIsRTL) {
            x1 = getWidth() - mScaleLineWidth;
            while (x1 > getScrollX()) {

                c.drawRect(x1, y, x1 + mMarksSize, y + mMarksSize, paint);

                x1 -= mMarksSpacing;
            }
        } else {
            while (x1 < getWidth() + getScrollX()) {

                c.drawRect(x1, y, x1 + mMarksSize, y + mMarksSize, paint);

                x1 += mMarksSpacing;
            }
        }
    }

    /**
     * One mark per 30 seconds, with one tick spacing standing for 2 seconds, so a step spans 15
     * spacings, e.g. 510 px at 34 px spacing.
     */
    private void drawTimeMarks(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setTextSize(mFontSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(128);
        paint.setTextAlign(Paint.Align.CENTER);

        final long step = 30 * DateUtils.SECOND_IN_MILLIS;
        long time = step;

        float stepInPixels = (mMarksSpacing * step) / 2000.0f;//mark spacing represents 2 seconds

        float y = mChartBase + (mFontSize * 1.5f) + mMarksSize;

        // Index of the last step boundary at or before the scroll position; time becomes the label
        // of the next step, e.g. scrollX 1200 with 510 px steps gives index 2 and a first label of
        // 90 s.
        float x = (int) (getScrollX() / stepInPixels);

        time = (long) (time * (Math.abs(x) + 1));

        if (mIsRTL) {
            x = x * stepInPixels + getWidth() - mMarksSpacing;
            while (x > getScrollX()) {

                x -= stepInPixels;
                canvas.drawLine(x, mChartBase, x, 0, paint);
                canvas.drawText(DateTimeUtils.formatHoursMinSec(time), x, y, paint);

                time += step;
            }
        } else {
            // The loop advances before drawing, so label k*30 s lands at mMarksSpacing +
            // k*stepInPixels, e.g. 90 s at 34 + 3*510 = 1564.
            x = mMarksSpacing + x * stepInPixels;
            while (x < getScrollX() + getWidth()) {

                x += stepInPixels;
                canvas.drawLine(x, mChartBase, x, 0, paint);
                canvas.drawText(DateTimeUtils.formatHoursMinSec(time), x, y, paint);

                time += step;
            }
        }
    }

    /**
     * Lap times use the same 2000-per-spacing scale as the time marks, then are shifted by one
     * spacing plus half a tick, e.g. a lap time of 60000 at 34 px spacing gives 1020 + 34 = 1054.
     */
    private void drawLapMarks(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(mAccentColor);

        for (Training.Lap l : mLaps) {
            float x;

            if (mIsRTL) {
                x = getWidth() - (l.getLapTime() * mMarksSpacing) / 2000.0f;
            } else {
                x = (l.getLapTime() * mMarksSpacing) / 2000.0f;
            }

            //draw marks only those which are in the range of visible screen
            if (mIsRTL && x <= getScrollX() + getWidth()) {
                x -= (int) (mMarksSpacing - mMarksSize / 2.0f);
                canvas.drawLine(x, mChartBase, x, 0, paint);
            } else if (x >= getScrollX()) {
                x += (int) (mMarksSpacing + mMarksSize / 2.0f);
                canvas.drawLine(x, mChartBase, x, 0, paint);
            }
        }
    }

    /**
     * Starts at the baseline next to the scale labels, steps one spacing per sample, stops once a
     * segment ends past the visible edge and then places the glowing sphere on the last point.
     */
    private void drawSpeedLine(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(mAccentColor);

        int lastX;
        if (mIsRTL) {
            lastX = getWidth() - mScaleLineWidth;
        } else {
            lastX = mScaleLineWidth;
        }
        int lastY = mChartBase;

        if (mChartMode == MODE_SPEED_DATA && mSpeedMarkers.size() > 0) {
            // don't repaint marks that are not displayed
            int initialIndex = (Math.abs(getScrollX()) - mScaleLineWidth * 2) / mMarksSpacing;
            if (initialIndex < 0) {
                initialIndex = 0;
            }

            if (mIsRTL) {
                lastX -= mMarksSpacing * initialIndex;
            } else {
                lastX += mMarksSpacing * initialIndex;
            }
            // With no samples skipped the line starts from the baseline; otherwise the first
            // segment starts at the height of the first visible sample.
            if (initialIndex > 0) {
                lastY = getPointY(mSpeedMarkers.get(initialIndex));
            }

            for (int i = initialIndex; i < mSpeedMarkers.size(); i++) {
                //draw visible lines only
                int currX = (lastX + (mIsRTL ? -mMarksSpacing : mMarksSpacing));
                int currY = getPointY(mSpeedMarkers.get(i));

                canvas.drawLine(lastX, lastY, currX, currY, paint);

                lastX = currX;
                lastY = currY;

                // Returning here also skips the sphere code, so mBallX and mBallY keep the values
                // from the last pass that reached the end of the data.
                boolean doDraw;
                if (mIsRTL) {
                    doDraw = currX < getScrollX();
                } else {
                    doDraw = currX > (getScrollX() + getWidth());
                }

                // the line end lies off screen, so the end sphere is not drawn
                if (doDraw) {
                    return;
                }
            }

        } else if (mChartMode == MODE_HEARBEAT_DATA && mHeartbeatMarkers.size() > 0) {
            // Heartbeat mode walks every sample from the start and draws only the segments whose
            // end is at or beyond the visible start.
            for (int i : mHeartbeatMarkers) {
                //draw visible lines only
                int currX = (lastX + (mIsRTL ? -mMarksSpacing : mMarksSpacing));
                int currY = getPointY(i);

                boolean doDraw;
                if (mIsRTL) {
                    doDraw = currX <= getWidth();
                } else {
                    doDraw = currX >= getScrollX();
                }

                if (doDraw) {
                    canvas.drawLine(lastX, lastY, currX, currY, paint);
                }

                lastX = currX;
                lastY = currY;

                if (mIsRTL) {
                    doDraw = currX < getScrollX();
                } else {
                    doDraw = currX > (getScrollX() + getWidth());
                }

                if (doDraw) {
                    return;
                }
            }
        }

        // Keyed on speed samples in both modes: with no speed data the sphere keeps its previous
        // position, which starts at -100 off screen.
        if (mSpeedMarkers.size() != 0) {
            mBallX = mMarksSize / 2 + lastX;
            mBallY = lastY;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(10, 0, 0, mAccentColor);
        canvas.drawCircle(mBallX, mBallY, mLineEndSphereRadius, paint);
    }

    /**
     * ACTION_DOWN records position and time and halts any fling; ACTION_MOVE drags when navigation
     * is allowed; ACTION_UP decides between a mode-switching tap and a fling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownTouchX = (int) event.getX();
            mLastMoveX = mDownTouchX;
            mEventTime = System.currentTimeMillis();
            if (mCanNavigate) {
                stopScrolling();
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE && mCanNavigate) {
            // Moving the finger left gives a positive distance and scrolls toward later samples.
            int distance = (int) (mLastMoveX - (event.getX()));
            mLastMoveX = (int) event.getX();
            this.scrollBy(distance, 0);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            long curEventTime = System.currentTimeMillis();

            final long deltaTime = curEventTime - mEventTime;
            final int deltaX = (int) Math.abs(event.getX() - mLastMoveX);
            // A tap is an up within 100 ms of down that moved at most 100 px since the last move;
            // it switches modes even when navigation is off, but only if heartbeats are enabled.
            if (deltaTime <= TAP_TIMEOUT && mShowHearbeats && deltaX <= TAP_AREA_TOLERANCE) {
                mChartMode = (mChartMode == MODE_SPEED_DATA) ? MODE_HEARBEAT_DATA : MODE_SPEED_DATA;
                scrollToChartEdge();
                if (mChartModeChangedListener != null) {
                    mChartModeChangedListener.onDisplayDataChanged(mChartMode);
                }
            } else if (deltaTime < FLING_TO_SCROLL_UNCERTAINTY && mCanNavigate) {
                // Velocity is four times the down-to-up distance, e.g. a 150 px swipe left flings
                // at 600 px/s toward later samples.
                int distance = (int) (mDownTouchX - (event.getX())) * FLING_MULTIPLIER;
                mScroller.fling(getScrollX(), 0, distance, 0, mFlingXMinimum, mFlingXMaximum, 0, 0);
                mHandler.post(mComputeScroll);
            }
            // Goes through the overridden invalidate, so the scroll position is clamped after
            // every gesture end.
            invalidate();
        }

        // Consumes every event so later events in the gesture keep coming to this view.
        return true;
    }

    /**
     * Clamps scrollX between 0 and the data width minus the view width plus the sphere radius,
     * scale line width and tab offset, e.g. 100 samples at 34 px, width 1080, 8 + 40 px and no tab
     * give 3400-1080+48 = 2368. Data narrower than the view pins the scroll at 0, and any clamp
     * also stops a running fling.
     */
    private void fixScrollPosition() {

        int xRightLimit = mLineEndSphereRadius + mScaleLineWidth;

        int xLeftPosition = mChartMode == MODE_SPEED_DATA ?
                mSpeedMarkers.size() * mMarksSpacing :
                mHeartbeatMarkers.size() * mMarksSpacing;

        // Mirror of the left-to-right case, with the range running from a negative limit up to 0.
        if (mIsRTL) {
            xLeftPosition = xLeftPosition * -1 + getWidth();
            xRightLimit += mDetailsTabPosition;
            xLeftPosition -= xRightLimit;
            //don't scroll outside screen (to the right)
            if (getScrollX() > 0 || xLeftPosition > 0) {
                scrollTo(0, 0);
                stopScrolling();
            } else if (getScrollX() < xLeftPosition) {

                //don't scroll outside screen (to the left)
                scrollTo(xLeftPosition, 0);
                stopScrolling();
            }
        } else {
            xLeftPosition -= getWidth();
            xRightLimit += mDetailsTabPosition;
            xLeftPosition += xRightLimit;
            //don't scroll outside screen (to the left)
            int scrollX = getScrollX();

            if (scrollX < 0 || xLeftPosition < 0) {
                scrollTo(0, 0);
                stopScrolling();
            } else if (scrollX > xLeftPosition) {

                //don't scroll outside screen (to the right)
                scrollTo(xLeftPosition, 0);
                stopScrolling();
            }
        }
    }

    /**
     * Both steps are needed: forceFinished stops the Scroller, and removing the callback stops the
     * posted Runnable from stepping again.
     */
    private void stopScrolling() {
        mScroller.forceFinished(true);
        mHandler.removeCallbacks(mComputeScroll);
    }

    /**
     * When the chart is not navigable, the view jumps back to the newest edge so the new tab
     * offset takes effect.
     */
    public void setTabWidth(float x) {
        mDetailsTabPosition = x;
        if (!mCanNavigate) {
            scrollToChartEdge();
        }
    }

    @Override
    public void invalidate() {
        //fixScrollPosition may run before the fields are initialized
        try {
            // The same catch covers calls after releaseResources, which nulls the marker lists and
            // Handler that fixScrollPosition and stopScrolling read.
            fixScrollPosition();
        } catch (NullPointerException e) {

        }
        super.invalidate();
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // Every scrollTo and scrollBy ends here; a clamping scrollTo inside fixScrollPosition
        // re-enters once with an in-range value, and the super call receives the clamped position.
        fixScrollPosition();
        super.onScrollChanged(getScrollX(), 0, oldLeft, 0);
    }

    /**
     * Stops drawing and drops all data, the listener and the Handler; add, reset and getter calls
     * made afterwards dereference the nulled fields.
     */
    public void releaseResources() {
        setWillNotDraw(true);
        mHandler.removeCallbacks(mComputeScroll);
        mHeartbeatMarkers.clear();
        mLaps.clear();
        mSpeedMarkers.clear();
        setOnTouchListener(null);
        mHandler = null;
        mHeartbeatMarkers = null;
        mLaps = null;
        mSpeedMarkers = null;
        mChartModeChangedListener = null;
        mComputeScroll = null;

    }

    /**
     * Stops the parent from intercepting from ACTION_DOWN until ACTION_UP, so horizontal drags
     * reach onTouch instead of a scrolling parent, and reports every event as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
