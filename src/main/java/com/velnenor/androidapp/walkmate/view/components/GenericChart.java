package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A horizontally scrollable line chart of user values with an optional dashed ghost series. The
 * view itself is the Runnable that steps fling animations.
 */
public class GenericChart extends View implements android.view.GestureDetector.OnGestureListener, Runnable {

    private static final int LIGHT_GRAY = Color.parseColor("#DDDDDD");

    private static final int MIN_HEIGHT_IN_DP = 300;

    private static final float GRID_LINE_STROKE_WIDTH = 1.0f;

    private static final float USER_LINE_STROKE_WIDTH = 3.0f;

    private static final int FONT_SIZE_IN_DP = 11;

    private static final float RELATIVE_PADDING_LEFT = 0.07f;

    private static final float RELATIVE_PADDING_RIGHT = 0.11f;

    private static final float RELATIVE_PADDING_TOP = 0f;

    private static final float RELATIVE_DISTANCE_BTW_POINTS = 0.05f;

    private Number mMaxValue;

    private Paint mChartPaint;

    private Paint mDataPaint;

    private Paint mGeneralPaint;

    private Bitmap mAxisBitmap;

    private Paint mGuidelinePaint;

    private List<Number> mValues;

    private List<Number> mGhostValues;

    private List<String> mLegendValues;

    private Scroller mScroller;

    private GestureDetector mGestureDetector;

    private ScaleGestureDetector mScaleGestureDetector;

    private int mMinimumOffset = 0;

    private int mMaximumOffset = 0;

    private volatile int mXOffset = 0;

    private boolean mIsGhostChart = false;

    private int mYAxisHeight;

    private int mXAxisWidth;

    private int mPaddingLeft;

    private int mPaddingTop;

    private int mPaddingRight;

    private int mDistanceBetweenPoints;

    private Path mGhostValuesPath;

    private Path mValuesPath;

    private int mMainLineColor;

    private int mSecondaryColor;

    private TextView mYLegend;

    private NumberFormat mNumberFormat;

