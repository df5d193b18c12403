package com.velnenor.androidapp.walkmate.model;

/**
 * Class representing all DB settings and states stored in xml file.
 */
public class DefinitionsObj {
    /**
     * Element and attribute names used in the definitions XML. The string values are part of the
     * stored format, so changing one stops it matching files written before.
     */
    public static final String TAG_DEFINITIONS = "DEFINITIONS";

    public static final String TAG_DISTANCE_UNIT = "DISTANCE_UNIT";
    public static final String TAG_MASS_UNIT = "MASS_UNIT";
    public static final String TAG_WEIGHT = "WEIGHT";
    public static final String TAG_GOAL_TYPE = "GOAL_TYPE";
    public static final String TAG_WALK_GOAL = "WALK_GOAL";
    public static final String TAG_VUI_STATUS = "VOICE_FEEDBACK_STATUS";
    public static final String TAG_TIME_TRIGGER = "TIME_TRIGGER";
    public static final String TAG_DISTANCE_TRIGGER = "DISTANCE_TRIGGER";
    public static final String TAG_INFORMATION = "INFORMATION";
    public static final String TAG_LANGUAGE = "LANGUAGE";
    public static final String TAG_AUTO_PAUSE = "AUTO_PAUSE";
    public static final String TAG_CSCHEDULE_START = "CSCHEDULE_START";
    public static final String TAG_CSCHEDULE_STOP = "CSCHEDULE_STOP";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_INFORMATION = "information";
    public static final String ATTR_TIME = "schedule_time";

    /**
     * Units, goal type, trigger and language are plain int codes. No setter checks a range, so any
     * value is stored unchanged.
     */
    private int mDistanceUnit;
    private int mMassUnit;
    private float mWeight;
    private float mVUIDistanceTrigger;
    private int mGoalType;
    private int mWalkGoal;
    private int mVUITimeTrigger;
    private int mAutoPause;
    private boolean mVUIStatus;
    /**
     * Null until setVUIInformation is called. The getter clones it, so calling the getter before
     * then throws NullPointerException.
     */
    private boolean[] mVUIInformation;
    /**
     * This is the only field with a non-zero default. A freshly built object reports language 2
     * before any setter runs.
     */
    private int mVUILanguage = 2;
    /**
     * Schedule strings are stored as given, without parsing. Their enabled flags are kept
     * separately, so a schedule can be set but disabled.
     */
    private String mStartSchedule;
    private String mStopSchedule;
    private boolean mStartScheduleStatus;
    private boolean mStopScheduleStatus;

    /**
     * Gets the distance unit.
     *
     * @return a distance unit value
     */
    public int getDistanceUnit() {
        return mDistanceUnit;
    }

    /**
     * Gets the mass unit.
     *
     * @return a mass unit value
     */
    public int getMassUnit() {
        return mMassUnit;
    }

    /**
     * Gets the weight in mass unit.
     *
     * @return the weight as a float
     */
    public float getWeight() {
        return mWeight;
    }

    /**
     * Gets the goal type.
     *
     * @return the goal type
     */
    public int getGoalType() {
        return mGoalType;
    }

    /**
     * Gets walk goal on {@link #getGoalType()}.
     *
     * @return walk goal
     */
    public int getWalkGoal() {
        return mWalkGoal;
    }

    /**
     * Checks if VUI is enabled.
     *
     * @return true if enabled else false if disabled
     */
    public boolean isVUIStatus() {
        return mVUIStatus;
    }

    /**
     * Gets the VUI time trigger.
     *
     * @return the time trigger
     */
    public int getVUITimeTrigger() {
        return mVUITimeTrigger;
    }

    /**
     * Gets the VUI distance trigger.
     *
     * @return the distance as a float
     */
    public float getVUIDistanceTrigger() {
        return mVUIDistanceTrigger;
    }

