package com.velnenor.androidapp.walkmate.service;

/**
 * Pedometer callbacks
 */
public interface PedometerListener
{
    /**
     * Called when a step changes
     * @param numSteps Steps of this session
     * @param magnitude Magnitude of the steps
     * @param speed Speed
     */
    void onStepsChanged(int numSteps, int magnitude, float speed, long time, int[] dataRecorded);

    /**
     * Called when movement
     * @param onMovement Whether having movement or not
     */
    void onMovementChanged(boolean onMovement);
}
