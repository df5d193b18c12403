package com.velnenor.androidapp.walkmate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.DataMap;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the traces and information about a user's walking session.
 */
public class Training implements Serializable, Parcelable, WearableEntity {

    /** The pedometer tracking option for this {@link Training} is selected. */
    public static final int TRACKED = 1;

    /** The pedometer tracking option for this {@link Training} is not selected. */
    public static final int NOT_TRACKED = 0;
    
    /**
     * Stored in mSelectable; isSelectable treats any value other than SELECTABLE as not
     * selectable.
     */
    public static final int SELECTABLE = 1;
    public static final int NOT_SELECTABLE = 0;

    /**
     * Changing this value makes previously serialized Training instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * -1 marks that no heart rate has been recorded yet. The getters report it as 0.
     */
    private static final int INITIAL_HB_VALUE = -1;

    /**
     * Keys of the DataMap that carries a training over the phone-watch link; load reads what
     * export writes.
     */
    private static final String TRAINING_ID = "training.id";
    private static final String TRAINING_LABEL = "training.label";
    private static final String TRAINING_DATE = "training.date";
    private static final String TRAINING_START_TIME = "training.start.time";
    private static final String TRAINING_DURATION = "training.duration";
    private static final String TRAINING_PAUSED_TIME = "training.paused.time";
    private static final String TRAINING_DISTANCE = "training.distance";
    private static final String TRAINING_AVERAGE_SPEED = "training.average.speed";
    private static final String TRAINING_CALORIES = "training.calories";
    private static final String TRAINING_GOAL_COMPLETION = "training.goal.completion";
    private static final String TRAINING_PROGRAM_ID = "training.program.id";
    private static final String TRAINING_TRACKED = "training.tracked";
    private static final String TRAINING_SELECTABLE = "training.selectable";
    private static final String TRAINING_START_GEOTAG = "training.start.geotag";
    private static final String TRAINING_START_GEOTAG_TYPE = "training.start.geotag.type";
    private static final String TRAINING_END_GEOTAG = "training.end.geotag";
    private static final String TRAINING_END_GEOTAG_TYPE = "training.end.geotag.type";
    private static final String TRAINING_GEO_POINTS = "training.geo.points";
    private static final String TRAINING_HEART_BEATS = "training.heart.beats";
    private static final String TRAINING_SECTIONS = "training.sections";
    private static final String SECTION_NUMBER = "section.number";
    private static final String SECTION_TIME = "section.time";
    private static final String SECTION_DISTANCE = "section.distance";
    private static final String SECTION_LATITUDE = "section.latitude";
    private static final String SECTION_LONGITUDE = "section.longitude";

    // assigned when all the vital data was loaded
    private boolean mDataLoaded = false;
    /**
     * This list is transient, so Java serialization skips it. readObject recreates it empty, and
     * it stays empty until addTrainingGeoPoint is called again.
     */
    private transient List<LatLng> mLatLngPoints;

    private long mTrainingId = -1;
    private boolean mTrackedWorked = false;
    private int mSelectable = SELECTABLE;
    private int mMaximumHeartRate = INITIAL_HB_VALUE;
    private int mMinimumHeartRate = INITIAL_HB_VALUE;
    private int mGhostCount = 0;

    private float mGoalCompletion;
    private long mTrainingProgramId;

    private long mTrainingDuration, mPausedTime;
    private float mCaloriesBurned;

    private String mTrainingLabel;
    private long mTrainingDate, mStartTime;
    private float mTotalDistance; //The distance measured in meters.
    private float mAverageSpeed;

    private String mStartGeoTag;
    private String mEndGeoTag;

    private String mStartGeoTagType;
    private String mEndGeoTagType;
    
    private ArrayList<GeoPoint> mTrainingGeoPoints;
    private ArrayList<Integer> mHeartBeatValues;
    private ArrayList<Float> mInstantSpeedValues;
    private ArrayList<Section> mTrainingSections;
    private ArrayList<Lap> mTrainingLaps = new ArrayList<Lap>();
    /** True for a training the user entered by hand in the editor rather than recorded. */
    private boolean mIsManually = false;
    /** Id the training had on the device that sent it over the phone-watch link. */
    private long mWearableId = -1;

    /**
     * Default constructor for the {@link Training} object.
     */
    public Training() {
        // The application context must be available before any Training is created, because the
        // default label comes from a string resource.
        mTrainingLabel = ApplicationData.getAppContext().getResources()
                .getString(R.string.WM_SLIDER_ITEM_NEW_TRAINING_00);
        mTrainingGeoPoints = new ArrayList<GeoPoint>();
        mHeartBeatValues = new ArrayList<Integer>();
        mInstantSpeedValues = new ArrayList<Float>();
        mTrainingSections = new ArrayList<Section>();
        mLatLngPoints = new ArrayList<LatLng>();
    }