    /**
     * Scale gesture listener that ignores scale gestures.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }
    }

    public GenericChart(final Context context) {
        super(context);
        init();
    }

    public GenericChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // In the layout editor only the colours are set. All other fields stay null, so the
        // measure and axis paths are skipped there.
        if (isInEditMode()) {
            mMainLineColor = Color.RED;
            mSecondaryColor = Color.GREEN;
        } else {
            // Use software rendering for this view
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mMainLineColor = getResources().getColor(R.color.color_chart_line_training);
            mSecondaryColor = getResources().getColor(R.color.color_chart_line_shadow_you);

            mNumberFormat = NumberFormat.getInstance();
            mNumberFormat.setMaximumFractionDigits(0);

            ViewGroup.LayoutParams legendLp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mYLegend = new TextView(getContext());
            mYLegend.setLayoutParams(legendLp);
            mYLegend.setSingleLine(true);
            mYLegend.setTextSize(FONT_SIZE_IN_DP);
            mYLegend.setTextColor(Color.BLACK);
            mYLegend.setGravity(Gravity.LEFT);
            mScroller = new Scroller(getContext(), new DecelerateInterpolator());
            mGestureDetector = new GestureDetector(getContext(), this);
            mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

            // Scaled by density, 11 at 2.0 gives 22 px.
            final float fontSizeInPixels = FONT_SIZE_IN_DP * getResources().getDisplayMetrics().density;

            mChartPaint = new Paint();
            mChartPaint.setAntiAlias(true);
            mChartPaint.setColor(Color.BLACK);
            mChartPaint.setFakeBoldText(true);
            mChartPaint.setTextSize(fontSizeInPixels);
            mChartPaint.setTextAlign(Paint.Align.CENTER);

            mDataPaint = new Paint();
            mDataPaint.setAntiAlias(true);
            mDataPaint.setFakeBoldText(true);
            mDataPaint.setColor(Color.BLACK);
            mDataPaint.setTextSize(fontSizeInPixels);

            mGeneralPaint = new Paint();
            mGeneralPaint.setAntiAlias(true);
            mGeneralPaint.setStyle(Paint.Style.FILL);

            mGuidelinePaint = new Paint(mChartPaint);
            mGuidelinePaint.setColor(LIGHT_GRAY);
            mGuidelinePaint.setStrokeWidth(GRID_LINE_STROKE_WIDTH);

            mMaxValue = 0;
            mValues = new ArrayList<Number>();
            mGhostValues = new ArrayList<Number>();
            mLegendValues = new ArrayList<String>();
            mValuesPath = new Path();
            mGhostValuesPath = new Path();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int minHeight;
        final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int minWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // 300 scaled by density, for example 600 px at 2.0. This value is used as-is under
        // UNSPECIFIED and as a cap under AT_MOST.
        minHeight = (int) (MIN_HEIGHT_IN_DP * getResources().getDisplayMetrics().density);

        switch (hSpecMode) {
            case MeasureSpec.EXACTLY:
                // Parent has told us how big to be. So be it.
                minHeight = hSpecSize;
                break;
            case MeasureSpec.AT_MOST:
                // Parent has told us how big we may be. We can decide how much of that we want to use.
                minHeight = minHeight > hSpecSize ? hSpecSize : minHeight;
                break;
            case MeasureSpec.UNSPECIFIED:
                // Parent has told us nothing about how big we get. You decide.
                // Just choose something.
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch Value");
                break;
        }

        setMeasuredDimension(minWidth, minHeight);

        if (!isInEditMode()) {

            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();

            setMinimumWidth(width);
            setMinimumHeight(height);

            mPaddingLeft = (int) (width * RELATIVE_PADDING_LEFT);
            mPaddingRight = (int) (width * RELATIVE_PADDING_RIGHT);
            mPaddingTop = (int) (height * RELATIVE_PADDING_TOP);

            mXAxisWidth = (int) ((width - mPaddingLeft) * 0.85f);
            // Four text heights are reserved below the baseline for the X labels.
            mYAxisHeight = (int) (height - mPaddingTop - (mChartPaint.getTextSize() * 4f));
            mDistanceBetweenPoints = (int) (width * RELATIVE_DISTANCE_BTW_POINTS);
            int valueSize = mValues.size();
            if (mIsGhostChart) {
                if (mValues.size() > mGhostValues.size()) {
                    valueSize = mValues.size();
                } else {
                    valueSize = mGhostValues.size();
                }
            }
            // This can be negative when all points fit. For example, a 1000 px width gives a left
            // padding of 70, an axis width of (930 * 0.85) = 790 and a 50 px step, so 20 values
            // give 1000 - 790 = 210. fixScroll pins the offset to 0 when the result is negative.
            mMaximumOffset = mDistanceBetweenPoints * valueSize - mXAxisWidth;

            // The width spec is AT_MOST with the Y axis height as its size. A height spec of 0 is
            // UNSPECIFIED.
            mYLegend.measure(View.MeasureSpec.AT_MOST | mYAxisHeight, 0);
            mYLegend.layout(0, 0, mYLegend.getMeasuredWidth(),
                    mYLegend.getMeasuredHeight());
            // The legend was just laid out, so its width is known here. The left padding is
            // widened by that width to leave room for it.
            mPaddingLeft += mYLegend.getWidth();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Points are drawn before the axis bitmap so the white strip at the left covers path
        // segments scrolled under the Y axis.
        drawPoints(canvas);
        if (!isInEditMode()) {
            // The axis is drawn once into a cached bitmap and reused
            if (mAxisBitmap == null) {
                Canvas axisCanvas;
                // The bitmap starts fully transparent and is sized to the view at first draw. It
                // is discarded only in setChartValues.
                mAxisBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
                axisCanvas = new Canvas(mAxisBitmap);
                drawAxis(axisCanvas);
            }
            canvas.drawBitmap(mAxisBitmap, 0f, 0f, null);
        }
    }

    private void drawAxis(final Canvas canvas) {
        mGeneralPaint.setColor(getResources().getColor(R.color.white));
        canvas.drawRect(0, 0, mPaddingLeft, getHeight(), mGeneralPaint);
        canvas.drawLine(mPaddingLeft, mPaddingTop + mYAxisHeight, getWidth(),
                mPaddingTop + mYAxisHeight, mChartPaint);
        canvas.drawLine(mPaddingLeft, mPaddingTop, mPaddingLeft, mPaddingTop + mYAxisHeight
                + mPaddingTop * 0.5f, mChartPaint);

        // This is one grid row per two text heights. For example, a 600 px axis with 20 px text
        // gives 15 rows.
        final int scaleCount = (int) (mYAxisHeight / (mDataPaint.getTextSize() * 2f));
        int x;
        if (MarketHelper.isRightToLeftLanguage()) {
            x = (int) (mPaddingRight - mDataPaint.getTextSize() * 1.5f);
        } else {
            x = (int) (mPaddingLeft - mDataPaint.getTextSize() * 0.5f);
        }

        int y = (int) (mPaddingTop + mDataPaint.getTextSize() * 1.25f);
        float scaleStep = mMaxValue.floatValue() / scaleCount;
        float currentValue;

        mDataPaint.setStyle(Paint.Style.FILL);
        mDataPaint.setFakeBoldText(true);
        mDataPaint.setTextAlign(Paint.Align.RIGHT);
        mDataPaint.setColor(Color.BLACK);

        // When scaleStep is below 1, (int) scaleStep is 0 and the float remainder is NaN, so the
        // else branch runs and raises the step to at least 1. For example, a max of 120 over 15
        // rows gives a step of 8.0 and labels start at 120. A max of 130 gives 8.67, which rounds
        // to 9, so labels start at 135.
        if (scaleStep % (int) scaleStep == 0) {
            currentValue = mMaxValue.floatValue();
        } else {
            scaleStep = Math.round(scaleStep);
            if (Float.compare(scaleStep, 1.0f) < 0) {
                scaleStep = 1.0f;
            }
            currentValue = scaleCount * scaleStep;
        }

        if (MarketHelper.isRightToLeftLanguage()) {
            mDataPaint.setTextScaleX(-1.0f);
        }

        // Row 0 only advances y and draws nothing, so the top value gets no label or guideline.
        for (int i = 0; i < scaleCount && currentValue >= 0; i++, currentValue -= scaleStep) {
            if (i == 0) {
                y += mDataPaint.getTextSize();
            } else {
                canvas.drawLine(mPaddingLeft, y, getWidth(), y, mGuidelinePaint);
                canvas.drawText(mNumberFormat.format(currentValue), x, y, mDataPaint);
                y += mDataPaint.getTextSize() * 2f;
            }
        }

        // The translate and mirror below are undone by restoreToCount, so later drawing on this
        // canvas is unaffected.
        int saveCount = canvas.save();

        if (MarketHelper.isRightToLeftLanguage()) {
            final float temp = mPaddingRight - (mYLegend.getWidth() * 0.05f);
            canvas.translate(temp, mPaddingTop + mYAxisHeight
                    + mPaddingTop * 0.5f - mYLegend.getHeight());
            canvas.scale(-1.0f, 1.0f);
        } else {
            canvas.translate(mPaddingLeft - (mYLegend.getWidth() * 1.25f), mPaddingTop + mYAxisHeight
                    + mPaddingTop * 0.5f - mYLegend.getHeight());
        }
        mYLegend.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    private void drawPoints(final Canvas canvas) {
        int xValuesPerPage;
        // The volatile offset is copied once so the whole frame uses a single value while flings
        // update the field.
        final boolean paintGhost = mIsGhostChart;
        //this value is used to move backwards the drawing of the chart
        int mXOffset = this.mXOffset;

        //This is used to draw the chart and for the legend
        final int baseline = mPaddingTop + mYAxisHeight;

        int xPos = this.mXOffset;

        int yPos = (int) (baseline + (mChartPaint.getTextSize() * 2f));

        int saveCount = 0;

        // One label per third of the axis width. For example, 790 / 3 / 50 gives 5, so a label is
        // drawn every fifth point. The result is never allowed below 1, so the loops below always
        // advance.
        xValuesPerPage = mXAxisWidth / 3 / mDistanceBetweenPoints;
        if (xValuesPerPage <= 0) {
            xValuesPerPage = 1;
        }

        /*
         * As all points are copied in memory, we must deal carefully with the not visible
         * ones in order to improve performance. Controlling when to start drawing and
         * offsets, in this manner, only the visible ones draw
         */
        int fromElement = Math.abs(mXOffset / mDistanceBetweenPoints);
        fromElement -= fromElement % xValuesPerPage; // Just optimization
        if (fromElement < 0) {
            fromElement = 0;
        }
        // This is one screen of points past fromElement plus one extra, capped to the list size.
        // For example, (70 + 1000) / 50 + 0 + 1 = 22.
        int toElement = (mPaddingLeft + getWidth()) / mDistanceBetweenPoints + fromElement + 1;
        if (toElement > mValues.size()) {
            toElement = mValues.size();
        }

