package com.velnenor.androidapp.walkmate.service;

import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;

/**
 * Callbacks for a training session. They report GPS signal accuracy, status changes, new route
 * points and sections, elapsed time, the end of the training and the result of saving it. They
 * also report when each program section starts and when it completes.
 */
public interface TrainingListener {

    /**
     * The status of the GPS receiving signal has changed.
     *
     * @param accuracy The accuracy of the signal.
     */
    public abstract void onAccuracySignalChanged(float accuracy);

    /**
     * The training status has changed.
     *
     * @param status Training status.
     */
    public abstract void onTrainingStatusChanged(int status);

    /**
     * A new point in the route is available.
     *
     * @param point The new point.
     */
    public abstract void onNewPointAvailable(GeoPoint point);

    /**
     * A new section of the training is available.
     *
     * @param section The section.
     */
    public abstract void onNewSectionAvailable(Training.Section section);

    /**
     * The training time value has changed.
     *
     * @param time The training time.
     */
    public abstract void onTrainingTimeChanged(long time);

    /**
     * The training has ended.
     */
    public abstract void onTrainingFinished();

    /**
     * The training save has completed.
     *
     * @param success <code>true</code> if the training has been successfully saved.
     * @param trainingId The training ID.
     */
    public abstract void onTrainingSaved(boolean success, long trainingId);

    /**
     * @param programSection The section of the program that is beginning.
     */
    public abstract void onProgramSectionStarted(ProgramSection programSection);

    /**
     * @param programSection The section of the program that finished.
     */
    public abstract void onProgramSectionComplete(ProgramSection programSection);

}
