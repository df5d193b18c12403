package com.velnenor.androidapp.walkmate.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.velnenor.androidapp.walkmate.heartbeat.HRSensorListener;
import com.velnenor.androidapp.walkmate.heartbeat.SensorConnHelper;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtension;
import com.velnenor.androidapp.walkmate.liveware.control.view.ClassicView;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.StepSizeSamplesData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.persistence.TrainingProgramsData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.tts.SpeakFeedback;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The {@link TrainingService} stores all physical data of the
 * current training, and it handles all types of event-sources. For the given tasks
 * it works like a &quot;machine&quot;. All basic functions of a training are
 * managed by this class: play, stop, result
 */
public class TrainingService extends Service implements LocationService.LocationTrackerListener {

    private SensorConnHelper mBTHelper;
    private Chronometer mChronometer;
    private Training mTraining;
    private float mDistance = 0f;
    private int mAutoPause = -1;
    private boolean mHBSensorConnectedAtStart = false;
    private TrainingProgram mTrainingProgram = null;
    private ArrayList<Float> mSpeedMarksBuffer = new ArrayList<Float>();
    private ArrayList<Integer> mHeartbeatMarksBuffer = new ArrayList<Integer>();
    private ArrayList<Training.Lap> mLapsBuffer = new ArrayList<Training.Lap>();

    // Sensor values
    private volatile int mCurrentSteps = 0;
    private volatile float mCurrentSpeed = 0f;
    private volatile int mCurrentHeartbeat = 0;
    private volatile float mAvgSpeed = 0f;

    // temp values--
    private volatile int mStepsT1 = 0;
    private float mDistanceT1 = 0f;
    private Location mLastLocation = null;
    private volatile long mLastStepTime = 0;
    private volatile long mLastDistanceUpdate = 0;
    private long mLastLapTime = 0;
    private volatile boolean mIsAutoPaused = false;
    private boolean mProgramChangedDuringTraining = false;

    /**
     * Default constant for measured distance according to the device's accelerometer. 
     */
    public static final int DISTANCE_ACCORDING_TO_ACCELEROMETER = 0;
    /**
     * Default constant for measured distance according to the device's gps. 
     */
    public static final int DISTANCE_ACCORDING_TO_GPS = 1;

    private SharedPreferencesHelper mPrefsHelper;
    private LocationService mLocationService;
    private TrainingSavedListener mOnTrainingSavedListener;
    private SpeakFeedback mTTSFeedback;
    private float mStepSize;
    private AsyncTask<Void, Void, Void> mPreferenceLoaderTask;

    private IBinder mBinder = new LocalBinder();

    /**
     * Listener object for the saving process of a training process.
     */
    public interface TrainingSavedListener {
        /**
         * Called when save is completed.
         * @param result true if save was successful
         */
        public void onSaveCompleted(boolean result);
    }

