/*
 * Pairs a training ID with a ghost training ID as two mutable ints. Both are set at construction
 * and can be changed through setters, and the class is serializable.
 */
package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;

public class Ghost implements Serializable{

    private static final long serialVersionUID = 1L;
    private int trainingID;
    private int ghostTrainingID;

    public Ghost(int trainingID, int ghostTrainingID) {
        // No range checks are made, so any int, including zero or a negative value, is stored.
        this.trainingID = trainingID;
        this.ghostTrainingID = ghostTrainingID;
    }

    public int getTrainingID() {
        return trainingID;
    }

    public void setTrainingID(int trainingID) {
        this.trainingID = trainingID;
    }

    public int getGhostTrainingID() {
        return ghostTrainingID;
    }

    public void setGhostTrainingID(int ghostTrainingID) {
        this.ghostTrainingID = ghostTrainingID;
    }
}