        final int guidelineStartY = mPaddingTop;

        final int guidelineFinalY = mPaddingTop + mYAxisHeight;

        final int xLegendStartIndex = fromElement - fromElement % xValuesPerPage;
        int iteratePerValue, iteratePerGhost;

        if (MarketHelper.isRightToLeftLanguage()) {
            mChartPaint.setTextScaleX(-1.0f);
        }

        // this is the chart for the athlete
        if (mValues.size() >= mGhostValues.size()) {
            // first we draw the vertical guidelines and the x legends
            for (iteratePerValue = xLegendStartIndex; iteratePerValue < toElement;
                    iteratePerValue += xValuesPerPage) {
                // the last legend entry is always drawn, even when it falls between two steps
                if (iteratePerValue == mLegendValues.size() - 1
                        || iteratePerValue + xValuesPerPage < mLegendValues.size()) {
                    // x position of the guideline
                    xPos = mPaddingLeft - mXOffset + mDistanceBetweenPoints * iteratePerValue;

                    // drawing vertical lines to the canvas
                    canvas.drawLine(xPos, guidelineStartY, xPos, guidelineFinalY,
                            mGuidelinePaint);
                    // Labels are centered on their guideline, so the first one is nudged 10 px
                    // right to stay clear of the Y axis.
                    if (iteratePerValue == 0) {
                        canvas.drawText(mLegendValues.get(iteratePerValue), xPos + 10, yPos,
                                mChartPaint);
                    } else {
                        // the label is centered on its guideline
                        canvas.drawText(mLegendValues.get(iteratePerValue), xPos, yPos, mChartPaint);
                    }
                } else {
                    // in case we are at the last point between legends
                    // it moves the current position one by one towards
                    // the last entry of the legend list
                    iteratePerValue -= xValuesPerPage - 1;
                }
            }

            saveCount = canvas.save();
            // Path points use unscrolled x positions, so the canvas is shifted by the offset
            // instead. The guidelines and labels above already subtract the offset and are drawn
            // before this shift.
            canvas.translate(-mXOffset, 0);
        }

