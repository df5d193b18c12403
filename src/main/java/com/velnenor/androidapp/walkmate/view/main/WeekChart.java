package com.velnenor.androidapp.walkmate.view.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.NumberFormat;
import java.util.Calendar;

/*
 * The WeekChart view draws visual components of the graphic representing 
 * the step count for each day of the week, included the current day. 
 * WeekChart draws bars, scale, lines, background and text using Paint and Canvas.
 * This view supports right-to-left languages.
 * This view recalculates bounds and position for all visual component on the graphic
 *
 */
public class WeekChart extends View {

    private static final int SCALE_STROKE_WIDTH = 5;

    /**
     * Pixel height from mBaseline up to the top scale line. mScaleMax maps exactly onto it, so
     * mScaleMax * mRatio == mChartArea.
     */
    private int mChartArea;
    /**
     * Y of the chart's zero line. The bar floor, mBarBaseline, sits mBarAdjustCoeficient pixels
     * lower.
     */
    private int mBaseline;
    /**
     * This value change the angle of the perspective effect on the bars
     */
    private int[] mPerspectiveAngle;

    /**
     * Bar width for the chart
     */
    private int mBarWidth;

    /**
     * Horizontal padding for bars
     */
    private int mSpaceBetweenBars;

    /**
     * Position where the first bar of the chart will be drawn
     */
    private int mXPosToDrawBars;

    /**
     * Y position where the chart will be drawn.
     */
    private int mBarBaseline;

    /**
     * Text size of the scale text
     */
    private float mScaleFontSize;

    /**
     * Text size of the rest of the texts
     */
    private float mWeekDaysFontSize;

    /**
     * Distance in pixels between the baseline and the bottom of the bars,
     * relative to the view height
     */
    private float mDistanceFromBaseline;
    /**
     * Describe the distance on pixels for the shadow effect
     */
    private float mShadowRadius;

    /**
     * Number of lines displayed in the chart
     */
    private int mScaleLinesCount = 5;

    /**
     * Space between scale lines
     */
    private int mSpaceBetweenLines;

    /**
     * Lenght of the scale lines drawed on the chart
     */
    private int mScaleLinesLenght;

    /**
     * Y offset for the bars on the drawed chart
     */
    private int mBarAdjustCoeficient;

    /**
     * Every line of the chart represents this value (in thousands) on the scale
     */
    private int mScaleMin;

    /**
     * Max value on the scale
     */
    private int mScaleMax;

    /**
     * Factor to convert steps into pixels
     */
    private volatile float mRatio = 0.025f;

    /**
     * Array of string that represent the name of each day of the week
     */
    private String[] mWeekDayNames;

    /**
     * Amount of padding on the top of the chart
     */
    private int mPaddingTop;

    /**
     * Colors for the faces and reflections of the bars
     */
    private int[] mColorNormal, mColorNormalReflect, mColorGoalReflect, mColorReflection;

    /**
     * Represent the color of the bars when the user reaches his goal
     */
    private int[] mAccentColors;

    // Paint
    private final Paint mScalePaint, mWeekDaysPaint;
    private final int mColorWhite30T = android.graphics.Color.argb(75, 255, 255, 255);
    private final int mColorScaleTextLineGray = android.graphics.Color.argb(255, 159, 159, 159);

    // Colors for Bevel effect
    private final int mBevelLightColor = Color.argb(55, 255, 255, 255);
    private final int mBevelShadowColor = Color.argb(55, 0, 0, 0);
    /**
     * Derived in initialize from the third accent tone with its HSV value forced to 0.3.
     */
    private int mFutureColor;

    // Shadows
    private Paint mShadowPaint;
    private Paint mBevelEdgePaint;
    private Paint mGoalLinePaint;

    /**
     * Quick references to converted heights
     */
    private int[] mWeekBarHeights = new int[7];

    /**
     * Array representing step value for each day.
     */
    private int[][] mWeekData;

    /**
     * Last steps used to calculate chart scale.
     */
    private int mLastGivenSteps = (int)(1 / mRatio);

    /**
     * Shader to create gradients on the bars
     */
    private LinearGradient mReflectionFx;

    private boolean mIsRightToLeftLanguage = false;

    /**
     * Holds todays daily goal
     */
    private volatile int mTodaysGoal = Constants.DEFAULT_DAILY_GOAL;

    /**
     * Wether or not the chart is animating
     */
    private volatile boolean mIsAnimating = false;

    /**
     * Constructor used to create view from xml.
     */
    public WeekChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Alloc all object only once on the constructor
        mScalePaint = new Paint();
        mWeekDaysPaint = new Paint();

        // Read only once here, so every mirrored position follows the layout direction at
        // construction time.
        mIsRightToLeftLanguage = MarketHelper.isRightToLeftLanguage();

