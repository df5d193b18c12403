package com.velnenor.androidapp.walkmate.listener;

/**
 * Default implementation of ChronometerListener
 *
 */
public class SimpleChronometerListener implements ChronometerListener {
    /**
     * Every callback is empty, so subclasses override only the events they need and ignore the
     * rest.
     */
    @Override
    public void onTimeChanged() {
        // unused method.
    }

    @Override
    public void onToleranceTimeExpired() {
        // unused method.
    }

    @Override
    public void onChronometerResumed() {
        // unused method.
    }

    @Override
    public void onChronometerPaused() {
        // unused method.
    }
}
