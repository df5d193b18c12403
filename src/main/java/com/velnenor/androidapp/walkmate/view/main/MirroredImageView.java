/*
 * Tints its drawable with the theme accent color at construction. In right-to-left languages it
 * flips the drawing horizontally before ImageView draws. fadeIn and fadeOut play a 250 ms alpha
 * animation without fill-after. A Handler on the calling thread's Looper then sets the final
 * visibility after the same 250 ms.
 */
package com.velnenor.androidapp.walkmate.view.main;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

/**
 * ImageView to mirror image for right-to-left locales
 *
 */
public class MirroredImageView extends ImageView {

    public MirroredImageView(Context context) {
        super(context);
        applyAccentColor();

    }

    public MirroredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAccentColor();
    }

    private void applyAccentColor() {
        setColorFilter(ThemeUtils.getAccentColor(getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (MarketHelper.isRightToLeftLanguage()) {
            // Mirror the image to support right-to-left locales
            canvas.scale(-1, 1);
            canvas.translate(-getWidth(), 0f);
        }

        super.onDraw(canvas);
    }

    public void fadeIn() {
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(250);
        // Without fill-after, the view returns to its normal alpha when the animation ends. The
        // delayed visibility change therefore sets the lasting state.
        anim.setFillAfter(false);
        startAnimation(anim);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        }, 250);

    }

    public void fadeOut() {
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(250);
        anim.setFillAfter(false);
        startAnimation(anim);
        // The no-argument Handler binds to the current thread's Looper, so this must be called
        // from a thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.INVISIBLE);
            }
        }, 250);

    }
}
