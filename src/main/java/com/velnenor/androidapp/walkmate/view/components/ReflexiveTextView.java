/*
 * A TextView that draws its text twice: once normally, then mirrored vertically with a translucent
 * gradient shader so that a faint reflection appears. The gradient takes its colour from the
 * current text colour and is rebuilt by setTextColor; onDraw sets it on the shared paint only for
 * the mirrored pass. onMeasure limits the height to a multiple of the text size. releaseResources
 * drops the typeface and gradient and stops the view from drawing.
 */
package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.utils.FontFactory;

public class ReflexiveTextView extends TextView {

    /**
     * Multiplier of the text size that onMeasure uses as the height cap.
     */
    private static final float SCALE_FACTOR = 1.5f;

    private int mTextColor = Color.WHITE;

    /**
     * Shader used only in the mirrored drawing pass; it is null after releaseResources.
     */
    private LinearGradient mReflectionFX;

    public ReflexiveTextView(Context context) {
        super(context);
        initialize();
    }

    public ReflexiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Only an unspecified width falls back on TextView's own measurement; any other mode takes
        // the spec size as given.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            desiredWidth = getMeasuredWidth();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        int neededHeight = (int) (getTextSize() * SCALE_FACTOR);
        // Caps height at 1.5 times the text size. With text size 40, a 100 px spec gives 60 and a
        // 50 px spec stays 50. An unspecified spec mode gives the full 1.5 times the text size.
        boolean unspecifiedHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        desiredHeight = !unspecifiedHeight && desiredHeight < neededHeight ? desiredHeight : neededHeight;

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    private void initialize() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setDrawingCacheEnabled(true);
        Typeface reflexiveFont = FontFactory.getInstance().getLiquidCrystalBold(getContext());
        setTypeface(reflexiveFont);
        createFilters();
    }

    private void createFilters() {
        // Create a reflexive filter with low alpha and vertical gradient
        float[] tmpHSV = new float[3];
        Color.colorToHSV(mTextColor, tmpHSV);
        // Keeps the hue, saturation and value of the text colour but with alpha 45 of 255; the
        // gradient runs from fully transparent at y 0 to this colour at one text size down,
        // clamped beyond.
        int reflectionColor = Color.HSVToColor(45, tmpHSV);
        mReflectionFX = new LinearGradient(0, 0, 0, getTextSize(), 0, reflectionColor,
                Shader.TileMode.CLAMP);
    }

    @Override
    public void setTextColor(int newColor) {
        // The colour is stored before createFilters so the rebuilt gradient uses the new colour.
        mTextColor = newColor;
        createFilters();
        super.setTextColor(mTextColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // First draws without filters
        getPaint().setShader(null);
        super.onDraw(canvas);

        // Second draws with reflexive effect
        canvas.save();
        // Together with the translate, a point at y lands at 2(h - t) + t/1.2 - y; with height 60
        // and text size 40 that is 73.3 - y, so text drawn from 0 to 60 ends up between 73.3 and
        // 13.3.
        canvas.scale(1.0f, -1.0f, 0, getHeight() - getTextSize());
        canvas.translate(0, -getTextSize() / 1.2f);
        getPaint().setShader(mReflectionFX);
        super.onDraw(canvas);
        // Restoring stops the flip and shift from reaching later drawing on this canvas.
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // This should be called when text changes or the text view changes size
        if (changed) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    public void releaseResources() {
        setTypeface(Typeface.DEFAULT);
        FontFactory.getInstance().releaseResources();
        mReflectionFX = null;
        // With willNotDraw set, onDraw is no longer called, so the nulled gradient is never used.
        setWillNotDraw(true);
    }
}