        /*
         * Draw user values
         */
        mValuesPath.reset();
        // The path always begins at the axis origin, so the line rises from the origin to the
        // first drawn point.
        mValuesPath.moveTo(mPaddingLeft, baseline);
        for (iteratePerValue = fromElement; iteratePerValue < toElement; iteratePerValue++) {
            xPos = mPaddingLeft + mDistanceBetweenPoints * iteratePerValue;
            // Values map linearly onto the Y axis height. For example, a value of 60 with a max of
            // 120 and a 600 px axis lands 300 px above the baseline.
            yPos = (int) ((mValues.get(iteratePerValue).floatValue() * mYAxisHeight) / mMaxValue
                    .floatValue());
            mValuesPath.lineTo(xPos, baseline - yPos);

        }

        /*
         * Draw shadow values
         */
        if (paintGhost) {
            toElement = (mPaddingLeft + getWidth()) / mDistanceBetweenPoints + fromElement + 1;
            if (toElement > mGhostValues.size()) {
                toElement = mGhostValues.size();
            }
            mGhostValuesPath.reset();
            mGhostValuesPath.moveTo(mPaddingLeft, baseline);
            for (iteratePerValue = fromElement; iteratePerValue < toElement; iteratePerValue++) {
                xPos = mPaddingLeft + mDistanceBetweenPoints * iteratePerValue;
                yPos = (int) ((mGhostValues.get(iteratePerValue).floatValue() * mYAxisHeight) / mMaxValue
                            .floatValue());
                mGhostValuesPath.lineTo(xPos, baseline - yPos);
            }
        }

