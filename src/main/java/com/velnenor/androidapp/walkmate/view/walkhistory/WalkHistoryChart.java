/*
 * Draws a month of daily step counts as a bar chart, one bar per day from a left (or, for
 * right-to-left languages, right) offset, with graded scale lines, a faint reflection under each
 * bar, and a highlighted, labelled selected day. setMonthData is the entry point: it classifies
 * the month against today, rescales the axis from the largest count, and starts an animation that
 * grows every bar from zero towards its stored target. onMeasure derives all pixel geometry from
 * the view size, and onDraw paints the background and scale first, then the bars, then the
 * selection on top. Touch and selection calls move the selected bar index, which is always clamped
 * to the loaded days.
 */
package com.velnenor.androidapp.walkmate.view.walkhistory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WalkHistoryChart extends View {
    /**
     * Month classification values held in mCurrentMonth; FUTURE's value 1 is also what
     * getColorSchema compares the per-day goal flag against.
     */
    private static final int PAST = -1;

    private static final int FUTURE = 1;

    private static final int PRESENT = 0;

    /**
     * Both the smallest top-of-scale value used before rounding and the unit the top is rounded to
     * in calculateScale.
     */
    private static final int MINIMUM_SCALE_MAX = 100;

    private static final int SCALE_STROKE_WIDTH = 5;

    private Paint mBarPaint;

    private Paint mBarInnerShadowPaint;

    private Paint mSelectedDayPaint;

    private final Paint mScalePaint = new Paint();

    /**
     * Y of the zero-step line; bars grow upwards from here and reflections and the day label go
     * below it.
     */
    private int mBaseline;

    /**
     * Pixel height from the baseline up to the highest scale line, which is where mScaleMax steps
     * is drawn.
     */
    private int mChartArea;

    private int mBarWidth;

    private int mPaddingTop;

    private int mScaleLinesLenght;

    private int mSpaceBetweenLines;

    private int mSpaceBetweenBars;

    /**
     * X of the first bar's leading edge; mirrored to width minus the offset in right-to-left mode,
     * where bars advance leftwards.
     */
    private int mXPosToDrawBars;

    private int mSelectedDayIndicatorLineHeight;

    private int mColorFuture;

    /**
     * Zero-based day index, so index 4 is labelled "05".
     */
    private int mSelectedBarIndex;

    private int mCurrentMonth;

    private int mScaleMax;

    /**
     * Step value between two adjacent scale lines, used to label them.
     */
    private int mScaleMin;

    private int mBarGrowRate;

    private int mScaleLinesCount = 5;

    private int[] mColorNormal;

    private int[] mColorGoalReached;

    private int[] mDateToday;

    // Per day: [0] = number of steps, [1] = goal reached flag
    private int[][] mDayStepsValues = new int[1][2];

    /**
     * Final step count of each bar while mDayStepsValues holds the growing, animated values.
     */
    private int[] mBarAnimationBuffer;

    /**
     * Replaced by getColorSchema for every bar drawn; drawSelection reuses whatever the last drawn
     * bar left here.
     */
    private LinearGradient mReflectionFx;

    private Paint mHighlightPaint;

    private float mScaleFontSize;

    private float mSelectedDayFontSize;

    /**
     * Pixels per step; the initial 0.025 only applies until calculateScale runs.
     */
    private float mStepSize;

    private boolean mIsRightToLeftLanguage;

    private final int mColorScaleTextLineGray = Color.argb(255, 159, 159, 159);

    private final int mColorTransparent = Color.argb(0, 0, 0, 0);

    private Rect mChartBoundaries = new Rect();

    private Handler mHandler;

    private Runnable mAnimatorRunnable;

    public WalkHistoryChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarGrowRate = 0;
        mStepSize = 0.025f;
        mScaleMax = 10;
        mScaleMin = 2;
        mIsRightToLeftLanguage = false;
        // A single day so the selection can be clamped and drawn before any month is loaded; the
        // selected index 1 is clamped to 0.
        mDayStepsValues = new int[1][2];
        mSelectedBarIndex = 1;
        mCurrentMonth = 1;
        mChartBoundaries = new Rect();
        // One animation frame: each bar below its target grows by mBarGrowRate, is capped at the
        // target, and the frame is reposted every 30 ms until no bar has grown.
        mAnimatorRunnable = new Runnable() {
            boolean animationFinished = false;

            @Override
            public void run() {
                // Reset each frame; any bar still below its target clears it again, so bars whose
                // target is 0 never keep the loop alive.
                animationFinished = true;
                for (int i = 0; i < mBarAnimationBuffer.length; i++) {
                    if (mDayStepsValues[i][0] < mBarAnimationBuffer[i]) {
                        animationFinished = false;
                        mDayStepsValues[i][0] += mBarGrowRate;
                        if (mDayStepsValues[i][0] > mBarAnimationBuffer[i]) {
                            mDayStepsValues[i][0] = mBarAnimationBuffer[i];
                        }
                    }
                }
                invalidate();
                if (!animationFinished) {
                    mHandler.postDelayed(this, 30);
                }
            }
        };

        initialize();
    }

    private void initialize() {
        // Software layer so the shadow layers on the bar, highlight and day paints are also drawn
        // around rectangles and lines, not just text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);

        mHandler = new Handler();

        mIsRightToLeftLanguage = MarketHelper.isRightToLeftLanguage();
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager winMan = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        winMan.getDefaultDisplay().getMetrics(metrics);

        // Grey tones for days without the goal flag; drawBars paints with the middle one and the
        // reflection starts from the first.
        mColorNormal = new int[] {
                Color.parseColor("#E0AAAAAA"),
                Color.parseColor("#E0999999"),
                Color.parseColor("#E0777777")
        };

        mColorGoalReached = ThemeUtils.getAccentColorTones(getContext());

        float[] hsv = new float[3];
        // Same hue and saturation as the first accent tone, with brightness lowered to 0.3, for
        // labels of days after today.
        Color.colorToHSV(mColorGoalReached[0], hsv);
        hsv[2] = 0.3f;
        mColorFuture = Color.HSVToColor(hsv);

        mDateToday = DateTimeUtils.getDateToday();

        mBarPaint = new Paint();
        mBarPaint.setTextAlign(Align.CENTER);

        mBarInnerShadowPaint = new Paint();
        mBarInnerShadowPaint.setColor(Color.TRANSPARENT);
        mBarInnerShadowPaint.setShadowLayer(2.5f, 0, 0, Color.argb(30, 255, 255, 255));
        mBarInnerShadowPaint.setStyle(Style.FILL);

        mHighlightPaint = new Paint();
        mHighlightPaint.setAntiAlias(true);
        mHighlightPaint.setColor(Color.TRANSPARENT);
        mHighlightPaint.setShadowLayer(5.0f, 0, 0, Color.argb(100, 255, 255, 255));

        mSelectedDayPaint = new Paint();
        mSelectedDayPaint.setAntiAlias(true);
        mSelectedDayPaint.setFakeBoldText(true);

        // Both font sizes are still 0 here; onMeasure sets the day label size and drawChart sets
        // the scale text size before each draw.
        mSelectedDayPaint.setTextSize(mSelectedDayFontSize);
        mSelectedDayPaint.setTextAlign(Align.CENTER);
        mSelectedDayPaint.setStrokeWidth(2);
        mSelectedDayPaint.setShadowLayer(3.0f, 0, 0, Color.BLACK);
        mSelectedDayPaint.setColor(Color.argb(160, 255, 255, 255));

        mScalePaint.setAntiAlias(true);
        mScalePaint.setTextSize(mScaleFontSize);
        mScalePaint.setColor(Color.WHITE);
        mScalePaint.setTextAlign(mIsRightToLeftLanguage ? Align.LEFT : Align.RIGHT);
    }

    /**
     * Converts the measured size into every drawing dimension. For a 720 x 360 view with 5 lines:
     * spacing (360 - 54) / 6 = 51, chart area 255, top padding 28, indicator 8, baseline 291; bars
     * start at 90 with gap 4 and width 630 / 31 - 4 = 16, a 20 pixel stride; tick length 72, scale
     * font 21 and day font 42.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Caps wrap-content height at 360 pixels; an exact height is kept as given.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && height > 360) {
            height = 360;
        }

        if (LayoutUtils.isTogariDevice(getContext())) {
            mScaleLinesCount = 8;
        }

        float chartHeight = height * 0.15f;
        // The line count is set just above so the spacing already accounts for the extra lines on
        // devices where isTogariDevice is true.
        mSpaceBetweenLines = (int)((height - chartHeight) / (mScaleLinesCount+1));

        mXPosToDrawBars = (int)(width * 0.125f);
        mSelectedDayIndicatorLineHeight = (int)(height * 0.024f);
        mSpaceBetweenBars = (int)(width * 0.0069f);
        // Room for 31 bars, the longest month, after the leading offset.
        mBarWidth = ((width - mXPosToDrawBars) / 31) - mSpaceBetweenBars;
        mPaddingTop = (int)(height * 0.08f);
        mScaleLinesLenght = (int)(width * 0.1f);
        mScaleFontSize = (int)(mScaleLinesLenght * 0.3f);
        mChartArea = mSpaceBetweenLines * mScaleLinesCount;
        // The indicator height is included so the top scale line sits one padding plus one
        // indicator height below the top.
        mBaseline = mChartArea + mPaddingTop + mSelectedDayIndicatorLineHeight;
        mSelectedDayFontSize = mScaleFontSize * 2.0f;
        mSelectedDayPaint.setTextSize(mSelectedDayFontSize);

        if (mIsRightToLeftLanguage) {
            mXPosToDrawBars = (width - mXPosToDrawBars);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Records the chart rectangle in parent coordinates, from the view top down to the chart area
     * height, only when the layout actually changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            mChartBoundaries.bottom = mChartArea + top;
            mChartBoundaries.left = left;
            mChartBoundaries.right = right;
            mChartBoundaries.top = top;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: the chart covers the whole background, so the selection highlight must
        // come after it.
        drawChart(canvas);
        drawSelection(canvas);
    }

    /**
     * Steps one stride per day whether or not it is drawn, so a day with no steps leaves a gap in
     * its own slot and later bars keep their positions.
     */
    public void drawBars(Canvas canvas) {
        int bar_left = mXPosToDrawBars;
        int bar_right = bar_left + (mIsRightToLeftLanguage ? -mBarWidth : mBarWidth);
        int barTeste = mBaseline;
        // Reflections never reach further than 1.5 line spacings below the baseline, the same band
        // drawChart shades.
        int maxReflectionHeigth = (int)(mBaseline + ((float)mSpaceBetweenLines * 1.5f));

        for (int i = 1; i <= mDayStepsValues.length; i++) {
            if (mDayStepsValues[i - 1][0] > 0) {
                int[] colorSet = getColorSchema(i - 1);

                int barTopY = calculateBarHeigth(mDayStepsValues[i - 1][0]);
                // Counts too small to give at least one pixel of height draw nothing.
                if (barTopY < mBaseline) {
                    mBarPaint.setColor(colorSet[1]);
                    canvas.drawRect(bar_left, barTopY, bar_right, barTeste, mBarPaint);

                    // Mirrors the bar height below the baseline: a 40 pixel bar gets a 40 pixel
                    // reflection, limited by the cap above.
                    int reflectionHeight = barTeste + (mBaseline - barTopY);
                    if (reflectionHeight > maxReflectionHeigth) {
                        reflectionHeight = maxReflectionHeigth;
                    }

                    // The shader is removed right after so the next bar's body is drawn in plain
                    // colour.
                    mBarPaint.setShader(mReflectionFx);
                    canvas.drawRect(bar_left, barTeste, bar_right, reflectionHeight, mBarPaint);
                    mBarPaint.setShader(null);

                    // Inset by 2 pixels so the translucent white glow stays inside the bar edges.
                    canvas.drawRect(bar_left + 2, barTopY + 2, bar_right - 2,
                            barTeste, mBarInnerShadowPaint);
                }
            }

            if (mIsRightToLeftLanguage) {
                bar_left = bar_left - (mBarWidth + mSpaceBetweenBars);
                bar_right = bar_left - mBarWidth;
            } else {
                bar_left = bar_left + (mBarWidth + mSpaceBetweenBars);
                bar_right = bar_left + mBarWidth;
            }
        }
    }

    /**
     * Recomputes the selected bar's rectangle with the same stride as drawBars, then draws a glow
     * over it, a tick under the baseline and the two-digit day number below the tick.
     */
    private void drawSelection(Canvas canvas) {

        // Clamps the index first in case the loaded month has fewer days than the previous
        // selection.
        setSelectedDay(mSelectedBarIndex);
        int bar_left = mXPosToDrawBars + ((mBarWidth + mSpaceBetweenBars) * mSelectedBarIndex);
        int bar_right = bar_left + mBarWidth;
        int barTopY = calculateBarHeigth(mDayStepsValues[mSelectedBarIndex][0]);

        int barTeste = mBaseline;

        if (mIsRightToLeftLanguage) {
            bar_left = mXPosToDrawBars - ((mBarWidth + mSpaceBetweenBars) * mSelectedBarIndex);
            bar_right = bar_left - mBarWidth;
        }

        if (barTopY < mBaseline) {
            canvas.drawRect(bar_left, barTopY, bar_right, barTeste, mHighlightPaint);

            mHighlightPaint.setShader(mReflectionFx);
            canvas.drawRect(bar_left, barTeste, bar_right,
                    Math.min(barTeste + (mBaseline - barTopY),
                            mBaseline + ((float)mSpaceBetweenLines * 1.5f)),
                    mHighlightPaint);
            mHighlightPaint.setShader(null);
        }

        mSelectedDayPaint.setColor(Color.WHITE);
        float middle = (bar_left + bar_right) / 2.f;
        canvas.drawLine(middle, mBaseline, middle,
                mBaseline + mSelectedDayIndicatorLineHeight, mSelectedDayPaint);

        // Day numbers are padded to two digits: index 0 becomes "01".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        String day = nf.format(mSelectedBarIndex + 1);

        // Days in a future month, or in the current month at indices from mDateToday[2] on, get
        // the dimmed colour; if mDateToday[2] is 10, index 10 (label "11") onwards is dimmed.
        if (mCurrentMonth != PAST) {
            if ((mCurrentMonth == PRESENT)
                    && (mSelectedBarIndex >= mDateToday[2])
                    || (mCurrentMonth == FUTURE)) {
                mSelectedDayPaint.setColor(mColorFuture);
            } else {
                mSelectedDayPaint.setColor(Color.WHITE);
            }
        } else {
            mSelectedDayPaint.setColor(Color.WHITE);
        }
        float selectedDayPosition = (bar_left + bar_right) / 2.f;
        canvas.drawText(day, selectedDayPosition,
                mBaseline + mSelectedDayIndicatorLineHeight + mSelectedDayFontSize,
                mSelectedDayPaint);
    }

    /**
     * Returns the accent tones when the day's flag equals 1, otherwise the grey tones, and as a
     * side effect sets mReflectionFx to a gradient from that palette's first colour at alpha 48
     * down to transparent.
     */
    private int[] getColorSchema(int barIndex) {
        int[] colorSet;
        float[] hsv = new float[3];

        if (mDayStepsValues[barIndex][1] == FUTURE) {
            Color.colorToHSV(mColorGoalReached[0], hsv);
            int startColor = Color.HSVToColor(48, hsv);
            mReflectionFx = new LinearGradient(0, mBaseline, 0, mBaseline + ((float)
                    mSpaceBetweenLines * 1.5f), startColor, mColorTransparent,
                    TileMode.CLAMP);
            colorSet = mColorGoalReached;
        } else {
            Color.colorToHSV(mColorNormal[0], hsv);
            int startColor = Color.HSVToColor(48, hsv);
            mReflectionFx = new LinearGradient(0, mBaseline, 0, mBaseline + ((float)
                    mSpaceBetweenLines * 1.5f), startColor, mColorTransparent,
                    TileMode.CLAMP);
            colorSet = mColorNormal;
        }

        return colorSet;
    }

    /**
     * Paints a radial glow above the baseline, the scale lines with their labels, and the
     * reflection band below the baseline, then draws the bars on top.
     */
    private void drawChart(Canvas canvas) {

        float centerX = (float)getWidth() / 2.f;
        // Centred on the middle of the baseline and fading from translucent white to transparent
        // over 1.5 times the baseline height minus the padding.
        RadialGradient radialGrad = new RadialGradient(centerX, mBaseline,
                (mBaseline + (mBaseline / 2)) - mPaddingTop, Color.argb(70, 255, 255, 255), 0,
                TileMode.CLAMP);
        mScalePaint.setShader(radialGrad);

        canvas.drawRect(0, 0, getWidth(), mBaseline, mScalePaint);
        mScalePaint.setShader(null);

        mScalePaint.setColor(mColorScaleTextLineGray);
        mScalePaint.setStrokeWidth(2);
        mScalePaint.setAntiAlias(false);

        int startX;
        int endX;
        int extLineEndX;
        if (mIsRightToLeftLanguage) {
            startX = getWidth();
            endX = getWidth() - mScaleLinesLenght;
            extLineEndX = 0;
        } else {
            startX = 0;
            endX = mScaleLinesLenght;
            extLineEndX = getWidth();
        }
        // Each line has an opaque tick of the scale-line length at the edge, then a faint
        // extension across the rest of the width.
        for (int i = mScaleLinesCount; i > 0; i--) {
            int lineHeight = mBaseline - (mSpaceBetweenLines * i);
            mScalePaint.setAlpha(255);
            canvas.drawLine(startX, lineHeight, endX, lineHeight, mScalePaint);
            mScalePaint.setAlpha(50);
            canvas.drawLine(endX, lineHeight, extLineEndX, lineHeight, mScalePaint);
        }

        mScalePaint.setAlpha(255);
        canvas.drawLine(0, mBaseline, getWidth(), mBaseline, mScalePaint);

        mScalePaint.setAntiAlias(true);
        mScalePaint.setColor(mColorScaleTextLineGray);
        mScalePaint.setTextSize(mScaleFontSize);

        if (mIsRightToLeftLanguage) {
            mScalePaint.setTextAlign(Align.LEFT);
        } else {
            mScalePaint.setTextAlign(Align.RIGHT);
        }
        NumberFormat nf = NumberFormat.getInstance();
        // Labels run from 0 at the baseline up to mScaleLinesCount lines, each 5 pixels above its
        // line and aligned to the tick's inner end.
        for (int i = 0; i <= mScaleLinesCount; i++) {
            if (mIsRightToLeftLanguage) {
                canvas.drawText(nf.format(mScaleMin * i), getWidth() - (mScaleLinesLenght),
                        mBaseline - (mSpaceBetweenLines * i) - 5, mScalePaint);
            } else {
                canvas.drawText(nf.format(mScaleMin * i), mScaleLinesLenght,
                        mBaseline - (mSpaceBetweenLines * i) - 5, mScalePaint);
            }
        }

        Paint mReflectionArea = new Paint();
        // Fades from translucent white at the baseline to transparent 1.5 line spacings below it.
        LinearGradient shader2 = new LinearGradient(
                0, mBaseline,
                0, mBaseline + (float)mSpaceBetweenLines * 1.5f,
                Color.argb(60, 255, 255, 255), 0,
                TileMode.CLAMP);

        mReflectionArea.setShader(shader2);

        canvas.drawRect(0, mBaseline, getWidth(), mBaseline + ((float)mSpaceBetweenLines * 1.5f),
                mReflectionArea);

        drawBars(canvas);
    }

    private int convertStepsToPixels(int step) {
        int pixels;
        pixels = (int)(step * mStepSize);
        return pixels;
    }

    /**
     * Returns the bar's top Y, not a height: the baseline minus the step count scaled by mStepSize
     * and truncated.
     */
    public int calculateBarHeigth(int step) {
        int count = convertStepsToPixels(step);
        return mBaseline - count;
    }

    private int calculateBiggestNumberOfSteps() {
        int biggest = 0;
        for (int i = 0; i < mDayStepsValues.length; i++) {
            if (mDayStepsValues[i][0] > biggest) {
                biggest = mDayStepsValues[i][0];
            }
        }
        return biggest;
    }

    /**
     * Rounds the largest day up to the next multiple of 100 with at least one step of headroom:
     * 1234 gives 1300, 1200 gives 1300, and anything under 100 gives 200. With 5 lines, 1300
     * yields labels 0, 260, ... 1300 and 255 / 1300 pixels per step.
     */
    public void calculateScale() {
        int lastMax = mScaleMax;
        int biggest = calculateBiggestNumberOfSteps();

        if (biggest < MINIMUM_SCALE_MAX) {
            biggest = MINIMUM_SCALE_MAX;
        }
        mScaleMax = biggest + 100 - (biggest % MINIMUM_SCALE_MAX);
        mScaleMin = (mScaleMax / mScaleLinesCount);
        mStepSize = (float)mChartArea / mScaleMax;

        if (lastMax != mScaleMax) {
            invalidate();
        }
    }

    /**
     * Stops the animation and drops paints and data; afterwards setMonthData, touch and selection
     * calls would reach the nulled fields, and setWillNotDraw keeps onDraw from being called.
     */
    public void releaseResources() {
        mHandler.removeCallbacks(mAnimatorRunnable);
        mHandler = null;
        mAnimatorRunnable = null;
        mReflectionFx = null;
        mBarInnerShadowPaint.setShader(null);
        mBarInnerShadowPaint = null;
        mBarPaint.setShader(null);
        mBarPaint = null;
        mColorGoalReached = null;
        mColorNormal = null;
        mDateToday = null;
        mDayStepsValues = null;
        mSelectedDayPaint = null;
        setWillNotDraw(true);
    }

    /**
     * Compares the first of the given month with the first of the month in mDateToday, using the
     * same Calendar month convention, to decide PAST, PRESENT or FUTURE for label colouring.
     */
    public void setMonthData(int[][] dayStepValue, int year, int month) {
        Calendar dateComparator = GregorianCalendar.getInstance();
        dateComparator.clear();
        dateComparator.set(year, month, 1);
        Calendar dateToday = GregorianCalendar.getInstance();
        dateToday.clear();
        dateToday.set(mDateToday[0], mDateToday[1], 1);

        mCurrentMonth = dateComparator.compareTo(dateToday);
        if (mCurrentMonth < 0) {
            mCurrentMonth = PAST;
        }
        else if (mCurrentMonth <= 0) {
            mCurrentMonth = PRESENT;
        }
        else {
            mCurrentMonth = FUTURE;
        }

        // Only the outer array is copied; each per-day row stays shared with the caller, and
        // animateBars zeroes and regrows the step values inside them.
        mDayStepsValues = dayStepValue.clone();
        calculateScale();
        animateBars();
    }

    /**
     * Returns the zero-based index after clamping it to the loaded days.
     */
    public int getSelectedDay() {
        setSelectedDay(mSelectedBarIndex);
        return mSelectedBarIndex;
    }

    /**
     * Values below 0 become 0 and values past the last day become the last day, so a 28 day month
     * turns 30 into 27.
     */
    public void setSelectedDay(int day) {
        if (day < 0) {
            day = 0;
        } else if (day >= mDayStepsValues.length) {
            day = mDayStepsValues.length - 1;
        }

        mSelectedBarIndex = day;
        invalidate();
    }

    /**
     * Maps a touch X to a bar index by dividing by the 20 pixel stride of the measured example;
     * left-to-right subtracts the bar offset first, so X 135 with offset 90 selects index 2, and
     * right-to-left counts back from 31, so X 610 gives 31 - 30.5, truncated to index 0.
     */
    public void handleTouch(MotionEvent event) {
        if (mIsRightToLeftLanguage) {
            float x = event.getX();
            mSelectedBarIndex = (int)(31 - (x / (mBarWidth + mSpaceBetweenBars)));
            setSelectedDay(mSelectedBarIndex);
            invalidate();
        } else {
            float x = event.getX() - mXPosToDrawBars;
            mSelectedBarIndex = (int)(x / (mBarWidth + mSpaceBetweenBars));
            setSelectedDay(mSelectedBarIndex);
            invalidate();
        }
    }

    public Rect getChartBoundaries() {
        if (mChartBoundaries == null) {
            mChartBoundaries = new Rect(getLeft(), getTop(), getRight(), getTop() + mChartArea);
        }
        return mChartBoundaries;
    }

    /**
     * Moves each day's count into the buffer and restarts it from 0, growing by one fifteenth of
     * the largest count per 30 ms frame, so the tallest bar takes about 15 frames; counts under 15
     * grow by 1.
     */
    private void animateBars() {
        // Cancels any animation still running so two loops never grow the same bars.
        mHandler.removeCallbacks(mAnimatorRunnable);
        mBarGrowRate = 0;
        mBarAnimationBuffer = new int[mDayStepsValues.length];
        for (int i = 0; i < mBarAnimationBuffer.length; i++) {
            mBarAnimationBuffer[i] = mDayStepsValues[i][0];
            mBarGrowRate = mDayStepsValues[i][0] > mBarGrowRate ? mDayStepsValues[i][0] :
                    mBarGrowRate;
            mDayStepsValues[i][0] = 0;
        }
        mBarGrowRate /= 15;
        if (mBarGrowRate <= 0) {
            mBarGrowRate = 1;
        }
        mHandler.post(mAnimatorRunnable);
    }
}
