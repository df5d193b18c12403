/*
 * Gathers Program models into a list in the order they are added, alongside the tag and attribute
 * name strings used for programs and intervals. It is Serializable.
 */
package com.velnenor.androidapp.walkmate.backup.compat;

import com.velnenor.androidapp.walkmate.model.Program;

import java.io.Serializable;
import java.util.ArrayList;

public class ProgramObj implements Serializable {
    private static final long serialVersionUID = 1L;

    public final static String TAG_PROGRAM = "PROGRAM";
    public final static String TAG_INTERVAL = "INTERVAL";

    public final static String ATTR_ID = "id";
    public final static String ATTR_NAME = "name";
    public final static String ATTR_TYPE = "type";
    public final static String ATTR_VALUE = "value";
    public final static String ATTR_LEVEL = "level";
    public final static String ATTR_SELECTABLE = "selectable";

    /**
     * Created empty in the constructor, so it is never null.
     */
    private ArrayList<Program> mPrograms;

    public ProgramObj() {
        mPrograms = new ArrayList<Program>();
    }

    public void addProgram(Program program) {
        mPrograms.add(program);
    }

    /**
     * Returns the live list, so changes made by the caller change this object.
     */
    public ArrayList<Program> getPrograms() {
        return mPrograms;
    }
}