        // When the ghost series is longer, it drives the legend and the scroll translation instead
        // of the user series. toElement here is the ghost bound.
        if (mGhostValues.size() > mValues.size()) {
            //this value is used to move backwards the drawing of the chart
            mXOffset = this.mXOffset;

            //This is used to draw the chart and for the legend
            yPos = (int) (baseline + (mChartPaint.getTextSize() * 2f));

            for (iteratePerGhost = xLegendStartIndex; iteratePerGhost < toElement;
                    iteratePerGhost += xValuesPerPage) {
                // the last legend entry is always drawn, even when it falls between two steps
                if (iteratePerGhost == mLegendValues.size() - 1
                        || iteratePerGhost + xValuesPerPage < mLegendValues.size()) {
                    // x position of the guideline
                    xPos = mPaddingLeft - mXOffset + mDistanceBetweenPoints * iteratePerGhost;

                    // drawing vertical lines to the canvas
                    canvas.drawLine(xPos, guidelineStartY, xPos, guidelineFinalY,
                            mGuidelinePaint);
                    if (iteratePerGhost == 0) {
                        canvas.drawText(mLegendValues.get(iteratePerGhost), xPos + 10, yPos,
                                mChartPaint);
                    } else {
                        // the label is centered on its guideline
                        canvas.drawText(mLegendValues.get(iteratePerGhost), xPos, yPos, mChartPaint);
                    }
                } else {
                    // in case we are at the last point between legends
                    // it moves the current position one by one towards
                    // the last entry of the legend list
                    iteratePerGhost -= xValuesPerPage - 1;
                }
            }
            // The size comparisons here and above are exclusive (>= versus >), so exactly one of
            // the two save and translate blocks runs per frame, and saveCount always refers to it.
            saveCount = canvas.save();
            canvas.translate(-mXOffset, 0);
        }

        // paint a different chart for every kind of points
        if (paintGhost) {
            // this is the chart for both the ghost and the shadow
            mDataPaint.setColor(mSecondaryColor);
        } else {
            // this is the chart for only the athlete
            mDataPaint.setColor(mMainLineColor);
        }
        mDataPaint.setStyle(Paint.Style.STROKE);
        mDataPaint.setStrokeWidth(USER_LINE_STROKE_WIDTH);
        canvas.drawPath(mValuesPath, mDataPaint);

        if (paintGhost) {
            mDataPaint.setColor(mMainLineColor);
            mDataPaint.setStyle(Paint.Style.STROKE);
            // This is a 10 px dash followed by a 10 px gap. The effect is cleared right after so
            // the solid user line on the next frame is not dashed.
            mDataPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            canvas.drawPath(mGhostValuesPath, mDataPaint);
            mDataPaint.setPathEffect(null);
        }

