package com.velnenor.androidapp.walkmate.listener;

import com.velnenor.androidapp.walkmate.model.Training;

/**
 * Listener for updates from the GhostTraining fragment, including updates given by TrainingListener.
 *
 */
public interface GhostTrainingListener extends TrainingListener {

    /**
     * Called when a new ghost training is loaded
     *
     * @param training The loaded ghost training
     */
    void onGhostTrainingLoaded(Training training);

    /**
     * The ghost training achieved the end of the track
     */
    void onGhostTrainingFinished();
}