    /**
     * Basic class to provide run-time information (time) of the
     * current training
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the {@link TrainingService} itself, which internally
         * stores all running data of the training unit.
         */
        public TrainingService getService() {
            return TrainingService.this;
        }
    }

    private boolean mVUIStatus = false;
    // Tracking provider in use: 2 = accelerometer (steps), 1 = GPS
    private int mBestTrackingMethod = 2;

    private boolean mEvaluatingBestMethod = false;
    private ArrayList<Float[]> mEvaluatedSpeed = new ArrayList<Float[]>();
    private float[] mEvaluatedDistances;
    private int mEvaluatedSpeedIndexStart = 0;
    public static final float LOCATION_ACCURACY_TOLERANCE = 15F;
    public static final float LOCATION_UPDATE_TTL = 20000.0F;
    private Timer mTimer = new Timer();

    /**
     * {@value}. Defines the update rate of training statistic values
     */
    public static final long UPDATE_DATA_INTERVAL = 60L;
    public static final long TIME_BETWEEN_LAPS = 1000L;
    public static final int MAXIMUM_LAPS = 99;
    private int mDistanceUnit = 0;

    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Main BroadcastReceiver of {@link TrainingService}. It receives new step samples,
     * new step sizes and settings, and handles training related actions sent by the
     * other modules.
     * Note that measurements made with the accelerometer are treated differently than those
     * made with GPS.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFYSTEPS") &&
                    mBestTrackingMethod == 2) {
                // The code below runs only if the accelerometer has the best rating.
                int newSteps = intent.getIntExtra("new_steps", 0);
                // Ignore steps while the training is manually paused
                if (newSteps != 0 && (mChronometer == null ||
                        mChronometer.getStatus() != Chronometer.PAUSED || mIsAutoPaused)) {
                    mCurrentSteps += newSteps;
                    mDistance += (newSteps * mStepSize);
                    mLastStepTime = 0;

                    try {
                        synchronized (mLocationService) {
                            mLocationService.setCurrentStepsCount(mCurrentSteps);
                        }
                    } catch (NullPointerException npe) {
                        /* No location service */
                    }

                    if (mEvaluatingBestMethod) {
                        mEvaluatedDistances[0] += (newSteps * mStepSize);
                    }

                    //Recocnition that you always must start moving again in order to start
                    // up the training again
                    if (mIsAutoPaused) {
                        resumeChronometer();
                        TrainingService.this.sendBroadcast(new Intent(
                                "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED"));
                        mIsAutoPaused = false;
                    }
                }
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_NEW_STEP_SIZE")) {
                mStepSize = intent.getFloatExtra("step_size", mStepSize);
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED")) {
                int pauseTime = intent.getIntExtra("auto_pause", mAutoPause);
                if (mAutoPause != pauseTime) {
                    mLastStepTime = 0;
                    mAutoPause = pauseTime;
                }
                mDistanceUnit = intent.getIntExtra("distance_unit", 0);
                if (mTraining != null) {
                    NotificationHelper.updateTrainingNotification(getApplicationContext(),
                            getChronometerStatus(), mDistance, mTraining.getTrainingLaps().size(),
                            mDistanceUnit, mTraining.getStartTime());
                }
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.REQUEST_TRAINING_DATA")) {
                Intent i = getUpdateIntent();
                i.setAction("com.velnenor.androidapp.walkmate.action.UPDATE_TRAINING_DATA");
                TrainingService.this.sendBroadcast(i);
            } else if (action.equals(
                    "com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_REQUEST_TRAINING_UPDATE")) {
                Intent i = getUpdateIntent();
                i.setAction("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_RESPONSE_TRAINING_UPDATE");
                TrainingService.this.sendBroadcast(i);
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH")) {
                    if (getChronometerStatus() == Chronometer.RUNNING) {
                        pauseChronometer();
                    } else {
                        resumeChronometer();
                    }
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_LAP")
                    && canAddLap()) {
                addLap();
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_RESTORING_BACKUP")) {
                endTraining();
            }
        }
    };

    /**
     * This LocationListener dynamically changes its behaviour
     * according with the best provider set within {@link LocationService}.
     * When the best provider is the gps, it will start retrieving distances and
     * sum them, discarding what is measured by the accelerometer.
     */
    private LocationListener mLocListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onLocationChanged(Location location) {
            if (location.getAccuracy() > LOCATION_ACCURACY_TOLERANCE ||
                    location.getTime() < System.currentTimeMillis() - LOCATION_UPDATE_TTL) {
                return;
            }

            if (mLastLocation != null) {
                float[] results = new float[3];
                Location.distanceBetween(mLastLocation.getLatitude(),
                        mLastLocation.getLongitude(),
                        location.getLatitude(),
                        location.getLongitude(),
                        results);

                if (mEvaluatingBestMethod) {
                    mEvaluatedDistances[1] += results[0];
                } else {
                    mDistance += results[0];

                    if (results[0] > 0) {
                        mLastDistanceUpdate = SystemClock.elapsedRealtime();
                        if (mIsAutoPaused) {
                            resumeChronometer();
                        }
                    }
                }

            }
            mLastLocation = location;
        }
    }; 

    @Override
    public void onCreate() {
        super.onCreate();

        PedometerService.setTrainingIsRunning(true);
        startForeground(Constants.NOTIFICATION_TRAINING,
                NotificationHelper.getTrainingNotification(this));

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Walkmate-TrainingService");

        mPrefsHelper = ApplicationData.getPreferences();
        mDistanceUnit = mPrefsHelper.getDistanceUnit();
        mBTHelper = ((ApplicationData) getApplication()).getBTHelper();

        mLocationService = new LocationService(getApplicationContext());
        mLocationService.setLocationTrackerListener(this);

        // start pedometer monitoring
        startService(new Intent(getApplicationContext(), PedometerService.class));

        mTTSFeedback = ((ApplicationData) getApplication()).getSpeakFeedback();
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        mVUIStatus = prefs.getBoolean("voice_feedback_enabled", mVUIStatus);
        mTTSFeedback.updateTrainingData(0.0F, 0.0F, 0.0F, 0L);
        mAutoPause = prefs.getAutoPause();

        registerForBroadcasts();

        mPreferenceLoaderTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                int[] today = DateTimeUtils.convertMillisToDate(System.currentTimeMillis());
                mStepsT1 = DailyData.getStepsForToday(today);
                mCurrentSteps = mStepsT1;
                mLocationService.setCurrentStepsCount(mCurrentSteps);
                mStepSize = StepSizeSamplesData.getStepSizeAverage();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                startNewTraining();
                super.onPostExecute(result);
            }

        };

        mPreferenceLoaderTask
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startNewTraining() {
        BaseExtension.setInitialView(ClassicView.VIEW_ID);
        BaseExtension.startExtension();

        mHBSensorConnectedAtStart = mBTHelper.isConnectedToDevice();

        if (mChronometer == null) {
            mChronometer = new Chronometer();
        }

        if (mLocationService != null) {
            mLocationService.startLocationTracking();
        }

        mTraining = new Training();
        mTraining.setStartTime(System.currentTimeMillis());

        mBTHelper.addHRSensorListener(mOnHeartRateChanged);

        mLastStepTime = 0;
        startChronometer();
        mTimer.scheduleAtFixedRate(mUpdateDataTask, 0, UPDATE_DATA_INTERVAL);
        sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.LIVEWARE_TRAINING_STARTED"));
        mTTSFeedback.updateTrainingData(0.0F, 0.0F, 0.0F, 0L);
        NotificationHelper.updateTrainingNotification(getApplicationContext(),
                Chronometer.RUNNING, 0.0F, 0, mDistanceUnit, mTraining.getStartTime());
    }

    /**
     * Saves the current training state to persistent storage.
     */
    public void saveTraining() {
        // Make sure no more heart rates are stored
        mBTHelper.addHRSensorListener(null);

        if (mLocationService != null) {
            mLocationService.stopLocationTracking();
            mLocationService = null;
        }

        final Training t = mTraining;
        if (mProgramChangedDuringTraining) {
            mTrainingProgram.setSelectable(false);
            if (mTrainingProgram.getId() == -1L) {
                long id = TrainingProgramsData.insert(mTrainingProgram);
                mTrainingProgram.setId(id);
                mTraining.setTrainingProgramId(id);
            }
        }

        float calories = CalculateData.getCaloriesBurned(mDistance);
        mTraining.setTrainingDuration(mChronometer.getTime());
        mTraining.setTrainingDate(DateTimeUtils.getMillisToday());
        mTraining.setTotalDistance(mDistance);
        mTraining.setCaloriesBurned(calories);

        if (hasTrainingProgram()) {
            mTraining.setGoalCompletion(mTrainingProgram.getOverallCompletion());
            mTraining.setTrainingProgramId(mTrainingProgram.getId());
        } else {
            mTraining.setGoalCompletion(0F);
            mTraining.setTrainingProgramId(-1L);
        }

        mPrefsHelper.setSelectedTrainingIndex(Integer.MAX_VALUE);

        new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... params) {
                // Save the training data
                long rowId = TrainingData.saveTraining(t);
                TrainingData.saveLaps(t.getTrainingLaps(), rowId);
                return rowId;
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                if (mOnTrainingSavedListener != null) {
                    mOnTrainingSavedListener.onSaveCompleted(result.longValue() != -1L);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Aborts and ends the training
     */
    public void endTraining() {
        try {
            mChronometer.stop();
        } catch (NullPointerException npe) {
        }
        NotificationHelper.notifyTrainingCanceled(getApplicationContext());
        stopSelf();
    }

    /**
     * Gets the {@link Training} object containing all training-related
     * data.
     * @return the {@link Training} object containing the training data 
     */
    public Training getTraining() {
        return mTraining;
    }

    /**
     * Starts the chronometer
     */
    public void startChronometer() {
        if (mChronometer != null) {
            mChronometer.start();
            mWakeLock.acquire();
        }
    }

    /**
     * Pauses the chronometer, stops sending heart rate data
     */
    public void pauseChronometer() {
        if (mChronometer != null) {
            mChronometer.pause();
            sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED"));
            updateData();

            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }

            if (mLocationService != null) {
                mLocationService.pauseLocationTracking();
            }

            if (mBestTrackingMethod == DISTANCE_ACCORDING_TO_GPS && !mIsAutoPaused) {
                disableMeasureDistanceByGPS();
            }
            NotificationHelper.updateTrainingNotification(getApplicationContext(),
                    mChronometer.getStatus(), mDistance, mTraining.getTrainingLaps().size(),
                    mDistanceUnit, mTraining.getStartTime());

        }
    }

    /**
     * Resumes the chronometer, starts listening for heart rate data
     */
    public void resumeChronometer() {
        if (mChronometer != null) {
            if (mLocationService != null) {
                mLocationService.resumeLocationTracking();
            }

            if (mBestTrackingMethod == DISTANCE_ACCORDING_TO_GPS) {
                mLastDistanceUpdate = SystemClock.elapsedRealtime();
                enableMeasureDistanceByGPS();
            }
            mIsAutoPaused = false;
            mChronometer.resume();
            sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED"));
            NotificationHelper.updateTrainingNotification(getApplicationContext(),
                    mChronometer.getStatus(), mDistance, mTraining.getTrainingLaps().size(),
                    mDistanceUnit, mTraining.getStartTime());

            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Returns milliseconds until next speed mark.
     * @return Milliseconds until next speed mark will appear.
     */
    public long getNextSpeedMeasureTime() {
        long timeDiff = getChronometerTime() % 2000L;
        return 2000L - timeDiff;
    }

    /**
     * Checks for the status of the {@link Chronometer} object
     * driving time information to this training.
     * If it is not instantiated yet, -1 is returned. Otherwise one of the states defined
     * in the {@link Chronometer} class is returned.
     * @return the state of the chronometer
     *
     */
    public int getChronometerStatus() {
        return mChronometer != null ? mChronometer.getStatus() : -1;
    }

    /**
     * Returns true if a lap can be added. Throttles the lap interval and maximum laps.
     * @return True if lap can be added.
     */
    public boolean canAddLap() {
        return getChronometerTime() - mLastLapTime > TIME_BETWEEN_LAPS
                && mTraining.getTrainingLaps().size() < MAXIMUM_LAPS;
    }

    /**
     * Adds the most recent lap to the current training.
     */
    public void addLap() {
        final long lapTime = getChronometerTime();
        Training.Lap lap = new Training.Lap(lapTime, getDistance());
        mTraining.addTrainingLap(lap);
        mLapsBuffer.add(lap);
        mLastLapTime = lapTime;
    }

    /**
     * Checks if the training is currently paused, either automatically or 
     * by user triggering the event.
     * @return true if the training is currently paused, false otherwise
     */
    public boolean isPaused() {
        return mIsAutoPaused || getChronometerStatus() == Chronometer.PAUSED;
    }

    /**
     * Gets the chronometer time driving time info to the training unit.
     * @return the current time of the chronometer, 0 if chronometer not instantiated yet.
     */
    public long getChronometerTime() {
        return mChronometer != null ? mChronometer.getTime() : 0L;
    }

    /**
     * Checks if heartbeat sensor is available and connected. 
     * @return true if sensor is available and connected, false otherwise
     */
    public boolean isHeartbeatInfoAvailable() {
        return mBTHelper.isConnectedToDevice();
    }

    /**
     * Register the different broadcasts this class is listening to.
     */
    private void registerForBroadcasts() {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFYSTEPS");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_NEW_STEP_SIZE");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.REQUEST_TRAINING_DATA");
        localIntentFilter.addAction(
                "com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_REQUEST_TRAINING_UPDATE");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_RESTORING_BACKUP");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_LAP");
        registerReceiver(mReceiver, localIntentFilter);
    }

    private Intent getUpdateIntent() {
        Intent i = new Intent();
        i.putExtra("training_object", (java.io.Serializable) mTraining);
        i.putExtra("training_program", mTrainingProgram);
        i.putExtra("current_speed", mAvgSpeed);
        i.putExtra("training_status", getChronometerStatus());
        i.putExtra("training_time", getChronometerTime());
        String caloriesBurned = CalculateData.getCaloriesBurnedString(mDistance, null, false);
        i.putExtra("calories_burned", caloriesBurned);

        if (isHeartbeatInfoAvailable()) {
            i.putExtra("heart_beat", mCurrentHeartbeat);
        }
        return i;
    }

    /**
     * Gets the current value for distance traveled
     * @return the distance in meters
     */
    public float getDistance() {
        return mDistance;
    }

    /**
     * Gets the current value for speed
     * @return current speed in m/s
     */
    public float getCurrentSpeed() {
        return mAvgSpeed;
    }

    /**
     * Gets the current value for calories burned as a string
     * @return a String with calories burned formatted
     */
    public String getCaloriesBurnedString() {
        return CalculateData.getCaloriesBurnedString(mDistance, null, false);
    }

    /**
     * Gets the current value for calories burned as a float
     * @return the value of calories burned
     */
    public float getCaloriesBurned() {
        return CalculateData.getCaloriesBurned(mDistance);
    }

    /**
     * Gets the current value for the heart beat
     * @return current heart beat as integer
     */
    public int getCurrentHearbeat() {
        return mCurrentHeartbeat;
    }

    /**
     * Checks if a training program is associated to
     * the currently running training.
     * @return true if training program is associated,
     * false otherwise.
     */
    public boolean hasTrainingProgram() {
        return mTrainingProgram != null;
    }

    /**
     * Gets the percentage of completion of current interval.
     * @return the percentage of completion of the current interval
     */
    public float getCurrentIntervalCompletion() {
        float completion = mTrainingProgram.getIntervalCompletion();
        completion -= (completion % .5f);

        if (completion >= 100F &&
                !mTrainingProgram.isTrainingProgramCompleted()) {
            startCurrentTrainingInterval();
        }

        return completion;
    }

    /**
     * Gets the level of the current interval of the training's
     * training program.
     * @return the level of the current interval of the training's training
     * program.
     */
    public int getCurrentIntervalLevel() {
        return mTrainingProgram.getCurrentIntervalLevel();
    }

    /**
     * Gets the index of the current interval of the training's training program.
     * @return the index of the current interval of the training's training program.
     */
    public int getCurrentIntervalIndex() {
        return mTrainingProgram.getCurrentIntervalIndex();
    }

    /**
     * Updates the current informations of the training.
     */
    private void updateData() {
        mDistance = getDistance();
        mTraining.setTotalDistance(mDistance);
        mTraining.setTrainingDuration(mChronometer.getTime());

        if (mTrainingProgram != null) {
            mTrainingProgram.update(mDistance, getChronometerTime());
        }

        final float calories = CalculateData.getCaloriesBurned(mDistance);
        mTTSFeedback.updateTrainingData(mDistance, mCurrentSpeed,
                calories, mChronometer.getTime());
    }

    /**
     * During training, this method is invoked every two seconds of chronometer time.
     * Values in this method are taken as is without any checks. If there ought to be some
     * view logic, it has to be checked in beforehand.
     */
    private void measureSpeedAndHeartBeats() {
        float currSpeed = 0.0F;

        if (mEvaluatingBestMethod) {
            Float[] tempSpeed = new Float[] {
                    Math.abs(mCurrentSteps - mStepsT1) * mStepSize / 2.0F, // Acc. speed
                    Math.abs(mEvaluatedDistances[1] - mDistanceT1) / 2.0F // GPS speed
            };
            mEvaluatedSpeed.add(tempSpeed);
        }

        if (mBestTrackingMethod == 2) {
            currSpeed = Math.abs(mCurrentSteps - mStepsT1) * mStepSize / 2.0F;
        } else if (mBestTrackingMethod == DISTANCE_ACCORDING_TO_GPS) {
            currSpeed = (mDistance - mDistanceT1) / 2.0F;
        }

        mAvgSpeed = (mCurrentSpeed + currSpeed) / 2.0F;
        // Check for error in step's values
        if (mAvgSpeed < 0.0F) {
            mAvgSpeed = 0.0F;
        }
        mCurrentSpeed = currSpeed;

        if (mSpeedMarksBuffer != null) {
            // Save this new sample of current speed to the training
            synchronized (mSpeedMarksBuffer) {
                mSpeedMarksBuffer.add(mAvgSpeed);
            }
        }

        mStepsT1 = mCurrentSteps;

        if (mEvaluatingBestMethod) {
            mDistanceT1 = mEvaluatedDistances[1];
        } else {
            mDistanceT1 = mDistance;
        }

        if (mHBSensorConnectedAtStart) {
            int heartBeat = mCurrentHeartbeat;
            if (mBTHelper.isConnectedToDevice()) {
                if (heartBeat > mTraining.getMaximumHeartRate()) {
                    mTraining.setMaximumHeartRate(heartBeat);
                    if (mTraining.getMinimumHeartRate() == 0) {
                        mTraining.setMinimumHeartRate(heartBeat);
                    }
                }

                if (heartBeat < mTraining.getMinimumHeartRate()) {
                    mTraining.setMinimumHeartRate(heartBeat);
                }
                mTraining.addHeartBeatValue(heartBeat);
                synchronized (mHeartbeatMarksBuffer) {
                    mHeartbeatMarksBuffer.add(heartBeat);
                }
            } else {
                mCurrentHeartbeat = 0;
                mTraining.addHeartBeatValue(0);
                synchronized (mHeartbeatMarksBuffer) {
                    mHeartbeatMarksBuffer.add(0);
                }
            }
        }

        NotificationHelper.updateTrainingNotification(getApplicationContext(),
                mChronometer.getStatus(), mDistance, mTraining.getTrainingLaps().size(),
                mDistanceUnit, mTraining.getStartTime());
    }

    /**
     * Returns a list containing all the speed marks of the previous two seconds
     * of training. It will remove all contained object within the buffer.
     *
     * @return a {@link ArrayList<Float>} of instant speed values.
     */
    public ArrayList<Float> getNewSpeedMarks() {
        ArrayList<Float> newSpeedMarks = new ArrayList<Float>();
        synchronized (mSpeedMarksBuffer) {
            // Add to the batch
            mTraining.addInstantSpeedValues(mSpeedMarksBuffer);

            // Clear the buffer and return the data list to the BroadcastReceiver
            newSpeedMarks.addAll(mSpeedMarksBuffer);
            mSpeedMarksBuffer.clear();
            return newSpeedMarks;
        }
    }

    /**
     * Returns a list containing all the heartbeat marks collected since the last
     * call. It will remove all contained object within the buffer.
     *
     * @return an {@link ArrayList<Integer>} of heartbeat values.
     */
    public ArrayList<Integer> getNewHearbeatMarks() {
        ArrayList<Integer> newHeartbeatMarks = new ArrayList<Integer>();
        synchronized (mHeartbeatMarksBuffer) {
            // Clear the buffer and return the data list to the BroadcastReceiver
            newHeartbeatMarks.addAll(mHeartbeatMarksBuffer);
            mHeartbeatMarksBuffer.clear();
            return newHeartbeatMarks;
        }
    }

    /**
     * Gets a list containing all the newly added laps since the last call to
     * this method.
     * @return A list containing all the newly added laps.
     */
    public ArrayList<Training.Lap> getNewLaps() {
        ArrayList<Training.Lap> newLaps = new ArrayList<Training.Lap>();

        synchronized (mLapsBuffer) {
            // Clear the buffer and return the data list to the BroadcastReceiver
            newLaps.addAll(mLapsBuffer);
            mLapsBuffer.clear();
        }

        return newLaps;
    }

    /**
     * Adds a {@link TrainingProgram} to this training. The {@link TrainingProgram}
     * will be held in memory until the training is finished.
     * Note that it can be set only once and is shared among all registered modules
     * that can handle setting a training program at training init.
     * @param trainingProgram the {@link TrainingProgram} to set
     */
    public void setTrainingProgram(TrainingProgram trainingProgram) {
        // Don't allow to overwrite changes
        if (mTrainingProgram == null && trainingProgram != null) {
            mTrainingProgram = trainingProgram;
            startCurrentTrainingInterval();
        }
    }

    /**
     * Sets the program to its new status in order to let the training know how
     * to handle the program correctly.
     * This method must be invoked by the module that handle the training that must set {@link TrainingProgram}
     * in order to change its status. In may occur during {@link TrainingProgram}
     * renaming. In this case the status defines how {@link TrainingService} must
     * handle the program.
     * @param newProgramId the new ID to set to the program
     * @param changed true if something related to rename operation has been triggered,
     *    false if renaming has been cancelled.
     */
    public void setProgramHasChanged(long newProgramId, boolean changed) {
        if (mTrainingProgram != null) {
            mTrainingProgram.setId(newProgramId);
            mProgramChangedDuringTraining = changed;
        }
    }

    /**
     * Starts or restarts the current training program
     * interval.
     */
    private void startCurrentTrainingInterval() {
        if (mTrainingProgram.hasIntervals()) {
            int intervalType = mTrainingProgram.getCurrentIntervalType();
            int intervalIndex = mTrainingProgram.getCurrentIntervalIndex();
            Object intervalTarget = mTrainingProgram.getCurrentIntervalTarget();
            int intervalLevel = mTrainingProgram.getCurrentIntervalLevel();
            switch (mTrainingProgram.getCurrentIntervalType()) {
                case 0:
                    // Distance based interval
                    mTrainingProgram.startInterval(intervalIndex == 0 ? 0.0F : mDistance);
                    break;
                case 1:
                    // Time based interval
                    mTrainingProgram.startInterval(intervalIndex == 0 ? 0L : getChronometerTime());
                    break;
                default:
                    break;
            }

            mTTSFeedback.speakTrainingProgramsData(intervalLevel, intervalType,
                    intervalTarget);
        }
    }

    @Override
    public void onDestroy() {
        PedometerService.setTrainingIsRunning(false);
        stopForeground(true);
        if (!PedometerService.isStandardRunning()) {
            stopService(new Intent(getApplicationContext(), PedometerService.class));
        }
        mPreferenceLoaderTask.cancel(true);
        mPreferenceLoaderTask = null;
        mPrefsHelper = null;
        synchronized (this) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mChronometer != null) {
            mChronometer.stop();
            try {
                mChronometer.mTimerThread.join();
            } catch (InterruptedException e) {
            }
        }
        mChronometer = null;
        if (mLocationService != null) {
            mLocationService.stopLocationTracking();
            mLocationService = null;
        }
        disableMeasureDistanceByGPS();
        mBinder = null;
        if (mTrainingProgram != null) {
            mTrainingProgram.reset();
            mTrainingProgram = null;
        }
        if (mTraining != null) {
            mTraining.reset();
            mTraining = null;
        }
        // Remove the Heartbeat listener in case it wasn't removed earlier
        mBTHelper.addHRSensorListener(null);
        mOnTrainingSavedListener = null;
        mOnHeartRateChanged = null;
        mBTHelper = null;

        mSpeedMarksBuffer.clear();
        mSpeedMarksBuffer = null;
        mHeartbeatMarksBuffer.clear();
        mHeartbeatMarksBuffer = null;
        mLapsBuffer.clear();
        mLapsBuffer = null;

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
        mPowerManager = null;

        mTTSFeedback.cancelSpeaking();
        mTTSFeedback = null;

        unregisterReceiver(mReceiver);
        NotificationHelper.notifyTrainingCanceled(getApplicationContext());

        // Set step size to the default value (.75)
        Intent i = new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_NEW_STEP_SIZE");
        i.putExtra("step_size", .75f);
        sendBroadcast(i);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class Chronometer {
        public static final int STOPPED = 0;
        public static final int RUNNING = 1;
        public static final int PAUSED = 2;

        private volatile long mTime = 0;
        private volatile int mStatus = STOPPED;
        private Thread mTimerThread;

        public Chronometer() {
            initialize();
        }

        public synchronized void initialize() {
            mStatus = STOPPED;
            mTimerThread = new Thread(mTimeCounter);
        }

        public synchronized void start() {
            mStatus = RUNNING;
            mLastStepTime = 0;
            mTimerThread.start();
        }

        public synchronized void pause() {
            mStatus = PAUSED;
        }

        public synchronized void resume() {
            if (mStatus == PAUSED) {
                mStatus = RUNNING;
                mLastStepTime = 0;
            }
        }

        public synchronized void stop() {
            mStatus = STOPPED;
            mTimerThread.interrupt();
            mTime = 0;
        }

        public synchronized long getTime() {
            return mTime;
        }

        public synchronized void setTime(long time) {
            mTime = time;
        }

        public synchronized int getStatus() {
            return mStatus;
        }

        public synchronized void setStatus(int status) {
            mStatus = status;
        }

        public Runnable mTimeCounter = new Runnable() {

            long loopTime = 0;
            long sleepTime = 0;

            @Override
            public void run() {
                while (mStatus != STOPPED) {
                    loopTime = SystemClock.elapsedRealtime();

                    if (mBestTrackingMethod == 2) {
                        if (mLastStepTime >= mAutoPause && mAutoPause != -1) {
                            pauseChronometer();
                            mIsAutoPaused = true;
                            TrainingService.this.sendBroadcast(new Intent(
                                    "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED"));
                        }
                    } else if (mBestTrackingMethod == DISTANCE_ACCORDING_TO_GPS) {
                        if (SystemClock.elapsedRealtime() - mLastDistanceUpdate >= mAutoPause && mAutoPause != -1) {
                            mIsAutoPaused = true;
                            pauseChronometer();
                            TrainingService.this.sendBroadcast(new Intent(
                                    "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED"));
                        }
                    }

                    if (mStatus == PAUSED) {
                        while (mStatus == PAUSED) {
                            Thread.yield();
                            try {
                                Thread.sleep(250L);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    } else {
                        mTime += 100L;
                        mLastStepTime += 100L;

                        if (mTime % 2000L == 0) {
                            measureSpeedAndHeartBeats();
                        }

                        // Calculate the sleep time, based on the time the loop took
                        // to execute.
                        loopTime = SystemClock.elapsedRealtime() - loopTime;
                        sleepTime = 100L - loopTime;
                        if (sleepTime < 0L) {
                            sleepTime = 5L;
                        }

                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Listener setter for the saving process of a training.
     * @param listener the {@link TrainingSavedListener} to attach to.
     * the listener can be removed by passing null.
     */
    public void setOnTrainingSavedListener(TrainingSavedListener listener) {
        mOnTrainingSavedListener = listener;
    }

    @Override
    public void onBestProviderChangedListener(int bestProvider) {
        if (bestProvider == 2) {
            disableMeasureDistanceByGPS();
        } else if (bestProvider == DISTANCE_ACCORDING_TO_GPS){
            mDistance = mDistance - mEvaluatedDistances[0] + mEvaluatedDistances[1];
            mDistanceT1 = mDistance;
            synchronized (mTraining) {
                int subSet = mEvaluatedSpeedIndexStart + mEvaluatedSpeed.size();
                int listSize = mTraining.getInstantSpeedValues().size();
                if (subSet > listSize) {
                    subSet = listSize;
                }

                if (mEvaluatedSpeedIndexStart < 0) {
                    mEvaluatedSpeedIndexStart = 0;
                } else if (mEvaluatedSpeedIndexStart > listSize){
                    mEvaluatedSpeedIndexStart = listSize;
                }

                mTraining.getInstantSpeedValues()
                .subList(mEvaluatedSpeedIndexStart, subSet).clear();

                ArrayList<Float> gpsSpeedValues = new ArrayList<Float>();
                for (int i = 0; i < mEvaluatedSpeed.size(); i++) {
                    gpsSpeedValues.add(mEvaluatedSpeed.get(i)[1]);
                }

                mTraining.getInstantSpeedValues().addAll(mEvaluatedSpeedIndexStart,
                        gpsSpeedValues);
            }
            mLastDistanceUpdate = SystemClock.elapsedRealtime();
            enableMeasureDistanceByGPS();
        }

        mEvaluatingBestMethod = false;

        Intent i = new Intent("com.velnenor.androidapp.walkmate.action.REPLACE_SPEED_SAMPLES");
        i.putExtra("training_object", (java.io.Serializable) mTraining);
        sendBroadcast(i);

        mBestTrackingMethod = bestProvider;
    }

    private void enableMeasureDistanceByGPS() {
        LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L,
                0.75F,
                mLocListener);
        Location lastKnown = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        mLastLocation = lastKnown != null && lastKnown.getAccuracy() <= LOCATION_ACCURACY_TOLERANCE
                && lastKnown.getTime() >= System.currentTimeMillis() - LOCATION_UPDATE_TTL ? lastKnown : null;
    }

    private void disableMeasureDistanceByGPS() {
        LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locMan.removeUpdates(mLocListener);
        mLastLocation = null;
    }

    @Override
    public void onTrackingPhaseStart() {
        mBestTrackingMethod = 2;
        mEvaluatingBestMethod = true;
        mEvaluatedDistances = new float[] {.0F, .0F};
        mEvaluatedSpeedIndexStart = mTraining.getInstantSpeedValues().size();
        mEvaluatedSpeed.clear();
        enableMeasureDistanceByGPS();
    }

    private TimerTask mUpdateDataTask = new TimerTask() {

        @Override
        public void run() {
            synchronized (TrainingService.this) {
                if (mTimer != null) {
                    updateData();
                }
            }
        }

    };

    private HRSensorListener mOnHeartRateChanged = new HRSensorListener() {

        @Override
        public void onHeartRateChanged(int newHeartRate) {
            // Don't update heart rate when chronometer is paused
            if (!isPaused()) {
                mCurrentHeartbeat = mCurrentHeartbeat == 0 ?
                        newHeartRate : (mCurrentHeartbeat + newHeartRate) / 2;
            }
        }

        @Override
        public void onBatteryStatusChanged(int batteryLevel) {
            // no implementation
        }
    };

}
