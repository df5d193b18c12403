/*
 * Draws a looping tutorial animation: a tall map scrolls upward inside a circular window while two
 * icons slide down it, each trailing a line from their shared start height. A background thread
 * started on attach wakes about every 16 ms, recomputes the position fields from elapsed time and
 * posts invalidations. onDraw paints map, lines and icons into an off-screen bitmap clipped to a
 * circle, then copies it onto the screen canvas with a ring around it. onMeasure creates that
 * bitmap and derives start positions and speeds from the drawable sizes, so nothing is drawn
 * before the first measure. The thread skips updates while mDrawing is set and stops once
 * mAttachedToWindow turns false.
 */
package com.velnenor.androidapp.walkmate.view.help.ghost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

/**
 * The Class HowToAnimationView manages the ghost training tutorial animation.
 */
class HowToAnimationView extends View implements Runnable {

    /**
     * Length of one cycle in ms: positions hold still for START_MOVING_TIME, move and clamp for
     * the next 8000 ms, then everything resets to the start values.
     */
    public static final int ANIMATION_END_TIME = 11000;
    public static final int START_MOVING_TIME = 3000;
    public static final int MINIMUM_WIDTH_IN_PIXELS = 70;
    public static final int MINIMUM_HEIGHT_IN_PIXELS = 70;
    /**
     * Target length of one loop; run subtracts the time the loop's work took and sleeps only for
     * the rest.
     */
    public static final int SLEEP_TIME = 16; // 16ms == 60fps

    /**
     * Colour used by mLinePaint for the two trailing lines.
     */
    private final int LINE_COLOR = Color.parseColor("#EDD662");

    private Drawable mMapDrawable;
    private Drawable mIconDrawable;
    private Drawable mGhostIconDrawable;
    /**
     * Most negative map offset, which keeps the map's bottom edge at the view's bottom: a 1000 px
     * map in a 600 px view gives -400.
     */
    private float mMapMinY;
    /**
     * Starting vertical offset of the map, 5% of its height above the view's top.
     */
    private float mMapStartY;
    /**
     * This speed and the two below are in pixels per millisecond, derived in onMeasure from the
     * map height.
     */
    private float mMapSpeedY;
    private float mIconSpeedY;
    private float mGhostSpeedY;
    /**
     * Current vertical translation applied to the map and to everything drawn on top of it.
     */
    private float mMapY;
    private float mIconX;
    private float mIconY;
    /**
     * Icon travel limits, in map coordinates, because icons are drawn after the canvas is shifted
     * by mMapY.
     */
    private float mIconsStartY;
    private float mIconsEndY;
    private float mGhostIconX;
    private float mGhostIconY;
    private int mGhostLineX;
    private int mLineX;
    private int mGhostLineYOffset;
    private int mLineYOffset;
    /**
     * Off-screen bitmap and the canvas drawing into it; that canvas keeps a circular clip for its
     * whole life.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Paint for the ring; its stroke width also shrinks the radius of the visible circle.
     */
    private Paint mPaint;
    private Paint mLinePaint;
    /**
     * Both flags are volatile because the animation thread reads them while the UI thread writes
     * them.
     */
    private volatile boolean mAttachedToWindow = false;
    private volatile boolean mDrawing = false;

    /**
     * Instantiates a new animation view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public HowToAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The drawables and paints are loaded here so that onMeasure and onDraw can rely on them
        // being present.
        init();
        UIUtils.sendGoogleAnalyticsScreenData("Tutorial Animation");
    }

    /**
     * Instantiates a new animation view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public HowToAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        UIUtils.sendGoogleAnalyticsScreenData("Tutorial Animation");
    }

    /**
     * Instantiates a new animation view.
     *
     * @param context
     *            the context
     */
    public HowToAnimationView(Context context) {
        super(context);
        init();
        UIUtils.sendGoogleAnalyticsScreenData("Tutorial Animation");
    }