        canvas.restoreToCount(saveCount);
    }

    /**
     * Sets the scale of all values
     *
     * @param values The values of the chart training.
     * @param ghostValues Values of the ghost chart.
     */
    private void setChartValues(final Number[] values, final Number... ghostValues) {
        // Calls to setChartValues are serialised on the list's monitor. onDraw does not take this
        // lock.
        synchronized (mValues) {

            float highestValue = 0;
            mValues.clear();
            // The cached axis depends on mMaxValue, so it is dropped here and rebuilt with the new
            // scale on the next onDraw.
            if (mAxisBitmap != null) {
                mAxisBitmap.recycle();
                mAxisBitmap = null;
            }

            // Ghost mode is on only when ghost values are non-empty. setValues(Collection) passes
            // none, so it turns the mode off.
            mIsGhostChart = ghostValues != null && ghostValues.length != 0;
            if (mIsGhostChart) {
                mMainLineColor = getResources().getColor(R.color.color_chart_line_shadow);
            }

            if (values != null && values.length != 0) {

                // The values are copied into the list before sorting, so mValues keeps the
                // caller's order while only the array is reordered to find the highest value.
                Collections.addAll(mValues, values);
                Arrays.sort(values);
                highestValue = values[values.length - 1].floatValue();
            }

            if (mIsGhostChart) {
                mGhostValues.clear();
                Collections.addAll(mGhostValues, ghostValues);
                Arrays.sort(ghostValues);

                final float ghostHighestValue = ghostValues[ghostValues.length - 1].floatValue();
                if (Float.compare(ghostHighestValue, highestValue) > 0) {
                    highestValue = ghostHighestValue;
                }
            }

            // This adds 20% headroom so the highest point stays below the top edge. For example, a
            // highest value of 100 gives an axis maximum of 120.
            mMaxValue = highestValue * 0.2f + highestValue;
            // The scroll limit depends on the value count, so it is measured again.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Sets the legend values of x axes.
     *
     * @param values List of strings to draw below each data point.
     */
    public void setLegendValues(final String... values) {
        synchronized (mLegendValues) {
            mLegendValues.clear();
            Collections.addAll(mLegendValues, values);
            invalidate();
        }
    }

    /**
     * Changes immediately the training chart.
     *
     * @param values List of training values.
     */
    public void setValues(final Collection<? extends Number> values) {
        final Number[] tmpArray = values.toArray(new Number[values.size()]);
        setChartValues(tmpArray);
    }

    /**
     * Changes immediately the training chart and the chart for ghost and shadow.
     *
     * @param values List of training values.
     * @param ghostValues List of values for constructing the ghost chart.
     */
    public void setValues(final Collection<? extends Number> values,
            final Collection<? extends Number> ghostValues) {
        final Number[] tmpArray = values.toArray(new Number[values.size()]);
        final Number[] tmpGhostArray = ghostValues.toArray(new Number[ghostValues.size()]);
        setChartValues(tmpArray, tmpGhostArray);
    }

    /**
     * Changes immediately the training chart and the chart for ghost and shadow.
     *
     * @param values List of training values.
     * @param ghostValues List of values for constructing the ghost chart.
     */
    public void setValues(final double[] values, final double[] ghostValues) {
        final Number[] tmpArray = copyValuesArray(values);
        final Number[] ghostTmpArray = copyValuesArray(ghostValues);
        setChartValues(tmpArray, ghostTmpArray);
    }

    private Number[] copyValuesArray(final double[] values) {
        final Number[] tmpArray;
        // A null array becomes empty, so a null ghost array turns ghost mode off.
        if (values == null) {
            tmpArray = new Number[0];
        } else {
            tmpArray = new Number[values.length];
            for (int i = 0; i < values.length; i++) {
                tmpArray[i] = values[i];
            }
        }
        return tmpArray;
    }

    /**
     * Set legend text and adjust position
     * @param yLegend Text to for the Y Axis
     */
    public void setLegends(String yLegend) {
        mYLegend.setText(yLegend);
        // This measures against the axis height minus top padding. Before the first onMeasure,
        // mYAxisHeight is still 0.
        mYLegend.measure(View.MeasureSpec.AT_MOST | (mYAxisHeight - mPaddingTop), 0);
        mYLegend.layout(0, 0, mYLegend.getMeasuredWidth(), mYLegend.getMeasuredHeight());
        invalidate();
    }

    /**
     * Set number formatter for the Y axis.
     * @param numberFormat Formatter used for the Y axis labels
     */
    public void setNumberFormat(NumberFormat numberFormat) {
        mNumberFormat = numberFormat;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean result;

        result = mScaleGestureDetector.onTouchEvent(motionEvent);
        // The non-short-circuit &= means both detectors always see the event. The result is true
        // only if both consume it.
        result &= mGestureDetector.onTouchEvent(motionEvent);

        return result;
    }

    @Override
    public boolean onDown(final MotionEvent motionEvent) {
        // A touch stops a running fling. Returning true is required for the GestureDetector to
        // deliver the following scroll and fling events.
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onFling(final MotionEvent motionEvent1, final MotionEvent motionEvent2,
            final float velocityX, final float velocityY) {
        mScroller.extendDuration(250);
        // Velocity is negated because dragging left must increase the offset. The fling is bounded
        // by the same range that fixScroll enforces.
        mScroller.fling(mXOffset, 0, (int) -velocityX, 0, mMinimumOffset, mMaximumOffset, 0, 0);
        postOnAnimation(this);
        return true;
    }

    @Override
    public void onLongPress(final MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(final MotionEvent motionEvent1, final MotionEvent motionEvent2,
            final float distanceX, final float distanceY) {
        final int currOffset;

        currOffset = mXOffset;
        // distanceX is positive when the finger moves left, which scrolls toward later points.
        mXOffset = (int) (mXOffset + distanceX);
        fixScroll();

        if (currOffset != mXOffset) {
            invalidate();
        }
        return true;
    }

    @Override
    public void onShowPress(final MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent motionEvent) {
        return false;
    }

    private void fixScroll() {
        // When every point fits on screen (mMaximumOffset < 0), the offset is pinned to 0.
        // Otherwise it is clamped into [mMinimumOffset, mMaximumOffset].
        if (mMinimumOffset == 0 && mMaximumOffset < 0) {
            mXOffset = 0;
        } else {
            if (mXOffset <= mMinimumOffset) {
                mXOffset = mMinimumOffset;
            } else if (mXOffset >= mMaximumOffset) {
                mXOffset = mMaximumOffset;
            }
        }
    }

    @Override
    public void run() {
        // Each animation frame takes the scroller's position, clamps it and reposts itself until
        // the fling ends.
        if (mScroller.computeScrollOffset()) {
            mXOffset = mScroller.getCurrX();
            fixScroll();
            postOnAnimation(this);
        } else {
            mScroller.forceFinished(true);
        }
        invalidate();
    }

    /**
     * Compatibility method that falls back to a plain post on API versions below 16.
     * @param action Runnable to execute
     */
    @Override
    public void postOnAnimation(Runnable action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postOnAnimation(action);
        } else {
            super.post(action);
        }
    }

    /**
     * Compatibility method that falls back to a plain delayed post on API versions below 16.
     * @param action Runnable to execute
     * @param delayMillis Milliseconds of delay
     */
    @Override
    public void postOnAnimationDelayed(Runnable action, long delayMillis) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postOnAnimationDelayed(action, delayMillis);
        } else {
            super.postDelayed(action, delayMillis);
        }
    }
}
