package com.velnenor.androidapp.walkmate.view.components;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.wearable.R;
import android.support.wearable.view.SimpleAnimatorListener;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.TimeUnit;

/**
 * View displaying how many pages the current adapter has and which on is currently selected. This is
 * most often used together with a <code>ViewPager</code> for depicting it to the user. The indicator
 * appearance can be changed in the view style and by changing XML attributes.
 *
 * <h1>XML Attributes</h1>
 *
 * <ul>
 * <li><code>dot_spacing</code>: Spacing between dots measured from the center of them</li>
 * <li><code>dot_radius</code>: The radius used for drawing the normal dots</li>
 * <li><code>dot_radius_selected</code>: The radius used for drawing the selected dot</li>
 * <li><code>dot_color</code>: The color used when drawing all normal dots</li>
 * <li><code>dot_color_selected</code>: The color used when drawing the selected dot</li>
 * <li><code>dot_fade_when_idle</code>: Set to true to enabled the view to fade out when there is no
 * activity. Fading in and out is controlled by attributes <code>dot_fade_in</code> and
 * <code>dot_fade_out</code>. Default is false</li>
 * <li><code>dot_fade_out</code>: The amount of time it takes to fade out in milliseconds. When fading
 * in/out is due to inactivity then fade out will start after the amount of time specified by attribute:
 * <code>dot_fade_out_delay</code></li>
 * <li><code>dot_fade_in</code>: The amount of time it takes to fade in in milliseconds</li>
 * <li><code>dot_fade_out_delay</code>: The amount of time it takes to wait before fading out when
 * the view is idle</li>
 * <li><code>dot_shadow_radius</code>: The radius used for drawing the dot shadow</li>
 * <li><code>dot_shadow_dx</code>: Shadow offset in the horizontal direction</li>
 * <li><code>dot_shadow_dy</code>: Shadow offset in the vertical direction</li>
 * <li><code>dot_shadow_color</code>: The color of the shadow</li>
 * </ul>
 *
 */
