/*
 * Draws a horizontal strip with one bar per training interval, each as wide as its share of the
 * summed targets (target distance divided by 1000 for type 0, target time divided by 60000
 * otherwise) and filled by how much of its target is done. setIntervals copies the intervals and
 * builds mIntervalsSum, which onDraw and setProgress divide by; updateInterval, setProgress and
 * clearIntervals change the copies' progress and invalidate. onMeasure sets the bar height,
 * padding, holder width and gradient overlay that onDraw uses. For right-to-left languages the
 * whole drawing is rotated 180 degrees. A long click shows the program name in a toast.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.velnenor.androidapp.walkmate.model.TrainingInterval;
import com.velnenor.androidapp.walkmate.utils.LayoutUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class TrainingProgressBar extends View implements View.OnLongClickListener {

    /**
     * Total number of bars used for the progress bar
     */
    public static final int MINIMUM_BAR_COUNT = 20;

    /**
     * The amount of time between updates
     */
    public static final int SELF_UPDATE_SCHEDULE_TIME = 1000;

    /**
     * Pixel padding on each side of the strip, set to 10 dp in onMeasure.
     */
    private float mHorizontalPadding;

    private int mBarHeight;

    /**
     * Width shared by all bars in proportion to their size; view width minus both paddings.
     */
    private int mBarHolderWidth;

    private Paint mBarPaint;

    private Paint mBarEffectPaint;

    private LinearGradient mShader;

    private RectF mBarRect;

    /**
     * Private copies made in setIntervals; progress updates change these, not the caller's
     * objects.
     */
    private List<TrainingInterval> mIntervals = new LinkedList<TrainingInterval>();

    /**
     * Sum of all bar sizes in the same units as each bar size; zero until setIntervals runs.
     */
    private float mIntervalsSum = 0f;

    private String mProgramName = "";

    private boolean mIsRtl = false;

    public TrainingProgressBar(Context context) {
        super(context);
        initialize();
    }

    public TrainingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setDrawingCacheEnabled(false);
        setOnLongClickListener(this);
        // The direction is read once at construction and used by both onMeasure and onDraw.
        mIsRtl = MarketHelper.isRightToLeftLanguage();

        // Create paint for bars
        mBarPaint = new Paint();
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.FILL);

        // Create paint for bar effects
        mBarEffectPaint = new Paint();
        mBarEffectPaint.setAntiAlias(true);
        mBarEffectPaint.setStyle(Paint.Style.FILL);

        // Create a rect
        mBarRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        // 15 dp, e.g. 30 px at density 2. The height shrinks to this only when the mode is not
        // EXACTLY and the spec size is at least that large; a smaller spec size, such as 0 from an
        // unspecified spec, is kept as is.
        int neededHeight = (int) (15 * metrics.density);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && neededHeight <= desiredHeight) {
            desiredHeight = neededHeight;
        }

        // Calculate bar height
        mBarHeight = desiredHeight;

        // Calculate horizontal padding (in pixels)
        mHorizontalPadding = (int) (10 * metrics.density);

        // Calculate bar holder width (needed to optimize drawing code)
        mBarHolderWidth = (int) (desiredWidth - 2 * mHorizontalPadding);

        // Recalculate shader (just in case view has changed)
        int startGradientColor = Color.argb(128, 0, 0, 0);
        // Colour 0 is fully transparent, so the overlay fades from half-opacity black to nothing.
        // In RTL the ends are swapped, and the 180 degree rotation in onDraw puts the dark end
        // back at the bottom.
        int endGradientColor = 0;
        mShader = new LinearGradient(
                0,
                mIsRtl ? 0 : mBarHeight,
                0,
                mIsRtl ? mBarHeight : 0,
                startGradientColor,
                endGradientColor,
                Shader.TileMode.CLAMP);
        mBarEffectPaint.setShader(mShader);

        // Return measured values
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // This should be called when progress changes or the color view changes size
        if (changed) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsRtl) {
            canvas.save();
            canvas.rotate(180, getWidth() / 2f, getHeight() / 2f);
        }

        // Top edge of the bars, centring them vertically; a 40 px view with 30 px bars gives 5.
        float vCenter = (getHeight() / 2f) - (mBarHeight / 2f);
        float x = mHorizontalPadding;

        // Draw one bar per interval
        for (TrainingInterval i : mIntervals) {
            float barSize;
            float barProgressPercentage;

            // Example: a type 0 interval with target 2000 and a time interval with target 300000
            // give sizes 2 and 5, sum 7; with a 700 px holder they are 200 and 500 px wide, and a
            // distance of 1000 fills 50%, i.e. 100 px.
            if (i.getType() == 0) {
                barSize = i.getTargetDistance() / 1000f;
                barProgressPercentage = i.getDistance() / 1000f * 100f / barSize;
            } else {
                barSize = (i.getTargetTime() / 1000f) / 60f;
                barProgressPercentage = (i.getTime() / 1000f) / 60f * 100f / barSize;
            }

            float barSizeWidth = mBarHolderWidth * barSize / mIntervalsSum;
            float barProgressWidth = barProgressPercentage * barSizeWidth / 100f;
            // Progress beyond the target is clamped so a bar never spills into its neighbour.
            if (barProgressWidth > barSizeWidth) {
                barProgressWidth = barSizeWidth;
            }

            // The level picks the colour; false gives the unfilled track and true the filled part,
            // drawn over it from the same left edge.
            mBarPaint.setColor(LayoutUtils.getBarColor(getContext(), i.getLevel(), false));
            mBarRect.set(x, vCenter, x + barSizeWidth, vCenter + mBarHeight);
            canvas.drawRect(mBarRect, mBarPaint);
            mBarPaint.setColor(LayoutUtils.getBarColor(getContext(), i.getLevel(), true));
            mBarRect.set(x, vCenter, x + barProgressWidth, vCenter + mBarHeight);
            canvas.drawRect(mBarRect, mBarPaint);
            x += barSizeWidth;
        }

        // Draw the gradient layer
        mBarRect.set(mHorizontalPadding, vCenter, mHorizontalPadding + mBarHolderWidth, vCenter
                + mBarHeight);
        // The gradient overlay covers the whole holder width once, on top of every bar.
        canvas.drawRect(mBarRect, mBarEffectPaint);

        if (mIsRtl) {
            canvas.restore();
        }
    }

    /**
     * Update the program name. The name is used when showing the toast.
     * 
     * @param newProgramName the name of the training program
     */
    public void setProgramName(String newProgramName) {
        mProgramName = newProgramName;
    }

    /**
     * Used to fill the progress bar with intervals
     * 
     * @param newIntervals a sequence of ordered {@link TrainingInterval}'s
     */
    public void setIntervals(Collection<TrainingInterval> newIntervals) {
        // Null or empty input hides the view and returns, leaving the previous intervals and sum
        // untouched.
        if (newIntervals == null) {
            setVisibility(View.INVISIBLE);
            return;
        }

        if (newIntervals.size() == 0) {
            setVisibility(View.INVISIBLE);
            return;
        }

        mIntervals.clear();
        mIntervalsSum = 0f;
        setVisibility(View.VISIBLE);

        for (TrainingInterval i : newIntervals) {
            // Only level, type and the distance or time pair matching the type are copied; the
            // start values keep their defaults.
            TrainingInterval newInterval = new TrainingInterval();
            newInterval.setLevel(i.getLevel());
            newInterval.setType(i.getType());

            if (newInterval.getType() == 0) {
                newInterval.setTargetDistance(i.getTargetDistance());
                newInterval.setDistance(i.getDistance());
                // Accumulate intervals to be used to calculate percentages
                mIntervalsSum = mIntervalsSum + (i.getTargetDistance() / 1000f);
            } else {
                newInterval.setTargetTime(i.getTargetTime());
                newInterval.setTime(i.getTime());
                // Accumulate intervals to be used to calculate percentages
                mIntervalsSum = mIntervalsSum + ((i.getTargetTime() / 1000f) / 60f);
            }

            mIntervals.add(newInterval);
        }
        invalidate();
    }

    /**
     * This method can be used to clear the bar from any progress
     */
    public void clearIntervals() {
        // The list is null only after releaseResources; targets and the sum are kept, so the bar
        // widths do not change.
        if (mIntervals != null) {
            for (TrainingInterval i : mIntervals) {
                i.setDistance(0f);
                i.setDistanceAtStart(0f);
                i.setTime(0L);
                i.setTimeAtStart(0L);
            }
            invalidate();
        }
    }

    /**
     * Update by source.
     * 
     * @param intervalIndex the index of the current interval
     * @param sourceProgress the progress within the step
     */
    public void updateInterval(int intervalIndex, float sourceProgress) {
        // An index equal to the size is allowed: the last interval is completed and the lookup of
        // the current one throws and is ignored. Index 0 completes nothing, for the same reason.
        if (intervalIndex <= mIntervals.size()) {

            // Try to update previous interval to "complete"
            try {
                TrainingInterval previousInterval = mIntervals.get(intervalIndex - 1);
                if (previousInterval.getType() == 0) {
                    previousInterval.setDistance(previousInterval.getTargetDistance());
                } else {
                    previousInterval.setTime(previousInterval.getTargetTime());
                }
            } catch (Exception e) {
                // Ignore exception - out of bounds
                // We might be at the bottom and there is no "previous interval"
            }

            // Update current interval
            try {
                TrainingInterval currentInterval = mIntervals.get(intervalIndex);
                if (currentInterval.getType() == 0) {
                    // sourceProgress is a percentage; 25 on a target distance of 2000 gives 500.
                    currentInterval.setDistance(currentInterval.getTargetDistance()
                            * sourceProgress / 100f);
                } else {
                    currentInterval.setTime((long) (currentInterval.getTargetTime()
                            * sourceProgress / 100f));
                }
            } catch (Exception e) {
                // Ignore exception - out of bounds
                // We might be at the top and there is no "current interval"
            }

            invalidate();
        }
    }

    /**
     * Treats newProgress as a percentage of the whole program and walks the intervals in order.
     * Each interval whose share fits is completed, the first that doesn't is filled in proportion,
     * and the negative remainder then stops the loop; later intervals keep the progress they had.
     * Example with shares 28.6 and 71.4: progress 50 completes the first and fills the second to
     * 21.4 / 71.4, about 30%.
     */
    public void setProgress(float newProgress) {
        // Initial progress (this is a percentage value)
        float progress = newProgress;

        for (TrainingInterval i : mIntervals) {
            float progressPerSection;

            if (i.getType() == 0) {
                progressPerSection = ((i.getTargetDistance() / 1000f) * 100f) / mIntervalsSum;
            } else {
                progressPerSection = (((i.getTargetTime() / 1000f) / 60f) * 100f) / mIntervalsSum;
            }

            if (progress >= progressPerSection) {
                if (i.getType() == 0) {
                    i.setDistanceAtStart(0f);
                    i.setDistance(i.getTargetDistance());
                } else {
                    i.setTimeAtStart(0L);
                    i.setTime(i.getTargetTime());
                }

                progress = progress - progressPerSection;
            } else {
                // Zero leftover means the progress ended exactly on a boundary, so nothing more is
                // filled.
                if (Float.compare(progress, 0f) > 0) {
                    float sectionProgress = (progress * 100f) / progressPerSection;
                    if (i.getType() == 0) {
                        i.setDistanceAtStart(0f);
                        i.setDistance((i.getTargetDistance() * sectionProgress / 100f));
                    } else {
                        i.setTimeAtStart(0L);
                        i.setTime((long) (i.getTargetTime() * sectionProgress / 100f));
                    }
                    progress = progress - progressPerSection;
                } else {
                    // Break if (progress <= 0f)
                    break;
                }
            }
        }
        invalidate();
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        // With an empty name the click is not consumed and returns false.
        if (!mProgramName.equals("")) {
            Toast popup = Toast.makeText(getContext(), mProgramName, Toast.LENGTH_SHORT);
            popup.setGravity(Gravity.CENTER, 0, v.getBaseline());
            popup.show();
            handled = true;
        }
        return handled;
    }

    /**
     * The list and paints are null afterwards, so the view must not be drawn or given intervals
     * again.
     */
    public void releaseResources() {
        mIntervals.clear();
        mIntervals = null;

        mBarEffectPaint.setShader(null);
        mProgramName = null;
        mBarPaint = null;
        mBarEffectPaint = null;
        mShader = null;
    }
}
