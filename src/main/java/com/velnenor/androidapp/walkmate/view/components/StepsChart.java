/*
 * Draws a horizontally scrolling bar chart with one bar per day, scaled from step counts. A fixed
 * triangle marks the horizontal center, and the bar under it is the selected day. Touches go to a
 * GestureDetector. Drags move scrollX directly, and flings and programmatic selections are
 * animated by FlingRunnable's Scroller. Every animation ends by snapping the nearest bar's center
 * under the triangle and calling onScrollStop. While the user is interacting, onScrollChanged
 * turns scrollX into a bar index and reports it. In right-to-left languages the bars, colors and
 * day numbers are drawn in reverse while indexes stay in day order.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * This class draws the steps chart
 */
public class StepsChart extends View {
    /**
     * Select Day Change Listener
     */
    public interface ChartSelectionListener {
        /**
         * call back when the selection is changed
         * 
         * @param selectedDay new selected day
         */
        void onSelectionChange(int selectedDay);
        
        /**
         * call back when scroll is stopped
         */
        public void onScrollStop();
    }

    /**
     * Bar width, spacing, text size, border width and height defaults are in dp and are scaled by
     * density in init.
     */
    private static final int DEFAULT_BAR_WIDTH = 25;

    private static final int DEFAULT_SPACING = 2;

    private static final int DEFAULT_TEXT_SIZE = 15;

    private static final float DEFAULT_BORDER_WIDTH = 1;

    private static final int DEFAULT_HEIGHT = 200;

    private static final int MINIMUM_BAR_HEIGHT = 4;

    /**
     * Lower bound for the scaling maximum, so low-activity months are not stretched to full
     * height.
     */
    private static final int MINIMUM_STEPS_BAR = 1000;

    private Path mTrianglePath = null;

    private int mBarWidth = DEFAULT_BAR_WIDTH;

    private int mSpacing = DEFAULT_SPACING;
    
    private int mBaseColor;
    
    private int[] mBarColors;
    
    private Paint mBorder;

    private float mBorderWidth;

    private Paint mPaint;

    /**
     * Bar heights in pixels, one per day in day order. Drawing mirrors the index for
     * right-to-left.
     */
    private int[] mBarHeights;

    /**
     * Index of the selected bar in drawing order, already mirrored for right-to-left.
     */
    private int mSelectedDay;

    private GestureDetector mGestureDetector;

    private float mFontSize;

    private int mMaximumScrollX;

    private int mMinimumScrollX;

    private FlingRunnable mFlingRunnable;

    private ChartSelectionListener mListener;

    /**
     * Set on touch down. Only while it is true does onScrollChanged report selection changes, so
     * programmatic scrolls stay silent.
     */
    private boolean mIsUserAction = false;

    /**
     * True once a horizontal drag has begun. It keeps vertical movement from handing the gesture
     * back to the parent mid-drag.
     */
    private boolean mIsScrolling = false;
    
    private Integer[] mDaySteps;
    
    /**
     * Pixel height of the tallest bar, set in onMeasure. It is 0 until the first measure.
     */
    private int mMaxBarHeight;
    
    /**
     * Starts as the current month's length and is replaced by the data length in setDaySteps. It
     * bounds selection and drives right-to-left mirroring.
     */
    private int mMaxDays;

    private final boolean mIsRtl = MarketHelper.isRightToLeftLanguage();

