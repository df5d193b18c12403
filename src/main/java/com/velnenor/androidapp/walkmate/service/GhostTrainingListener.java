/*
 * Training callbacks extended with notice of a loaded ghost training and of its end.
 */
package com.velnenor.androidapp.walkmate.service;

import com.velnenor.androidapp.walkmate.model.Training;

public interface GhostTrainingListener extends TrainingListener {

    public void onGhostTrainingLoaded(Training ghostTraining);

    public void onGhostTrainingFinished();
}
