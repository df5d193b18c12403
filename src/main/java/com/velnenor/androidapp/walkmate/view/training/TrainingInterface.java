package com.velnenor.androidapp.walkmate.view.training;

import com.velnenor.androidapp.walkmate.model.Program;

/**
 * Used to communicate to the page the different kind of events that happens in the training.
 */
public interface TrainingInterface {

    /**
     * In order to open the panel or not.
     * @param showSectionButton True open it, false otherwise.
     */
    public void showSectionButton(boolean showSectionButton);

    /**
     * To set the status of the buttons in the control bar.
     * @param status The current state.
     */
    public void updateControlButtonsAccordingToState(int status);

    /**
     * Main method to update the content information on the tiles.
     * @param distance The distance covered.
     * @param speed The recent speed.
     * @param progress The progress of the goal.
     * @param goal The section's side bar goal.
     */
    public void updateDataTiles(float distance, float speed, float progress, String goal);

    /**
     * Update the time dynamically.
     * @param milliseconds The number of milliseconds since the start of the training.
     * @param progress The progress of the goal.
     */
    public void updateTimeTile(long milliseconds, float progress);

    /**
     * Method to obscure the screen.
     * @param obscure True if the screen should be obscure, false otherwise.
     * @param animate True to animate the change.
     */
    public void obscureContentInfo(boolean obscure, boolean animate);

    /**
     * Sets the training program information.
     * @param program object that contains All the information about the training.
     * @param indexTraining Index of the training.
     */
    public void setInformationTrainingProgram(Program program, int indexTraining);
}