    @Override
    protected void onAttachedToWindow() {
        // Set before the thread starts, so the loop condition in run holds on its first check;
        // every attach starts a new thread.
        mAttachedToWindow = true;
        final Thread animator = new Thread(this);
        animator.start();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttachedToWindow = false;
        // With the bitmap gone, onDraw draws nothing and the next onMeasure rebuilds the bitmap
        // and resets the start positions.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int wSpec = MeasureSpec.getMode(widthMeasureSpec);
        final int hSpec = MeasureSpec.getMode(heightMeasureSpec);

        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int width  = getSuggestedMinimumWidth();
        int height = getSuggestedMinimumHeight();

        // AT_MOST takes the smaller of the suggested minimum and the limit, for example 35 against
        // a limit of 500 gives 35; UNSPECIFIED and EXACTLY take the given size.
        switch (wSpec) {
            case MeasureSpec.AT_MOST:
                width = getSuggestedMinimumWidth() > wSize? wSize : getSuggestedMinimumWidth();
                break;

            case MeasureSpec.UNSPECIFIED:
                width = wSize;
                break;
            case MeasureSpec.EXACTLY:
                width = wSize;
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch Width");
        }

        switch (hSpec) {
            case MeasureSpec.AT_MOST:
                height = getSuggestedMinimumHeight() > hSize? hSize : getSuggestedMinimumHeight();
                break;
            case MeasureSpec.UNSPECIFIED:
                height = hSize;
                break;
            case MeasureSpec.EXACTLY:
                height = hSize;
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch Height");
        }

        setMeasuredDimension(width, height);

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // The bitmap and derived values are rebuilt only when there is no bitmap or its size no
        // longer matches, so a remeasure at the same size leaves the animation running
        // undisturbed.
        boolean changedSize = mBitmap == null;
        changedSize |= !changedSize && (mBitmap.getWidth() != width || mBitmap.getHeight() != height);

        if (changedSize) {

            // Subtracting the stroke width keeps the whole ring inside the view: with height 600
            // and stroke 10 the radius is 295, so the stroke spans 290 to 300 from the centre.
            final int visibleAreaRadius = (int) ((height - mPaint.getStrokeWidth()) / 2f);
            // The circle is centred on the map's horizontal middle in bitmap coordinates; onDraw
            // later shifts the bitmap so that this point meets the view's centre.
            final int mapCenterX = mMapDrawable.getIntrinsicWidth() / 2;
            final int screenCenterY = height / 2;
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);

            final Path circlePath = new Path();
            circlePath.moveTo(0, 0);
            circlePath.addCircle(mapCenterX, screenCenterY, visibleAreaRadius, Path.Direction.CW);
            circlePath.close();
            // Set at the canvas's base level, which onDraw's save and restore pairs never go
            // below, so every later draw into the bitmap stays inside this circle.
            mCanvas.clipPath(circlePath);

            // Worked example for a 1000 px map: start offset -50, map and icon speed 1050 / 5000 =
            // 0.21 px/ms, ghost speed 1050 / 6000 = 0.175 px/ms.
            mMapStartY = (mMapDrawable.getIntrinsicHeight() * -0.05f);
            mMapY = mMapStartY;
            mMapSpeedY = (mMapDrawable.getIntrinsicHeight() - mMapStartY) / 5000f;
            mMapMinY = (-mMapDrawable.getIntrinsicHeight()) + height;

            mIconSpeedY = (mMapDrawable.getIntrinsicHeight() - mMapStartY) / 5000f;
            mGhostSpeedY = (mMapDrawable.getIntrinsicHeight() - mMapStartY) / 6000f;

            mIconX = (int) (mMapDrawable.getIntrinsicWidth() * 0.5f);
            // The line sits at 47% of the icon's width, and the y offset puts both line ends at
            // the icon's vertical middle.
            mLineX = (int)(mIconX + (mIconDrawable.getIntrinsicWidth() * 0.47f));
            mLineYOffset = (int)(mIconDrawable.getIntrinsicHeight() * 0.5f);
            // For a 1000 px map the icons travel from 190 to 810, which takes about 2950 ms for
            // the icon and about 3540 ms for the ghost before clamping.
            mIconsStartY = (int) (mMapDrawable.getIntrinsicHeight() * 0.19f);
            mIconY = mIconsStartY;
            mIconsEndY = (int) (mMapDrawable.getIntrinsicHeight() * 0.81f);

            mGhostIconX = (int) (mMapDrawable.getIntrinsicWidth() * 0.44f);
            // The ghost's line runs through the horizontal and vertical centre of the ghost icon.
            mGhostLineX = (int)(mGhostIconX + (mGhostIconDrawable.getIntrinsicWidth() * 0.5f));
            mGhostLineYOffset = (int)(mGhostIconDrawable.getIntrinsicHeight() * 0.5f);

            // Both icons start at the same height, so their lines share a starting point and show
            // how far each one has fallen behind.
            mGhostIconY = mIconsStartY;
        }

    }

    /**
     * Loads the drawables and sets up the paints.
     */
    private void init() {

        mMapDrawable = getResources().getDrawable(R.drawable.ghost_howto_map);
        // Bounds sit at the origin, so each drawable is placed purely by translating the canvas
        // before drawing it.
        mMapDrawable.setBounds(0, 0, mMapDrawable.getIntrinsicWidth(), mMapDrawable.getIntrinsicHeight());

        mGhostIconDrawable = getResources().getDrawable(R.drawable.ghost_howto_ghosticon);
        mGhostIconDrawable.setBounds(0, 0, mGhostIconDrawable.getIntrinsicWidth(), mGhostIconDrawable.getIntrinsicHeight());

        mIconDrawable = getResources().getDrawable(R.drawable.ghost_howto_icon);
        mIconDrawable.setBounds(0, 0, mIconDrawable.getIntrinsicWidth(), mIconDrawable.getIntrinsicHeight());

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.primary_accent_color));
        mPaint.setStyle(Paint.Style.STROKE);
        final float borderThickness = 5 * getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(borderThickness);

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStyle(Paint.Style.STROKE);
        final float lineThickness = 3 * getResources().getDisplayMetrics().density;
        mLinePaint.setStrokeWidth(lineThickness);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Copy current bitmap to canvas
        mDrawing = true;
        // Nothing is drawn before the first measure or after detach, since the bitmap is null
        // then.
        if (mBitmap != null) {
            final int width = getWidth();
            final int height = getHeight();

            final int visibleAreaRadius = (int) ((height - mPaint.getStrokeWidth()) / 2f);
            final int mapCenterX = mMapDrawable.getIntrinsicWidth() / 2;
            final int screenCenterX = width / 2;
            final int screenCenterY = height / 2;

            mCanvas.save();
            // The outer translation moves the map, lines and icons together, while the icons' own
            // y values move them down the map.
            mCanvas.translate(0, mMapY);

            mMapDrawable.draw(mCanvas);

            // Each line runs from the shared start height to its icon's current height, so it
            // grows as the icon descends.
            mCanvas.drawLine(mLineX, mIconsStartY + mLineYOffset, mLineX, mIconY + mLineYOffset, mLinePaint);
            mCanvas.drawLine(mGhostLineX, mIconsStartY + mGhostLineYOffset, mGhostLineX, mGhostIconY + mGhostLineYOffset, mLinePaint);

            mCanvas.save();
            mCanvas.translate(mGhostIconX, mGhostIconY);
            mGhostIconDrawable.draw(mCanvas);
            mCanvas.restore();

            mCanvas.save();
            mCanvas.translate(mIconX, mIconY);
            mIconDrawable.draw(mCanvas);
            mCanvas.restore();

            // Returns the bitmap canvas to its base level, where only the circular clip remains,
            // ready for the next frame.
            mCanvas.restore();
            canvas.save();
            // Aligns the bitmap's circle centre with the view's centre: a 1080 px view and an 800
            // px map give a shift of 540 - 400 = 140.
            canvas.translate(screenCenterX - mapCenterX, 0);
            canvas.drawBitmap(mBitmap, 0, 0, null);

            // Drawn on the screen canvas, outside the bitmap's clip, with the same centre and
            // radius, so the ring frames the visible area.
            canvas.drawCircle(mapCenterX, screenCenterY, visibleAreaRadius, mPaint);
            canvas.restore();
        }
        mDrawing = false;

    }

    @Override
    public void run() {
        SystemClock.elapsedRealtime();
        // animTime adds up the time between loops, measured with the monotonic elapsed-realtime
        // clock.
        long lastLoop = SystemClock.elapsedRealtime();
        long animTime = 0;
        // Starts true so that the first loop posts a frame even though nothing moves for the first
        // 3000 ms.
        boolean requestInvalidate = true;
        while (mAttachedToWindow) {
            final long atStart = SystemClock.elapsedRealtime();
            long timeDiff = atStart - lastLoop;
            animTime += timeDiff;

            // A skipped update while onDraw runs costs nothing lasting, since positions are
            // computed from animTime rather than stepped.
            if (animTime > START_MOVING_TIME && !mDrawing) {

                // With a 1000 px map at animTime 4000: map -(1000 * 0.21) - 50 = -260, icon 210 +
                // 190 = 400, ghost 175 + 190 = 365.
                mMapY = -((animTime - START_MOVING_TIME) * mMapSpeedY) + mMapStartY;
                mIconY = ((animTime - START_MOVING_TIME) * mIconSpeedY) + mIconsStartY;
                mGhostIconY = ((animTime - START_MOVING_TIME) * mGhostSpeedY) + mIconsStartY;
                // Each value is clamped at its limit, so once the map and icons stop they hold
                // still until the reset.
                if (Float.compare(mMapY, mMapMinY) < 0) {
                    mMapY = mMapMinY;
                }
                if (Float.compare(mIconY, mIconsEndY) > 0) {
                    mIconY = mIconsEndY;
                }
                if (Float.compare(mGhostIconY, mIconsEndY) > 0) {
                    mGhostIconY = mIconsEndY;
                }
                requestInvalidate = true;
            }
            // Loop the animation back to the beginning after ANIMATION_END_TIME
            if (animTime > ANIMATION_END_TIME) {
                // The reset runs after the update in the same loop, so the frame posted below
                // already shows the start positions.
                mMapY = mMapStartY;
                animTime = 0;
                mIconY = mIconsStartY;
                mGhostIconY = mIconsStartY;
                requestInvalidate = true;
            }
            if (requestInvalidate) {
                // postInvalidate is used because this loop is not on the UI thread; onDraw then
                // runs later on the UI thread.
                postInvalidate();
                requestInvalidate = false;
            }

            // If the loop's work took 16 ms or longer, the wait drops to zero and the next loop
            // starts at once.
            timeDiff = SLEEP_TIME - (SystemClock.elapsedRealtime() - atStart);
            if (timeDiff < 0 ) {
                timeDiff = 0;
            }
            lastLoop = SystemClock.elapsedRealtime();
            try {
                   Thread.sleep(timeDiff);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // The pixel constant is divided by the density, so at density 2 this gives 70 / 2 = 35.
        return (int)  (MINIMUM_HEIGHT_IN_PIXELS / getResources().getDisplayMetrics().density);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return (int)  (MINIMUM_WIDTH_IN_PIXELS / getResources().getDisplayMetrics().density);
    }

}
