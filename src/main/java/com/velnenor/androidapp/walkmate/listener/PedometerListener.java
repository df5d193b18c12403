/*
 * Single callback receiving a StepCounterInformation snapshot when steps change.
 */
package com.velnenor.androidapp.walkmate.listener;

import com.velnenor.androidapp.walkmate.model.StepCounterInformation;

public interface PedometerListener {
    void onStepsChanged(StepCounterInformation stepCounterInformation);
}
