/*
 * Draws a progress ring with a percentage label in the middle. setValue stores a percent as a
 * fraction, and onDraw turns that fraction into a clockwise arc from the top, or into a filled
 * disc once the goal is reached. The square side is computed in onMeasure from the display size,
 * not from the layout specs, and onDraw relies on it. Colors come only from the public setters,
 * and each one calls invalidate. In right-to-left languages the ring is mirrored and the text is
 * drawn unmirrored.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * A custom circular progress view.
 *
 */
public class CircularProgress extends View {

    /**
     * Reused on every draw to hold the bounds of the arc, so onDraw allocates no rectangle.
     */
    private final RectF mRect = new RectF();

    private final static float DEFAULT_HEIGHT_IN_DIP = 200;

    private final static float INNER_RADIUS_RATIO = 0.78f;

    private float mScaledDensity;

    private float mDensity;

    /**
     * All five color fields start at 0, which is fully transparent in ARGB. Nothing shows in color
     * until the matching setter is called.
     */
    private int mColorForeground;

    private int mColorBackground;

    private int mColorBackgroundComplete;

    private int mColorText;

    private int mColorTextComplete;

    private final Paint mPaintForeground = new Paint();

    private final Paint mPaintBackground = new Paint();

    private final Paint mPaintComplete = new Paint();

    private String mTitle = "";

    private String mSubTitle = "";

    private float mValue;

    private final Paint mTitlePaint = new Paint();

    private final Paint mSubtitlePaint = new Paint();

    /**
     * Side length in pixels of the square view. It stays 0 until onMeasure runs, and onDraw uses
     * it to size the arc bounds.
     */
    private int mBaseSmall = 0;

    /**
     * Read once at construction, so a later change of language does not affect an existing view.
     */
    private final boolean mIsRtl = MarketHelper.isRightToLeftLanguage();

