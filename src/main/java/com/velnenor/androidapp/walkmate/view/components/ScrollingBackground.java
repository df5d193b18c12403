/*
 * Draws an animated scenery strip in the background: a sky, stars at night or a sun by day, two
 * tiled layers scrolling left at different speeds, and a floor band. Layout sizes the view and
 * starts a loader thread that decodes and scales the layer images, then marks them ready on the UI
 * thread via post. Surface callbacks start and stop a loop thread that advances the offsets about
 * every 16 ms while animation is on. The loop composes a frame into an offscreen bitmap only when
 * a redraw is pending, then copies it to the surface through the accent color filter. Scene bitmap
 * creation and frame drawing both synchronize on the view instance, and the fields shared across
 * threads are volatile.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

/**
 * SurfaceView that renders a layered, horizontally scrolling scene on a background thread. The
 * layers are sky, stars or sun, mountains, city and floor. The scene is built in an offscreen
 * bitmap, then copied to the surface tinted with the theme accent.
 */
public class ScrollingBackground extends SurfaceView
        implements SurfaceHolder.Callback, LightableComponent {

    /**
     * Target frame period in milliseconds for the animation loop; 1000 / 16 gives about 62 frames
     * per second.
     */
    private static final long SLEEP_TIME = 16;

    /**
     * Per-tick scroll steps in pixels, used only until the first layout replaces them with
     * width-based values.
     */
    private static final float DEFAULT_MOUNTAINS_X_SPEED = 0.25f;
    private static final float DEFAULT_CITY_X_SPEED = 0.5f;
    /**
     * Multiplied by the display density in onMeasure; for example, density 2.0 gives 300 px.
     */
    private static final long DEFAULT_HEIGHT_IN_DP = 150;

    /**
     * The floor color is painted directly, while the city and mountain colors serve as multipliers
     * in LightingColorFilters applied to the layer images.
     */
    private static final int COLOR_FLOOR_DAY = Color.parseColor("#A8A8A8");
    private static final int COLOR_CITY_DAY = Color.parseColor("#858585");
    private static final int COLOR_MOUNTAINS_DAY = Color.parseColor("#BDBDBD");
    private static final int COLOR_SKY_DAY = Color.parseColor("#E6E6E6");

    private static final int COLOR_FLOOR_NIGHT = Color.parseColor("#B9B9B9");
    private static final int COLOR_CITY_NIGHT = Color.parseColor("#A5A5A5");
    private static final int COLOR_MOUNTAINS_NIGHT = Color.parseColor("#858585");
    private static final int COLOR_SKY_NIGHT = Color.parseColor("#707070");

    private static final int COLOR_SUN = Color.parseColor("#FFFFFF");

    /**
     * Multiplies the finished scene by the accent color when it is copied to the surface; the
     * disabled variant applies while the component is not lighted.
     */
    private PorterDuffColorFilter mAccentFilter;
    private PorterDuffColorFilter mDisabledAccentFilter;
    /**
     * A LightingColorFilter with add 0 scales each channel of the layer image by the matching
     * channel of the given color divided by 255.
     */
    private LightingColorFilter mCityFilterDay;
    private LightingColorFilter mMountainFilterDay;

    private LightingColorFilter mCityFilterNight;
    private LightingColorFilter mMountainFilterNight;

    /**
     * Scaled layer images written by the loader thread; the loop uses them only after
     * mBitmapLoaded is true.
     */
    private Bitmap mMountainsImg;
    private Bitmap mCityImg;
    private Bitmap mNightSkyImg;
    private Bitmap mSceneBmp;

    /**
     * Volatile because it is created on the loader thread and drawn on by the animation thread.
     */
    private volatile Canvas mSceneCanvas;
    private Paint mPaint;

    private Thread mAnimationThread;
    private Thread mLoadBitmapsThread;

    private SurfaceHolder mSurfaceHolder;

    private int mWidth = Integer.MAX_VALUE;
    private int mHeight = Integer.MAX_VALUE;
    private float mSunRadius;

    /**
     * Gates both scrolling and drawing; set to true only on the UI thread after all three layer
     * images are decoded.
     */
    private volatile boolean mBitmapLoaded = false;
    private volatile boolean isEnabled = true;

    /**
     * mShouldAnimate controls whether offsets move, mShouldRedraw marks a pending frame and is
     * cleared once one is posted, and mIsPaused ends the loop.
     */
    private volatile boolean mShouldAnimate = false;
    private volatile boolean mShouldRedraw = false;
    private volatile boolean mIsPaused = false;

    /**
     * Horizontal offsets in pixels; the loop only decreases them and wraps them with a modulo, so
     * they stay within one tile width below zero.
     */
    private volatile float mMountainsX = 0;
    private volatile float mMountainsXSpeed = DEFAULT_MOUNTAINS_X_SPEED;

    private volatile boolean mIsNightTime = false;

    private volatile float mCityX = 0;
    private volatile float mCityXSpeed = DEFAULT_CITY_X_SPEED;
    /**
     * Read once at construction; when true, the composed scene is mirrored as it is copied to the
     * surface.
     */
    private final boolean mIsRTL;

    public ScrollingBackground(Context context) {
        super(context);
        mIsRTL = MarketHelper.isRightToLeftLanguage();
        init();
    }

    public ScrollingBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsRTL = MarketHelper.isRightToLeftLanguage();
        init();
    }

    /**
     * Builds the paint and filters from the current theme colors and clock, then registers this
     * view for surface callbacks. Both constructors call it, and so does onAttachedToWindow after
     * releaseResources has nulled the paint.
     */
    private void init() {
        setDrawingCacheEnabled(false);
        mIsNightTime = DateTimeUtils.isNightTime();

        int accentColor = ThemeUtils.getAccentColor();
        int disabledAccentColor = ThemeUtils.getDisabledAccentColor();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mAccentFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        mDisabledAccentFilter = new PorterDuffColorFilter(disabledAccentColor, PorterDuff.Mode.MULTIPLY);
        mCityFilterDay = new LightingColorFilter(COLOR_CITY_DAY, 0);
        mCityFilterNight = new LightingColorFilter(COLOR_CITY_NIGHT, 0);

        mMountainFilterDay = new LightingColorFilter(COLOR_MOUNTAINS_DAY, 0);
        mMountainFilterNight = new LightingColorFilter(COLOR_MOUNTAINS_NIGHT, 0);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        mWidth = w;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Example: with AT_MOST, h = 200 and density 2.0, the default is 300 px, so the height is
        // capped to 200; UNSPECIFIED would give 300.
        switch (hMode) {
            case MeasureSpec.AT_MOST:
                mHeight = (int) (displayMetrics.density * DEFAULT_HEIGHT_IN_DP);
                if (h < mHeight) {
                    mHeight = h;
                }
                break;
            case MeasureSpec.EXACTLY:
                mHeight = h;
                break;
            case MeasureSpec.UNSPECIFIED:
                mHeight = (int) (DEFAULT_HEIGHT_IN_DP * displayMetrics.density);
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid Switch Mode");
                break;
        }
        // The surface buffer is fixed to the measured size, so the scene bitmap and the surface
        // match pixel for pixel.
        mSurfaceHolder.setFixedSize(mWidth, mHeight);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layers are rebuilt only when the bounds change. The speeds scale with width: at 1080 px
        // the city moves 1.08 px per tick and the mountains 0.54, so the mountains move at half
        // speed for a parallax effect.
        if (changed) {
            super.onLayout(changed, l, t, r, b);
            int viewWidth = r - l;
            mCityXSpeed = viewWidth / 1000f;
            mMountainsXSpeed = mCityXSpeed / 2f;
            loadBitmaps(viewWidth, b - t);
        }
    }

    private ColorFilter getAccentColorFilter() {
        return isEnabled ? mAccentFilter : mDisabledAccentFilter;
    }

    /**
     * Saves state for the current view.
     *
     * @return The current save state of this view.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the scroll offsets and speeds are saved; the bitmaps, filters and night flag are
        // rebuilt rather than restored.
        Parcelable superState = super.onSaveInstanceState();
        ViewState viewState = new ViewState(superState);

        viewState.mCityX = mCityX;
        viewState.mCityXSpeed = mCityXSpeed;
        viewState.mMountainsX = mMountainsX;
        viewState.mMountainsXSpeed = mMountainsXSpeed;

        return viewState;
    }

    /**
     * Handles the restore of a saved state.
     *
     * @param state The saved state.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof ViewState)) {
            // fallback to super implementation
            super.onRestoreInstanceState(state);
        } else {
            ViewState viewState = (ViewState) state;
            // The animation loop picks these values up on its next tick.
            mMountainsX = viewState.mMountainsX;
            mMountainsXSpeed = viewState.mMountainsXSpeed;
            mCityX = viewState.mCityX;
            mCityXSpeed = viewState.mCityXSpeed;
            super.onRestoreInstanceState(viewState.getSuperState());
        }
    }

    /**
     * Creates and starts animation thread.
     */
    private void startAnimationThread() {
        // The flag is cleared before any thread is created so a new loop does not exit at once; a
        // thread that is still referenced is kept.
        mIsPaused = false;
        if (mAnimationThread == null) {
            mAnimationThread = new Thread(mAnimateRunnable);
            mAnimationThread.start();
        }
    }

    /**
     * Stops animation thread.
     */
    private void stopAnimationThread() {
        // The flag makes the loop end after its current pass, and the interrupt cuts its sleep
        // short. Nulling the reference lets startAnimationThread create a fresh thread later.
        mIsPaused = true;
        if (mAnimationThread != null) {
            mAnimationThread.interrupt();
            mAnimationThread = null;
        }
    }

    /**
     * Paints one frame into mSceneBmp from back to front. The animation loop calls it while
     * holding the view's lock. It ends by leaving the accent filter on mPaint, which the loop then
     * uses to copy the scene to the surface.
     */
    private void doDraw() {
        if (willNotDraw() || !mBitmapLoaded) {
            return;
        }
        // Clears the accent filter left from the previous frame's copy so the stars and the sun
        // are drawn untinted.
        mPaint.setColorFilter(null);
        mSceneCanvas.drawColor(mIsNightTime ? COLOR_SKY_NIGHT : COLOR_SKY_DAY);
        if (mBitmapLoaded) {
            if (mIsNightTime) {
                // Draws width / tileWidth + 2 tiles; for example, a 1080 px view with 400 px tiles
                // gets 4 tiles, covering 1600 px.
                for (int i = 0; i < (getWidth() / mNightSkyImg.getWidth()) + 2; i++) {
                    mSceneCanvas.drawBitmap(mNightSkyImg, mNightSkyImg.getWidth() * i, 0, mPaint);
                }
            } else {
                mPaint.setColor(COLOR_SUN);
                // The sun sits four radii in from the right edge and two radii down; at 1080 px
                // wide the radius is 54, so the center is at (864, 108).
                mSceneCanvas.drawCircle(getWidth() - 4 * mSunRadius, 2 * mSunRadius, mSunRadius,
                        mPaint);
            }

            mPaint.setColorFilter(mIsNightTime ? mMountainFilterNight : mMountainFilterDay);
            int saveCount = mSceneCanvas.save();
            // The offset lies between minus one tile width and zero, so the spare tile fills the
            // right edge. For example, at offset -350 with 400 px tiles, four tiles span -350 to
            // 1250.
            mSceneCanvas.translate(mMountainsX, 0);
            for (int i = 0; i < (getWidth() / mMountainsImg.getWidth()) + 2; i++) {
                mSceneCanvas.drawBitmap(mMountainsImg, mMountainsImg.getWidth() * i, 0, mPaint);
            }
            // Restores the canvas so the city's translation does not add to the mountains'
            // translation.
            mSceneCanvas.restoreToCount(saveCount);

            mPaint.setColorFilter(mIsNightTime ? mCityFilterNight : mCityFilterDay);
            saveCount = mSceneCanvas.save();
            mSceneCanvas.translate(mCityX, 0);
            for (int i = 0; i < (getWidth() / mCityImg.getWidth()) + 2; i++) {
                mSceneCanvas.drawBitmap(mCityImg, mCityImg.getWidth() * i, 0, mPaint);
            }
            mSceneCanvas.restoreToCount(saveCount);

            mPaint.setColorFilter(null);
            mPaint.setColor(mIsNightTime ? COLOR_FLOOR_NIGHT : COLOR_FLOOR_DAY);
            int cityFloorHeight = mCityImg.getHeight();
            // Compound assignment truncates back to int; a 170 px city gives 170 - 17.0 = 153, so
            // the floor overlaps the bottom tenth of the city.
            cityFloorHeight -= 0.1f * cityFloorHeight;
            mSceneCanvas.drawRect(0, cityFloorHeight, getWidth(), getHeight(), mPaint);
        }

        mPaint.setColorFilter(getAccentColorFilter());
    }

    /**
     * Loop body of the animation thread; the three fields below are used only by this thread.
     */
    private Runnable mAnimateRunnable = new Runnable() {
        private long mIterationTime;
        private long mTimeAtStart;
        private int mFramesLost = 0;

        @Override
        public void run() {
            while (!mIsPaused) {
                mTimeAtStart = SystemClock.uptimeMillis();

                // Runs once, plus once for each frame lost in the previous iteration, so scrolling
                // keeps pace after a slow tick. For example, mFramesLost = 2 runs the body three
                // times. When not animating, the counter is zeroed so the loop stops after one
                // pass.
                do {
                    if (mShouldAnimate && mBitmapLoaded) {
                        mCityX -= mCityXSpeed;
                        mMountainsX -= mMountainsXSpeed;
                        // Wraps each offset once it passes a full tile; for example, -400.5 % 400
                        // gives -0.5, and the jump is invisible because the tiles repeat.
                        mMountainsX %= mMountainsImg.getWidth();
                        mCityX %= mCityImg.getWidth();
                        mShouldRedraw = true;
                    } else {
                        mFramesLost = 0;
                    }
                } while (mFramesLost-- > 0);
                // The post-decrement leaves -1 after the last check, so the counter is reset here.
                mFramesLost = 0;

                // This lock is shared with the loader thread, which replaces mSceneBmp and
                // mSceneCanvas.
                synchronized (ScrollingBackground.this) {
                    if (mShouldRedraw && mBitmapLoaded) {
                        // lockCanvas returns null when no surface is available; the frame is then
                        // skipped and mShouldRedraw stays set, so the next tick tries again.
                        Canvas canvas = mSurfaceHolder.lockCanvas();
                        if (canvas != null) {
                            doDraw();
                            if (mIsRTL) {
                                //flip horizontally for RTL language
                                canvas.save();
                                // Mirrors around the vertical center line so the scene scrolls the
                                // other way.
                                canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
                                canvas.drawBitmap(mSceneBmp, 0, 0, mPaint);
                                canvas.restore();
                            } else {
                                canvas.drawBitmap(mSceneBmp, 0, 0, mPaint);
                            }
                            mShouldRedraw = false;
                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
                // Sleeps for the rest of the 16 ms period. If the work took 20 ms, the result is
                // -4, so one frame is counted as lost and the loop sleeps 5 ms instead.
                mIterationTime = SLEEP_TIME - (SystemClock.uptimeMillis() - mTimeAtStart);
                if (mIterationTime <= 0) {
                    mFramesLost++;
                    mIterationTime = 5;
                }
                try {
                    Thread.sleep(mIterationTime);
                } catch (InterruptedException e) {
                    // interrupted when the animation is stopped; the loop condition handles it
                }
            }
        }
    };

    /**
     * Only starts or stops the offset movement; the loop keeps running and still redraws when
     * asked.
     */
    public void setShouldAnimate(boolean shouldAnimate) {
        this.mShouldAnimate = shouldAnimate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: what releaseResources dropped is made and loaded anew.
        // A view never laid out loads its bitmaps in its first layout.
        if (mPaint == null) {
            init();
            if (getWidth() > 0) {
                loadBitmaps(getWidth(), getHeight());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This makes doDraw return early until a surface is created again.
        setWillNotDraw(true);
        releaseResources();
    }

    private void releaseResources() {
        // The loop checks this flag before moving or drawing, so it is cleared before the bitmaps
        // are recycled.
        mBitmapLoaded = false;
        if (mLoadBitmapsThread != null) {
            mLoadBitmapsThread.interrupt();
            mLoadBitmapsThread = null;
        }

        recycleBitmaps(mMountainsImg, mCityImg, mNightSkyImg, mSceneBmp);

        mCityFilterDay = null;
        mCityFilterNight = null;
        mDisabledAccentFilter = null;
        mMountainFilterDay = null;
        mMountainFilterNight = null;
        // A null paint is the marker onAttachedToWindow checks before rebuilding.
        mPaint = null;

        mSceneCanvas = null;
    }

    /**
     * A null array, an empty array and null entries are all skipped.
     */
    private void recycleBitmaps(Bitmap... bitmaps) {
        if (bitmaps != null && bitmaps.length != 0) {
            for (Bitmap bmp : bitmaps) {
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }

    /**
     * Starts a thread that builds the scene bitmap and decodes the three layer drawables, each
     * scaled to 85% of the height with its aspect ratio kept. Any earlier loader is interrupted
     * and dropped, and readiness is published on the UI thread.
     */
    private void loadBitmaps(final int width, final int height) {

        if (mLoadBitmapsThread != null) {
            mLoadBitmapsThread.interrupt();
            mLoadBitmapsThread = null;
            mBitmapLoaded = false;
        }
        mLoadBitmapsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The scene bitmap is swapped under the view's lock so the loop never draws into
                // one while it is being recycled.
                synchronized (ScrollingBackground.this) {
                    // Recycle the old scene bitmap before creating a new one.
                    recycleBitmaps(mSceneBmp);
                    mSceneBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mSceneCanvas = new Canvas(mSceneBmp);
                }
                // For example, a 300 px view gives layers 255 px tall.
                int viewHeight = (int) (height * 0.85f);
                BitmapFactory.Options options = new BitmapFactory.Options();

                // A bounds-only decode reports the image width without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.classic_animation_montains,
                        options);
                int mountainsWidth = options.outWidth;
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                mMountainsImg = BitmapFactory.decodeResource(getResources(),
                        R.drawable.classic_animation_montains, options);
                // For example, a decoded height of 510 with viewHeight 255 gives scale 2.0, so a
                // 1600 px width becomes 800.
                float scale = ((float) mMountainsImg.getHeight()) / viewHeight;
                mMountainsImg = Bitmap.createScaledBitmap(mMountainsImg, (int) (mountainsWidth
                        / scale), viewHeight, true);

                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.classic_animation_city,
                        options);
                int cityWidth = options.outWidth;
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                mCityImg = BitmapFactory.decodeResource(getResources(),
                        R.drawable.classic_animation_city, options);
                scale = ((float) mCityImg.getHeight()) / viewHeight;
                mCityImg = Bitmap.createScaledBitmap(mCityImg, (int) (cityWidth / scale),
                        viewHeight, true);

                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.classic_animation_stars,
                        options);
                int starSkyWidth = options.outWidth;
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                mNightSkyImg = BitmapFactory.decodeResource(getResources(),
                        R.drawable.classic_animation_stars, options);
                scale = ((float) mNightSkyImg.getHeight()) / viewHeight;
                mNightSkyImg = Bitmap.createScaledBitmap(mNightSkyImg,
                        (int) (starSkyWidth / scale), viewHeight, true);
                // The sun radius is 5% of the width; doDraw also places the sun using this value.
                mSunRadius = (width) * 0.05f;
                // Runs on the UI thread: it re-enables drawing, which a detach or a surface
                // destroy may have disabled, and requests the first frame with the new images.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setWillNotDraw(false);
                        mShouldRedraw = true;
                        mBitmapLoaded = true;
                    }
                });
            }
        });
        mLoadBitmapsThread.start();
    }

    public void setNightTime(boolean nightTime) {
        // Requests a redraw only when the value actually changes.
        if (mIsNightTime != nightTime) {
            mIsNightTime = nightTime;
            mShouldRedraw = true;
        }
    }

    @Override
    public void setComponentIsLighted(boolean lighted) {
        // Switches the accent filter and stops scrolling; the forced redraw shows the new tint
        // even while motion is off.
        isEnabled = lighted;
        mShouldAnimate = false;
        mShouldRedraw = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Keeps the newest holder so the loop locks the current surface.
        setWillNotDraw(false);
        mSurfaceHolder = holder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setDrawingCacheEnabled(false);
        setWillNotDraw(false);
        mSurfaceHolder = holder;
        // A new surface starts blank, so the loop is started and a frame is requested.
        startAnimationThread();
        mShouldRedraw = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drawing is disabled before the loop stops so doDraw returns early until a surface is
        // created again.
        setWillNotDraw(true);
        stopAnimationThread();
    }

    /**
     * Provides save state for the {@link ScrollingBackground} view.
     */
    private static class ViewState extends BaseSavedState {
        /**
         * Rebuilds saved state from a parcel using the field order that writeToParcel wrote.
         */
        public static Creator<ViewState> CREATOR = new Creator<ViewState> () {
            @Override
            public ViewState createFromParcel(Parcel source) {
                return new ViewState(source);
            }

            @Override
            public ViewState[] newArray(int size) {
                return new ViewState[size];
            }
        };

        float mMountainsX;
        float mMountainsXSpeed;
        float mCityX;
        float mCityXSpeed;

        /**
         * The read order must match the write order in writeToParcel: mountains offset, mountains
         * speed, city offset, city speed.
         */
        private ViewState(Parcel parcel) {
            super(parcel);
            mMountainsX = parcel.readFloat();
            mMountainsXSpeed = parcel.readFloat();
            mCityX = parcel.readFloat();
            mCityXSpeed = parcel.readFloat();
        }

        /**
         * Used when saving; onSaveInstanceState fills the four fields after construction.
         */
        public ViewState(Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The superclass state is written first, followed by the four floats in the order the
            // parcel constructor reads them.
            super.writeToParcel(out, flags);
            out.writeFloat(mMountainsX);
            out.writeFloat(mMountainsXSpeed);
            out.writeFloat(mCityX);
            out.writeFloat(mCityXSpeed);
        }
    }
}
