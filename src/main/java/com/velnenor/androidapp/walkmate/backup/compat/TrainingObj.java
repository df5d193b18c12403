/*
 * Gathers Training models in the order they are added, alongside the tag and attribute name
 * strings used for sessions, laps, speed and heartbeat. getTotalTrainingsAndLaps gives a count
 * over every training and its sections, and the class is Serializable.
 */
package com.velnenor.androidapp.walkmate.backup.compat;

import com.velnenor.androidapp.walkmate.model.Training;

import java.io.Serializable;
import java.util.ArrayList;

public class TrainingObj implements Serializable {
    private static final long serialVersionUID = 1L;

    public final static String TAG_SESSION = "SESSION";
    public final static String TAG_DATE = "DATE";
    public final static String TAG_GOAL_COMPLETION = "GOAL_COMPLETION";
    public final static String TAG_LAPS = "LAPS";
    public final static String TAG_LAP = "LAP";
    public final static String TAG_CALORIES = "CALORIES";
    public final static String TAG_TIME = "TIME";
    public final static String TAG_LAP_TIME = "LAP_TIME";
    public final static String TAG_DISTANCE = "DISTANCE";
    public final static String TAG_HEARTBEAT = "HEARTBEAT";
    public final static String TAG_HEARTBEAT_VALUES = "HEARTBEAT_VALUES";
    public final static String TAG_SPEED_VALUES = "SPEED_VALUES";
    public final static String TAG_AVG_SPEED = "AVG_SPEED";
    public final static String TAG_INST_SPEED = "INST_SPEED";
    public final static String TAG_PROGRAM_ID = "PROGRAM_ID";
    public final static String TAG_MANUALLY = "INSERT_MANUALLY";

    public final static String ATTR_ID = "id";
    public final static String ATTR_LABEL = "label";
    public final static String ATTR_GOAL_TYPE = "goal_type";
    public final static String ATTR_LAP_DISTANCE = "lap_distance";
    public final static String ATTR_LAP_TIME = "lap_time";


    /**
     * Created empty in the constructor, and getTrainings returns this live list.
     */
    private ArrayList<Training> mTrainings;

    public TrainingObj() {
        mTrainings = new ArrayList<Training>();
    }
    public void addTraining(Training t) {
        mTrainings.add(t);
    }

    public ArrayList<Training> getTrainings() {
        return mTrainings;
    }

    /**
     * Each training counts as one entry, plus one for each element in its getTrainingSections
     * list. For example, a training with 3 sections and another with none give 4 + 1 = 5, and an
     * empty list gives 0.
     */
    public int getTotalTrainingsAndLaps() {
        int totalSessions = 0;
        for(Training t : mTrainings) {
            totalSessions += t.getTrainingSections().size() + 1;
        }
        return totalSessions;
    }
}