    private Training(Parcel in) {

        final boolean[] booleanData = new boolean[2];

        // Reads must follow writeToParcel exactly: two booleans, three ints, six longs, four
        // floats, the label, then sections, geo points and heart beats. Fields not written there
        // are not restored here, for example the geo tags, mSelectable and the instant speeds.
        in.readBooleanArray(booleanData);
        mDataLoaded = booleanData[0];
        mTrackedWorked = booleanData[1];
        mGhostCount = in.readInt();
        mMaximumHeartRate = in.readInt();
        mMinimumHeartRate = in.readInt();

        mTrainingId = in.readLong();
        mTrainingDuration = in.readLong();
        mPausedTime = in.readLong();
        mTrainingDate = in.readLong();
        mStartTime = in.readLong();
        mTrainingProgramId = in.readLong();

        mTotalDistance = in.readFloat();
        mAverageSpeed = in.readFloat();
        mCaloriesBurned = in.readFloat();
        mGoalCompletion = in.readFloat();

        mTrainingLabel = in.readString();
        mTrainingSections = in.readArrayList(Section.class.getClassLoader());
        mTrainingGeoPoints = in.readArrayList(GeoPoint.class.getClassLoader());
        mHeartBeatValues = in.readArrayList(Integer.class.getClassLoader());
        mInstantSpeedValues = new ArrayList<Float>();
        mLatLngPoints = new ArrayList<LatLng>();
    }

    /**
     * Keeps the transient map-point list non-null after deserialization. The geo points come back
     * through default serialization but are not copied into the map-point list.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mLatLngPoints = new ArrayList<LatLng>();
    }

    public void addInstantSpeedValue(Float instant) {
        mInstantSpeedValues.add(instant);
    }

    public void addInstantSpeedValues(Collection<Float> instantSpeeds) {
        mInstantSpeedValues.addAll(instantSpeeds);
    }

    /**
     * Returns the live list of instant speeds, so callers that modify it change this training.
     */
    public ArrayList<Float> getInstantSpeedValues() {
        return mInstantSpeedValues;
    }

    /**
     * Expects 4 big-endian bytes per value, as DataOutputStream.writeFloat writes them; for
     * example, 12 bytes hold 3 speeds. Values are appended to any already held. Read errors are
     * swallowed, so with 10 bytes only 2 speeds are kept.
     */
    public void setInstantSpeedValues(byte[] instantSpeedBytes) {
        ByteArrayInputStream bin = new ByteArrayInputStream(instantSpeedBytes);
        DataInputStream din = new DataInputStream(bin);

        float speed;
        int length = instantSpeedBytes.length;

        for (int i = 0; i < length; i++) {
            try {
                speed = din.readFloat();
                addInstantSpeedValue(speed);
            } catch (IOException e) {
                //TODO log exception
            }
        }
    }

    /**
     * Expects the format produced by getTrainingGeoPointsArrayAsBytes: one stream header followed
     * by GeoPoint objects. Each point goes through addTrainingGeoPoint, so points with valid
     * coordinates also reach the map-point list. A bad stream header or an unknown class
     * propagates to the caller, while per-object IO errors are ignored.
     */
    public void setTrainingGeoPoints(byte[] geoPointBytes)
            throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(geoPointBytes);
        ObjectInputStream is = new ObjectInputStream(bis);

