package com.velnenor.androidapp.walkmate.listener;

/**
 * Interface to notify time changes on the {@link Chronometer} class.
 *
 */
public interface ChronometerListener {

    /**
     * The time of the chronometer was changed.
     */
    void onTimeChanged();

    /**
     * The tolerance time was exceeded.
     */
    void onToleranceTimeExpired();

    /**
     * The chronometer was resumed.
     */
    void onChronometerResumed();

    /**
     * The chronometer was paused.
     */
    void onChronometerPaused();
}