public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
    private PagerAdapter mAdapter;
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private DataSetObserver mAdapterChangeListener;
    /**
     * Registered on the pager's adapter by setPager and unregistered when the pager is replaced.
     * On a change it flashes the dots if fading is on, forwards the change, and requests a new
     * layout.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mAdapter != null && mDotFadeWhenIdle) {
                fadeInOut();
            }

            if (mAdapter != null) {
                mPageNumber = mAdapter.getCount();
            }

            // Forwards the change to the external adapter change listener
            onDataSetChanged();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Do nothing
        }
    };

    /**
     * Delay before the first fade out when fading is on at construction. Later idle fade outs use
     * mDotFadeOutDelay instead.
     */
    private static final long FADE_OUT_DELAY = TimeUnit.SECONDS.toMillis(2);

    private int mDotSpacing;
    private float mDotRadius;
    private float mDotRadiusSelected;
    private int mDotColor;
    private int mDotColorSelected;
    private boolean mDotFadeWhenIdle;
    private int mDotFadeOutDuration;
    private int mDotFadeInDuration;
    private int mDotFadeOutDelay;

    private final Paint mDotPaint;
    private final Paint mDotPaintSelected;
    private final Paint mDotPaintShadow;
    private final Paint mDotPaintShadowSelected;

    private float mDotShadowRadius;
    private float mDotShadowDx;
    private float mDotShadowDy;
    private int mDotShadowColor;

    /** Current scroll state of the view pager */
    private int mCurrentState;

    /** Number of pages in the view pager */
    private int mPageNumber;

    /** Current page, used for scrolling the indicator */
    private int mCurrentPage;

    /** If the view is visible. Only used if fading in and out is enabled */
    private boolean mVisible;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index from the wearable library's DotsPageIndicator styleable,
        // with this app's style as the default. The indices must keep matching that styleable's
        // order.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DotsPageIndicator,
                0, com.velnenor.androidapp.walkmate.R.style.DotsPageIndicatorStyle);

        mDotSpacing = ta.getDimensionPixelOffset(0, 0);

        mDotRadius = ta.getDimension(1, 0);
        mDotRadiusSelected = ta.getDimension(2, 0);

        mDotColor = ta.getColor(3, 0);
        mDotColorSelected = ta.getColor(4, 0);

        mDotFadeOutDelay = ta.getInt(6, 0);
        mDotFadeOutDuration = ta.getInt(7, 0);
        mDotFadeInDuration = ta.getInt(8, 0);
        mDotFadeWhenIdle = ta.getBoolean(5, false);

        mDotShadowDx = ta.getDimension(11, 0);
        mDotShadowDy = ta.getDimension(12, 0);
        mDotShadowRadius = ta.getDimension(10, 0);
        mDotShadowColor = ta.getColor(9, 0);

        ta.recycle();

        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(mDotColor);
        mDotPaint.setStyle(Paint.Style.FILL);

        mDotPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaintSelected.setColor(mDotColorSelected);
        mDotPaintSelected.setStyle(Paint.Style.FILL);

        mDotPaintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaintShadowSelected = new Paint(Paint.ANTI_ALIAS_FLAG);

        mCurrentState = ViewPager.SCROLL_STATE_IDLE;

        // The layout preview has no pager, so it shows five dots with the third selected and no
        // fading.
        if (isInEditMode()) {
            mPageNumber = 5;
            mCurrentPage = 2;
            mDotFadeWhenIdle = false;
        }

        // The view starts at alpha 1 and fades out after FADE_OUT_DELAY (2 s). mVisible is cleared
        // at once so the next drag fades the dots back in.
        if (mDotFadeWhenIdle) {
            // Set the default state to invisible
            mVisible = false;
            animate().alpha(0f).setStartDelay(FADE_OUT_DELAY).setDuration(mDotFadeOutDuration).start();
        } else {
            // Cancels any pending animation and keeps the dots fully visible.
            animate().cancel();
            setAlpha(1f);
        }

        updateShadows();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mDotFadeWhenIdle) {
            // While dragging, any offset from a page boundary fades the dots in. Landing exactly
            // on a page (offset 0) fades them out with no delay.
            if (mCurrentState == ViewPager.SCROLL_STATE_DRAGGING) {
                if (positionOffset != 0) {
                    if (!mVisible) {
                        fadeIn();
                    }
                } else if (mVisible){
                    fadeOut(0);
                }
            }
        }

        // Events are forwarded whether or not fading is on.
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Redraws only when the selected page actually changes.
        if (position != mCurrentPage) {
            pageChanged(position);
            mCurrentPage = position;
        }

        if (mPageChangeListener != null) {
            mPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only a real change of state is acted on, but a repeated state is still forwarded.
        if (mCurrentState != state) {
            mCurrentState = state;
            if (mDotFadeWhenIdle) {
                // On reaching idle, visible dots fade out after the configured delay. Hidden dots
                // are flashed in and then out so the change still shows.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (mVisible) {
                        fadeOut(mDotFadeOutDelay);
                    } else {
                        fadeInOut();
                    }
                }
            }
        }

        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Forwards to the listener set with setOnAdapterChangeListener. Nothing happens when none is
     * set.
     */
    public void onDataSetChanged() {
        if (mAdapterChangeListener != null) {
            mAdapterChangeListener.onChanged();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth;
        // Unless the width is exact, it is the padding plus one spacing slot per page. For
        // example, 5 pages at 12 px spacing with 4 px padding on each side give 68 px.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            measuredWidth = getPaddingLeft() + mPageNumber * mDotSpacing + getPaddingRight();
        }

        final int measuredHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // The height fits the larger dot plus its shadow, rounded up, plus the vertical shadow
            // offset. For example, radii 4 and 6 with shadow 2 give 16, and dy 1 makes it 17
            // before padding.
            float maxRadius = Math.max(mDotRadius + mDotShadowRadius, mDotRadiusSelected + mDotShadowRadius);
            int contentHeight = (int) Math.ceil(maxRadius * 2);
            contentHeight = (int) (contentHeight + mDotShadowDy);
            measuredHeight = getPaddingTop() + contentHeight + getPaddingBottom();
        }

        // resolveSizeAndState caps the wanted size at an AT_MOST limit and flags the state when it
        // does not fit.
        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, 0),
                resolveSizeAndState(measuredHeight, heightMeasureSpec, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Zero or one page draws nothing.
        if (mPageNumber > 1) {
            // Each dot is centered in its own spacing slot, so the first center is half a spacing
            // in from the left padding.
            float xOffset = getPaddingLeft() + (mDotSpacing / 2f);
            float yOffset = getHeight() / 2f;

            // restore undoes the per-dot translations so later drawing is not shifted.
            canvas.save();
            canvas.translate(xOffset, yOffset);

            for (int i = 0; i < mPageNumber; i++) {
                if (i == mCurrentPage) {
                    // The shadow is drawn first, offset by dx/dy and wider by the shadow radius,
                    // so the dot covers its inner part.
                    canvas.drawCircle(mDotShadowDx, mDotShadowDy,
                            mDotRadiusSelected + mDotShadowRadius, mDotPaintShadowSelected);
                    canvas.drawCircle(0, 0, mDotRadiusSelected, mDotPaintSelected);
                } else {
                    canvas.drawCircle(mDotShadowDx, mDotShadowDy,
                            mDotRadius + mDotShadowRadius, mDotPaintShadow);
                    canvas.drawCircle(0, 0, mDotRadius, mDotPaint);
                }

                canvas.translate(mDotSpacing, 0);
            }

            canvas.restore();
        }
    }

    private void updateShadows() {
        updateDotPaint(mDotPaint, mDotPaintShadow, mDotRadius, mDotShadowRadius, mDotColor, mDotShadowColor);
        updateDotPaint(mDotPaintSelected, mDotPaintShadowSelected, mDotRadiusSelected, mDotShadowRadius, mDotColorSelected, mDotShadowColor);
    }

    private void updateDotPaint(Paint dotPaint, Paint dotShadowPaint, float dotRadius, float dotShadowRadius, int dotColor, int dotShadowColor) {
        // The sum must be above zero, since RadialGradient rejects a radius of zero or less. The
        // shadow color stays solid out to the dot radius and then fades to transparent. For
        // example, dot 4 with shadow 2 gives stops at 0, 0.67 and 1.
        float shadowRadius = dotRadius + dotShadowRadius;
        RadialGradient gradient = new RadialGradient(0, 0,
                shadowRadius,
                new int[] { dotShadowColor, dotShadowColor, 0x0 },
                new float[] { 0, dotRadius / shadowRadius, 1 },
                Shader.TileMode.CLAMP);
        dotShadowPaint.setShader(gradient);

        dotPaint.setColor(dotColor);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    private void pageChanged(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    private void fadeIn() {
        mVisible = true;
        // Cancelling first stops a pending fade out from overriding this fade in.
        animate().cancel();
        animate().alpha(1f).setStartDelay(0).
                setDuration(mDotFadeInDuration).start();
    }

    private void fadeOut(long startDelay) {
        mVisible = false;
        animate().cancel();
        animate().alpha(0f).setStartDelay(startDelay).
                setDuration(mDotFadeOutDuration).start();
    }

    private void fadeInOut() {
        // mVisible is true only while the fade in runs. The completion listener clears it, starts
        // the delayed fade out, and removes itself so later animations do not repeat it.
        mVisible = true;
        animate().cancel();
        animate().alpha(1f).setStartDelay(0).
                setDuration(mDotFadeInDuration).setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationComplete(Animator animation) {
                        mVisible = false;
                        animate().alpha(0f).setListener(null).
                                setStartDelay(mDotFadeOutDelay).
                                setDuration(mDotFadeOutDuration).start();
                    }
                }).start();
    }

    /**
     * Binds the indicator to a ViewPager.
     *
     * @param viewPager ViewPager to attach the indicator to
     */
    public void setPager(ViewPager viewPager) {
        // Rebinding the same pager does nothing. The old pager's listener and adapter observer are
        // removed first so its events stop arriving here.
        if (mPager != viewPager) {
            if (mPager != null) {
                mPager.removeOnPageChangeListener(this);
                if (mPager.getAdapter() != null) {
                    mPager.getAdapter().unregisterDataSetObserver(mDataSetObserver);
                }
                mPager = null;
            }

            mPager = viewPager;

            if (mPager != null) {
                mPager.addOnPageChangeListener(this);
                mAdapter = mPager.getAdapter();
                if (mAdapter != null) {
                    mAdapter.registerDataSetObserver(mDataSetObserver);
                    // The page count is taken from the adapter when the pager is bound.
                    mPageNumber = mAdapter.getCount();
                }

                mCurrentPage = mPager.getCurrentItem();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener Listener which should receive forwarded events
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one listener is kept. A new one replaces the old one, and null stops forwarding.
        mPageChangeListener = listener;
    }

    /**
     * Set a pager adapter change listener which will be called when the dataset changes.
     *
     * @param listener Listener which should get change events
     */
    public void setOnAdapterChangeListener(DataSetObserver listener) {
        mAdapterChangeListener = listener;
    }

    /**
     * Get the distance between two dots. This is measured from the center of them.
     *
     * @return Distance between the center of the dots
     */
    public float getDotSpacing() {
        return mDotSpacing;
    }

    /**
     * Sets the distance between the normal dots.
     *
     * @param spacing Dot spacing
     */
    public void setDotSpacing(int spacing) {
        if (mDotSpacing != spacing) {
            mDotSpacing = spacing;
            requestLayout();
        }
    }

    /**
     * Get the dot radius of the normal dots.
     *
     * @return Radius used when drawing the normal dots
     */
    public float getDotRadius() {
        return mDotRadius;
    }

    /**
     * Change the dot radius of the normal dots.
     *
     * @param radius New dot radius
     */
    public void setDotRadius(int radius) {
        // The shadow gradient depends on the radius, so it is rebuilt.
        if (mDotRadius != radius) {
            mDotRadius = radius;
            updateShadows();
            invalidate();
        }
    }

    /**
     * Get the dot radius of the selected dot.
     *
     * @return Radius used when drawing the selected dot
     */
    public float getDotRadiusSelected() {
        return mDotRadiusSelected;
    }

    /**
     * Change the dot radius of the selected dot.
     *
     * @param radius New selected dot radius
     */
    public void setDotRadiusSelected(int radius) {
        if (mDotRadiusSelected != radius) {
            mDotRadiusSelected = radius;
            updateShadows();
            invalidate();
        }
    }

    /**
     * Get the dot center color
     *
     * @return Current dot color
     */
    public int getDotColor() {
        return mDotColor;
    }

    /**
     * Change the dot color of all normal dots.
     *
     * @param color New dot color
     */
    public void setDotColor(int color) {
        if (mDotColor != color) {
            mDotColor = color;
            mDotPaint.setColor(color);
            invalidate();
        }
    }

    /**
     * Get the selected dot colour
     *
     * @return Current selected dot color
     */
    public int getDotColorSelected() {
        return mDotColorSelected;
    }

    /**
     * Change the dot center color of the selected dot.
     *
     * @param color New dot center color
     */
    public void setDotColorSelected(int color) {
        if (mDotColorSelected != color) {
            mDotColorSelected = color;
            mDotPaintSelected.setColor(color);
            invalidate();
        }
    }

    /**
     * Return true if this view enabled fading in and out when there is no activity
     * (listening to pager updates).
     *
     * @return True if fading in and out when idle is enabled
     */
    public boolean getDotFadeWhenIdle() {
        return mDotFadeWhenIdle;
    }

    /**
     * Enable or disable fading in and out when idle.
     *
     * @param fadeWhenIdle True to fade in/out when idle
     */
    public void setDotFadeWhenIdle(boolean fadeWhenIdle) {
        // Turning fading off fades the dots fully in. Turning it on changes nothing until the next
        // pager event.
        mDotFadeWhenIdle = fadeWhenIdle;
        if (!fadeWhenIdle) {
            // Fade in again
            fadeIn();
        }
    }

    /**
     * Get the time in milliseconds it takes for the view to fade out when idle.
     *
     * @return Time in milliseconds it takes to fade out
     */
    public int getDotFadeOutDuration() {
        return mDotFadeOutDuration;
    }

    /**
     * Set the time it take to fade out when idle.
     *
     * @param dotFadeOutDuration The time it takes to fade out
     */
    public void setDotFadeOutDuration(int dotFadeOutDuration, TimeUnit unit) {
        // Stored as int milliseconds, so 1 second becomes 1000.
        mDotFadeOutDuration = (int) TimeUnit.MILLISECONDS.convert(
                dotFadeOutDuration, unit);
    }

    /**
     * Get the time in milliseconds it takes for the view to fade in when idle.
     *
     * @return Time in milliseconds it takes to fade in
     */
    public int getDotFadeInDuration() {
        return mDotFadeInDuration;
    }

    /**
     * Set the time it take to fade in when idle.
     *
     * @param dotFadeInDuration The time it takes to fade in
     */
    public void setDotFadeInDuration(int dotFadeInDuration, TimeUnit unit) {
        mDotFadeInDuration = (int) TimeUnit.MILLISECONDS.convert(
                dotFadeInDuration, unit);
    }

    /**
     * Get the time in milliseconds it take for the view to fade out when idle after being
     * idle for this long.
     *
     * @return Time in milliseconds to delay fade out when idle
     */
    public int getDotFadeOutDelay() {
        return mDotFadeOutDelay;
    }

    /**
     * Sets the time in milliseconds to delay the fade out when idle after being idle
     * for this long.
     *
     * @param dotFadeOutDelay Time in milliseconds to delay the fade out when idle
     */
    public void setDotFadeOutDelay(int dotFadeOutDelay) {
        mDotFadeOutDelay = dotFadeOutDelay;
    }

    public float getDotShadowRadius() {
        return mDotShadowRadius;
    }

    /**
     * The shadow extent depends on this radius, so both gradients are rebuilt.
     */
    public void setDotShadowRadius(float dotShadowRadius) {
        if (mDotShadowRadius != dotShadowRadius) {
            mDotShadowRadius = dotShadowRadius;
            updateShadows();
            invalidate();
        }
    }

    public float getDotShadowDx() {
        return mDotShadowDx;
    }

    /**
     * Only moves where the shadow is drawn. The gradient is not rebuilt.
     */
    public void setDotShadowDx(float dotShadowDx) {
        mDotShadowDx = dotShadowDx;
        invalidate();
    }

    public float getDotShadowDy() {
        return mDotShadowDy;
    }

    public void setDotShadowDy(float dotShadowDy) {
        mDotShadowDy = dotShadowDy;
        invalidate();
    }

    public int getDotShadowColor() {
        return mDotShadowColor;
    }

    /**
     * Rebuilds both shadow gradients with the new color.
     */
    public void setDotShadowColor(int color) {
        mDotShadowColor = color;
        updateShadows();
        invalidate();
    }
}
