package com.velnenor.androidapp.walkmate.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class used to retrieve training program data from the xml structure. Realized as Serializable in
 * order to be included in Bundles.
 */
public class ProgramObj implements Serializable {
    public static final String TAG_PROGRAM = "PROGRAM";
    public static final String TAG_INTERVAL = "INTERVAL";

    public static final String ATTR_ID = "id";
    public static final String ATTR_SELECTABLE = "selectable";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_LEVEL = "level";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_VALUE = "value";
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Everything held here must stay Serializable for this object to go into a Bundle.
     */
    private ArrayList<TrainingProgram> mPrograms;

    /**
     * Each time a Program object is created, a list named Programs is also created.
     */
    public ProgramObj() {
        mPrograms = new ArrayList<TrainingProgram>();
    }

    /**
     * Add a Training Program to the list.
     *
     * @param tp the Training Program to add
     */
    public void addProgram(TrainingProgram tp) {
        mPrograms.add(tp);
    }

    /**
     * Retrieve the Training Program list.
     *
     * @return the Program list
     */
    public ArrayList<TrainingProgram> getPrograms() {
        // Returns the live list, not a copy. Changes made through it change this object.
        return mPrograms;
    }
}
