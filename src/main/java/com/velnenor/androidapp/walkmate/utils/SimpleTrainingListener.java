/*
 * Implements TrainingListener with every callback left empty, so a subclass can override only the
 * training events it cares about and inherit no-op behaviour for the rest.
 */
package com.velnenor.androidapp.walkmate.utils;

import com.velnenor.androidapp.walkmate.service.TrainingListener;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;

public class SimpleTrainingListener implements TrainingListener {
    @Override
    public void onNewPointAvailable(final GeoPoint point) {
        // Do nothing
    }

    @Override
    public void onTrainingStatusChanged(final int status) {
        // Do nothing
    }

    /**
     * Both the flag and the id are ignored here; a subclass that needs the saved id must override
     * this.
     */
    @Override
    public void onTrainingSaved(final boolean isTraining, final long idTraining) {
        // Do nothing
    }

    @Override
    public void onTrainingFinished() {
        // Do nothing
    }

    @Override
    public void onProgramSectionStarted(final ProgramSection section) {
        // Do nothing
    }

    @Override
    public void onProgramSectionComplete(final ProgramSection section) {
        // Do nothing
    }

    @Override
    public void onTrainingTimeChanged(long milliseconds) {
        // Do nothing
    }

    /**
     * The lap section passed in is dropped without being stored.
     */
    @Override
    public void onNewSectionAvailable(Training.Section lap) {
        // Do nothing
    }

    /**
     * Accuracy changes are not tracked, so no state is kept between calls.
     */
    @Override
    public void onAccuracySignalChanged(float newAccuracyState) {
        // Do nothing
    }
}
