package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

/**
 * Shows the walker's frame animation with two tints: a time-of-day filter on the view itself, and
 * an accent-colour filter on the paint used when the frame is drawn onto the screen.
 */
public class WalkingGuy extends ImageView implements LightableComponent {

    /**
     * Enumeration used to indicate which state the walking guy is, in order to
     * show the correct frames.
     */
    public enum WalkingGuyStatus {
        IDLE, WALKING, CELEBRATING, NOT_DEFINED
    };

    /**
     * Starts null, so the updateWalkingGuyStatus call in initialize does nothing; no animation
     * plays until a real status is set.
     */
    private WalkingGuyStatus mStatus = null;

    private PorterDuffColorFilter mDayFilter;

    private PorterDuffColorFilter mNightFilter;

    /**
     * Compared by reference against mNightFilter in onDraw, so it should hold one of the two
     * filter instances created below.
     */
    private volatile ColorFilter mActiveFilter;

    private PorterDuffColorFilter mColorFilter;

    private Paint mPaint;

    /**
     * 1 selects the man_* animations; any other value selects the woman_* ones.
     */
    private int mGender = 1;

    /**
     * Instantiates a new walking guy.
     *
     * @param context
     *            application context
     */
    public WalkingGuy(Context context) {
        super(context);
        initialize();
    }

    /**
     * Instantiates a new walking guy.
     *
     * @param context
     *            application context
     * @param attrs
     *            extra attributes
     */
    public WalkingGuy(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Initialize {@link WalkingGuy} parameters.
     */
    private void initialize() {
        mPaint = new Paint();
        setColorFiltertBasedOnTime();
        // Must run after mPaint is created, because it sets the paint's filter.
        setComponentIsLighted(true);
        updateWalkingGuyStatus(mStatus);
    }

    public void releaseResources() {
        mDayFilter = null;
        mNightFilter = null;
        mColorFilter = null;
        setColorFilter(null);
    }
    /**
     * Generate {@link PorterDuffColorFilter} based on time of day.
     */
    private void setColorFiltertBasedOnTime() {
        boolean isNightTime = DateTimeUtils.isNightTime();
        // SRC_ATOP recolours opaque pixels and keeps their alpha: dark grey by day, light grey at
        // night.
        mDayFilter = new PorterDuffColorFilter(Color.parseColor("#454545"),
                PorterDuff.Mode.SRC_ATOP);
        mNightFilter = new PorterDuffColorFilter(Color.parseColor("#E6E6E6"),
                PorterDuff.Mode.SRC_ATOP);
        mActiveFilter = isNightTime ? mNightFilter : mDayFilter;

        setColorFilter(mActiveFilter);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bitmap.createBitmap throws on a zero width or height, so nothing is drawn before layout.
        if (getWidth() != 0 && getHeight() != 0) {
            boolean isNightTime = DateTimeUtils.isNightTime();
            // At night the filter is set only when switching to it; by day it is set again on
            // every draw.
            if (isNightTime && mActiveFilter != mNightFilter) {
                setColorFilter(mNightFilter);
                mActiveFilter = mNightFilter;
            } else if (!isNightTime) {
                setColorFilter(mDayFilter);
                mActiveFilter = mDayFilter;
            }
            // Walking guy will always walk towards right when an image is put
            // live, so we need to flip the image according to languages which
            // use right-to-left as writing orientation
            if (MarketHelper.isRightToLeftLanguage()) {
                // Mirrors horizontally: x becomes width - x, so with width 100 a pixel at x=10
                // lands at x=90.
                canvas.scale(-1, 1);
                canvas.translate(-getWidth(), 0);
            }
            // The frame is drawn off-screen first so that the paint's MULTIPLY tint is applied on
            // top of the grey filter. A new ARGB_8888 bitmap is made for every frame and recycled
            // right after use.
            Bitmap auxBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas auxCanvas = new Canvas(auxBmp);
            super.onDraw(auxCanvas);
            canvas.drawBitmap(auxBmp, 0, 0, mPaint);
            auxBmp.recycle();
        }
    }

    @Override
    public void setComponentIsLighted(boolean lighted) {
        // Only the paint changes here, so the new tint appears on the next draw.
        mColorFilter = new PorterDuffColorFilter(lighted ? ThemeUtils.getAccentColor()
                : ThemeUtils.getDisabledAccentColor(), PorterDuff.Mode.MULTIPLY);
        mPaint.setColorFilter(mColorFilter);
    }

    /**
     * Updates the status of the walking guy animation, to indicate if walking
     * guy is not moving, walking towards the win (celebrating) or walking
     * around.
     * 
     * @param status
     *            Walking guy new status
     */
    public synchronized void updateWalkingGuyStatus(WalkingGuyStatus status) {
        // A null status, or the status already shown, is ignored, so the running animation is not
        // restarted.
        if (status != mStatus && status != null) {
            mStatus = status;
            int animResource;
            switch (status) {
            case WALKING:
                animResource = mGender == 1 ? R.anim.man_walk : R.anim.woman_walk;
                break;
            case CELEBRATING:
                animResource = mGender == 1 ? R.anim.man_celebrate : R.anim.woman_celebrate;
                break;
            case IDLE:
                animResource = mGender == 1 ? R.anim.man_idle : R.anim.woman_idle;
                break;
            default:
                animResource = mGender == 1 ? R.anim.man_idle : R.anim.woman_idle;
                break;
            }
            // The resource must be an animation-list; any other drawable makes the cast below
            // throw ClassCastException.
            setImageResource(animResource);
            ((AnimationDrawable) getDrawable()).start();
        }
    }

    /**
     * Sets the gender.
     * 
     * @param gender
     *            Gender Id
     */
    public synchronized void setGender(int gender) {
        mGender = gender;
        // NOT_DEFINED forces a reload with the new gender and falls to the idle frames. Clearing
        // the status first lets the reload happen even when it is already NOT_DEFINED.
        mStatus = null;
        updateWalkingGuyStatus(WalkingGuyStatus.NOT_DEFINED);
    }

}
