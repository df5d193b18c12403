package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.RelativeLayout;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtension;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtensionCallback;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the base class for each view that will be displayed in the accessory.
 * Each view extends this class and need to implement the abstract methods.
 */
public abstract class ExtensionViewBase {

    /** indicates slide-out mode */
    protected static final int MODE_SLIDE_OUT = 0;

    /** indicates slide-in mode */
    protected static final int MODE_SLIDE_IN = 1;

    /** pixels hop to slide to right or left */
    protected static final int PIXELS_PER_STEP = 30;

    /** animation refresh rate */
    protected static final int ANIM_REFRESH_RATE_NEWMAN = 60;
    /**
     * Delay in milliseconds between animation frames. Each frame moves 30 px, so 30 px every 60
     * ms.
     */
    protected static final int ANIM_REFRESH_RATE_COSTANZA = 60;

    /** ui update frequency */
    protected static final int UPDATE_UI_FREQUENCY = 250;

    /** how often to update data from activity (millis) */
    protected static final int UPDATE_DATA_FREQUENCY = 100;

    /** Delay for Double Click Validation */
    protected static final int VALIDATE_CLICK_FREQUENCY = 1000;
    
    /** This is the id of the default view to launch when their is no application specific condition. */
    public static final int DEFAULT_FIRST_VIEW_ID = 0; 

    /** The base activity context */
    protected Context mContext;

    /** translation at which the slide-out to the left is completed */
    protected int mLeftBorder;

    /** view holder (containing the dots and swiping the views) */
    protected RelativeLayout mHolder;
    
    /** The last selected locale to track if their is a change or not */
    protected Locale mCurrentLocale;
    
    /** current view being displayed */
    protected int mCurrentView;

    /** indicating if gestures are swippable or not in current view */
    protected boolean mIsSwippable;

    /** indicates if the view is currently performing a swipe animation*/
    private volatile boolean mSwipping;

    /**
     * Current x offset of mHolder in pixels. Its sign is flipped when a slide-out ends so the
     * slide-in starts from the opposite side.
     */
    private int mTranslation;

    private Timer mAnimationTimer;

    /** The main view layout */
    protected View mMainLayout;

    /**
     * Mutable, so it can be reassigned after construction.
     */
    protected Bundle mBundle;

    protected final BaseExtensionCallback mBaseExtensionCallback;

    /** Indicates if the current extension is a Constanza */
    protected final boolean mIsSmartWatch2;
    
    private int mWidth;
    private int mHeight;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    
    /**
     * Running mValidateAction sets this back to true.
     */
    protected boolean mValidated = true;
    protected Runnable mValidateAction = new Runnable() {
        @Override
        public void run() {
            mValidated = true;
        }
    };

    /**
     * Constructor for views that take no saved state bundle.
     */
    protected ExtensionViewBase(final Context context, final boolean isSmartWatch2,
            final BaseExtensionCallback baseExtensionCallback) {
        this(context, isSmartWatch2, baseExtensionCallback, null);
    }

