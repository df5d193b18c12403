/*
 * Makes a list row react to WearableListView's centring callbacks. The row nearest the centre gets
 * black text and its circle image grows to 110%, while other rows get grey text and the circle
 * shrinks back to normal size. Each change animates over 150 ms. The child views are found once
 * after inflation and are then used by both callbacks.
 */
package com.velnenor.androidapp.walkmate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;

/**
 * Custom view for setting an animation to the centered item in the wearable list.
 */
public class WearableListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private static final float MAXIMIZED_SCALE = 1.1f;
    private static final float DEFAULT_SCALE = 1.0f;
    private static final long ANIMATION_DURATION = 150L;

    private TextView mDescription;
    private ImageView mCircle;

    public WearableListItemLayout(Context context) {
        super(context);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WearableListItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both children are looked up by id after inflation; if the layout lacks either one, it
        // stays null and the callbacks below do nothing.
        mCircle = (ImageView) findViewById(R.id.item_circle_image);
        mDescription = (TextView) findViewById(R.id.item_description);
    }

    @Override
    public void onCenterPosition(boolean b) {
        if (mDescription != null && mCircle != null) {
            mDescription.setTextColor(Color.BLACK);
            // The animator starts on its own; scaling from 1.0 to 1.1 enlarges the circle by a
            // tenth around its pivot.
            mCircle.animate().scaleX(MAXIMIZED_SCALE).scaleY(MAXIMIZED_SCALE).setDuration(ANIMATION_DURATION);

        }
    }

    @Override
    public void onNonCenterPosition(boolean b) {
        if (mDescription != null && mCircle != null) {
            mDescription.setTextColor(Color.GRAY);
            // Returning to 1.0 undoes the enlargement, so repeated centre and non-centre calls
            // never compound.
            mCircle.animate().scaleX(DEFAULT_SCALE).scaleY(DEFAULT_SCALE).setDuration(ANIMATION_DURATION);
        }
    }
}
