package com.velnenor.androidapp.walkmate.view.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;

/**
 * Custom view to show the sport button in training screen.
 * The visible part of this view implements two rectangle: the upper with rounded corners, and the lower
 * which, in this case, is a bar underneath the TrainingButton.
 */
public class TrainingButtonAnimationView extends View {

    private Paint mPaint;

    private float mCenterX;

    private float mTrainingBarHeight;

    private float mTrainingBarStart;

    private float mBottom;

    private float mLengthX;

    private float mLengthY;

    public TrainingButtonAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TrainingButtonAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrainingButtonAnimationView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = getSuggestedMinimumWidth();
        int height = getSuggestedMinimumHeight();

        switch (wSpecMode) {
            case MeasureSpec.AT_MOST:
                // AT_MOST: the minimum width, capped at the size the parent allows.
                if (getMinimumWidth() > wSpecSize) {
                    width = wSpecSize;
                } else {
                    width = getMinimumWidth();
                }
                break;
            case MeasureSpec.EXACTLY:
                width = wSpecSize;
                break;
            // UNSPECIFIED also takes the spec size, which may be 0.
            case MeasureSpec.UNSPECIFIED:
                width = wSpecSize;
                break;
            default:
                break;
        }

        switch (hSpecMode) {
            case MeasureSpec.AT_MOST:
                if (getMinimumHeight() > hSpecSize) {
                    height = hSpecSize;
                } else {
                    height = getMinimumHeight();
                }
                break;
            case MeasureSpec.EXACTLY:
                height = hSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                height = hSpecSize;
                break;
            default:
                break;
        }

        setMeasuredDimension(width, height);

        // Integer division happens before the float store, so a width of 101 gives a centre of 50.
        mCenterX = getMeasuredWidth() / 2;
        //the view bounds are the degrees of freedom of the lower rectangle, i.e. it will grow upwards
        mBottom = getMeasuredHeight();
        mTrainingBarHeight = getResources().getDimension(R.dimen.training_bar_height);
        // Top of the bar. For example, a measured height of 200 and a bar height of 40 put it at
        // 160.
        mTrainingBarStart = mBottom - mTrainingBarHeight;
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.color_training_bar_paint));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    /**
     * The rectangle spans the centre plus or minus mLengthX and runs from mLengthY above the bar
     * top down to the bottom. A circle of radius half the bar height plus mLengthY at each end
     * rounds it off. With a bar of 40, mLengthX 100 and mLengthY 0, this draws a 200 by 40 bar
     * with radius-20 ends.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //length_x and length_y defines how much the view is expanded to each side (or growed to each other if negative)
        //the visible part of this view is like two rectangles
        //the upper rectangle has rounded corners, this is the purpose of length_y
        //the lower rectangle is the one that "leans" against the TrainingButton, this is the purpose of length_x

        //upper rectangle
        canvas.drawRect(mCenterX - mLengthX, mTrainingBarStart - mLengthY, mCenterX + mLengthX, mBottom, mPaint);

        //bottom left (rounded corner)
        canvas.drawCircle(mCenterX - mLengthX, mBottom - mTrainingBarHeight / 2, mTrainingBarHeight / 2 + mLengthY, mPaint);

        //bottom right (rounded corner)
        canvas.drawCircle(mCenterX + mLengthX, mBottom - mTrainingBarHeight / 2, mTrainingBarHeight / 2 + mLengthY, mPaint);
    }

    /**
     * Expands the view to right and left.
     * Can be used to shrink the view if used with a negative parameter.
     * @param length
     *    how much to expand the view on each side; can be negative.
     */
    @SuppressWarnings("unused")
    public void setMLengthX(float length) {
        // No shown code calls this directly. The name matches the setter an ObjectAnimator looks
        // up for a property named "mLengthX". invalidate redraws with the new value.
        mLengthX = length;
        invalidate();
    }

    /**
     * Expands the view upwards until the screen bottom becomes the view top. Later, it starts growing to each other, can be positive or negative.
     * @param length
     *    how much to expand the view; can be negative.
     */
    @SuppressWarnings("unused")
    public void setMLengthY(float length) {
        // Same pattern as setMLengthX, for the property "mLengthY".
        mLengthY = length;
        invalidate();
    }

}