    /**
     * Constructs the steps chart
     * 
     * @param context Context, used to get the resources and scroller
     * @param attrs attribute set from the layout file
     */
    public StepsChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes the bars for the current month until setDaySteps supplies data.
        mMaxDays = GregorianCalendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        mBarHeights = new int[mMaxDays];
        init();
    }

    /**
     * Constructs the steps chart
     * 
     * @param context Context, used to get the resources and scroller
     * @param attrs attribute set from the layout file
     * @param barColors color of the bars representing steps
     * @param baseColor color of day numbers & triangle
     */
    public StepsChart(Context context, AttributeSet attrs, int[] barColors, int baseColor) {
        super(context, attrs);
        mMaxDays = GregorianCalendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        mBarHeights = new int[mMaxDays];
        mBarColors = barColors;
        mBaseColor = baseColor;
        init();
    }

    /**
     * Converts dp defaults to pixels. At density 2, bars are 50 px wide with 4 px spacing.
     */
    private void init() {
        float scale = getResources().getDisplayMetrics().density;

        mBarWidth = (int)(DEFAULT_BAR_WIDTH * scale);
        mSpacing = (int)(DEFAULT_SPACING * scale);

        mBorderWidth = DEFAULT_BORDER_WIDTH * scale;
        mFontSize = (int)(DEFAULT_TEXT_SIZE * scale);

        mBorderWidth = DEFAULT_BORDER_WIDTH * scale;

        // Scroll bounds assume at most 31 bars. The minimum mirrors the maximum into negative
        // scrollX.
        mMaximumScrollX = (mBarWidth + mSpacing) * 31 + getPaddingRight();

        mMinimumScrollX = -mMaximumScrollX - getPaddingLeft();

        mFlingRunnable = new FlingRunnable();

        mGestureDetector = new GestureDetector(getContext(), mSimpleGestureListener);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ThemeUtils.getAccentColor());
        mBorder = getBorderPaint();
        // Hardware layer for the chart, which is repainted as it scrolls.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // UNSPECIFIED uses the 200 dp default, AT_MOST caps at that default, and EXACTLY keeps the
        // given height.
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int targetHeight = (int)(DEFAULT_HEIGHT * getResources().getDisplayMetrics().density);
        switch (heightSpecMode) {
            case MeasureSpec.UNSPECIFIED:
                heightSize = targetHeight;
                break;
            case MeasureSpec.AT_MOST:
                if (targetHeight < heightSize) {
                    heightSize = targetHeight;
                }
                break;
            case MeasureSpec.EXACTLY:
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch Value");
        }
        setMinimumHeight(heightSize);
        setMinimumWidth(widthSize);
        
        // Uses the measured heightSize. One bar width is kept below the bars for the triangle and
        // day numbers. Bars are rescaled only when this height changes, and setDaySteps ignores
        // null, so before data arrives only the height is recorded.
        int barHeight = heightSize - mBarWidth - getPaddingTop() - getPaddingBottom();
        if (barHeight != mMaxBarHeight) {
            mMaxBarHeight = barHeight;
            setDaySteps(mDaySteps);
        }
        
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bars rise from one bar width above the bottom padding. That strip holds the triangle and
        // day numbers.
        int barBaseLine = getHeight() - getPaddingBottom() - mBarWidth;

        mPaint.setColor(mBaseColor);

        // Built once, from the height at the first draw. Its base lies along the bottom edge, and
        // its apex is half a bar in and barWidth - 5 * spacing up.
        if (mTrianglePath == null) {
            mTrianglePath = new Path();
            mTrianglePath.moveTo(0, getHeight() - getPaddingBottom());
            mTrianglePath.rLineTo(mBarWidth, 0);
            mTrianglePath.rLineTo(-mBarWidth / 2, -mBarWidth + mSpacing * 5);
            mTrianglePath.close();
        }

        int saveCount = canvas.save();
        // The framework offsets the canvas by -scrollX, so translating by scrollX + width/2 keeps
        // the triangle fixed at the screen center.
        int centerX = getChartCenterX();
        canvas.translate(centerX - mBarWidth / 2, 0);
        canvas.drawPath(mTrianglePath, mPaint);
        canvas.restoreToCount(saveCount);

        // 2 is the clip save flag
        saveCount = canvas.saveLayer(0, 0, (mBarWidth + mSpacing) * mBarHeights.length + getWidth() / 2f, getHeight(),
            null, 2);

        // set the translate
        canvas.translate(getWidth() / 2f, 0);

        drawStepsBars(canvas, barBaseLine);

        mPaint.setColor(mBaseColor);
        drawDayNumbers(canvas);

        canvas.restoreToCount(saveCount);

    }

    /**
     * @param daySteps the dataset to drawn
     */
    public void setDaySteps(Integer[] daySteps) {
        if (daySteps == null) {
            return;
        }
        mDaySteps = daySteps.clone();
        
        List<Integer> sortedSteps = Arrays.asList(daySteps.clone());
        Collections.sort(sortedSteps);
        
        int maxSteps = sortedSteps.get(sortedSteps.size() - 1);
        // Heights are steps * mMaxBarHeight / max(maxSteps, 1000). With a 300 px maximum and a
        // 2000-step peak, 500 steps gives 75 px.
        maxSteps = maxSteps < MINIMUM_STEPS_BAR ? MINIMUM_STEPS_BAR : maxSteps;
        // The data length replaces the month length, so selection bounds and mirroring follow the
        // dataset.
        mMaxDays = daySteps.length;
        mBarHeights = new int[mMaxDays];
        for (int i = 0; i < mBarHeights.length; i++) {
            try {
                int barHeight = (daySteps[i] * mMaxBarHeight) / maxSteps;
                // Heights below 4 px get 4 px added, so 0 becomes 4 and 3 becomes 7. Negative
                // results become exactly 4.
                if (barHeight >= 0 && barHeight < MINIMUM_BAR_HEIGHT) {
                    barHeight += MINIMUM_BAR_HEIGHT;
                } else if (barHeight < 0) {
                    barHeight = MINIMUM_BAR_HEIGHT;
                }
                mBarHeights[i] = barHeight;
            } catch (Exception e) {
                mBarHeights[i] = MINIMUM_BAR_HEIGHT;
            }
        }
        invalidate();
    }

    /**
     * Left edge of bar `day` plus half a bar, measured from where bar 0 starts.
     */
    private int getBarCenter(int day) {
        return (mBarWidth + mSpacing) * day + mBarWidth / 2;
    }

    private int getSelectedIndex() {
        // Rounds down by the bar pitch. At density 1 the pitch is 27 px, so scrollX 40 selects
        // index 1, clamped to the valid range.
        return validateSelection(getScrollX() / (mBarWidth + mSpacing));
    }

    private int getChartCenterX() {
        return getScrollX() + getWidth() / 2;
    }
    
    /**
     * This API can be used to set the selected day on the chart
     * @param selectedDay the day to highlight the chart
     */
    public void setSelectedDay(int selectedDay) {
        // Converts the 1-based day to a drawing index. In right-to-left with 30 days, day 1
        // becomes index 29.
        int dayIndex = selectedDay - 1;
        if (mIsRtl) {
            dayIndex = mMaxDays - dayIndex - 1;
        }
        int selectedIndex = validateSelection(dayIndex);
        mFlingRunnable.stopFling();
        int thisScrollX = getScrollX();
        int barCenter = getBarCenter(selectedIndex);

        // Turns the bar center into a distance from the current scroll position, because
        // Scroller.startScroll takes a delta.
        barCenter -= thisScrollX;

        mFlingRunnable.scrollBy(barCenter);
        // Set directly rather than through onScrollChanged, so no listener callback fires for this
        // selection.
        mSelectedDay = selectedIndex;
    }

    /**
     * Returns valid selection index
     *
     * @param selection current selection
     * @return index that can be used to select
     */
    public int validateSelection(int selection) {
        if (selection < 0) {
            selection = 0;
        } else if (selection >= mMaxDays) {
            selection = mMaxDays - 1;
        }
        return selection;
    }

    /**
     * @param listener the Chart Selection listener
     */
    public void setChartSelectionListener(ChartSelectionListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's return decides whether this view keeps the gesture.
        boolean result = mGestureDetector.onTouchEvent(event);

        final int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsScrolling = false;
            // If the lift or cancel ended no fling, the chart snaps to the nearest bar.
            // mIsUserAction is cleared first so the snap reports no selection change.
            if (!result) {
                mIsUserAction = false;
                mFlingRunnable.scrollIntoSlots();
                result = true;
            }
        }

        // A touch exactly at the leading edge, or a vertical move before any horizontal drag, is
        // left for the parent to intercept. Otherwise the parent is kept from stealing the
        // gesture.
        if (event.getAxisValue(MotionEvent.AXIS_X) == (mIsRtl ? getWidth() : 0)
                || (!result && event.getAction() == MotionEvent.ACTION_MOVE && !mIsScrolling)) {
            getParent().requestDisallowInterceptTouchEvent(false);
            result = false;
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return result;
    }
    
    /**
     * @param barColors set color for the bars in the graph
     */
    public void setBarColors(int[] barColors) {
        this.mBarColors = barColors;
    }

    /**
     * @param baseColor set base color for the graph like triangle & day numbers
     */
    public void setBaseColor(int baseColor) {
        this.mBaseColor = baseColor;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports 0-based day indexes, mirrored for right-to-left. With 30 days, drawing index 0
        // is reported as 29. setSelectedDay, by contrast, takes a 1-based day.
        int newSelection = getSelectedIndex();
        if (newSelection != mSelectedDay && mIsUserAction) {
            mSelectedDay = newSelection;
            if (mListener != null) {
                mListener.onSelectionChange(mIsRtl ? mMaxDays - newSelection - 1 : newSelection);
            }
        }
    }

    @Override
    public void postOnAnimation(Runnable action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postOnAnimation(action);
        } else {
            super.post(action);
        }
    };

    @Override
    public void postOnAnimationDelayed(Runnable action, long delayMillis) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postOnAnimationDelayed(action, delayMillis);
        } else {
            super.postDelayed(action, delayMillis);
        }
    };

    private Paint getBorderPaint() {
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(mBorderWidth);
        borderPaint.setColor(this.getResources().getColor(R.color.black_alpha_20));
        return borderPaint;
    }

    /**
     * Each bar's height is mirrored in right-to-left, and so is its color when that index falls
     * inside the colors array. Without bar colors, bars are green.
     */
    private void drawStepsBars(Canvas canvas, int barBaseLine) {
        int currentBarHorizontalStart = 0;
        for (int i = 0; i < mBarHeights.length; i++) {
            mPaint.setColor(Color.GREEN); /* Default Bar Color */
            if (mBarColors != null) {
                if (i < mBarColors.length) {
                    mPaint.setColor(!mIsRtl ? mBarColors[i] : mBarColors[mMaxDays - i - 1]);
                }
            }
            canvas.drawRect(
                currentBarHorizontalStart,
                barBaseLine - mBarHeights[mIsRtl ? mMaxDays - i - 1 : i],
                currentBarHorizontalStart + mBarWidth,
                barBaseLine,
                mPaint);
            // The selected bar gets an outline inset by the border width, so the stroke stays
            // inside the bar.
            if (i == mSelectedDay) {
                float left = mBorderWidth + currentBarHorizontalStart;
                float top = barBaseLine - mBarHeights[mIsRtl ? mMaxDays - i - 1 : i] + mBorderWidth;
                float right = currentBarHorizontalStart + mBarWidth - mBorderWidth;
                float bottom = barBaseLine - mBorderWidth;
                canvas.drawRect(left, top, right, bottom, mBorder);
            }
            currentBarHorizontalStart += mBarWidth + mSpacing;
        }
    }

    private void drawDayNumbers(Canvas canvas) {
        mPaint.setTextSize(mFontSize);
        // Labels sit on the view's bottom edge. The selected day's label is skipped because the
        // triangle occupies that spot.
        if (!mIsRtl) {
            int offSet = mBarWidth / 4 + mSpacing * 2;
            for (int day = 1; day <= mBarHeights.length; day++) {
                if (day != mSelectedDay + 1) {
                    canvas.drawText(NumberFormat.getInstance().format(day), offSet,
                        getHeight(), mPaint);
                }
                // After day 9 the step shrinks, at density 1 from 27 to 22 px, so two-digit labels
                // start 5 px further left.
                if (day == 9) {
                    offSet += mBarWidth / 2 + mSpacing * 5;
                } else {
                    offSet += mBarWidth + mSpacing;
                }
            }
        } else {
            int offSet = mBarWidth / 4 + mSpacing;
            for (int day = mBarHeights.length; day >= 1; day--) {
                if (day != mMaxDays - mSelectedDay) {
                    canvas.drawText(NumberFormat.getInstance().format(day), offSet,
                        getHeight(), mPaint);
                }
                if (day == 9) {
                    offSet += mBarWidth / 2 + mSpacing * 5;
                } else {
                    // offSet is an int, so 1.2 * spacing is truncated on each step. At density 1
                    // it advances by 27, not 27.4.
                    offSet += mBarWidth + 1.2 * mSpacing;
                }
            }
        }
    }

    private GestureDetector.SimpleOnGestureListener mSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            mFlingRunnable.stopFling();
            mIsUserAction = true;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated because scrollX moves opposite to the finger, and halved to
            // slow flings.
            mFlingRunnable.startFling(getScrollX(), (int)(-velocityX) / 2);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = true;
            // Mostly horizontal drags scroll the chart. A vertical drag before any horizontal one
            // returns false so onTouchEvent can release it to the parent.
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                setScrollX((int)(getScrollX() + distanceX));
                mIsScrolling = true;
            } else {
                if (!mIsScrolling) {
                    result = false;
                }
            }
            return result;
        }
    };

    /**
     * Drives both flings and timed scrolls through one Scroller. Both end in scrollIntoSlots,
     * whose separate runnable finishes the snap and calls onScrollStop.
     */
    private class FlingRunnable implements Runnable {
        private Scroller mScroller;

        private Runnable mScrollIntoSlots = new Runnable() {
            @Override
            public void run() {
                if (mScroller.computeScrollOffset()) {
                    setScrollX(mScroller.getCurrX());
                    postOnAnimation(mScrollIntoSlots);
                } else {
                    mScroller.forceFinished(true);
                    if (mListener != null) {
                        mListener.onScrollStop();
                    }
                }
            }
        };

        /**
         * Constructs the scroller
         */
        public FlingRunnable() {
            mScroller = new Scroller(getContext(), new DecelerateInterpolator());
        }

        /**
         * Starts the fling motion or scroll motion
         * 
         * @param startX Start X position
         * @param velocityX Velocity
         */
        public void startFling(int startX, int velocityX) {
            // Starts only if no animation is running. Scroll limits widen the maximum by half the
            // view width.
            if (mScroller.isFinished()) {
                mScroller.fling(
                    startX,
                    0,
                    velocityX,
                    0,
                    mMinimumScrollX,
                    mMaximumScrollX + getWidth() / 2,
                    0,
                    0);
                postOnAnimation(this);
            }
        }

        /**
         * This enables the current animation to stop at its current position
         */
        public void stopFling() {
            // Cancels both pending runnables, so no stale frame overrides a new scroll.
            mScroller.forceFinished(true);
            removeCallbacks(this);
            removeCallbacks(mScrollIntoSlots);
            requestLayout();
        }

        private void scrollIntoSlots() {
            int thisScrollX = getScrollX();
            int currentIndex = getSelectedIndex();
            int barCenter = getBarCenter(currentIndex);
            barCenter -= thisScrollX;

            // Uses Scroller's default duration, unlike the 150 ms of scrollBy.
            mScroller.startScroll(thisScrollX, 0, barCenter, 0);

            postOnAnimation(mScrollIntoSlots);
        }

        public void run() {
            if (mScroller.computeScrollOffset()) {
                setScrollX(mScroller.getCurrX());
                requestLayout();
                postOnAnimation(this);
            } else {
                // When a fling or timed scroll finishes, the chart is snapped so a bar center ends
                // under the triangle.
                stopFling();
                scrollIntoSlots();
            }
        }

        /**
         * Animates a relative scroll over 150 ms. When it ends, run snaps to the nearest bar.
         */
        public void scrollBy(int scrollAmount) {
            stopFling();

            mScroller.startScroll(getScrollX(), 0, scrollAmount, 0, 150);

            postOnAnimation(this);
        }
    }
}
