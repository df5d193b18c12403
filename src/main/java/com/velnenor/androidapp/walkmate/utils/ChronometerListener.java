package com.velnenor.androidapp.walkmate.utils;

/**
 * Listener for the callback events from the Chronometer
 */

public interface ChronometerListener {

    /**
     * Runs when the timer is paused
     */
    public void onPause();

    /**
     * Runs when timer is resumed
     */
    public void onResume();

    /**
     * Runs when the time changes
     */
    public void onTimeChanged();

    /**
     * Is called when a tolerance time has expired.
     */
    public void onToleranceTimeExpired();
}