        GeoPoint geoPoint;
        int length = geoPointBytes.length;
        for (int i = 0; i < length; i++) {
            try {
                geoPoint = (GeoPoint) is.readObject();
                addTrainingGeoPoint(geoPoint);
            } catch (IOException e) {
                //TODO log exception
            }
        }
    }

    /**
     * Uses the same 4-byte big-endian int layout that getHeartbeatArrayAsBytes writes. Each value
     * goes through addHeartRateValue, so min and max update as the values arrive.
     */
    public void setHeartBeatsValues(byte[] hbBytes) {
        //setting maxHeartBeatValue and minHeartBeat value descending the vector of hb
        ByteArrayInputStream bin = new ByteArrayInputStream(hbBytes);
        DataInputStream din = new DataInputStream(bin);
        int val;
        for (int i = 0; i < hbBytes.length; i++) {
            try {
                val = din.readInt();
                addHeartRateValue(val);
            } catch (IOException e) {
                //TODO log exception
            }
        }
    }

    /**
     * Replaces all geo points with synthetic ones built from the instant speeds, spaced 2000 ms
     * apart; three speeds give time values 2000, 4000 and 6000. The map-point list is not touched.
     */
    public void transformSpeedInPoints() {
        long time = 0;
        long timeStep = 2000;
        mTrainingGeoPoints.clear();
        for (float speed : mInstantSpeedValues) {
            time += timeStep;
            mTrainingGeoPoints.add(new GeoPoint(
                    0, speed, time, new double[2], 0));
        }
    }

    /**
     * @return The training's ID.
     */
    public long getTrainingId() {
        return mTrainingId;
    }

    /**
     * The same id as {@link #getTrainingId()}, under the name the watch screens use.
     */
    public long getId() {
        return mTrainingId;
    }

    /**
     * @return The id this training had on the other device of the phone-watch link, or -1 when
     * it was not received from there.
     */
    public long getWearableId() {
        return mWearableId;
    }

    /**
     * Stores this training: a new one (id -1) is inserted and takes the row id, an existing one is
     * updated.
     *
     * @return The id of the stored training, -1 when the insert failed.
     */
    public long save() {
        if (mTrainingId == -1) {
            mTrainingId = TrainingData.saveTraining(this);
        } else {
            TrainingData.updateTraining(this);
        }
        return mTrainingId;
    }

    /**
     * Sets the training's ID.
     *
     * @param trainingId ID to set.
     */
    public void setTrainingId(long trainingId) {
        mTrainingId = trainingId;
    }

    /**
     * @return The duration of the training in milliseconds.
     */
    public long getTrainingDuration() {
        return mTrainingDuration;
    }

    /**
     * Sets the duration of the {@link Training}.
     *
     * @param trainingDuration The duration of the {@link Training} in milliseconds.
     */
    public void setTrainingDuration(long trainingDuration) {
        mTrainingDuration = trainingDuration;
    }

    /**
     * Returns the total time in milliseconds that the training was in pause.
     *
     * @return Time in milliseconds.
     */
    public long getTotalPausedTime() {
        return mPausedTime;
    }

    /**
     * Sets the total time in milliseconds that the training was in pause.
     *
     * @param pausedTime The total time in milliseconds.
     */
    public void setTotalPausedTime(long pausedTime) {
        mPausedTime = pausedTime;
    }

    /**
     * @return The training's title.
     */
    public String getTrainingLabel() {
        return mTrainingLabel;
    }

    /**
     * Sets the training's title.
     *
     * @param trainingTileEdited Training's title.
     */
    public void setTrainingLabel(String trainingTileEdited) {
        this.mTrainingLabel = trainingTileEdited;
    }

    /**
     * @return The date when the training took place in millis.
     */
    public long getTrainingDate() {
        return mTrainingDate;
    }

    /**
     * Sets the date of the {@link Training}.
     *
     * @param trainingDate The date of the training in an array. The first number is year, the
     *                     second is month and the third is day.
     */
    public void setTrainingDate(int[] trainingDate) {
        // Needs at least three elements, in the order year, month, day; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this.mTrainingDate = DateTimeUtils
                .convertDateToMillis(trainingDate[0], trainingDate[1], trainingDate[2]);
    }

    public void setTrainingDate(long mTrainingDate) {
        this.mTrainingDate = mTrainingDate;
    }

    /**
     * @return The time at which the training started, in millis.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Sets the time at which the training started.
     *
     * @param startTime The time at which the training started, in millis.
     */
    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    /**
     * @return The total distance traveled. The distance is measured in meters.
     */
    public float getTotalDistance() {
        return mTotalDistance;
    }

    /**
     * Sets the total distance of the {@link Training}.
     *
     * @param trainingDistance The distance in meters.
     */
    public void setTotalDistance(float trainingDistance) {
        this.mTotalDistance = trainingDistance;
    }

    /**
     * Returns the average velocity on one {@link Training} in km/h.
     *
     * @return the average velocity in km/h.
     */
    public float getAverageSpeed() {
        return mAverageSpeed;
    }

    /**
     * Sets the average speed on the {@link Training}.
     *
     * @param averageSpeed The average speed in km/h.
     */
    public void setAverageSpeed(float averageSpeed) {
        this.mAverageSpeed = averageSpeed;
    }

    /**
     * Returns the {@link ArrayList} of sections.
     * 
     * @return A vector with all the sections from the training.
     */
    public ArrayList<Section> getTrainingSections() {
        return mTrainingSections;
    }
    
    /**
     * Adds a {@link Section} to the {@link Training}.
     * 
     * @param section The {@link Section} to add.
     */
    public void addSection(Section section) {
        mTrainingSections.add(section);
    }

    /**
     * Finds out which is the number for the next section for this training. This is the same with
     * the size of {@link #mTrainingSections} + 1.
     *
     * @return The next number for a training's section.
     */
    public int getNextSectionNumber() {
        // Section numbers start at 1, so with 3 sections the next number is 4. This assumes
        // sections are added without gaps.
        return mTrainingSections.size() + 1;
    }

    /**
     * Adds a {@link Collection} of {@link Section}s to the
     * {@link #mTrainingSections} {@link ArrayList}.
     * 
     * @param sections
     *            The {@link Collection} of {@link Section}s to add to the
     *            current {@link ArrayList} of sections.
     */
    public void addAllSections(Collection<Section> sections) {
        this.mTrainingSections.addAll(sections);
    }

    /**
     * Returns a {@code List<Float>} of speed points in meters/seconds(m/s) calculated for the
     * checked Trainings.
     *
     * @return {@code List<Float>} of speed points in meters/seconds(m/s).
     */
    public ArrayList<Float> getPointsSpeed() {
        // Builds a new list on each call, so changes to it do not reach the geo points.
        ArrayList<Float> geoPoints = new ArrayList<Float>();
        for (GeoPoint g : getTrainingGeoPoints()) {
            geoPoints.add(g.getSpeed());
        }
        return geoPoints;
    }

    /**
     * Returns the {@link ArrayList} of {@link GeoPoint}s.
     *
     * @return The vector of all the geo points that were added to the training.
     */
    public ArrayList<GeoPoint> getTrainingGeoPoints() {
        // Returns the live list, not a copy, so callers that modify it change this training.
        return mTrainingGeoPoints;
    }

    /**
     * Returns the {@link List} of {@link LatLng}s corresponding to all of the geo points that were
     * added to this training.
     *
     * @return A list with all the {@link LatLng}s located in the geo points of this training.
     */
    public List<LatLng> getLatLngPoints() {
        return mLatLngPoints;
    }
    
    /**
     * This is the only place that feeds mLatLngPoints. Points added through addTrainingGeoPoints
     * or setTrainingGeoPoints(ArrayList) never appear in getLatLngPoints.
     */
    public void addTrainingGeoPoint(GeoPoint geoPoint) {
        mTrainingGeoPoints.add(geoPoint);
        // points with invalid coordinates are not added to the map points
        if(!GeoPoint.isInvalidCoordiante(geoPoint.getLatLong())) {
            mLatLngPoints.add(
                    new LatLng(geoPoint.getLatLong()[0], geoPoint.getLatLong()[1]));
        }
    }

    /**
     * Sets the List of GeoPoints.
     * 
     * @param mTrainingGeoPoints the list of GeoPoints.
     */
    public void setTrainingGeoPoints(ArrayList<GeoPoint> mTrainingGeoPoints) {
        // Stores the caller's list itself and leaves the map-point list unchanged.
        this.mTrainingGeoPoints = mTrainingGeoPoints;
    }

    public ArrayList<Float> getTrainingGeoSpeedPoints() {
        ArrayList<Float> speedList = new ArrayList<Float>();
        for (GeoPoint speedPoint : mTrainingGeoPoints) {
            speedList.add(speedPoint.getSpeed());
        }
        return speedList;
    }

    public void setTrainingGeoSpeedPoints(List<Float> speedPoints) {
        // Speeds are matched to points by position. If the sizes differ, nothing changes and no
        // error is raised.
        if (speedPoints.size() == mTrainingGeoPoints.size()) {
            for (int pos = 0; pos < speedPoints.size(); pos++) {
                mTrainingGeoPoints.get(pos).setSpeed(speedPoints.get(pos));
            }
        }
    }

    public void addTrainingGeoPoints(Collection<GeoPoint> geoPointsCollection) {
        this.mTrainingGeoPoints.addAll(geoPointsCollection);
    }

    /**
     * Adds a heart rate value to the {@link List} of heart rate values of the {@link Training}
     * object. Also checks if the newly added value is the min or the max heart rate value for this
     * {@link Training}.
     * 
     * @param heartRate
     *            The value to be added to this {@link Training} object.
     */
    public void addHeartRateValue(int heartRate) {
        // A value of 0 is stored but never becomes the minimum. For example, adding 0, 72, 65 and
        // 90 to a fresh training gives max 90 and min 65.
        this.mHeartBeatValues.add(heartRate);

        if (heartRate > mMaximumHeartRate) {
            mMaximumHeartRate = heartRate;
        }
        // The sentinel check lets the first nonzero reading replace -1, which would otherwise stay
        // the smallest value forever.
        if ((heartRate < mMinimumHeartRate || mMinimumHeartRate == INITIAL_HB_VALUE) &&
                heartRate != 0) {
            mMinimumHeartRate = heartRate;
        }
    }

    /**
     * It sets the whole vector of heart rate values and it ll compute the min and max heart rate
     * values.
     *
     * @param heartRates The heart rate values vector.
     */
    public void setHeartRateValues(ArrayList<Integer> heartRates) {
        // Min and max are not reset first, so extremes from earlier values or from the setters
        // still count.
        this.mHeartBeatValues.clear();
        this.mHeartBeatValues.addAll(heartRates);

        for (int bpm : mHeartBeatValues) {
            if (bpm > mMaximumHeartRate) {
                mMaximumHeartRate = bpm;
            }
            if (bpm < mMinimumHeartRate || mMinimumHeartRate == INITIAL_HB_VALUE) {
                if (bpm != 0) {
                    mMinimumHeartRate = bpm;
                }
            }
        }
    }

    /**
     * Returns the {@link ArrayList} of heart rate values of the {@link Training} object.
     * 
     * @return The vector of all the heart rate points that were added to the training.
     */
    public ArrayList<Integer> getHeartRateValues() {
        return mHeartBeatValues;
    }

    public void addHeartBeatValue(int heartBeat) {
        addHeartRateValue(heartBeat);
    }

    public ArrayList<Integer> getHeartBeatValues() {
        return getHeartRateValues();
    }

    /**
     * Returns the live list of laps, so callers that modify it change this training.
     */
    public ArrayList<Lap> getTrainingLaps() {
        return mTrainingLaps;
    }

    public void addTrainingLap(Lap lap) {
        mTrainingLaps.add(lap);
    }

    public void addTrainingLap(Collection<Lap> laps) {
        mTrainingLaps.addAll(laps);
    }

    /**
     * @return True if the user entered this training by hand in the editor.
     */
    public boolean isManually() {
        return mIsManually;
    }

    public void setManually(boolean manually) {
        mIsManually = manually;
    }

    /**
     * Sets the completion of the goal that was set for this training. The value is clamped
     * between 0f and 100f.
     *
     * @param goalCompletion My training's goal completion. It can be between 0f and 100f.
     */
    public void setGoalCompletion(float goalCompletion) {
        // Float.compare orders NaN above every value, so NaN clamps to 100, and -0f compares below
        // 0f, so it becomes 0f. Examples: -5 gives 0, 120 gives 100, and 42.5 is kept.
        if (Float.compare(goalCompletion, 0f) < 0) {
            goalCompletion = 0f;
        } else if (Float.compare(goalCompletion, 100f) > 0) {
            goalCompletion = 100f;
        }

        mGoalCompletion = goalCompletion;
    }

    /**
     * Returns the completion of the goal that was completed with this training.
     *
     * @return The completion of the goal computed between 0f and 100f.
     */
    public float getGoalCompletion() {
        return mGoalCompletion;
    }

    /**
     * Returns the ID of the program that was associated with this training.
     *
     * @return The ID of the program.
     */
    public long getProgramId() {
        return mTrainingProgramId;
    }

    /**
     * Sets the ID for the program that was used for this {@link Training}.
     *
     * @param trainingProgramId ID of the program.
     */
    public void setTrainingProgramId(long trainingProgramId) {
        this.mTrainingProgramId = trainingProgramId;
    }

    /**
     * Sets the maximum heart rate value at which the user trained.
     *
     * @param maxBPM Heart rate value in bpm(beats per minute).
     */
    public void setMaximumHeartRate(int maxBPM) {
        // Overwrites the value computed from readings, and a later addHeartRateValue compares
        // against this value.
        mMaximumHeartRate = maxBPM;
    }

    /**
     * Returns the maximum value that was achieved for the heart rate during this training. The
     * {@link #setMaximumHeartRate(int)} method sets the maximum value for the heart rate for this
     * {@link Training}.
     *
     * @return 0 if no maximum value exists or the max heart rate value.
     */
    public int getMaximumHeartRate() {
        return (mMaximumHeartRate == INITIAL_HB_VALUE) ? 0 : mMaximumHeartRate;
    }

    /**
     * Sets the minimum heart rate value at which the user trained.
     *
     * @param minBPM Heart rate value in bpm(beats per minute).
     */
    public void setMinimumHeartRate(int minBPM) {
        mMinimumHeartRate = minBPM;
    }

    /**
     * Returns the minimum value that was achieved for the heart rate during this training. The
     * {@link #setMinimumHeartRate(int)} method sets the minimum value for the heart rate for this
     * {@link Training}.
     *
     * @return 0 if no minimum value exists or the min heart rate value.
     */
    public int getMinimumHeartRate() {
        return (mMinimumHeartRate == INITIAL_HB_VALUE) ? 0 : mMinimumHeartRate;
    }

    /**
     * Gets the calories that were theoretically burned during this training.
     *
     * @return The calories burned
     */
    public float getCaloriesBurned() {
        return mCaloriesBurned;
    }

    /**
     * Stores the amount of calories that were in theory lost during this {@link Training} object.
     *
     * @param caloriesBurned The calories burned.
     */
    public void setCaloriesBurned(float caloriesBurned) {
        mCaloriesBurned = caloriesBurned;
    }

    /**
     * Sets the number of records(rows) added to ghosts table.
     * 
     * @param ghostCount The number of rows from ghosts table.
     */
    public void setGhostCount(int ghostCount) {
        this.mGhostCount = ghostCount;
    }

    /**
     * Gets the number of records(rows) added to ghosts table.
     * 
     * @return the number of records(rows) added to ghosts table.
     */
    public int getGhostCount() {
        return this.mGhostCount;
    }

    /**
     * Returns a boolean denoting whether the user enabled the tracking option when doing this
     * {@link Training}.
     *
     * @return True if a pedometer sensor was enabled for this {@link Training} and false otherwise.
     */
    public boolean isTrackedWorkout() {
        return mTrackedWorked;
    }

    public boolean isGeoTagLoaded() {
        return (mStartGeoTag != null && mEndGeoTag != null);
    }

    /**
     * Returns a value denoting whether the user enabled the tracking option when doing this
     * {@link Training}.
     *
     * @return A value corresponding to the tracking option that was set or not at the time of the
     * training.
     */
    public int getTrackedWorkout() {
        return (mTrackedWorked) ? TRACKED : NOT_TRACKED;
    }

    /**
     * Sets the tracking option (enabled/disabled) to the before-the-workout set option.
     *
     * @param trackedWorkout True if a pedometer sensor was enabled for this {@link Training}, false
     * otherwise.
     */
    public void setTrackedWorkout(boolean trackedWorkout) {
        mTrackedWorked = trackedWorkout;
    }

    /**
     * Sets the tracking option (enabled/disabled) to the before-the-workout set option.
     *
     * @param trackedWorkout Value corresponding to a tracked(TRACKED) or non-tracked(NOT_TRACKED)
     * workout.
     */
    public void setTrackedWorkout(int trackedWorkout) {
        // Any value other than TRACKED counts as not tracked.
        mTrackedWorked = (trackedWorkout == TRACKED);
    }

    /**
     * Returns a boolean denoting whether this {@link Training} can be selected as a ghost (or
     * together with another {@link Training}).
     *
     * @return True if this {@link Training} can be selected as a ghost, false otherwise.
     */
    public boolean isSelectable() {
        return mSelectable == SELECTABLE;
    }

    /**
     * Returns a value denoting whether this {@link Training} can be selected as a ghost (or
     * together with another {@link Training}).
     *
     * @return A value corresponding to the selectable options.
     */
    public int getSelectable() {
        return mSelectable;
    }

    /**
     * Sets the ability of a {@link Training} to be selected as a ghost (the option of whether a
     * {@link Training} can be selected or not as a ghost together with another {@link Training}).
     *
     * @param selectable Value corresponding to the ability to combine the {@link Training} as a
     * ghost with other {@link Training}s or not.
     */
    public void setSelectable(int selectable) {
        mSelectable = selectable;
    }

    /**
     * Sets the ability of a {@link Training} to be selected as a ghost (the option of whether a
     * {@link Training} can be selected or not as a ghost together with another {@link Training}).
     *
     * @param selectable True can be selected as a ghost, false otherwise.
     */
    public void setSelectable(boolean selectable) {
        mSelectable = (selectable) ? SELECTABLE : NOT_SELECTABLE;
    }

    /**
     * Returns the {@link ArrayList} of all the {@link GeoPoint}s objects of the training as byte
     * buffer to be used in the checked traces tables.
     *
     * @return The byte array of the above {@link ArrayList}.
     */
    public byte[] getTrainingGeoPointsArrayAsBytes() {
        // Each point is written as a separate object rather than writing the list itself. This
        // matches the one-object-per-read loop in setTrainingGeoPoints(byte[]).
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oout = null;
        try {
            oout = new ObjectOutputStream(bout);
            if (mTrainingGeoPoints != null) {
                Collection<GeoPoint> copy = new ArrayList<GeoPoint>();
                copy.addAll(mTrainingGeoPoints);
                synchronized (copy) {
                    for (GeoPoint g : copy) {
                        oout.writeObject(g);
                    }
                    // Closing flushes the object data buffered by ObjectOutputStream into bout.
                    // Without it the returned bytes would be incomplete.
                    oout.close();
                }
            }
        } catch (IOException e) {
            //TODO log exception
            return null;
        }
        return bout.toByteArray();
    }

    /**
     * Returns the {@link ArrayList} of all the BPM values of the training as byte buffer to be used
     * in the checked traces tables.
     *
     * @return The byte array of the above {@link ArrayList}.
     */
    public byte[] getHeartbeatArrayAsBytes() {
        final ByteArrayOutputStream bout;
        bout = new ByteArrayOutputStream();

        // Each value becomes 4 big-endian bytes, so 3 heart rates give 12 bytes. The method
        // returns null if any write or the close fails.
        final DataOutputStream dout = new DataOutputStream(bout);

        if (mHeartBeatValues != null) {
            Collection<Integer> copy = new ArrayList<Integer>();
            copy.addAll(mHeartBeatValues);
            synchronized (copy) {
                for (int i : copy) {
                    try {
                        dout.writeInt(i);
                    } catch (IOException e) {
                        //TODO log exception
                        return null;
                    }
                }
                try {
                    dout.close();
                } catch (IOException e) {
                    //TODO log exception
                    return null;
                }
            }
        }
        return bout.toByteArray();
    }

    /**
     * Set the training as having all needed data for viewing loaded.
     * @param dataLoaded - the loading status
     */
    public void setDataLoaded(boolean dataLoaded) {
        this.mDataLoaded = dataLoaded;
    }

    /**
     * Is all needed data for viewing for this training loaded.
     * @return True if all needed data for viewing is loaded, false otherwise.
     */
    public boolean isDataLoaded() {
        return mDataLoaded;
    }

    /**
     * Clears the four data lists but keeps ids, totals, min/max heart rate and the map points.
     */
    public void reset() {
        mHeartBeatValues.clear();
        mInstantSpeedValues.clear();
        mTrainingGeoPoints.clear();
        mTrainingSections.clear();
    }

    /**
     * Returns the geo tag for the start of the training, stored as a {@code String}.
     * @return The string of geo tag for the begin of this training.
     */
    public String getStartGeoTag() {
        return mStartGeoTag;
    }

    /**
     * @param startGeoTag The start geotag point to set.
     */
    public void setStartGeoTag(String startGeoTag) {
        this.mStartGeoTag = startGeoTag;
    }

    /**
     * @return The end geotag point of this training.
     */
    public String getEndGeoTag() {
        return mEndGeoTag;
    }

    /**
     * @param endGeoTag The end geotag point to set.
     */
    public void setEndGeoTag(String endGeoTag) {
        this.mEndGeoTag = endGeoTag;
    }

    /**
     * @return The start geotag type.
     */
    public String getStartGeoTagType() {
        return mStartGeoTagType;
    }

    /**
     * @param startGeoTagType Start geotag type to set.
     */
    public void setStartGeoTagType(String startGeoTagType) {
        this.mStartGeoTagType = startGeoTagType;
    }

    /**
     * @return The end geotag type.
     */
    public String getEndGeoTagType() {
        return mEndGeoTagType;
    }

    /**
     * @param endGeoTagType End geotag type to set.
     */
    public void setEndGeoTagType(String endGeoTagType) {
        this.mEndGeoTagType = endGeoTagType;
    }

    /**
     * Returns a {@link Comparator} for the {@link Training} objects.
     * 
     * @param inverse If this param is set true, will return an inverse
     *            comparator for the {@link Training} objects, if false a normal
     *            one will be returned.
     * @return A new {@link Comparator} for the {@link Training} objects.
     */
    public static final Comparator<Training> getDateComparator(final boolean inverse) {

        // Sorts ascending by training date when inverse is false and newest first when it is true,
        // and equal dates give 0. With inverse set, the initial -1 is the result when lhs is
        // later.
        Comparator<Training> comparator = new Comparator<Training>() {
            @Override
            public int compare(Training lhs, Training rhs) {
                int result = -1;
                if (lhs.getTrainingDate() > rhs.getTrainingDate()) {
                    if (!inverse) {
                        result = 1;
                    }
                } else if (lhs.getTrainingDate() < rhs.getTrainingDate()) {
                    if (!inverse) {
                        result = -1;
                    } else {
                        result = 1;
                    }
                } else {
                    result = 0;
                }
                return result;
            }
        };
        return comparator;
    }

    /**
     * Fills this training from a map written by {@link #export()} on the other device. The id
     * received is kept as the wearable id as well. Lists are appended to, as with the byte setters.
     */
    @Override
    public void load(DataMap dataMap) {
        // A null map leaves every field unchanged.
        if (dataMap != null) {
            mTrainingId = dataMap.getLong(TRAINING_ID, -1L);
            mWearableId = mTrainingId;
            mTrainingLabel = dataMap.getString(TRAINING_LABEL, mTrainingLabel);
            mTrainingDate = dataMap.getLong(TRAINING_DATE);
            mStartTime = dataMap.getLong(TRAINING_START_TIME);
            mTrainingDuration = dataMap.getLong(TRAINING_DURATION);
            mPausedTime = dataMap.getLong(TRAINING_PAUSED_TIME);
            mTotalDistance = dataMap.getFloat(TRAINING_DISTANCE);
            mAverageSpeed = dataMap.getFloat(TRAINING_AVERAGE_SPEED);
            mCaloriesBurned = dataMap.getFloat(TRAINING_CALORIES);
            mGoalCompletion = dataMap.getFloat(TRAINING_GOAL_COMPLETION);
            mTrainingProgramId = dataMap.getLong(TRAINING_PROGRAM_ID, -1L);
            mTrackedWorked = dataMap.getBoolean(TRAINING_TRACKED);
            mSelectable = dataMap.getInt(TRAINING_SELECTABLE, SELECTABLE);
            mStartGeoTag = dataMap.getString(TRAINING_START_GEOTAG);
            mStartGeoTagType = dataMap.getString(TRAINING_START_GEOTAG_TYPE);
            mEndGeoTag = dataMap.getString(TRAINING_END_GEOTAG);
            mEndGeoTagType = dataMap.getString(TRAINING_END_GEOTAG_TYPE);

            byte[] geoPointBytes = dataMap.getByteArray(TRAINING_GEO_POINTS);
            if (geoPointBytes != null) {
                try {
                    setTrainingGeoPoints(geoPointBytes);
                } catch (IOException e) {
                    //TODO log exception
                } catch (ClassNotFoundException e) {
                    //TODO log exception
                }
            }
            byte[] heartBeatBytes = dataMap.getByteArray(TRAINING_HEART_BEATS);
            if (heartBeatBytes != null) {
                setHeartBeatsValues(heartBeatBytes);
            }
            ArrayList<DataMap> sections = dataMap.getDataMapArrayList(TRAINING_SECTIONS);
            if (sections != null) {
                for (DataMap section : sections) {
                    addSection(new Section(section.getLong(SECTION_TIME),
                            section.getFloat(SECTION_DISTANCE), section.getDouble(SECTION_LATITUDE),
                            section.getDouble(SECTION_LONGITUDE), section.getInt(SECTION_NUMBER)));
                }
            }
        }
    }

    /**
     * Writes this training, with its geo points, heart rates and sections, to a map for the other
     * device of the phone-watch link. Laps and instant speeds are not sent.
     */
    @Override
    public DataMap export() {
        DataMap dataMap = new DataMap();
        dataMap.putLong(TRAINING_ID, mTrainingId);
        dataMap.putLong(TRAINING_DATE, mTrainingDate);
        dataMap.putLong(TRAINING_START_TIME, mStartTime);
        dataMap.putLong(TRAINING_DURATION, mTrainingDuration);
        dataMap.putLong(TRAINING_PAUSED_TIME, mPausedTime);
        dataMap.putFloat(TRAINING_DISTANCE, mTotalDistance);
        dataMap.putFloat(TRAINING_AVERAGE_SPEED, mAverageSpeed);
        dataMap.putFloat(TRAINING_CALORIES, mCaloriesBurned);
        dataMap.putFloat(TRAINING_GOAL_COMPLETION, mGoalCompletion);
        dataMap.putLong(TRAINING_PROGRAM_ID, mTrainingProgramId);
        dataMap.putBoolean(TRAINING_TRACKED, mTrackedWorked);
        dataMap.putInt(TRAINING_SELECTABLE, mSelectable);
        // Unset texts and byte arrays are left out; load then keeps the receiver's values.
        putIfSet(dataMap, TRAINING_LABEL, mTrainingLabel);
        putIfSet(dataMap, TRAINING_START_GEOTAG, mStartGeoTag);
        putIfSet(dataMap, TRAINING_START_GEOTAG_TYPE, mStartGeoTagType);
        putIfSet(dataMap, TRAINING_END_GEOTAG, mEndGeoTag);
        putIfSet(dataMap, TRAINING_END_GEOTAG_TYPE, mEndGeoTagType);
        byte[] geoPointBytes = getTrainingGeoPointsArrayAsBytes();
        if (geoPointBytes != null) {
            dataMap.putByteArray(TRAINING_GEO_POINTS, geoPointBytes);
        }
        byte[] heartBeatBytes = getHeartbeatArrayAsBytes();
        if (heartBeatBytes != null) {
            dataMap.putByteArray(TRAINING_HEART_BEATS, heartBeatBytes);
        }
        ArrayList<DataMap> sections = new ArrayList<DataMap>();
        for (Section section : mTrainingSections) {
            DataMap sectionDataMap = new DataMap();
            sectionDataMap.putInt(SECTION_NUMBER, section.getSectionNumber());
            sectionDataMap.putLong(SECTION_TIME, section.getTime());
            sectionDataMap.putFloat(SECTION_DISTANCE, section.getDistance());
            sectionDataMap.putDouble(SECTION_LATITUDE, section.getLatitude());
            sectionDataMap.putDouble(SECTION_LONGITUDE, section.getLongitude());
            sections.add(sectionDataMap);
        }
        dataMap.putDataMapArrayList(TRAINING_SECTIONS, sections);
        return dataMap;
    }

    private static void putIfSet(DataMap dataMap, String key, String value) {
        if (value != null) {
            dataMap.putString(key, value);
        }
    }

    /**
     * One lap of a training: the chronometer time, in milliseconds from the start, and the
     * distance at which it was marked. The history screens flag the fastest and slowest laps.
     */
    public static class Lap implements Serializable {

        private static final long serialVersionUID = 1L;

        public long mLapTime;
        public float mLapDistance;
        public boolean mIsFastest = false;
        public boolean mIsSlowest = false;

        public Lap() {
        }

        public Lap(long lapTime, float lapDistance) {
            mLapTime = lapTime;
            mLapDistance = lapDistance;
        }

        public long getLapTime() {
            return mLapTime;
        }

        public void setLapTime(long lapTime) {
            mLapTime = lapTime;
        }

        public void setIsFastest(boolean isFastest) {
            mIsFastest = isFastest;
        }

        public void setIsSlowest(boolean isSlowest) {
            mIsSlowest = isSlowest;
        }
    }

    /**
     * Holds the sections that are a part of a training Every section will know on what position in
     * the section list it is and how much time and distance were spent on it.
     */
    public static class Section implements Serializable, Parcelable {

        private static final long serialVersionUID = 6762360777267646495L;

        private int mSectionNumber;
        private long mTime;
        private float mDistance;

        private double mLatitude;
        private double mLongitude;
        /** Completion in percent of the program goal this section ran against, 0 without one. */
        private float mSectionComplete;

        /** Contructor for the section object. **/
        public Section(long time, float currentDistance, double latitude, double longitude,
                int sectionNumber) {
            this.mTime = time;
            this.mDistance = currentDistance;
            this.mLatitude = latitude;
            this.mLongitude = longitude;
            this.mSectionNumber = sectionNumber;
        }

        public Section() {
            this(0, 0.0f, -1, -1, 0);
        }

        public long getTime() {
            return mTime;
        }

        public void setTime(long time) {
            this.mTime = time;
        }

        public float getDistance() {
            return mDistance;
        }

        public void setDistance(float distance) {
            this.mDistance = distance;
        }

        public void setCoordinates(double latitude, double longitude) {
            this.mLatitude = latitude;
            this.mLongitude = longitude;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Section Time = ");
            // Time is shown in whole seconds by integer division, so 90500 ms prints as 90.
            // Distance is shown in km, so 1500 m prints as 1.5 KM.
            sb.append(getTime() / 1000);
            sb.append(", Section distance = ");
            sb.append((getDistance() / 1000f) + " KM");
            sb.append(", coords = " + mLatitude + ":" + mLongitude);

            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Section) {
                Section s = (Section) o;
                // Equality uses only time and distance, ignoring the section number and
                // coordinates, and hashCode uses the same two fields.
                return mTime == s.getTime() && mDistance == s.getDistance();
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 0;
            hash += mTime;
            hash *= 31;
            // The compound assignment adds the float and truncates back to int. For time 1000 and
            // distance 2.5: 1000 * 31 = 31000, then 31002. mTime is likewise narrowed from long to
            // int.
            hash += mDistance;
            return hash;
        }

        public int getSectionNumber() {
            return mSectionNumber;
        }

        public float getSectionComplete() {
            return mSectionComplete;
        }

        public void setSectionComplete(float sectionComplete) {
            mSectionComplete = sectionComplete;
        }

        public void setSectionNumber(int sectionNumber) {
            this.mSectionNumber = sectionNumber;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The write order must match Section(Parcel): an int, a long, a float, two doubles,
            // then the completion.
            dest.writeInt(mSectionNumber);
            dest.writeLong(mTime);
            dest.writeFloat(mDistance);
            dest.writeDouble(mLatitude);
            dest.writeDouble(mLongitude);
            dest.writeFloat(mSectionComplete);

        }

        public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
            @Override
            public Section createFromParcel(Parcel source) {
                return new Section(source);
            }

            @Override
            public Section[] newArray(int size) {
                return new Section[size];
            }

        };

        public Section(Parcel in) {
            mSectionNumber = in.readInt();
            mTime = in.readLong();
            mDistance = in.readFloat();
            mLatitude = in.readDouble();
            mLongitude = in.readDouble();
            mSectionComplete = in.readFloat();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeBooleanArray also writes the array length, and the Parcel constructor reads into an
        // array of exactly two. Adding a flag means changing both sides together.
        boolean[] booleanData = new boolean[] {mDataLoaded, mTrackedWorked, };

        dest.writeBooleanArray(booleanData);
        dest.writeInt(mGhostCount);
        dest.writeInt(mMaximumHeartRate);
        dest.writeInt(mMinimumHeartRate);

        dest.writeLong(mTrainingId);
        dest.writeLong(mTrainingDuration);
        dest.writeLong(mPausedTime);
        dest.writeLong(mTrainingDate);
        dest.writeLong(mStartTime);
        dest.writeLong(mTrainingProgramId);

        dest.writeFloat(mTotalDistance);
        dest.writeFloat(mAverageSpeed);
        dest.writeFloat(mCaloriesBurned);
        dest.writeFloat(mGoalCompletion);

        dest.writeString(mTrainingLabel);

        // Lists go last, in the same order the constructor reads them with readArrayList.
        dest.writeList(mTrainingSections);
        dest.writeList(mTrainingGeoPoints);
        dest.writeList(mHeartBeatValues);

    }

    public static final Parcelable.Creator<Training> CREATOR = new Parcelable.Creator<Training>() {
        @Override
        public Training createFromParcel(Parcel source) {
            return new Training(source);
        }

        @Override
        public Training[] newArray(int size) {
            return new Training[size];
        }
    };
}