    /**
     * Constructor.
     *
     * @param context
     *            The context.
     * @param attrs
     *            The attribute set.
     */
    public CircularProgress(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Constructor.
     *
     * @param context
     *            The context.
     */
    public CircularProgress(final Context context) {
        this(context, null);
        initialize();
    }

    private void initialize() {
        mPaintForeground.setColor(mColorForeground);
        mPaintForeground.setAntiAlias(true);
        mPaintForeground.setStyle(Paint.Style.STROKE);
        mPaintBackground.setColor(mColorBackground);
        mPaintBackground.setAntiAlias(true);
        mPaintBackground.setStyle(Paint.Style.STROKE);
        mPaintComplete.setColor(mColorBackgroundComplete);
        mPaintComplete.setAntiAlias(true);
        mPaintComplete.setStyle(Paint.Style.FILL);
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setAntiAlias(true);
        mSubtitlePaint.setStyle(Paint.Style.FILL);
        mSubtitlePaint.setAntiAlias(true);
        // Cached here because calculateCanvasDpi needs a density before onMeasure has run.
        mDensity = getContext().getResources().getDisplayMetrics().density;
        mScaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        mSubTitle = getContext().getString(R.string.WM_CLASSIC_GOAL_COMPLETED);
    }

    /**
     * Sets a square of one third of the smaller display dimension plus 30 dp, whatever size the
     * parent offers. For example, 1080x1920 at density 3 gives 1080 / 3 + 90 = 450 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
        // Calling super keeps the framework's measure contract, but setMeasuredDimension below
        // replaces its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // take min size.
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        if (width >= height) {
            width = height;
        }
        mBaseSmall = width;
        mBaseSmall = (mBaseSmall / 3) + calculateCanvasDpi(30);

        setMeasuredDimension(mBaseSmall, mBaseSmall);
        mDensity = getContext().getResources().getDisplayMetrics().density;
        mRect.set(0, 0, mBaseSmall, mBaseSmall); // assume w = h
    }

    /**
     * Draws the full background ring, then either a partial foreground arc or the completed disc,
     * and then the text.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        if (mIsRtl) {
            float px = getWidth() / 2.0f;
            float py = getHeight() / 2.0f;
            canvas.scale(-1.0f, 1.0f, px, py);
        }

        // At density 3 this gives a stroke of 45 px. On a 450 px view the arc bounds become
        // 45..405, which keeps the stroke inside the view.
        int calculateDpi = calculateCanvasDpi(15); // Stroke width in pixels
        mPaintBackground.setStrokeWidth(calculateDpi);
        mRect.set(calculateDpi, calculateDpi, mBaseSmall - calculateDpi, mBaseSmall - calculateDpi); // assume w = h

        canvas.drawArc(mRect, -90, 360, false, mPaintBackground);

        // setValue(99) gives 99 / 100f, which is the same float as 0.99f, so 99 % still counts as
        // in progress and only 100 or more takes the completed branch.
        if (mValue <= 0.99f) { // Less than 100%
            // For example, a value of 0.45 sweeps 162 degrees clockwise from the top (-90).
            float angle = 360 * mValue;
            mPaintForeground.setStrokeWidth(calculateDpi);
            canvas.drawArc(mRect, -90, angle, false, mPaintForeground);
        } else {
            // 100% or more
            mPaintForeground.setStrokeWidth(calculateDpi);
            Paint colorPaintBackground = mPaintComplete;
            // Passing useCenter with a FILL paint draws a solid disc in the completion color. The
            // ring drawn after it stays on top.
            canvas.drawArc(mRect, -90, 360, true, colorPaintBackground);

            canvas.drawArc(mRect, -90, 360, false, mPaintForeground);
        }

        // Setting the title (sum)
        mTitle = MessageFormat.format(ApplicationData.getAppContext().getResources().getString(R.string.WM_CLASSIC_PROGRESSBAR),
                NumberFormat.getInstance().format(mValue * 100));

        // The label is rebuilt on every draw from the current value, with the number formatted in
        // the default locale.
        if (!TextUtils.isEmpty(mTitle)) {
            if (mValue <= 0.99f) { // Less than 100%

                mTitlePaint.setTextSize(calculateCanvasFontDpi(30));
                mTitlePaint.setColor(mColorText);

                // Subtracting half the measured text width centers the label horizontally.
                int xPos = (int) (getMeasuredWidth() / 2 - mTitlePaint.measureText(mTitle) / 2);

                int yPos = (getMeasuredHeight() / 2) + calculateCanvasDpi(10);

                // The ascent is negative, so this absolute sum approximates the glyph height above
                // the baseline. It is used to center the line vertically when no subtitle follows.
                float titleHeight = Math.abs(mTitlePaint.descent() + mTitlePaint.ascent());
                if (TextUtils.isEmpty(mSubTitle)) {
                    yPos = (int) (yPos + (titleHeight / 2));
                }

                // A second scale about the same pivot cancels the first one, so the text reads
                // normally while the arc drawn earlier stays mirrored and sweeps
                // counter-clockwise.
                if (mIsRtl) {
                    float px = getWidth() / 2.0f;
                    float py = getHeight() / 2.0f;
                    canvas.scale(-1.0f, 1.0f, px, py);
                }

                canvas.drawText(mTitle, xPos, yPos, mTitlePaint);
            } else { // If completed

                mTitlePaint.setTextSize(calculateCanvasFontDpi(16));
                mTitlePaint.setColor(mColorTextComplete);

                int xPos = (int) (getMeasuredWidth() / 2 - mTitlePaint.measureText(mTitle) / 2);

                int yPos = getMeasuredHeight() / 2;

                float titleHeight = Math.abs(mTitlePaint.descent() + mTitlePaint.ascent());
                if (TextUtils.isEmpty(mSubTitle)) {
                    yPos = (int) (yPos + (titleHeight / 2));
                }

                // Undoes the mirror before the title and subtitle so they read normally.
                if (mIsRtl) {
                    float px = getWidth() / 2.0f;
                    float py = getHeight() / 2.0f;
                    canvas.scale(-1.0f, 1.0f, px, py);
                }

                canvas.drawText(mTitle, xPos, yPos, mTitlePaint);

                // The subtitle baseline sits one title height below the title, plus a further 6 dp
                // when it is drawn.
                yPos = (int) (yPos + titleHeight);

                mSubtitlePaint.setTextSize(calculateCanvasFontDpi(13));
                mSubtitlePaint.setColor(mColorTextComplete);

                xPos = (int) (getMeasuredWidth() / 2 - mSubtitlePaint.measureText(mSubTitle) / 2);
                canvas.drawText(mSubTitle, xPos, yPos + calculateCanvasDpi(6), mSubtitlePaint);
            }
        }
    }

    /**
     * Set the foreground color.
     *
     * @param color
     *            The color.
     */
    public void setForegroundColor(final int color) {
        mColorForeground = color;
        mPaintForeground.setColor(color);
        invalidate();
    }

    /**
     * Set the background color.
     *
     * @param color
     *            The color.
     */
    @Override
    public void setBackgroundColor(final int color) {
        mColorBackground = color;
        mPaintBackground.setColor(color);
        invalidate();
    }

    /**
     * Set the background color when complete.
     *
     * @param color
     *            The color.
     */
    public void setBackgroundComplete(final int color) {
        mColorBackgroundComplete = color;
        mPaintComplete.setColor(mColorBackgroundComplete);
        invalidate();
    }

    /**
     * Set the text colors.
     *
     * @param textColor
     *            The color in progress.
     * @param textColorComplete
     *            The color when complete.
     */
    public void setTextColor(final int textColor, final int textColorComplete) {
        // Only the fields are stored here; onDraw copies them into mTitlePaint on each draw.
        mColorText = textColor;
        mColorTextComplete = textColorComplete;
        invalidate();
    }

    /**
     * Set the progress value.
     *
     * @param value
     *            the new value.
     */
    public synchronized void setValue(final int value) {
        // Takes a whole percent, so 50 becomes 0.5. A value above 100 is kept as is and shows as
        // complete.
        this.mValue = value / 100f;
        invalidate();
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, 15 dp at density 2.625 gives
     * 39 px.
     */
    private int calculateCanvasDpi(final float pixels) {
        return (int) (mDensity * pixels);
    }

    /**
     * Uses scaledDensity, so text sizes follow the user's font scale setting.
     */
    private int calculateCanvasFontDpi(final int pixels) {
        return (int) (pixels * mScaledDensity);
    }

}
