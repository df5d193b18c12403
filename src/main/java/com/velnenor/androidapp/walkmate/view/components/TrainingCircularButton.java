/*
 * Draws an optional text label and the button's image drawable inside a circular button. When both
 * are present they sit side by side, and whichever one is alone is centred. Text size, colour and
 * style are read from XML attributes once into a Paint at construction; setText stores the label
 * and redraws. On each draw the image goes down first and the text is painted over it, with the
 * image at one third of the width and the text at two thirds.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.wearable.view.CircularButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velnenor.androidapp.walkmate.R;

/**
 * Custom view for drawing text and image to the circular button.
 */
public class TrainingCircularButton extends CircularButton {

    /**
     * Fallback text size when no attributes are given or the size attribute is unset; getDimension
     * returns pixels, so this value is used as pixels too.
     */
    private static final float DEFAULT_TEXT_SIZE = 18f;

    private Paint mTextPaint;

    private String mText;

    public TrainingCircularButton(Context context) {
        super(context);
        initView(context, null, 0, 0);
    }

    public TrainingCircularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    public TrainingCircularButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        float textSize = DEFAULT_TEXT_SIZE;
        int textColor = Color.BLACK;
        int textStyle = 0;

        if (attrs != null) {
            final TypedArray styledAttributes = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.TrainingCircularButton,
                    defStyleAttr,
                    defStyleRes);
            try {
                // Attribute indices: 0 = text size, 1 = text color, 2 = text style
                textSize = styledAttributes.getDimension(0, DEFAULT_TEXT_SIZE);
                textColor = styledAttributes.getColor(1, Color.BLACK);
                textStyle = styledAttributes.getInt(2, Typeface.NORMAL);
            } finally {
                // Recycling in finally releases the TypedArray even if reading an attribute
                // throws.
                styledAttributes.recycle();
            }
        }

        mTextPaint = new Paint();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(textColor);
        // Centre alignment makes the x passed to drawText the middle of the label.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, textStyle));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onDraw(Canvas canvas) {
        drawImage(canvas);
        drawText(canvas);
    }

    private void drawText(Canvas canvas) {
        if (!TextUtils.isEmpty(mText)) {

            final Drawable image = getImageDrawable();

            Rect textBounds = new Rect();
            mTextPaint.getTextBounds(mText, 0, mText.length(), textBounds);
            // The baseline sits half the text height below the vertical centre; for example, a
            // canvas height of 100 and text bounds 20 high give y = 50 + 10 = 60.
            int yCoord = canvas.getHeight() / 2 + textBounds.height() / 2;

            int xCoord;
            if (image != null) {
                // With an image, the label is centred at two thirds of the width; for example, a
                // width of 150 gives x = 150 - 50 = 100.
                xCoord = canvas.getWidth() - (canvas.getWidth() / 3);
            } else {
                xCoord = canvas.getWidth() / 2;
            }

            canvas.drawText(mText, xCoord, yCoord, mTextPaint);

        }
    }

    private void drawImage(Canvas canvas) {
        final Drawable image = getImageDrawable();

        if (image != null) {
            int left;
            if (!TextUtils.isEmpty(mText)) {
                // With text present, the image is centred at one third of the width; for example,
                // a measured width of 150 and an image width of 40 give left = 50 - 20 = 30 and
                // right = 70.
                left = getMeasuredWidth() / 3 - image.getMinimumWidth() / 2;
            } else {
                left = getMeasuredWidth() / 2 - image.getMinimumWidth() / 2;
            }

            int top = getMeasuredHeight() / 2 - image.getMinimumHeight() / 2;
            int right = left + image.getMinimumWidth();
            int bottom = top + image.getMinimumHeight();
            image.setBounds(left, top, right, bottom);
            image.draw(canvas);
        }
    }

    public void setText(String text) {
        mText = text;
        // Invalidating schedules onDraw so the new label appears; null or empty text hides the
        // label and centres the image.
        invalidate();
    }

}
