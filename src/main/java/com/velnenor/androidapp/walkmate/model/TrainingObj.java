package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class used to retrieve training data from the xml structure. Realized as Serializable in
 * order to be included in Bundles.
 */
public class TrainingObj implements Serializable {
    /**
     * Element and attribute names for stored training sessions. Their values are part of the
     * stored format.
     */
    public final static String TAG_SESSION = "SESSION";
    public final static String TAG_LAPS = "LAPS";
    public final static String TAG_LAP = "LAP";
    public final static String TAG_DATE = "DATE";
    public final static String TAG_PROGRAM_ID = "PROGRAM_ID";
    public final static String TAG_CALORIES = "CALORIES";
    public final static String TAG_HEARTBEAT = "HEARTBEAT";
    public final static String TAG_AVG_SPEED = "AVG_SPEED";
    public final static String TAG_DISTANCE = "DISTANCE";
    public final static String TAG_TIME = "TIME";
    public final static String TAG_MANUALLY = "INSERT_MANUALLY";
    public final static String ATTR_LABEL = "label";
    public final static String TAG_HEARTBEAT_VALUES = "HEARTBEAT_VALUES";
    public final static String TAG_SPEED_VALUES = "SPEED_VALUES";
    public final static String TAG_GOAL_COMPLETION = "GOAL_COMPLETION";
    public final static String TAG_LAP_TIME = "LAP_TIME";
    public final static String TAG_INST_SPEED = "INST_SPEED";
    public static final String ATTR_LAP_DISTANCE = "lap_distance";
    public static final String ATTR_LAP_TIME = "lap_time";
    public static final String ATTR_ID = "id";
    public static final String ATTR_GOAL_TYPE = "goal_type";
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Everything stored here must be Serializable for this object to go into a Bundle.
     */
    private ArrayList<Training> mTrainings;

    /**
     * Each time a Training object is created, a Arraylist object is also created.
     */
    public TrainingObj() {
        mTrainings = new ArrayList<Training>();
    }

    /**
     * Add a training to the list.
     *
     * @param tr the training to add
     */
    public void addTraining(Training tr) {
        mTrainings.add(tr);
    }

    /**
     * Retrieve the training list.
     *
     * @return training list
     */
    public ArrayList<Training> getTrainings() {
        // Live list, not a copy.
        return mTrainings;
    }

    /**
     * Returns the number of trainings including all their laps.
     *
     * @return total number of trainings (and their laps)
     */
    public int getTotalTrainingsAndLaps() {
        int count = 0;
        for (Training t : mTrainings) {
            // Each training counts once for itself plus once per lap. Example: trainings with 3
            // and 0 laps give (3 + 1) + (0 + 1) = 5, and an empty list gives 0.
            count += t.getTrainingLaps().size() + 1;
        }
        return count;
    }
}
