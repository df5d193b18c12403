package com.velnenor.androidapp.walkmate.view.components;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Map view whose map keeps a top and a bottom padding, so that the camera centre, the controls and
 * the Google logo stay clear of the views drawn over the map (status bar, training bar).
 */
public class CustomMapView extends MapView {

    private int mTopPadding;

    private int mBottomPadding;

    public CustomMapView(Context context) {
        super(context);
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param topPadding map padding at the top, in pixels
     */
    public void setTopPadding(int topPadding) {
        mTopPadding = topPadding;
        applyMapPadding();
    }

    /**
     * @param bottomPadding map padding at the bottom, in pixels
     */
    public void setBottomPadding(int bottomPadding) {
        mBottomPadding = bottomPadding;
        applyMapPadding();
    }

    /**
     * @return the map padding at the bottom, in pixels
     */
    public int getBottomPadding() {
        return mBottomPadding;
    }

    /**
     * Resumes the map, as onResume, with the paddings set so far.
     */
    public void resume() {
        onResume();
        applyMapPadding();
    }

    private void applyMapPadding() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setPadding(0, mTopPadding, 0, mBottomPadding);
            }
        });
    }
}