    /**
     * Gets array of VUI information flags.
     *
     * @return array of booleans
     */
    public boolean[] getVUIInformation() {
        // Returns a copy, so changing the returned array does not alter the stored flags.
        return mVUIInformation.clone();
    }

    /**
     * Gets the VUI language.
     *
     * @return an int value
     */
    public int getVUILanguage() {
        return mVUILanguage;
    }

    /**
     * Gets auto pause timeout.
     *
     * @return auto pause timeout
     */
    public int getAutoPause() {
        return mAutoPause;
    }

    /**
     * Gets the start schedule.
     *
     * @return the start schedule string
     */
    public String getStartSchedule() {
        return mStartSchedule;
    }

    /**
     * Gets the end schedule.
     *
     * @return the end schedule string
     */
    public String getStopSchedule() {
        return mStopSchedule;
    }

    /**
     * Sets distance unit.
     *
     * @param distUnit dist unit
     */
    public void setDistanceUnit(int distUnit) {
        mDistanceUnit = distUnit;
    }

    /**
     * Sets mass unit.
     *
     * @param massUnit mass unit
     */
    public void setMassUnit(int massUnit) {
        mMassUnit = massUnit;
    }

    /**
     * Sets weight.
     *
     * @param weight the weight
     */
    public void setWeight(float weight) {
        mWeight = weight;
    }

    /**
     * Sets goal type.
     *
     * @param goalType goal type
     */
    public void setGoalType(int goalType) {
        mGoalType = goalType;
    }

    /**
     * Sets walk goal walkGoal.
     *
     * @param goal the goal
     */
    public void setWalkGoal(int goal) {
        mWalkGoal = goal;
    }

    /**
     * Sets VUI status.
     *
     * @param status VUI status
     */
    public void setVUIStatus(boolean status) {
        mVUIStatus = status;
    }

    /**
     * Sets VUI time trigger.
     *
     * @param timeTrigger VUI time trigger
     */
    public void setVUITimeTrigger(int timeTrigger) {
        mVUITimeTrigger = timeTrigger;
    }

    /**
     * Sets VUI distance trigger.
     *
     * @param distanceTrigger VUI distance trigger
     */
    public void setVUIDistanceTrigger(float distanceTrigger) {
        mVUIDistanceTrigger = distanceTrigger;
    }

    /**
     * Sets VUI information.
     *
     * @param information VUI information
     */
    public void setVUIInformation(boolean[] information) {
        // Stores a copy, so later changes to the caller's array are not seen here. A null argument
        // throws NullPointerException.
        mVUIInformation = information.clone();
    }

    /**
     * Sets VUI language.
     *
     * @param lang language
     */
    public void setVUILanguage(int lang) {
        mVUILanguage = lang;
    }

    /**
     * Sets auto pause timeout.
     *
     * @param autoPause auto pause timeout
     */
    public void setAutoPause(int autoPause) {
        mAutoPause = autoPause;
    }

    /**
     * Sets the start schedule.
     *
     * @param schedule the start schedule string
     */
    public void setStartSchedule(String schedule) {
        mStartSchedule = schedule;
    }

    /**
     * Sets the end schedule.
     *
     * @param schedule the end schedule string
     */
    public void setStopSchedule(String schedule) {
        mStopSchedule = schedule;
    }

    /**
     * Sets start schedule status.
     *
     * @param status the status
     */
    public void setStartScheduleStatus(boolean status) {
        mStartScheduleStatus = status;
    }

    /**
     * Is start schedule status is enabled.
     *
     * @return true if enabled else false
     */
    public boolean isStartScheduleStatus() {
        return mStartScheduleStatus;
    }

    /**
     * Sets stop schedule status.
     *
     * @param status the status
     */
    public void setStopScheduleStatus(boolean status) {
        mStopScheduleStatus = status;
    }

    /**
     * Is stop schedule status enabled.
     *
     * @return true if enabled else false
     */
    public boolean isStopScheduleStatus() {
        return mStopScheduleStatus;
    }
}
