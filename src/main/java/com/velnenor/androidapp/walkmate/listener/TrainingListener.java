package com.velnenor.androidapp.walkmate.listener;

import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;

/**
 * Callbacks from a running training. GhostTrainingListener extends this interface, so any method
 * added here must also be implemented by every ghost training listener. Status arrives as a plain
 * int. onTrainingSaved reports both the outcome and the id of the stored training.
 */
public interface TrainingListener {

    /**
     * The GPS accuracy signal has changed.
     *
     * @param signal GPS signal accuracy.
     */
    void onAccuracySignalChanged(float signal);

    /**
     * The training status has changed.
     *
     * @param status an integer which corresponds to a status of a training.
     */
    void onTrainingStatusChanged(int status);

    /**
     * The training time has changed.
     *
     * @param totalRunTime current training time.
     */
    void onTrainingTimeChanged(long totalRunTime);

    /**
     * New point is available in the adapter view.
     *
     * @param point new point available.
     */
    void onNewPointAvailable(GeoPoint point);

    /**
     * New section is available in the adapter view.
     *
     * @param section new section available.
     */
    void onNewSectionAvailable(Training.Section section);

    /**
     * A new program section was started.
     *
     * @param programSection a {@link ProgramSection} object with the data of the started section.
     */
    void onProgramSectionStarted(ProgramSection programSection);

    /**
     * A program section was completed.
     *
     * @param programSection a {@link ProgramSection} object with the data of the completed section.
     */
    void onProgramSectionComplete(ProgramSection programSection);

    /**
     * Training completed.
     */
    void onTrainingFinished();

    /**
     * Training data stored in local memory.
     *
     * @param success data saved in database.
     * @param trainingId saved training id.
     */
    void onTrainingSaved(boolean success, long trainingId);
}
