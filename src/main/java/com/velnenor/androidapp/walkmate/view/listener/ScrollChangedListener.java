package com.velnenor.androidapp.walkmate.view.listener;

/**
 * Interface for scroll change listener
 */
public interface ScrollChangedListener {

    /**
     * Receives the new horizontal and vertical scroll positions.
     */
    public void onScrollChanged(int x, int y);
}