        initialize();
    }

    /**
     * Initialize the graphic view, calculates relative positions of
     * bars and scale
     */
    private void initialize() {
        // Draw in a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final Resources resources = getContext().getResources();
        setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

        // Set the first day of the week depending in the
        // settings language
        mWeekDayNames = DateTimeUtils.getFirstDayOfWeek() == Calendar.SUNDAY
                ? resources.getStringArray(R.array.su_sat_week_names_array) : resources
                        .getStringArray(R.array.mo_su_week_names_array);

        // Set colors for the front of the weekday bars
        mColorNormal = new int[] {
                Color.parseColor("#E0AAAAAA"), Color.parseColor("#E0999999"),
                Color.parseColor("#E0777777")
        };

        // Set colors for accent color theme
        mAccentColors = ThemeUtils.getAccentColorTones(getContext());

        // Set color for the reflection on the frontal side of the weekday bars
        mColorNormalReflect = new int[] {
                Color.parseColor("#70AAAAAA"), Color.parseColor("#70777777")
        };

        // Set color for the reflection of the bars that reached the goal
        final float[] hsv = new float[3];
        // Alpha 112 is 0x70, the same alpha as the "#70" grey reflections, so goal bars reflect as
        // strongly as normal ones.
        mColorGoalReflect = new int[2];
        android.graphics.Color.colorToHSV(mAccentColors[1], hsv);
        mColorGoalReflect[0] = android.graphics.Color.HSVToColor(112, hsv);
        android.graphics.Color.colorToHSV(mAccentColors[2], hsv);
        mColorGoalReflect[1] = android.graphics.Color.HSVToColor(112, hsv);

        // Set the color for bars that represent days on the future
        // (darkened accent tone)
        hsv[2] = 0.3f;
        // Relies on hsv still holding the third accent tone from the colorToHSV call above. Moving
        // that call changes this color. Reads indices 1 and 2 here and index 0 below, so
        // getAccentColorTones must return at least three tones.
        mFutureColor = android.graphics.Color.HSVToColor(hsv);

        // Initialize the main paint object
        mScalePaint.setAntiAlias(true);
        // Both text sizes are still 0 here because onMeasure has not run. drawChart and
        // drawWeekDays set them again on every draw.
        mScalePaint.setTextSize(mScaleFontSize);
        mScalePaint.setColor(android.graphics.Color.WHITE);
        // The scale labels end at the inner end of the scale tick, which is on the left in LTR and
        // on the right in RTL.
        mScalePaint
                .setTextAlign(mIsRightToLeftLanguage ? Paint.Align.LEFT : Paint.Align.RIGHT);

        // Initialize the weekday's text paint object
        mWeekDaysPaint.setAntiAlias(true);
        mWeekDaysPaint.setTextSize(mWeekDaysFontSize);
        mWeekDaysPaint.setTextAlign(Paint.Align.CENTER);

        // Initialize the bars shadow
        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The fill is transparent, so only the blurred shadow shows. Shadow layers on shapes need
        // the software layer chosen at the top of this method on older platform versions.
        mShadowPaint.setColor(Color.TRANSPARENT);
        mShadowPaint.setShadowLayer(3.0f, 0.0f, 0.0f, android.graphics.Color.BLACK);

        // Initialize the bars bevel effect
        mBevelEdgePaint = new Paint();
        mBevelEdgePaint.setStyle(Paint.Style.FILL);
        mBevelEdgePaint.setColor(Color.TRANSPARENT);
        // Like mShadowPaint, only the shadow of this paint is visible. drawBevel changes its
        // offset and color before each edge.
        mBevelEdgePaint.setShadowLayer(1.5f, 1.0f, 1.0f, android.graphics.Color.WHITE);

        // Initialize the goal line object
        mGoalLinePaint = new Paint();
        mGoalLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mGoalLinePaint.setStrokeWidth(2.0f);
        mGoalLinePaint.setColor(mAccentColors[0]);
        mGoalLinePaint.setShadowLayer(3.0f, 0.0f, 0.0f, mAccentColors[0]);

        // By default we do not display any bars
        mWeekData = new int[7][2];
        // Column 0 is steps and column 1 is the goal. A goal of -1 makes getColorSchema skip the
        // accent colors, so an empty week draws grey.
        for (int i = 0; i < 7; i++) {
            mWeekData[i][0] = 0;
            mWeekData[i][1] = -1;
        }

        // mChartArea is still 0, so mRatio becomes 0 until onDraw recalculates it after measuring.
        calculateScale(mTodaysGoal);
    }

    /**
     * Size of the view
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int actualHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Bar width as a share of the view width in the mdpi layout; the other branch uses 0.083.
        final float widthPercent = 0.093f;

        if (LayoutUtils.isMpdiDevice(getContext())) {
            mScaleLinesCount = 3;
            mPaddingTop = ((int)(0.15f * actualHeight));
            // The lines share 65% of the height, split into count + 1 gaps. For example, height
            // 600 with 5 lines gives 390 / 6 = 65 px per gap.
            mSpaceBetweenLines = (int)((actualHeight - (0.35f * actualHeight))
                    / (mScaleLinesCount + 1));
            mScaleLinesLenght = (int)(0.12f * actualWidth);
            // Continuing the example with 21% padding: 126 + 5 * 65 = 451 as the baseline y.
            mBaseline = (mSpaceBetweenLines * (mScaleLinesCount)) + mPaddingTop;
            mBarAdjustCoeficient = (int)(0.05f * actualHeight);
            mBarWidth = (int)(widthPercent * actualWidth);
            mSpaceBetweenBars = (int)(0.03f * actualWidth);
            mXPosToDrawBars = (int)(0.155f * actualWidth);
            mScaleFontSize = 0.039f * actualWidth;
            mWeekDaysFontSize = 0.05f * actualWidth;

            mDistanceFromBaseline = 0.01f * actualHeight;
            mShadowRadius = 0.0076f * actualHeight;

            // Equals mBaseline - mPaddingTop, which is 325 px in the example, because the top
            // scale line sits at the padding edge.
            mChartArea = mSpaceBetweenLines * (mScaleLinesCount);
            mBarBaseline = mBaseline + mBarAdjustCoeficient;
        } else {
            if (LayoutUtils.isTogariDevice(getContext())) {
                mScaleLinesCount = 8;
                mPaddingTop = ((int)(0.15f * actualHeight));
            } else {
                mScaleLinesCount = 5;
                mPaddingTop = ((int)(0.21f * actualHeight));
            }
            mSpaceBetweenLines = (int)((actualHeight - (0.35f * actualHeight))
                    / (mScaleLinesCount + 1));
            mScaleLinesLenght = (int)(0.09f * actualWidth);
            mBaseline = (mSpaceBetweenLines * (mScaleLinesCount)) + mPaddingTop;
            mBarAdjustCoeficient = (int)(0.038f * actualHeight);
            mBarWidth = (int)(0.083f * actualWidth);
            mSpaceBetweenBars = (int)(0.041f * actualWidth);
            mXPosToDrawBars = (int)(0.125f * actualWidth);
            mScaleFontSize = 0.029f * actualWidth;
            mWeekDaysFontSize = 0.05f * actualWidth;

            mDistanceFromBaseline = 0.01f * actualHeight;
            mShadowRadius = 0.0076f * actualHeight;

            mChartArea = mSpaceBetweenLines * (mScaleLinesCount);
            mBarBaseline = mBaseline + mBarAdjustCoeficient;
        }

        // Perpestive effect on bars
        final int tilted = (int)(0.016f * actualWidth);
        final int tiltedUp = (int)(0.012f * actualWidth);
        final int tiltedMore = (int)(0.0083f * actualWidth);
        // One entry per day, mirrored around the middle day. Outer bars get the deepest side face.
        // Width 1080 gives 17, 12, 8, 0, -8, -12, -17. The sign picks which side face drawBars
        // paints, and the length of 7 caps how many days can be drawn.
        mPerspectiveAngle = new int[] {
                tilted,
                tiltedUp,
                tiltedMore,
                0,
                -tiltedMore,
                -tiltedUp,
                -tilted
        };

        // mXPosToDrawBars is recomputed from actualWidth on every pass above, so the mirroring
        // never accumulates. In RTL it becomes the right edge of the first bar.
        if (mIsRightToLeftLanguage) {
            // Calculations to position the bars from left-to-right on rtl
            // languages-
            mXPosToDrawBars = actualWidth - mXPosToDrawBars;
        }

        setMeasuredDimension(actualWidth, actualHeight);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // New bounds move mBaseline and mBarBaseline, which callers read through getBarBaseline.
        if (changed) {
            // Force draw so mBarBaseline is up to date
            forceRedraw();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The scale is recomputed on every draw so the ratio follows the newest data. A changed
        // ratio calls forceRedraw, which schedules one more frame. That frame finds the same ratio
        // and stops. Paint order is layers: background, goal line, bars, then labels on top.
        synchronized (this) {
            calculateScale(mTodaysGoal);
            drawChart(canvas);
            drawGoalLine(canvas);
            drawBars(canvas);
            drawWeekDays(canvas);
        }
    }

    /**
     * Get baseline where the bars of the chart are displayed
     *
     * @return
     */
    public int getBarBaseline() {
        return mBarBaseline;
    }

    /**
     * Disable drawing while animating
     *
     * @param b
     */
    public void setWillNotDrawBar(final Boolean b) {
        // Unboxing a null argument throws NullPointerException.
        setWillNotDraw(b);
        invalidate();
    }

    /**
     * Draw the chart each day is represented by a flat colored bar
     *
     * @param canvas
     */
    public void drawBars(final Canvas canvas) {

        // Remembers today's drawn steps so setWeekData can skip redraws that would move the bar by
        // less than one pixel.
        mLastGivenSteps = mWeekData[DateTimeUtils.getTodayIndex()][0];
        int left = mXPosToDrawBars;
        // Despite its name, this is a y value: the lower edge of the front face, equal to
        // mBarBaseline + mDistanceFromBaseline truncated.
        final int right = (int)(mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);

        final float bottom = mBarBaseline + mDistanceFromBaseline;

        final int todayIndex = DateTimeUtils.getTodayIndex();

        for (int p = 0; p < mWeekData.length; p++) {
            final int[] colorSet = getColorSchema(p);
            final int totalBarHeight;
            // A future day without steps gets zero height. Only its flat top face is drawn, in
            // mFutureColor, at the floor.
            if (todayIndex < p && todayIndex != p && mWeekData[p][0] <= 0) {
                totalBarHeight = (int)bottom;
                mScalePaint.setColor(mFutureColor);
            } else {
                // Bar top in pixels, measured up from mBarBaseline. The goal line and scale use
                // mBaseline instead.
                totalBarHeight = mBarBaseline - convertStepsToPixels(mWeekData[p][0]);
                mScalePaint.setColor(colorSet[1]);
            }
            // The reflection extends below the floor by roughly the bar's own height. It is
            // clamped to the view height so it never runs past the bottom edge.
            int totalReflectionH = mBarBaseline + (mBaseline - totalBarHeight)
                    + mBarAdjustCoeficient;
            if (totalReflectionH > this.getHeight()) {
                totalReflectionH = this.getHeight();
            }

            drawBottomBase(canvas, p, left, (int)bottom);
            drawTopFace(canvas, p, left, totalBarHeight);

            // Only today and past days with steps get the full bar
            if (todayIndex == p || (todayIndex > p && mWeekData[p][0] > 0)) {
                // getColorSchema, called at the top of the loop, also set mColorReflection, which
                // this draw reads. It must stay before these calls.
                drawFrontFace(canvas, left, right, totalBarHeight, colorSet, totalReflectionH, p);

                // The side face uses the darkest tone; the front uses tone 0 and the top face uses
                // tone 1.
                mScalePaint.setColor(colorSet[2]);

                // Perspective effect on bars
                if (mPerspectiveAngle[p] < 0) {
                    // A negative angle (right half of the week) leans the bar left, so its left
                    // side face is visible.
                    drawLeftSide(canvas, p, left, totalBarHeight, right, totalReflectionH);
                } else {
                    drawRightSize(canvas, p, left, totalBarHeight, right, totalReflectionH);
                }

                // Bevel effect on bars
                drawBevel(canvas, left, totalBarHeight, left + mBarWidth, bottom);
            }

            // incrementLeft
            if (mIsRightToLeftLanguage) {
                // One bar pitch is width plus gap. Width 1080 gives 89 + 44 = 133 px, so the
                // seventh bar starts at 135 + 6 * 133 = 933 in LTR.
                left -= (mBarWidth + mSpaceBetweenBars);
            } else {
                left = left + mBarWidth + mSpaceBetweenBars;
            }
        }
    }

    /**
     * Shadow footprint under the bar: the floor parallelogram grown by mShadowRadius. The
     * parameter named right carries the floor y.
     */
    private void drawBottomBase(Canvas canvas, int pos, int left, int right) {
        // Bottom Base Polygon:
        Path pathBottomBase = new Path();

        if (mIsRightToLeftLanguage) {

            pathBottomBase.moveTo(left - mShadowRadius, right + mShadowRadius);
            pathBottomBase.lineTo(
                    left - mBarWidth - mShadowRadius,
                    mBarBaseline + mDistanceFromBaseline + mShadowRadius);
            pathBottomBase.lineTo(
                    left - mBarWidth - mPerspectiveAngle[pos] - mShadowRadius,
                    mBarBaseline + mDistanceFromBaseline - mBarAdjustCoeficient - mShadowRadius);
            pathBottomBase.lineTo(
                    left - mPerspectiveAngle[pos] + mShadowRadius,
                    mBarBaseline + mDistanceFromBaseline - mBarAdjustCoeficient - mShadowRadius);

            pathBottomBase.close();
            canvas.drawPath(pathBottomBase, mShadowPaint);
        } else {

            pathBottomBase.moveTo(left - mShadowRadius, right + mShadowRadius);
            pathBottomBase.lineTo(
                    mBarWidth + left + mShadowRadius,
                    mBarBaseline + mDistanceFromBaseline + mShadowRadius);
            pathBottomBase.lineTo(
                    mBarWidth + left + mPerspectiveAngle[pos] + mShadowRadius,
                    mBarBaseline + mDistanceFromBaseline - mBarAdjustCoeficient - mShadowRadius);
            pathBottomBase.lineTo(
                    mPerspectiveAngle[pos] + left - mShadowRadius,
                    mBarBaseline + mDistanceFromBaseline - mBarAdjustCoeficient - mShadowRadius);
            pathBottomBase.close();
            canvas.drawPath(pathBottomBase, mShadowPaint);
        }

    }

    /**
     * Parallelogram mBarAdjustCoeficient px deep and shifted sideways by the bar's perspective
     * angle, painted with the color set by drawBars.
     */
    private void drawTopFace(Canvas canvas, int pos, int left, int top) {
        // Top Face Polygon:
        Path pathTopFace = new Path();
        if (mIsRightToLeftLanguage) {
            pathTopFace.moveTo(left, top);
            pathTopFace.lineTo(left - mBarWidth, top);
            pathTopFace.lineTo(left - mBarWidth - mPerspectiveAngle[pos], top - mBarAdjustCoeficient);
            pathTopFace.lineTo(left - mPerspectiveAngle[pos], top - mBarAdjustCoeficient);

            pathTopFace.close();
            canvas.drawPath(pathTopFace, mScalePaint);
        } else {
            pathTopFace.moveTo(left, top);
            pathTopFace.lineTo(mBarWidth + left, top);
            pathTopFace.lineTo(mBarWidth + left + mPerspectiveAngle[pos], top - mBarAdjustCoeficient);
            pathTopFace.lineTo(mPerspectiveAngle[pos] + left, top - mBarAdjustCoeficient);

            pathTopFace.close();
            canvas.drawPath(pathTopFace, mScalePaint);
        }
    }

    /**
     * Solid front face from top down to the floor, then a mirrored rectangle below the floor whose
     * gradient fades to fully transparent (0).
     */
    private void drawFrontFace(Canvas canvas, int left, int right, int top, int[] colorSet, int totalReflectionH,
            int pos) {
        if (mIsRightToLeftLanguage) {
            final Rect r = new Rect(left, top, left - mBarWidth, right);
            mScalePaint.setColor(colorSet[0]);
            canvas.drawRect(r, mScalePaint);

            // create the gradient used on the bar, color & position (top
            // and botom)
            mReflectionFx = new LinearGradient(left, right, left, totalReflectionH, mColorReflection[0], 0,
                    Shader.TileMode.CLAMP);
            // mScalePaint is shared with the scale and the other faces, so each shader is removed
            // right after use. Otherwise later solid fills would take the gradient.
            mScalePaint.setShader(mReflectionFx);
            // draw reflection
            final Rect rReflection = new Rect(left, totalReflectionH, left - mBarWidth, right);
            canvas.drawRect(rReflection, mScalePaint);
            mScalePaint.setShader(null);
        } else {
            final Rect r = new Rect(left, top, mBarWidth + left, right);
            mScalePaint.setColor(colorSet[0]);
            canvas.drawRect(r, mScalePaint);

            // create the gradient used on the bar, color & position (top
            // and botom)
            mReflectionFx = new LinearGradient(left, right, left, totalReflectionH, mColorReflection[0], 0,
                    Shader.TileMode.CLAMP);
            mScalePaint.setShader(mReflectionFx);
            // draw reflection
            final Rect rReflection = new Rect(left, totalReflectionH, mBarWidth + left, right);
            canvas.drawRect(rReflection, mScalePaint);
            mScalePaint.setShader(null);
        }
    }

    /**
     * The first path is the solid side in the color drawBars set. The variable is then reused for
     * the reflection path, which is drawn with the gradient below.
     */
    private void drawLeftSide(Canvas canvas, int pos, int left, int totalBarHeight, int right, int totalReflectionH) {
        Path pathLeftSide = new Path();
        if (mIsRightToLeftLanguage) {
            pathLeftSide.moveTo(left, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
            pathLeftSide.lineTo(left - mPerspectiveAngle[pos], mBaseline + mDistanceFromBaseline);
            pathLeftSide.lineTo(left - mPerspectiveAngle[pos], totalBarHeight - mBarAdjustCoeficient);
            pathLeftSide.lineTo(left, totalBarHeight);

            pathLeftSide.close();
            canvas.drawPath(pathLeftSide, mScalePaint);

            pathLeftSide = new Path();

            pathLeftSide.moveTo(left, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
            pathLeftSide.lineTo(left - mPerspectiveAngle[pos], mBaseline + mDistanceFromBaseline);
            pathLeftSide.lineTo(left - mPerspectiveAngle[pos], totalReflectionH - mBarAdjustCoeficient);
            pathLeftSide.lineTo(left, totalReflectionH);

            pathLeftSide.close();
        } else {
            pathLeftSide.moveTo(left, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
            pathLeftSide.lineTo(mPerspectiveAngle[pos] + left, mBaseline + mDistanceFromBaseline);
            pathLeftSide.lineTo(mPerspectiveAngle[pos] + left, totalBarHeight - mBarAdjustCoeficient);
            pathLeftSide.lineTo(left, totalBarHeight);

            pathLeftSide.close();
            canvas.drawPath(pathLeftSide, mScalePaint);

            pathLeftSide = new Path();

            pathLeftSide.moveTo(left, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
            pathLeftSide.lineTo(mPerspectiveAngle[pos] + left, mBaseline + mDistanceFromBaseline);
            pathLeftSide.lineTo(mPerspectiveAngle[pos] + left, totalReflectionH - mBarAdjustCoeficient);
            pathLeftSide.lineTo(left, totalReflectionH);

            pathLeftSide.close();
        }

        // reflection
        mReflectionFx = new LinearGradient(left, right, left, totalReflectionH, mColorReflection[1], 0,
                Shader.TileMode.CLAMP);
        // Uses mColorReflection[1], so mColorReflection must already be set by getColorSchema for
        // this bar.
        mScalePaint.setShader(mReflectionFx);

        canvas.drawPath(pathLeftSide, mScalePaint);
        mScalePaint.setShader(null);
    }

    /**
     * Mirror of drawLeftSide for bars that lean right or stand straight, meaning angle 0 or more.
     */
    private void drawRightSize(Canvas canvas, int pos, int left, int totalBarHeight, int right, int totalReflectionH) {
        Path pathRightSide = new Path();
        if (mIsRightToLeftLanguage) {
            pathRightSide.moveTo(left - mBarWidth, right);
            pathRightSide.lineTo(left - mBarWidth - mPerspectiveAngle[pos], mBaseline + mDistanceFromBaseline);
            pathRightSide.lineTo(left - mBarWidth - mPerspectiveAngle[pos], totalBarHeight - mBarAdjustCoeficient);
            pathRightSide.lineTo(left - mBarWidth, totalBarHeight);

            pathRightSide.close();
            canvas.drawPath(pathRightSide, mScalePaint);

            pathRightSide = new Path();

            pathRightSide.moveTo(left - mBarWidth, right);
            pathRightSide.lineTo(left - mBarWidth - mPerspectiveAngle[pos], mBaseline + mDistanceFromBaseline);
            pathRightSide.lineTo(left - mBarWidth - mPerspectiveAngle[pos], totalReflectionH - mBarAdjustCoeficient);
            pathRightSide.lineTo(left - mBarWidth, totalReflectionH);

            pathRightSide.close();
        } else {
            pathRightSide.moveTo(mBarWidth + left, right);
            pathRightSide.lineTo(mBarWidth + left + mPerspectiveAngle[pos], mBaseline + mDistanceFromBaseline);
            pathRightSide.lineTo(mBarWidth + left + mPerspectiveAngle[pos], totalBarHeight - mBarAdjustCoeficient);
            pathRightSide.lineTo(mBarWidth + left, totalBarHeight);

            pathRightSide.close();
            canvas.drawPath(pathRightSide, mScalePaint);

            pathRightSide = new Path();

            pathRightSide.moveTo(mBarWidth + left, right);
            pathRightSide.lineTo(mBarWidth + left + mPerspectiveAngle[pos], mBaseline + mDistanceFromBaseline);
            pathRightSide.lineTo(mBarWidth + left + mPerspectiveAngle[pos], totalReflectionH - mBarAdjustCoeficient);
            pathRightSide.lineTo(mBarWidth + left, totalReflectionH);

            pathRightSide.close();
        }

        // reflection
        mReflectionFx = new LinearGradient(left, right, left, totalReflectionH, mColorReflection[1], 0,
                Shader.TileMode.CLAMP);
        mScalePaint.setShader(mReflectionFx);

        canvas.drawPath(pathRightSide, mScalePaint);
        mScalePaint.setShader(null);
    }

    /**
     * Draw a bevel effect for the bars
     *
     * @param canvas
     * @param x1 Upper-left point, x coordinate
     * @param y1 Upper-left point, y coordinate
     * @param x2 Lower-right point, x coordinate
     * @param y2 Lower-right point, y coordinate
     */
    private void drawBevel(Canvas canvas, float x1, float y1, float x2, float y2) {
        // x2 is assigned first, so x1 is computed from the new right edge. In RTL the caller
        // passes the right edge as x1 and a value past it as x2.
        if (mIsRightToLeftLanguage) {
            x2 = x1;
            x1 = x2 - mBarWidth;
        }

        // The bevel is half the top-face depth, for example 22 / 2 = 11 px. A bar shorter than
        // that gets half its own height instead, so a 10 px bar gets 5 px.
        float bevelWidth = mBarAdjustCoeficient / 2.0f;
        // Check if bevelWidth is larger than the bar height
        if (mBarBaseline - y1 < bevelWidth) {
            bevelWidth = (mBarBaseline - y1) / 2.0f;
        }

        // Draw the dark edge on the right of the bar
        mBevelEdgePaint.setShadowLayer(1, 1, 0, mBevelShadowColor);
        // Each edge needs a different shadow offset and color. The setShadowLayer call just before
        // each path belongs to that path.
        final Path pathLeft = new Path();
        pathLeft.moveTo(x2, y2);
        pathLeft.lineTo(x2, y1);
        pathLeft.lineTo(x2 - bevelWidth, y1 + bevelWidth);
        pathLeft.lineTo(x2 - bevelWidth, y2 - bevelWidth);
        pathLeft.close();
        canvas.drawPath(pathLeft, mBevelEdgePaint);

        // Draw the dark rectangle in the bottom of the bar
        mBevelEdgePaint.setShadowLayer(1, 0, 1, mBevelShadowColor);
        final Path pathBottom = new Path();
        pathBottom.moveTo(x1, y2);
        pathBottom.lineTo(x2, y2);
        pathBottom.lineTo(x2 - bevelWidth, y2 - bevelWidth);
        pathBottom.lineTo(x1 + bevelWidth, y2 - bevelWidth);
        pathBottom.close();
        canvas.drawPath(pathBottom, mBevelEdgePaint);

        mBevelEdgePaint.setShadowLayer(1, 0, 0, mBevelLightColor);
        // Draw the light rectangle in the top of the bar
        final Path pathTop = new Path();
        pathTop.moveTo(x1 + bevelWidth, y1 + bevelWidth);
        pathTop.lineTo(x2 - bevelWidth, y1 + bevelWidth);
        pathTop.lineTo(x2, y1);
        pathTop.lineTo(x1, y1);
        pathTop.close();
        canvas.drawPath(pathTop, mBevelEdgePaint);

        mBevelEdgePaint.setShadowLayer(1, 0, 0, mBevelLightColor);
        // Draw the light edge on the left of the bar
        final Path pathRight = new Path();
        pathRight.moveTo(x1, y2);
        pathRight.lineTo(x1 + bevelWidth, y2 - bevelWidth);
        pathRight.lineTo(x1 + bevelWidth, y1 + bevelWidth);
        pathRight.lineTo(x1, y1);
        pathRight.close();
        canvas.drawPath(pathRight, mBevelEdgePaint);
    }

    /**
     * Add the color schema for a bar depending on the value of the bar
     *
     * @param position Where to draw the color
     * @return
     */
    private int[] getColorSchema(int position) {
        // Besides returning the face colors, this sets mColorReflection as a side effect. The bar
        // drawing methods depend on it.
        final int todayIndex = DateTimeUtils.getTodayIndex();
        int[] colorSet = null;
        // Accent colors apply only when the day's steps reach its goal, the day is not in the
        // future, and a goal exists (not -1). A goal of 0 counts as reached.
        if (mWeekData[position][0] >= mWeekData[position][1] && position <= todayIndex
                && mWeekData[position][1] != -1) {
            // if goal reached use accent color theme.
            mColorReflection = mColorGoalReflect;
            colorSet = mAccentColors;
        } else {
            mColorReflection = mColorNormalReflect;
            colorSet = mColorNormal;
        }
        return colorSet;
    }

    private void drawGoalLine(final Canvas canvas) {
        // Same step-to-pixel mapping as the scale, so the line lines up with the labels. A goal of
        // 10000 at ratio 325 / 15000 lands 216 px above mBaseline.
        final int y = calculateLineHeigth(mTodaysGoal);
        canvas.drawLine(0, y, getWidth(), y, mGoalLinePaint);
    }

    /**
     * Draw the scale marks using lines
     *
     * @param canvas
     */
    private void drawChart(final Canvas canvas) {
        // The glow is centred on the baseline with radius mBaseline, so it fades out at the top
        // edge of the view.
        final float centerX = getWidth() / 2.0f;
        final RadialGradient radialGrad = new RadialGradient(centerX, mBaseline, mBaseline,
                android.graphics.Color.argb(70, 255, 255, 255), android.graphics.Color.TRANSPARENT,
                Shader.TileMode.CLAMP);
        mScalePaint.setShader(radialGrad);

        // draw background squre AKA the top part
        canvas.drawRect(0, 0, getWidth(), mBaseline, mScalePaint);
        mScalePaint.setShader(null);

        // setColor resets alpha to the color's own 255. The setAlpha calls in the loop must come
        // after it.
        mScalePaint.setColor(mColorScaleTextLineGray);
        // first scale line from viewport edge to x value
        mScalePaint.setStrokeWidth(2);
        mScalePaint.setAntiAlias(false);
        final int viewx1;
        final int viewx2;
        final int viewx3;
        if (mIsRightToLeftLanguage) {
            viewx1 = getWidth();
            viewx2 = getWidth() - mScaleLinesLenght;
            viewx3 = 0;
        } else {
            viewx1 = 0;
            viewx2 = mScaleLinesLenght;
            viewx3 = getWidth();
        }

        // Draw intermediate Scale lines
        for (int i = mScaleLinesCount; i >= 0; i--) {
            // i = 0 is the baseline itself, so count + 1 lines are drawn. Each line is solid up to
            // the tick end and faint (alpha 50) beyond it.
            final int y1 = mBaseline - (mSpaceBetweenLines * i);
            mScalePaint.setAlpha(255);
            canvas.drawLine(viewx1, y1, viewx2, y1, mScalePaint);
            mScalePaint.setAlpha(50);
            // second scale line from x value to viewport edge
            canvas.drawLine(viewx2, y1, viewx3, y1, mScalePaint);
        }

        // draw baseline
        mScalePaint.setAlpha(255);
        canvas.drawLine(0, mBaseline, getWidth(), mBaseline, mScalePaint);

        // Draw intermediate Scale text
        mScalePaint.setAntiAlias(true);
        mScalePaint.setColor(mColorScaleTextLineGray);
        mScalePaint.setTextSize(mScaleFontSize);
        // Labels are drawn 5 px above their line, using the locale's digit grouping.
        final NumberFormat nf = NumberFormat.getInstance();
        for (int i = 0; i <= mScaleLinesCount; i++) {
            if (mIsRightToLeftLanguage) {
                // mScaleMin is thousands per line. With mScaleMin 3 and 5 lines the labels read 0
                // to 15000 in steps of 3000, and the top label equals mScaleMax.
                canvas.drawText(
                        nf.format((mScaleMin * i) * 1000),
                        getWidth() - mScaleLinesLenght,
                        mBaseline - (mSpaceBetweenLines * i) - 5,
                        mScalePaint);
            } else {
                canvas.drawText(
                        nf.format((mScaleMin * i) * 1000),
                        mScaleLinesLenght,
                        mBaseline - (mSpaceBetweenLines * i) - 5,
                        mScalePaint);
            }
        }
        // Draw shadow at the bottom
        final Matrix flipMatrix = new Matrix();
        flipMatrix.preScale(1.0f, -1.0f);
        final Paint hpaint = new Paint();
        // A fading band three line gaps tall below the baseline, under the bar reflections.
        final LinearGradient shader2 = new LinearGradient(
                0,
                mBaseline,
                0,
                mBaseline + (mSpaceBetweenLines * 3),
                mColorWhite30T,
                Color.TRANSPARENT,
                Shader.TileMode.REPEAT);
        hpaint.setShader(shader2);
        canvas.drawRect(0, mBaseline, getWidth(), mBaseline + (mSpaceBetweenLines * 3), hpaint);
    }

    /**
     * Draw the name of each day below each bar
     *
     * @param canvas
     */
    private void drawWeekDays(final Canvas canvas) {
        int xWeekDays;
        if (mIsRightToLeftLanguage) {
            // Names are centred under each bar. They advance by the same pitch as drawBars, so the
            // two must change together.
            xWeekDays = mXPosToDrawBars - (mBarWidth / 2);
        } else {
            xWeekDays = mXPosToDrawBars + (mBarWidth / 2);
        }
        // Places the text baseline one font size below the bar's front floor.
        final int yWeekDays = (int)(mBarBaseline + mWeekDaysFontSize + mBarAdjustCoeficient
                + mDistanceFromBaseline);

        mWeekDaysPaint.setFakeBoldText(true);
        mWeekDaysPaint.setTextSize(mWeekDaysFontSize);
        mWeekDaysPaint.setShadowLayer(2.0f, 0, 0, android.graphics.Color.BLACK);
        final int todayIndex = DateTimeUtils.getTodayIndex();

        for (int i = 0; i < mWeekDayNames.length; i++) {
            // Past days and today take the bar's top-face color. Later days stay dimmed whatever
            // their data.
            if (i <= todayIndex) {
                mWeekDaysPaint.setColor(getColorSchema(i)[1]);
            } else {
                mWeekDaysPaint.setColor(mFutureColor);
            }
            canvas.drawText(mWeekDayNames[i], xWeekDays, yWeekDays, mWeekDaysPaint);
            if (mIsRightToLeftLanguage) {
                xWeekDays = xWeekDays - mSpaceBetweenBars - mBarWidth;
            } else {
                xWeekDays = xWeekDays + mSpaceBetweenBars + mBarWidth;
            }
        }
    }

    /**
     * Return the number of pixels per steps ratio
     * That describes the distribution of step count on the chart
     *
     * @return
     */
    public float getRatio() {
        return mRatio;
    }

    /**
     * Assign the bar heights for each day of the week
     *
     * @param weekBarHeight
     */
    public void setBarHeights(final int[] weekBarHeight) {
        // The array must be at least as long as the week data, since setWeekData and
        // calculateScale write one entry per day.
        mWeekBarHeights = weekBarHeight.clone();
    }

    /**
     * Assign steps and goal for each day of the week
     *
     * @param data
     */
    public void setWeekData(final int[][] data) {
        // clone copies only the outer array. The rows stay shared with the caller, so writes to
        // mWeekData[i][0], as in animateBars, show in the caller's arrays. Each row must hold
        // {steps, goal}.
        synchronized (this) {
            mWeekData = data.clone();
        }
        for (int i = 0; i < data.length; i++) {
            // Steps converted in pixels
            mWeekBarHeights[i] = convertStepsToPixels(data[i][0]);
        }
        // The goal always comes from today's row. A goal of -1 from an empty row would become the
        // scale goal.
        mTodaysGoal = data[DateTimeUtils.getTodayIndex()][1];
        final int stepsToday = data[DateTimeUtils.getTodayIndex()][0];
        // May redraw on its own when the ratio changes, independently of the check below.
        calculateScale(mTodaysGoal);
        // Redraw if the number of pixels will change or the new steps to
        // goal is <=10
        if (convertStepsToPixels(stepsToday - mLastGivenSteps) >= 1
                || mTodaysGoal - stepsToday <= 10) {
            // Reached when today's steps moved the bar by at least one pixel, or today is within
            // 10 steps of the goal or past it. At ratio 325 / 15000, 40 new steps are 0.87 px and
            // skip this, while 50 are 1.08 px and redraw.
            this.forceRedraw();
        }
    }

    /**
     * Sets todays goal for the chart.
     *
     * @param goal
     */
    public void setTodaysGoal(final int goal) {
        mTodaysGoal = goal;
    }

    /**
     * Return a number of pixels represent by the steps value
     *
     * @param steps
     * @return
     */
    private int convertStepsToPixels(final int steps) {
        // Truncates toward zero, so any count below 1 / mRatio steps draws no height.
        return (int)(steps * mRatio);
    }

    /**
     * Return the pixel where the line will be drawed
     *
     * @param value Steps of the line to be drawed
     * @return
     */
    public int calculateLineHeigth(final int value) {
        final int agoalpixels = convertStepsToPixels(value);
        // Screen y grows downward, so more steps give a smaller y.
        return (mBaseline - agoalpixels);
    }

    /**
     * Find the biggest value of steps to get the greater scale limit
     *
     * @return
     */
    private int calculateBiggestNumberOfSteps() {
        // Starts from today's goal so the goal line always fits. Future days are ignored even if
        // they hold steps.
        int biggestSteps = mTodaysGoal;
        for (int i = 0; i <= DateTimeUtils.getTodayIndex(); i++) {
            if (mWeekData[i][0] > biggestSteps) {
                biggestSteps = mWeekData[i][0];
            }
        }
        return biggestSteps;
    }

    /**
     * Calculates the scale of the chart. The scale maximum grows in
     * multiples of (scale lines count * 1000) until it covers the biggest
     * number of steps, and the pixels per steps ratio is derived from it.
     *
     * @param dailyGoal
     */
    public void calculateScale(final int dailyGoal) {
        final float oldRatio = mRatio;
        final int biggestNumberOfSteps = calculateBiggestNumberOfSteps();
        mTodaysGoal = dailyGoal;
        mScaleMax = 0;
        // Rounds up to whole scale ranges. With 5 lines, a peak of 12000 gives 5000, 10000, then
        // 15000. A positive goal or step count keeps mScaleMax above zero.
        while (mScaleMax < biggestNumberOfSteps) {
            mScaleMax += mScaleLinesCount * 1000;
        }
        // Pixels per step, chosen so that mScaleMax fills mChartArea, for example 325 / 15000 ≈
        // 0.0217.
        mRatio = (float)mChartArea / mScaleMax;
        // Thousands of steps per scale line, for example 15000 / 5000 = 3. It stays a whole number
        // because mScaleMax is a multiple of count * 1000.
        mScaleMin = mScaleMax / (mScaleLinesCount * 1000);

        for (int i = 0; i < mWeekData.length; i++) {
            // Steps converted in pixels
            mWeekBarHeights[i] = convertStepsToPixels(mWeekData[i][0]);
        }

        // If ratio changed we must redraw
        if (oldRatio != mRatio) {
            forceRedraw();
        }
    }

    /**
     * Forces a redraw of the chart.
     */
    public void forceRedraw() {
        // Does nothing while mIsAnimating is set. Resetting mLastGivenSteps makes the next
        // setWeekData compare against zero.
        if (!mIsAnimating) {
            mLastGivenSteps = 0;
            invalidate();
        }
    }

    /**
     * Drops every array the drawing code reads. The view must not be fed data or drawn afterwards.
     */
    public void cleanUpResources() {
        destroyDrawingCache();

        mPerspectiveAngle = null;
        mWeekBarHeights = null;
        mReflectionFx = null;
        mColorNormalReflect = null;
        mColorGoalReflect = null;
        mColorReflection = null;
        mColorNormal = null;
        mAccentColors = null;
        mWeekData = null;
        mWeekDayNames = null;

        // Keeps onDraw from running on the nulled arrays.
        setWillNotDraw(true);
    }

    /**
     * Provides animated measured redraw of the bars when chart is first drawn.
     */
    public synchronized void animateBars() {
        // Bound to the calling thread's Looper, so this must be called from a thread that has one.
        // Every invalidate is posted back to that thread.
        final Handler handler = new Handler();
        mIsAnimating = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Set week data to 0
                final int[][] realWeekData = new int[7][2];
                // Saves the real step counts before zeroing them so the bars can grow back to
                // them. mWeekData may hold at most 7 rows to fit realWeekData.
                synchronized (WeekChart.this) {
                    for (int i = 0; i < mWeekData.length; i++) {
                        realWeekData[i][0] = mWeekData[i][0];
                        mWeekData[i][0] = 0;
                    }
                }

                int ok = 0;
                while (ok < mWeekData.length) {
                    ok = 0;
                    synchronized (WeekChart.this) {
                        for (int i = 0; i < mWeekData.length; i++) {
                            if (mWeekData[i][0] < realWeekData[i][0]) {
                                // Steps grow by one per pass, so a day's bar grows once per pass
                                // until it reaches its saved count.
                                mWeekData[i][0] += 1;
                            } else {
                                ok++;
                            }
                        }
                    }
                    // One frame request is queued per pass of the outer loop.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            postInvalidate();
                        }
                    });
                }
                mIsAnimating = false;

            }
        }).start();
    }
}
