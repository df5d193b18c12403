/*
 * Stand-in for android.support.wearable.view.CircularButton of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * An image button drawn on a filled circle of one colour (setColor). The circle is the view's
 * background, so subclasses that draw their own content in onDraw keep it; it darkens while
 * pressed.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

public class CircularButton extends ImageButton {

    private static final int DEFAULT_COLOR = Color.rgb(0xEE, 0xEE, 0xEE);

    private final CircleDrawable mCircle = new CircleDrawable();

    public CircularButton(Context context) {
        this(context, null);
    }

    public CircularButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public CircularButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCircle.setColor(DEFAULT_COLOR);
        setBackground(mCircle);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /** Sets the colour of the circle. */
    public void setColor(int color) {
        mCircle.setColor(color);
    }

    /** The image shown on the circle, or null. */
    public Drawable getImageDrawable() {
        return getDrawable();
    }

    /** A filled circle inscribed in its bounds; a pressed state darkens it. */
    private static final class CircleDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mColor;
        private boolean mPressed;

        void setColor(int color) {
            mColor = color;
            updatePaint();
        }

        private void updatePaint() {
            int color = mColor;
            if (mPressed) {
                color = Color.argb(Color.alpha(color), Color.red(color) * 3 / 4,
                        Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
            }
            mPaint.setColor(color);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float radius = Math.min(b.width(), b.height()) / 2f;
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, mPaint);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            boolean pressed = false;
            for (int s : state) {
                if (s == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
            if (pressed != mPressed) {
                mPressed = pressed;
                updatePaint();
                return true;
            }
            return false;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