    /**
     * Constructor
     * 
     * @param context
     *            the base activity context
     * @param isSmartWatch2
     *            the current extension is SmartWatch2
     */
    protected ExtensionViewBase(final Context context, final boolean isSmartWatch2, final BaseExtensionCallback baseExtensionCallback,
            final Bundle bundle) {
        mContext = context;
        mBaseExtensionCallback = baseExtensionCallback;
        mIsSmartWatch2 = isSmartWatch2;
        mCurrentView = DEFAULT_FIRST_VIEW_ID;
        mIsSwippable = false;
        mSwipping = false;
        mBundle = bundle;

        // Kept so that a later locale change can be detected against it.
        mCurrentLocale = Locale.getDefault();
        
        final Bitmap.Config pixelFormat;
        final Context appContext = ApplicationData.getAppContext();
        
        // SmartWatch2 uses the Constanza size with ARGB_8888 (4 bytes per pixel). The other device
        // uses the Newman size with RGB_565 (2 bytes per pixel, no alpha).
        if(isSmartWatch2){
            mWidth = BaseExtension.getConstanzaWidth(appContext);
            mHeight = BaseExtension.getConstanzaHeight(appContext);
            pixelFormat = Bitmap.Config.ARGB_8888;
        } else {
            mWidth = BaseExtension.getNewManWidth(appContext);
            mHeight = BaseExtension.getNewManHeight(appContext);
            pixelFormat = Bitmap.Config.RGB_565;
        }
        
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, pixelFormat);
        // At DENSITY_DEFAULT (160 dpi) the bitmap is not rescaled when drawn.
        mBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        // The canvas draws straight into mBitmap, so whatever render() paints is what getBitmap()
        // returns.
        mCanvas = new Canvas(mBitmap);
    }
    
    /** Gets the hit rect of the view, offset by the positions of its parents below the root */
    protected Rect getTrueClickBox(View referenceView) {
        // Starts from the hit rect relative to the direct parent, then adds the left/top of each
        // ancestor that itself has a parent. The root's offset is not added. Example: a view at
        // (10,5) inside a parent at (20,30) under the root gives (30,35). referenceView must have
        // a parent.
        Rect holderTarget = new Rect(); //the target rect in the holder
        referenceView.getHitRect(holderTarget);
        
        View parentView = (View)referenceView.getParent();
        while(parentView.getParent() != null) {
            Rect parentTarget = new Rect();
            parentView.getHitRect(parentTarget);
            holderTarget.bottom += parentTarget.top;
            holderTarget.right += parentTarget.left;
            holderTarget.top += parentTarget.top;
            holderTarget.left += parentTarget.left;
            parentView = (View)parentView.getParent();
        }        
        return holderTarget;    
    }
    
    /**
     * Render the current view.
     * It corresponds to update all the elements
     * within the view itself before sending it to the smartwatch
     */
    public void render() {

        /*
         * Drawing on canvas objects need to be thread safe
         */
        final Canvas canvas = getCanvas();
        // Locking on the canvas serializes render() with any other drawing on it.
        synchronized (canvas) {

            final int width = getWidth();
            final int height = getHeight();

            /* reset the screen for new rendering */
            canvas.drawColor(Color.BLACK);

            try {
                /* update the view and layout, then draw it */
                mMainLayout.measure(MeasureSpec.EXACTLY | width, MeasureSpec.EXACTLY | height);
                mMainLayout.layout(0, 0, width, height);
                mMainLayout.draw(canvas);
            } catch (NullPointerException npe) {
                Logger.LOGD(npe.getMessage());
            }

        }

    }

    /** get the width of the view */
    protected int getWidth() {
        return mWidth;
    }

    /** get the height of the view */
    protected int getHeight() {
        return mHeight;
    }

    /** get the procedural canvas used for drawing */
    protected Canvas getCanvas() {
        return mCanvas;
    }

    /** get the bitmap to send */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * a swipe has been performed, so handle the behaviour
     * 
     * @param direction
     *            the direction of the swipe
     */
    public void handleSwipe(final int direction) {
        
        // A swipe is ignored while an animation is running, because mSwipping is reset only when
        // the slide-in completes.
        if (mIsSwippable && mHolder != null && !mSwipping) {

            if(mAnimationTimer != null) {
                mAnimationTimer.cancel();
                mAnimationTimer = null;
            }
            
            mAnimationTimer = new Timer();

            // Both device types currently use the same 60 ms frame period.
            final int refreshDelay = mIsSmartWatch2 ? ANIM_REFRESH_RATE_COSTANZA : ANIM_REFRESH_RATE_NEWMAN;
            switch (direction) {
                // Direction 2 slides left to the next view and direction 3 slides right to the
                // previous one. Other values schedule nothing and leave mSwipping false.
                case 2:
                    mSwipping = true;
                    mAnimationTimer.scheduleAtFixedRate(getSlideToLeftAnim(), 0, refreshDelay);
                    break;
                case 3:
                    mSwipping = true;
                    mAnimationTimer.scheduleAtFixedRate(getSlideToRightAnim(), 0, refreshDelay);
                    break;
                default:
                    break;
            }
        }
    }

    /** increasing slide to slide the current view to the left */
    private TimerTask getSlideToLeftAnim() {
        return new TimerTask() {

            /* direction of the translation */
            static final int increment = -1;
            int mode = MODE_SLIDE_OUT;

            @Override
            public void run() {
                synchronized (mHolder) {
                    // Example with mLeftBorder = -240: eight ticks reach -240, the value flips to
                    // +240, and eight more ticks bring it back to 0.
                    mTranslation = mTranslation + (increment * PIXELS_PER_STEP);
                    mHolder.setTranslationX(mTranslation);

                    if (mHolder.getTranslationX() <= mLeftBorder && mode == MODE_SLIDE_OUT) {
                        /* slide-out has been completed */
                        mCurrentView++;

                        // Runs before the wrap check, so a subclass can move mCurrentView further.
                        // Any index at or past getViewsCount() then wraps to the first view.
                        checkForUnwantedViews(1);

                        if (mCurrentView >= getViewsCount()) {
                            mCurrentView = DEFAULT_FIRST_VIEW_ID;
                        }
                        /* update holder, do a space translation to go the other side, and switch to slide-in mode */
                        mTranslation = -mTranslation;
                        mHolder.setTranslationX(mTranslation);
                        updateHolder();
                        mode = MODE_SLIDE_IN;
                    } else if (mHolder.getTranslationX() <= 0 && mode == MODE_SLIDE_IN) {
                        /* slide-in has been completed enable other swipes */
                        mode = MODE_SLIDE_OUT;
                        // Clearing mSwipping re-enables handleSwipe. cancel() stops this timer
                        // after the current tick.
                        mSwipping = false;
                        mAnimationTimer.cancel();
                    }
                    
                    // A render is requested on every tick, including the one that ends the
                    // animation.
                    mBaseExtensionCallback.requestRender();
                }

            }
        };
    }

    /** procedural method for checking what needed to show after removing unwanted views */
    protected abstract void checkForUnwantedViews(int increment);

    /** increasing slide to slide the current view to the right */
    private TimerTask getSlideToRightAnim() {
        return new TimerTask() {

            /* direction of the translation */
            static final int increment = 1;
            int mode = MODE_SLIDE_OUT;

            @Override
            public void run() {
        
                synchronized (mHolder) {

                    mTranslation = mTranslation + (increment * PIXELS_PER_STEP);
                    mHolder.setTranslationX(mTranslation);

                    // The slide-out to the right ends at the view width, not at mLeftBorder.
                    if (mHolder.getTranslationX() >= getWidth() && mode == MODE_SLIDE_OUT) {
                        /* slide-out has been completed, now slide in */
                        mCurrentView--;

                        checkForUnwantedViews(-1);

                        // After wrapping to the last view, checkForUnwantedViews(-1) runs again
                        // for the new index.
                        if (mCurrentView < 0) {
                            mCurrentView = getViewsCount() - 1;
                            checkForUnwantedViews(-1);
                        }

                        /* update holder, do a space translation to go the other side, and switch to slide-in mode */
                        mTranslation = -mTranslation;
                        mHolder.setTranslationX(mTranslation);
                        updateHolder();
                        mode = MODE_SLIDE_IN;
                    } else if (mHolder.getTranslationX() >= 0 && mode == MODE_SLIDE_IN) {
                        /* slide-in animation has been completed, now we can enable back other swipes */
                        mode = MODE_SLIDE_OUT;
                        mSwipping = false;
                        mAnimationTimer.cancel();
                    }
              
                    mBaseExtensionCallback.requestRender();
                }

            }
        };
    }

    /** replace views and updateUI */
    protected abstract void updateHolder();
    
    public abstract void handleResume();

    public abstract void handlePause();

    public abstract void handleStart();

    public abstract void handleStop();

    /** handle the click/longclick/doubleclick */
    public abstract void handleTouch(final ControlTouchEvent event);

    /** return the view id corresponding to this object */
    public abstract int getViewId();

    /** get the number of total views (and swiping animations) for this accessory view */
    public abstract int getViewsCount();

    /** handle the locale change for this view */
    public abstract void handleLocaleChange();

    /**
     * Text from the first space to the end is drawn at 0.6 size. Example: in "5.2 km", " km" is
     * smaller. Empty input and text without a space get no span.
     */
    protected final SpannableString changeUnitSize(String input) {

        SpannableString spannableString;
        if (input != null && !input.equals("")) {
            RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.6f);
            spannableString = new SpannableString(input);
            int start = input.indexOf(" ");
            if (start != -1) {
                final int end = input.length();
                spannableString.setSpan(smallSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            spannableString = new SpannableString(input);
        }

        return spannableString;

    }

    /**
     * Recycles the bitmap. After this, render() and getBitmap() must not be used.
     */
    public final void onDestroy() {
        mCanvas = null;
        mBitmap.recycle();
        mBitmap = null;
        mCurrentLocale = null;
        mContext = null;
    }
}
