/*
 * Carries the settings read from an older backup format: units, body weight, walk goal, voice
 * feedback options, auto pause and start/stop schedules, together with the tag and attribute name
 * strings that label them. Values go in through the setters and come back out through the getters,
 * mostly unchanged. The boolean array is copied both on set and on get, so the caller and this
 * object never share it. Auto pause is kept as the old millisecond duration and is turned into a
 * new option index only when it is read.
 */
package com.velnenor.androidapp.walkmate.backup.compat;

public class DefinitionsObj {
    public final static String TAG_DEFINITIONS = "DEFINITIONS";

    public final static String TAG_DISTANCE_UNIT = "DISTANCE_UNIT";
    public final static String TAG_WEIGHT = "WEIGHT";
    public final static String TAG_MASS_UNIT = "MASS_UNIT";
    public final static String TAG_GOAL_TYPE = "GOAL_TYPE";
    public final static String TAG_WALK_GOAL = "WALK_GOAL";
    public final static String TAG_VUI_STATUS = "VOICE_FEEDBACK_STATUS";
    public final static String TAG_TIME_TRIGGER = "TIME_TRIGGER";
    public final static String TAG_DISTANCE_TRIGGER = "DISTANCE_TRIGGER";
    public final static String TAG_INFORMATION = "INFORMATION";
    public final static String TAG_LANGUAGE = "LANGUAGE";
    public final static String TAG_AUTO_PAUSE = "AUTO_PAUSE";
    public final static String TAG_CSCHEDULE_START = "CSCHEDULE_START";
    public final static String TAG_CSCHEDULE_STOP = "CSCHEDULE_STOP";

    public final static String ATTR_VALUE = "value";
    public final static String ATTR_TIME = "schedule_time";
    public final static String ATTR_INFORMATION = "information";

    /**
     * These are the only durations the auto pause mapping recognizes, with -1 meaning disabled;
     * any other stored value falls through to the default index.
     */
    private final static int OLD_AUTO_PAUSE_1_MINUTE = 60000;
    private final static int OLD_AUTO_PAUSE_30_SECONDS = 30000;
    private final static int OLD_AUTO_PAUSE_2_MINUTES = 120000;
    private final static int OLD_AUTO_PAUSE_10_SECONDS = 10000;
    private final static int OLD_AUTO_PAUSE_5_SECONDS = 5000;
    private final static int OLD_AUTO_PAUSE_DISABLED = -1;


    private int mDistanceUnit;
    private int mMassUnit;
    private float mWeight;
    private int mGoalType;
    private int mWalkGoal;
    private boolean mVUIStatus;
    private int mVUITimeTrigger;
    private float mVUIDistanceTrigger;
    /**
     * Stays null until setVUIInformation is called, so calling getVUIInformation first throws a
     * NullPointerException from the clone call.
     */
    private boolean[] mVUIInformation;
    /**
     * Defaults to 2 when no language is set; every other field starts at Java's zero, false or
     * null.
     */
    private int mVUILanguage = 2;
    /**
     * Holds the raw old value given to setAutoPause, not an option index.
     */
    private int mAutoPause;
    private String mStartSchedule;
    private String mStopSchedule;
    private boolean mStartScheduleStatus;
    private boolean mStopScheduleStatus;

    public int getDistanceUnit() {
        return mDistanceUnit;
    }

    public int getMassUnit() {
        return mMassUnit;
    }

    public float getWeight() {
        return mWeight;
    }

    public int getGoalType() {
        return mGoalType;
    }

    public int getWalkGoal() {
        return mWalkGoal;
    }

    public boolean isVUIStatus() {
        return mVUIStatus;
    }

    public int getVUITimeTrigger() {
        return mVUITimeTrigger;
    }

    public float getVUIDistanceTrigger() {
        return mVUIDistanceTrigger;
    }

    public boolean[] getVUIInformation() {
        return mVUIInformation.clone();
    }

    public int getVUILanguage() {
        return mVUILanguage;
    }

    /**
     * Returns an option index rather than the stored value: after setAutoPause(60000) this returns
     * 4, and after setAutoPause(-1) it returns 0.
     */
    public int getAutoPause() {
        return getAutoPauseIndexByValue(mAutoPause);
    }

    // Maps an old auto pause duration in milliseconds to the new option index.
    private int getAutoPauseIndexByValue(int value) {
        int newAutoPause;
        // The indices rise with duration (disabled 0, 5 s 1, 10 s 2, 30 s 3, 1 min 4, 2 min 5),
        // and unknown values such as 0 or 45000 map to 3, the same index as 30 seconds.
        switch(value) {
            case OLD_AUTO_PAUSE_DISABLED:
                newAutoPause = 0;
                break;
            case OLD_AUTO_PAUSE_5_SECONDS:
                newAutoPause = 1;
                break;
            case OLD_AUTO_PAUSE_10_SECONDS:
                newAutoPause = 2;
                break;
            case OLD_AUTO_PAUSE_30_SECONDS:
                newAutoPause = 3;
                break;
            case OLD_AUTO_PAUSE_1_MINUTE:
                newAutoPause = 4;
                break;
            case OLD_AUTO_PAUSE_2_MINUTES:
                newAutoPause = 5;
                break;
            default:
                newAutoPause = 3;
        }
        return newAutoPause;
    }

    public String getStartSchedule() {
        return mStartSchedule;
    }

    public String getStopSchedule() {
        return mStopSchedule;
    }

    public void setDistanceUnit(int distanceUnit) {
        mDistanceUnit = distanceUnit;
    }

    public void setMassUnit(int massUnit) {
        mMassUnit = massUnit;
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    public void setGoalType(int goalType) {
        mGoalType = goalType;
    }

    public void setWalkGoal(int walkGoal) {
        mWalkGoal = walkGoal;
    }

    public void setVUIStatus(boolean vuiStatus) {
        mVUIStatus = vuiStatus;
    }

    public void setVUITimeTrigger(int vuiTimeTrigger) {
        mVUITimeTrigger = vuiTimeTrigger;
    }

    public void setVUIDistanceTrigger(float vuiDistanceTrigger) {
        mVUIDistanceTrigger = vuiDistanceTrigger;
    }

    /**
     * Copies the array, so later changes to the caller's array do not reach this object; a null
     * argument throws a NullPointerException.
     */
    public void setVUIInformation(boolean[] vuiInformation) {
        mVUIInformation = vuiInformation.clone();
    }

    public void setVUILanguage(int vuiLanguage) {
        mVUILanguage = vuiLanguage;
    }

    /**
     * Expects an old millisecond value: passing an index such as 4 is unknown to the mapping, so
     * getAutoPause then returns 3.
     */
    public void setAutoPause(int autoPause) {
        mAutoPause = autoPause;
    }

    public void setStartSchedule(String schedule) {
        mStartSchedule = schedule;
    }

    public void setStopSchedule(String schedule) {
        mStopSchedule = schedule;
    }

    public void setStartScheduleStatus(boolean status) {
        mStartScheduleStatus = status;
    }

    public boolean isStartScheduleStatus() {
        return mStartScheduleStatus;
    }

    public void setStopScheduleStatus(boolean status) {
        mStopScheduleStatus = status;
    }

    public boolean isStopScheduleStatus() {
        return mStopScheduleStatus;
    }
}
