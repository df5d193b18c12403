package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

/**
 * A circular progress component drawing an arc of the sbt_circle drawable
 * according to the progress value.
 */
public class CircularProgressSbt extends ImageView {

    private ArcShape mArcShape;

    private float mProgress = 0;

    private int mRadius;

    private Paint mPaint = new Paint();

    private int mXPadding = 0;

    private int mYPadding = 0;

    private final boolean mIsRTL = MarketHelper.isRightToLeftLanguage();

    /**
     * Constructor.
     *
     * @param context
     *            The Context (generally from the Activity the view is inflated).
     */
    public CircularProgressSbt(Context context) {
        super(context);
        initialize();
    }

    /**
     * Constructor to create a new instance of this class.
     *
     * @param context
     *            The Context (generally from the Activity the view is inflated).
     * @param attrs
     *            The attrs resource.
     */
    public CircularProgressSbt(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The shape and shader are rebuilt only when the bounds change.
        if (changed) {
            super.onLayout(changed, left, top, right, bottom);
            createArcShape();
        }
    }

    private void createArcShape() {
        // A shape made by an earlier setProgress is reused and only resized, so its sweep survives
        // the first layout.
        if (mArcShape == null) {
            mArcShape = new ArcShape(0, 0);
        }

        // The shape is a square on the smaller side, and the padding centres it. 300x200 gives
        // size 200 and an x padding of 50.
        if (getWidth() > getHeight()) {
            mRadius = getHeight();
            mXPadding = Math.abs(getWidth() - getHeight()) / 2;
            mYPadding = 0;
        } else {
            mRadius = getWidth();
            mXPadding = 0;
            mYPadding = Math.abs(getWidth() - getHeight()) / 2;
        }

        mArcShape.resize(mRadius, mRadius);
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(10.0f);
        canvas.drawText("10", 5, 5, paint);

        mArcShape.draw(canvas, paint);

        // Scaled to the square so one copy of the image covers the shape. The shader's origin
        // moves with the translate in onDraw.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sbt_circle);
        bitmap = Bitmap.createScaledBitmap(bitmap, mRadius, mRadius, true);
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        mPaint.setShader(bitmapShader);
        mPaint.setAntiAlias(true);
    }

    private void initialize() {
        setDrawingCacheEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw needs onLayout to have built mArcShape first.
        canvas.translate(mXPadding, mYPadding);
        mArcShape.draw(canvas, mPaint);
    }

    /**
     * Set the interval level. The paint color is set to black.
     *
     * @param numberOfIntervals
     *            The number of intervals.
     */
    public void setIntervalLevel(int numberOfIntervals) {
        mPaint.setColor(getResources().getColor(android.R.color.black));
    }

    /**
     * Set the progress value.
     *
     * @param progress
     *            The progress value.
     */
    public void setProgress(float progress) {
        // Percentage to degrees, e.g. 25 becomes 90.
        float newProgress = 360 * progress / 100;

        // An unchanged value skips the rebuild. 0 always rebuilds.
        if (Math.abs(mProgress - newProgress) == 0 && progress != 0) {
            return;
        }

        mProgress = newProgress;

        float progressRtl = -mProgress;
        // Starts at the top. In right-to-left languages the sweep is negative, so the arc grows
        // counter-clockwise.
        mArcShape = new ArcShape(-90, mIsRTL ? progressRtl : mProgress);

        // mRadius is 0 until the first layout, and onLayout resizes the shape again.
        mArcShape.resize(mRadius, mRadius);

        invalidate();
    }

    /**
     * Manual release of this view's resources.
     */
    public void releaseResources() {
        // onDraw uses both fields, so the view must not be drawn after this call.
        mPaint.setShader(null);
        mArcShape = null;
        mPaint = null;
    }

}
