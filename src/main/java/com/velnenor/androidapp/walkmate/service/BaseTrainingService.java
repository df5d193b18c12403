package com.velnenor.androidapp.walkmate.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.androidapp.walkmate.heartbeat.HeartRateDevice;
import com.velnenor.androidapp.walkmate.heartbeat.HeartSensorHelper;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.GhostRelationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.tts.SpeakFeedback;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.Chronometer;
import com.velnenor.androidapp.walkmate.utils.ChronometerListener;
import com.velnenor.androidapp.walkmate.view.training.CountDownTimeFragment;
import com.velnenor.androidapp.walkmate.view.training.MockActivity;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtension;
import com.velnenor.androidapp.walkmate.liveware.control.view.GhostView;
import com.velnenor.androidapp.walkmate.liveware.control.view.TrainingView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Base class for all Services that implement Training (GPS or not). Since the
 * training is a core feature of the application, we use this class for
 * notifications and widget update.
 */
public abstract class BaseTrainingService extends Service implements ChronometerListener {

    /**
     * Notify delay in milliseconds
     */
    public static final long TIMER_NOTIFY_DELAY = 100;

    /**
     * Time in milliseconds that has to pass between laps
     */
    public static final long TIME_BETWEEN_LAPS = 1000;

    public static final String ACTION_TRAINING_STARTED =
            "com.velnenor.androidapp.walkmate.action.TRAINING_STARTED";

    public static final String ACTION_TRAINING_STOPPED =
            "com.velnenor.androidapp.walkmate.action.TRAINING_STOPPED";

    /**
     * The maximum number of sections that can be stored for a single training
     */
    public static final int MAXIMUM_SECTION_COUNT = 99;

    /**
     * An enum to desribe if the training is a program, free or ghost training
     */
    public enum TrainingType {
        FREE, PROGRAMMED, GHOST
    };

    /**
     * An enum that describes three statuses the training service can be in.
     */
    private enum TrainingStatus {
        STOPPED, // Training service is stopped (no notifications)
        STARTED, // Training service started (notifications are on but training is not running, ready to start timer)
        RUNNING  // Training service running (any sensor/location listeners are on)
    }

    /**
     * Auto pause value when the auto pause is disabled
     */
    private static final long DISABLED_AUTO_PAUSE = -1L;

    /**
     * Widget update frequency
     */
    private static final int WIDGET_UPDATE_FREQUENCY = 2000;

    /**
     * The update time delay between ticks
     */
    public static final int TRAINING_CHRONOMETER_UPDATE_TIME = 1000;

    private HeartSensorHelper mBTHelper;
    private SpeakFeedback mTTSFeedback;

    /**
     * Elapsed realtime when the training was paused
     */
    private long mTimeAtPause;

    /**
     * Historical list of geo points for a ghost training
     */
    private NavigableSet<GeoPoint> mGhostPositionsByTime;

    /**
     * Historical list of geo points for a ghost training
     */
    private NavigableSet<GeoPoint> mGhostPositionsByDistance;

    /**
     * The ghost training
     */
    private Training mGhostTraining;

    /**
     * The interval to perform the checks to send the voice feedback
     * information
     */
    private long mIntervalCheck1;
    private long mIntervalCheck2;

    /**
     * The first and second part of the ghost training. Where the first part is
     * 70%
     */
    private long mFirstPart;
    private long mSecondPart;

    /**
     * The current training that is being recorded
     */
    private Training mTraining;

    /**
     * Scheduler for widget update timer
     */
    private Timer mTimer;

    /**
     * Timer task that will update the widgets periodically
     */
    protected TimerTask mWidgetUpdateTask;

    /**
     * Chronometer time of the last auto pause timer update
     */
    private long mLastUpdatedTime = 0;

    /**
     * The training chronometer
     */
    private Chronometer mChronometer = new Chronometer(TRAINING_CHRONOMETER_UPDATE_TIME);

    /**
     * Training listeners
     */
    private Set<TrainingListener> mListeners;

    /**
     * The total distance of the training
     */
    private float mDistance = 0;

    /**
     * The time without updates after which the training auto pauses
     */
    private long mAutoPause = DISABLED_AUTO_PAUSE;

    /**
     * The program that the user selected on the training screen
     */
    private Program mTrainingProgram = null;

    /**
     * Current speed of the training
     */
    private volatile float mCurrentSpeed = 0;

    /**
     * Current heartbeat of the user
     */
    private volatile int mCurrentHeartbeat = 0;

    /**
     * Maximum current heartbeat the user reached
     */
    private volatile int mMaxHeartbeat = 0;

    /**
     * Time the last section was added
     */
    private long mPreviousSectionStartTime = 0;

    /**
     * Distance from when the last section was added
     */
    private float mPreviousSectionStartDistance = 0;

    /**
     * The type of the current training
     */
    private static TrainingType sTrainingType = BaseTrainingService.TrainingType.FREE;

    /**
     * Training service status
     */
    private static TrainingStatus sTrainingServiceStatus = TrainingStatus.STOPPED;

    /**
     * Boolean to be used with the auto pause feature
     */
    private volatile boolean mIsAutoPaused = false;
    private volatile boolean mIsPausedByUser = false;

    /**
     * True if the user loaded another program on the training screen
     */
    private boolean mProgramChangedDuringTraining = false;

    /**
     * True when the training program is completed
     */
    private boolean mTrainingCompleted;

    /**
     * Voice user interface status
     */
    private boolean mVUIStatus = false;

    private Handler mHandler = new Handler();

    /**
     * Distance unit
     */
    private int mDistanceUnit = 0;

    /**
     * Power manager
     */
    private PowerManager mPowerManager = null;

    /**
     * Power lock for this service
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * True if the screen is ON
     */
    private boolean mIsScreenOn = true;

    /**
     * After the finishing the ghost VUI will not be enabled
     */
    private boolean mGhostFinish = false;

    /**
     * The intervals that VUI ghost will speak during the training
     */
    private long mGhostComparisonMinInterval = 30 * 1000; // 30 secs
    private long mGhostComparisonMaxInterval = 300 * 1000; // 5 min

    /**
     * Next time in milliseconds for the ghost speak feedback
     */
    private long mNextGhostSpeakFeedbackTime = 0;

    private static final String KEY_CHECK_GPS_FOUND = "check_gps_signal_found";

    private boolean mCountDown;
    private Handler serviceHandler = new Handler();

    /**
     * Handles all the requests made to the service. Typically onStartCommand is
     * called when a startService is sent with data in an intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle args = intent.getExtras();
            if (args != null) {
                if (!isTrainingRunning()) {
                    setsTrainingType((TrainingType) args.getSerializable("training_type_define"));

                    // load the ghost training data async
                    if (sTrainingType == BaseTrainingService.TrainingType.GHOST) {
                        loadGhostServiceInfo(args.getLong("ghost_training"));
                    }
                    if (args.getString("key_restart_training") != null &&
                            args.getString("key_restart_training").equals("RUNNING")) {
                        setServiceStatus(TrainingStatus.RUNNING);
                    }
                }
                // if the program is null set the program to the one passed on
                // the startservice otherwise do nothing
                if (mTrainingProgram == null || args.getSerializable("training_program") != null) {
                    setTrainingProgram((Program) args.getSerializable("training_program"));
                }
            }
        }
        // the service was restarted without an intent, so we restore the
        // info from the shared preferences
        else {

            // do not restore the data if a original training is being executed
            if (!isTrainingRunning()) {
                init();
                reloadTrainingParameters();
            }
        }

        if (!isTrainingRunning()) {
            setServiceStatus(TrainingStatus.STARTED);
        }
        return START_STICKY;
    }

    /**
     * Load a ghost from database asynchronously and notify all listeners when
     * finished.
     *
     * @param ghostId the id of the ghost training
     */
    private void loadGhostServiceInfo(long ghostId) {
        new AsyncTask<Long, Void, Training>() {
            @Override
            protected Training doInBackground(Long... ghostId) {
                return TrainingData.getTrainingById(ghostId[0], true);
            }

            @Override
            protected void onPostExecute(Training result) {
                setGhostTraining(result);
                synchronized (this) {
                    if (mListeners != null) {
                        for (TrainingListener listener : mListeners) {
                            if (listener instanceof GhostTrainingListener) {
                                ((GhostTrainingListener) listener).onGhostTrainingLoaded(mGhostTraining);
                            }
                        }
                    }
                }

                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ghostId);
    }

    private static void setsTrainingType(TrainingType type) {
        sTrainingType = type;
    }

    /**
     * In case the service is restarted reload training variables and lists so
     * that the user can continue recording the training
     */
    private void reloadTrainingParameters() {
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                long programId = ApplicationData.getPreferences().getLastUsedProgramId();
                long ghostId = ApplicationData.getPreferences().getLastUsedTrainingId();

                // recover the program and select it
                mTrainingProgram = ProgramData.select(programId);
                mGhostTraining = TrainingData.getTrainingById(ghostId, true);

                if (mTrainingProgram != null && mGhostTraining != null) {
                    sTrainingType = TrainingType.GHOST;
                } else if (mTrainingProgram != null && mGhostTraining == null) {
                    sTrainingType = TrainingType.PROGRAMMED;
                } else {
                    sTrainingType = TrainingType.FREE;
                }
                startForeground(Constants.NOTIFICATION_TRAINING,
                        NotificationHelper.getTrainingNotification(ApplicationData.getAppContext()));
                startTraining();
            }
        });
    }

    private void loadPreferences() {
        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        // auto pause time
        mAutoPause = sharedPrefs.getAutoPauseInMillis();
        mVUIStatus = sharedPrefs.getBoolean("voice_feedback_enabled", mVUIStatus);
    }

    /**
     * Get the type of the training, either, FREE, PROGRAMMED or GHOST
     */
    public synchronized static final TrainingType getTrainingType() {
        return sTrainingType;
    }

    /**
     * Adds a listener to this service
     */
    public final void addListener(TrainingListener listener) {
        synchronized (this) {
            if (listener != null && mListeners != null) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Removes a listener from this service.
     */
    public final void removeListener(TrainingListener listener) {
        synchronized (this) {
            if (listener != null && mListeners != null) {
                mListeners.remove(listener);
            }
        }
    }

    private void speakStartTrainig() {
        if(mTrainingProgram != null){
            int intervalType = mTrainingProgram.getCurrentSectionType();
            int index = mTrainingProgram.getCurrentSectionIndex();
            ProgramSection intervalTarget  = mTrainingProgram.getCurrentSection();
            if (intervalTarget != null){
                mTTSFeedback.speakTrainingProgramsData(intervalType,intervalTarget,index);
            }
        }
    }

    public void startTrainingGps() {
        if (isTrackedWorkout()) {
            ApplicationData.getAppContext()
                    .sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.START_CHECK_GPS"));
        } else {
            startTrainingCountdown();
        }
    }

    public void startTrainingCountdown() {
        if (CountDownTimeService.isCallCountDownTime()) {
            // request the countdown time fragment display
            ApplicationData.getAppContext()
                    .sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.START_COUNTDOWN"));
        } else {
            startTraining();
        }
    }

    /**
     * Starts the training this will start by starting and loading the chronometer
     */
    public void startTraining() {
        // If the chronometer is in the "uninitialized" status, then it has
        // never been started and we can start the tracking. If the status is
        // in any other, the training has already been started
        if (getChronometerStatus() == 0 && !CountDownTimeFragment.isRecallCountDownTime()) {

            setServiceStatus(TrainingStatus.RUNNING);

            // Refresh info on the training preferences
            loadPreferences();
            mTraining = new Training();
            mTraining.setTrainingLabel(DateFormat.getDateTimeInstance().format(new Date()));
            mTraining.setStartTime(System.currentTimeMillis());
            mTraining.setTrainingDate(System.currentTimeMillis());

            switch (sTrainingType){
                case FREE:
                    break;
                case PROGRAMMED:
                    speakStartTrainig();
                    break;
                case GHOST:
                    mGhostFinish = false;
                    calculateIntervalsCheck();
                    speakStartTrainig();
                    break;
            }

            mTimer = new Timer(getClass().getSimpleName());
            scheduleWidgetUpdateTask();

            mWakeLock.acquire();

            // Start reading heart sensor
            mBTHelper.addHRSensorListener(mOnHeartRateChanged);

            initTTSFeedbackData();

            NotificationHelper.updateTrainingNotification(this, 1, mTraining.getStartTime());
            mChronometer.start();
            mLastUpdatedTime = 0;

            onTrainingStatusChanged(getChronometerStatus());
            sendBroadcast(new Intent(ACTION_TRAINING_STARTED));
            // a watch host opens the extension on the training, as the old TrainingService had it
            BaseExtension.setInitialView(
                    sTrainingType == TrainingType.GHOST ? GhostView.VIEW_ID : TrainingView.VIEW_ID);
            BaseExtension.startExtension();
            NotificationHelper.updateTrainingNotification(this, mChronometer.getStatus(), mTraining.getStartTime());
        }
    }

    /**
     * @return the current training
     */
    public synchronized Training getTraining() {
        return mTraining;
    }

    public void endTraining() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mDistance = 0;
        mCurrentHeartbeat = 0;
        mMaxHeartbeat = 0;
        mCurrentSpeed = 0;

        mPreviousSectionStartTime = 0;
        mPreviousSectionStartDistance = 0;

        mNextGhostSpeakFeedbackTime = 0;

        mTrainingCompleted = false;

        mLastUpdatedTime = 0;

        if (mChronometer != null) {
            mChronometer.reset();
        }

        if (mTrainingProgram != null) {
            mTrainingProgram.reset();
        }

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mTTSFeedback.cancelSpeaking();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        // remove the notification if there is any
        stopForeground(true);
        mWidgetUpdateTask = null;
        if (mTraining != null) {
            NotificationHelper.notifyTrainingFinished(getApplicationContext(), mTraining.getStartTime());
        }

        WidgetUtils.updateAllNoTrainingWidgets(getApplicationContext());
        onTrainingStatusChanged(mChronometer.getStatus());
        sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED"));
        if (ApplicationData.hasPeerConnected()) {
            com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender.sendMessageWithData(
                    "/result/training/end/", null);
        }

        setServiceStatus(TrainingStatus.STARTED);

        synchronized (this) {
            if (mListeners != null) {
                for (TrainingListener listener : mListeners) {
                    listener.onTrainingFinished();
                }
            }
        }
    }

    /**
     * Save the training asynchronously and notify listeners when finished
     */
    public final void saveTraining() {
        new AsyncTask<Void, Void, Boolean>() {

            private long idTraningSaved;

            @Override
            protected Boolean doInBackground(Void... params) {

                final Training training = mTraining;
                // a name another training has already is refused: the listeners ask for another
                if (TrainingData.getTrainingIdByName(training.getTrainingLabel()) != -1) {
                    idTraningSaved = -1;
                    return false;
                }
                mBTHelper.clearHRSensorListener();

                if (mProgramChangedDuringTraining) {
                    mTrainingProgram.setSelectable(false);
                    if (mTrainingProgram.getId() == -1) {
                        long id = ProgramData.insert(mTrainingProgram);
                        mTrainingProgram.setId(id);
                        training.setTrainingProgramId(id);
                    }
                }

                float calories = CalculateData.getCaloriesBurned(mDistance);

                training.setTrackedWorkout(isTrackedWorkout());
                training.setTrainingDuration(getChronometerTime());
                training.setTotalDistance(mDistance);
                training.setCaloriesBurned(calories);

                if (hasTrainingProgram()) {
                    training.setGoalCompletion(mTrainingProgram.getOverallCompletion());
                    training.setTrainingProgramId(mTrainingProgram.getId());
                } else {
                    training.setGoalCompletion(0.0f);
                    training.setTrainingProgramId(-1);
                }

                // filter training geopoints for very strong outliers
                training.setTrainingGeoPoints(CalculateData.standardDeviationFilter(training.getTrainingGeoPoints()));

                // match the heart rate to the geopoints
                int geoPointsCount = training.getTrainingGeoPoints().size();
                int hbPointsCount = training.getHeartRateValues().size();

                if (hbPointsCount > geoPointsCount) {
                    ArrayList<Integer> hbPoints = new ArrayList<Integer>();
                    hbPoints.addAll(training.getHeartRateValues().subList(0, geoPointsCount));
                    training.setHeartRateValues(hbPoints);
                }

                idTraningSaved = TrainingData.saveTraining(training);
                TrainingData.saveSections(training.getTrainingSections(), idTraningSaved);
                if(sTrainingType == TrainingType.GHOST) {
                  GhostRelationData.insert(idTraningSaved,mGhostTraining.getTrainingId());
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                synchronized (this) {
                    if (mListeners != null) {
                        Object[] listener = mListeners.toArray();
                        for (int i = 0; i < listener.length; i++) {
                            if (listener[i] != null) {
                                TrainingListener l = (TrainingListener) listener[i];
                                l.onTrainingSaved(result, idTraningSaved);
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    private final synchronized void onTrainingStatusChanged(final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (mListeners != null) {
                        for (TrainingListener listener : mListeners) {
                            listener.onTrainingStatusChanged(status);
                        }
                    }
                }
            }
        });
    }

    /**
     * Pause the current training
     */
    protected synchronized void pauseChronometer() {

        if (mChronometer != null) {
            mTimeAtPause = SystemClock.elapsedRealtime();

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mWidgetUpdateTask = null;

            mChronometer.pause();

            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }

            if (mTraining != null) {
                NotificationHelper.updateTrainingNotification(getApplicationContext(), mChronometer.getStatus(),
                        mTraining.getStartTime());
            }

            // Update widgets
            updateWidget();

            onTrainingStatusChanged(mChronometer.getStatus());
        }
    }

    /**
     * Update the widget on screen or locked
     */
    public final void updateWidget() {
        sendTrainingToWatch();
        if (mChronometer != null) {

            switch (getTrainingType()) {
                case GHOST:
                    GeoPoint distancePoint = new GeoPoint(mDistance, 0, 0, new double[0], 0);

                    // if current distance is the geopoint with smallest distance there is no ghost yet
                    if (mGhostTraining != null && getGhostPositionsByDistance().headSet(distancePoint, true).isEmpty()) {
                        WidgetUtils.updateAllGhostTrainingWidgets(getApplicationContext(), 0,
                                mGhostTraining.getTotalDistance(), isGhostTrainingFinished(),
                                mChronometer.getStatus(), mCountDown);
                    } else if (!getGhostPositionsByDistance().headSet(distancePoint, true).isEmpty()) {
                        GeoPoint point = getGhostPositionsByDistance().headSet(distancePoint, true).last();
                        long timeDiff = mChronometer.getTime() - point.getTime();

                        if (mCountDown) {
                            timeDiff = 0;
                        }

                        WidgetUtils.updateAllGhostTrainingWidgets(getApplicationContext(), timeDiff,
                                mGhostTraining.getTotalDistance(), isGhostTrainingFinished(),
                                mChronometer.getStatus(), mCountDown);
                    }
                    break;
                case PROGRAMMED:
                    if (mTrainingProgram != null) {
                        WidgetUtils.updateAllProgrammedTrainingWidgets(getApplicationContext(), mChronometer.getTime(),
                                mDistance, mTrainingProgram, mChronometer.getStatus());
                    }
                    break;
                case FREE:
                    if (mTraining != null && mTraining.getTrainingSections() != null) {
                        WidgetUtils.updateAllFreeTrainingWidgets(getApplicationContext(), mChronometer.getTime(),
                                mDistance, mTraining.getTrainingSections().size(), mChronometer.getStatus());
                    }
                    break;
            }
        }
    }

    /**
     * Pause the current training
     */
    public synchronized void pauseTraining() {
        pauseChronometer();

        sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED"));
        updateData();
    }

    /**
     * Pauses the current training on the user's request
     */
    public synchronized void pauseTrainingByUser() {
        mIsPausedByUser = true;
        pauseTraining();
    }

    /**
     * @return true if the training was paused by the user
     */
    public final boolean isPausedByUser() {
        return mIsPausedByUser;
    }

    /**
     * Resumes an existing training
     */
    public synchronized void resumeTraining() {
        if (mChronometer != null && mTraining != null) {
            mIsPausedByUser = false;
            long totalPausedTime = mTraining.getTotalPausedTime() + (SystemClock.elapsedRealtime() - mTimeAtPause);
            // Store the paused time in the training object
            mTraining.setTotalPausedTime(totalPausedTime);
            mIsAutoPaused = false;
            updateAutoPauseTimer();
            mTimer = new Timer(getClass().getSimpleName());
            scheduleWidgetUpdateTask();

            mChronometer.resume();

            sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED"));

            NotificationHelper.updateTrainingNotification(getApplicationContext(), getChronometerStatus(),
                    mTraining.getStartTime());
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

            onTrainingStatusChanged(getChronometerStatus());
        }
    }

    /**
     * Stop the current training
     */
    public synchronized void stopTraining() {
        pauseChronometer();

        sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED"));
        updateData();
    }

    /**
     * Sets if the training is auto paused.
     *
     * @param autoPaused the state
     */
    protected final void setIsAutoPaused(boolean autoPaused) {
        mIsAutoPaused = autoPaused;
    }

    /**
     * @return true if the training is paused by the auto pause feature
     */
    public final boolean isAutoPaused() {
        return mIsAutoPaused;
    }

    protected void scheduleWidgetUpdateTask() {
        if (mWidgetUpdateTask == null && mIsScreenOn && mTimer != null) {
            mWidgetUpdateTask = getWidgetUpdateTimerTask();
            mTimer.scheduleAtFixedRate(mWidgetUpdateTask, 0, WIDGET_UPDATE_FREQUENCY);
        }
    }

    /**
     * @return the status of the training chronometer
     */
    public final int getChronometerStatus() {
        int chronoStatus = 0;
        if (mChronometer != null) {
            synchronized (mChronometer) {
                chronoStatus = mChronometer.getStatus();
            }
        }
        return chronoStatus;
    }

    /**
     * @return the current chronometer object
     */
    protected final Chronometer getChronometer() {
        return mChronometer;
    }

    /**
     * @return the time the training is running
     */
    public final long getChronometerTime() {
        return mChronometer != null ? mChronometer.getTime() : 0;
    }

    /**
     * @return true if a new section can be added to the training
     */
    public boolean canAddSection() {
        return getChronometerTime() - mPreviousSectionStartTime > TIME_BETWEEN_LAPS
                && getTraining().getTrainingSections().size() < MAXIMUM_SECTION_COUNT && !isPaused();
    }

    /**
     * Adds a new lap to the training, covering the time and distance since
     * the previous section
     */
    public final void addSection() {
        if (canAddSection()) {
            long sectionTime = getTimeSinceLastSection();
            float sectionDistance = getDistanceFromLastSection();

            Training.Section section = new Training.Section(sectionTime, sectionDistance, -1, -1,
                    mTraining.getNextSectionNumber());

            mPreviousSectionStartDistance = mDistance;
            mPreviousSectionStartTime = mChronometer.getTime();

            section = onAddSection(section);

            // add section to training
            mTraining.addSection(section);
            notifyNewAddedSection(section);

            // use the TTS feedback
            if (ApplicationData.getPreferences().getVUIStatus()) {
                mTTSFeedback.speakNewLapAdded();
            }
        }
    }

    protected abstract Training.Section onAddSection(Training.Section sectionInfo);

    protected abstract boolean shouldAutoPause();

    protected final void notifyNewAddedSection(Training.Section section) {
        synchronized (this) {
            if (mListeners != null) {
                for (TrainingListener listener : mListeners) {
                    listener.onNewSectionAvailable(section);
                }
            }
        }
    }

    protected final void notifyNewPointAvailable(GeoPoint p) {
        synchronized (this) {
            if (mListeners != null) {
                for (TrainingListener listener : mListeners) {
                    listener.onNewPointAvailable(p);
                }
            }
        }
    }

    protected final void notifyGhostTrainingFinished() {
        synchronized (this) {
            if (mListeners != null) {
                for (TrainingListener listener : mListeners) {
                    if (listener instanceof GhostTrainingListener &&
                            isGhostTrainingFinished()) {
                        ((GhostTrainingListener) listener).onGhostTrainingFinished();
                    }
                }
            }
        }
    }

    protected final void notifyOnAccuracySignalChanged(float newState) {
        synchronized (this) {
            if (mListeners != null) {
                for (TrainingListener listener : mListeners) {
                    listener.onAccuracySignalChanged(newState);
                }
            }
        }
    }

    public final long getTimeSinceLastSection() {
        return getChronometerTime() - mPreviousSectionStartTime;
    }

    public final float getDistanceFromLastSection() {
        return mDistance - mPreviousSectionStartDistance;
    }

    /**
     * @return true if the user or the ghost finished the ghost training
     */
    public boolean isGhostTrainingFinished() {
        boolean isFinished = false;
        if (sTrainingType.equals(TrainingType.GHOST) && mGhostTraining != null) {
            long time = getChronometerTime();
            boolean userHasFinishedTraining = mDistance >= mGhostTraining.getTotalDistance();
            boolean ghostHasFinishedTraining = time >= mGhostTraining.getTrainingDuration();

            if (userHasFinishedTraining || ghostHasFinishedTraining) {
                isFinished = true;
            }
        }
        return isFinished;
    }

    /**
     * @return true if the training is paused either by a manual pause or auto
     * pause
     */
    public final boolean isPaused() {
        return mIsAutoPaused || getChronometerStatus() == 2;
    }

    /**
     * Checks if the heart sensor is connected
     *
     * @return true if the BT helper is connected to a device
     */
    public final boolean isHeartbeatInfoAvailable() {
        return mBTHelper.isConnectedToDevice();
    }

    /**
     * Register in order to receive broadcasts for the current training
     */
    private void registerForBroadcasts() {
        registerReceiver(mReceiver, new IntentFilter("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED"));
        registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.NOTIFY_RESTORING_BACKUP"));
        registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SECTION"));
        registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH"));
        registerReceiver(mReceiver, new IntentFilter("com.velnenor.androidapp.walkmate.action.COUNTDOWN_FINISHED"));
        registerReceiver(mReceiver, new IntentFilter(KEY_CHECK_GPS_FOUND));
        // The phone's GPS check, told to a watch showing the training
        registerReceiver(mReceiver, new IntentFilter(CheckGPSService.CHECK_GPS_STARTED));
        registerReceiver(mReceiver, new IntentFilter(CheckGPSService.CHECK_GPS_DISABLED));
        registerReceiver(mReceiver, new IntentFilter("check_gps_signal_not_found"));
        registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.widget.action.WIDGET_REQUEST_REFRESH_TRAINING"));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(mReceiver,
                new IntentFilter("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_REQUEST_TRAINING_UPDATE"));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_USER_BACKGROUND));
    }

    /**
     * The receiver for the broadcasts of interest to the training service.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if (action != null) {
                if (action.equals("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED")) {
                    if (extras != null) {

                        if (extras.containsKey("auto_pause")) {
                            long autoPause = intent.getLongExtra("auto_pause", mAutoPause);

                            if (mAutoPause != autoPause) {
                                mAutoPause = autoPause;
                                // Update the last tick down time changed the
                                // auto pause time
                                updateAutoPauseTimer();
                            }
                        }

                        if (extras.containsKey("distance_unit")) {
                            int distanceUnit = intent.getIntExtra("distance_unit", mDistanceUnit);

                            // Update the notification
                            if (mDistanceUnit != distanceUnit) {
                                mDistanceUnit = distanceUnit;
                                if (mTraining != null) {
                                    NotificationHelper.updateTrainingNotification(BaseTrainingService.this,
                                            getChronometerStatus(), mTraining.getStartTime());
                                }
                            }
                        }
                    }
                } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SECTION")) {

                    if (canAddSection()) {
                        addSection();
                    }

                } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH")) {
                    if (getChronometerStatus() == 1) {
                        pauseTraining();
                    } else {
                        resumeTraining();
                    }
                } else if (action.equals("com.velnenor.androidapp.walkmate.widget.action.WIDGET_REQUEST_REFRESH_TRAINING")) {
                    updateWidget();
                } else if (action.equals("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_REQUEST_TRAINING_UPDATE")) {
                    Intent updateIntent = getUpdateIntent();
                    updateIntent.setAction("com.velnenor.androidapp.walkmate.action.LIVEWARE_ACTION_RESPONSE_TRAINING_UPDATE");
                    sendBroadcast(updateIntent);
                } else if (action.equals(KEY_CHECK_GPS_FOUND)) {
                    sendGpsStatusToWatch("/phone/gps/signal/found");
                    startTrainingCountdown();
                } else if (action.equals(CheckGPSService.CHECK_GPS_STARTED)) {
                    sendGpsStatusToWatch("/phone/gps/waiting/location");
                } else if (action.equals(CheckGPSService.CHECK_GPS_DISABLED)) {
                    sendGpsStatusToWatch("/phone/gps/disabled");
                } else if (action.equals("com.velnenor.androidapp.walkmate.action.COUNTDOWN_FINISHED")) {
                    startTraining();
                } else if (action.equals("com.velnenor.androidapp.walkmate.action.NOTIFY_RESTORING_BACKUP")) {
                    // the backup replaces the database: the training is ended unsaved
                    endTraining();
                } else if (action.equals("check_gps_signal_not_found")) {
                    // no fix: the training does not start, the widgets leave the starting state
                    updateWidget();
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    mIsScreenOn = false;
                    if (mWidgetUpdateTask != null) {
                        mWidgetUpdateTask.cancel();
                        mWidgetUpdateTask = null;
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    mIsScreenOn = true;
                    scheduleWidgetUpdateTask();
                } else if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
                    if (isTrainingRunning()) {
                        BaseTrainingService.this.pauseTraining();
                    }
                }
            }
        }
    };

    /**
     * Get a timer task for periodic widget updates
     */
    private TimerTask getWidgetUpdateTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (isTrainingRunning()) {
                    updateWidget();
                }
            }
        };
    }

    /**
     * Defines the structure of the broadcasted training update intent.
     *
     * @return the intent containing the information to the LiveWare extension
     */
    private Intent getUpdateIntent() {
        Intent updateIntent = new Intent();
        updateIntent.putExtra("training_distance", mDistance);
        updateIntent.putExtra("training_program", (java.io.Serializable) mTrainingProgram);
        updateIntent.putExtra("current_speed", mCurrentSpeed);
        updateIntent.putExtra("training_status", getChronometerStatus());
        updateIntent.putExtra("training_time", getChronometerTime());
        String caloriesBurned = CalculateData.getCaloriesBurnedString(mDistance, null, false, false);
        updateIntent.putExtra("calories_burned", caloriesBurned);
        if (isHeartbeatInfoAvailable()) {
            updateIntent.putExtra("heart_beat", mCurrentHeartbeat);
            updateIntent.putExtra("heart_beat_max", mMaxHeartbeat);
        }
        return updateIntent;
    }

    /**
     * Speedpoints
     *
     * @return a list of the speed of all the points of the training
     */
    public final List<Float> getSpeedPoints() {
        List<Float> speedPoints = new LinkedList<Float>();

        if (mTraining != null) {
            synchronized (this) {
                for (GeoPoint g : mTraining.getTrainingGeoPoints()) {
                    speedPoints.add(g.getSpeed());
                }
            }
        }
        return speedPoints;
    }

    /**
     * @return a list of the geo points of the training in order
     */
    public final List<GeoPoint> getGeoPoints() {
        return (mTraining != null) ? mTraining.getTrainingGeoPoints() : new LinkedList<GeoPoint>();
    }

    /**
     * Sections
     */
    public final List<Training.Section> getSections() {
        List<Training.Section> sections = new LinkedList<Training.Section>();
        if (mTraining != null) {
            synchronized (this) {
                Training.Section[] lapsArray = new Training.Section[mTraining.getTrainingSections().size()];
                mTraining.getTrainingSections().toArray(lapsArray);
                Collections.addAll(sections, lapsArray);
            }
        }
        return sections;
    }

    /**
     * @return the distance travelled
     */
    public final synchronized float getDistance() {
        return mDistance;
    }

    /**
     * @return the calories burned
     */
    public final synchronized float getCalories() {
        return CalculateData.getCaloriesBurned(mDistance);
    }

    /**
     * @return The speed of the user in m/s
     */
    public final synchronized float getCurrentSpeed() {
        return mCurrentSpeed;
    }

    /**
     * @return The current heartbeat of the user
     */
    public final synchronized int getCurrentHearbeat() {
        return mCurrentHeartbeat;
    }

    /**
     * Sets the current heart rate of the training in this class
     *
     * @param heartbeat The heartbeat of the user
     */
    public final synchronized void setCurrentHearbeat(int heartbeat) {
        mCurrentHeartbeat = heartbeat;
    }

    /**
     * @return The maximum heartbeat the user reached
     */
    public final synchronized int getMaxHeartbeat() {
        return mMaxHeartbeat;
    }

    /**
     * Sets the maximum heart rate of the training in this class
     *
     * @param maxHeart The maximum heartbeat
     */
    public final synchronized void setMaxHeartbeat(int maxHeart) {
        mMaxHeartbeat = maxHeart;
    }

    /**
     * @return The ghost for this training
     */
    public final Training getGhostTraining() {
        return mGhostTraining;
    }

    /**
     * Returns (and initializes if necessary) the set of positions of ghost
     * training in temporal order
     *
     * @return the set of ghost positions
     */
    public final synchronized NavigableSet<GeoPoint> getGhostPositionsByTime() {
        NavigableSet<GeoPoint> ghost_positions = null;
        if (sTrainingType == TrainingType.GHOST) {
            if (mGhostPositionsByTime != null) {
                ghost_positions = mGhostPositionsByTime;
            } else {
                mGhostPositionsByTime = new TreeSet<GeoPoint>(GeoPoint.sTimeComparator);
                if(mGhostTraining != null){
                for (GeoPoint p : mGhostTraining.getTrainingGeoPoints()) {
                    mGhostPositionsByTime.add(p);
                }
               }
                ghost_positions = mGhostPositionsByTime;
            }
        }
        return ghost_positions;
    }

    /**
     * Returns (and initializes if necessary) the set of positions of ghost
     * training in distance
     *
     * @return the set of ghost positions
     */
    public final NavigableSet<GeoPoint> getGhostPositionsByDistance() {
        NavigableSet<GeoPoint> ghost_positions = null;
        if (sTrainingType == TrainingType.GHOST) {
            if (mGhostPositionsByDistance != null) {
                ghost_positions = mGhostPositionsByDistance;
            } else {
                ghost_positions = new TreeSet<GeoPoint>(GeoPoint.sDistanceComparator);
                if(mGhostTraining != null){
                for (GeoPoint p : mGhostTraining.getTrainingGeoPoints()) {
                    ghost_positions.add(p);
                }
                mGhostPositionsByDistance = ghost_positions;
               }
            }
        }
        return ghost_positions;
    }

    public final synchronized GeoPoint getLastGhostPosition(GeoPoint gp) {
        GeoPoint lastGhostPoint = null;
        if (sTrainingType == TrainingType.GHOST) {
            if (mGhostPositionsByDistance == null) {
                mGhostPositionsByDistance = new TreeSet<GeoPoint>(GeoPoint.sDistanceComparator);
                if(mGhostTraining != null){
                for (GeoPoint p : mGhostTraining.getTrainingGeoPoints()) {
                    mGhostPositionsByDistance.add(p);
                }
               }
            }
            try {
                lastGhostPoint = mGhostPositionsByDistance.headSet(gp, true).last();
            } catch (NoSuchElementException e) {
                // no ghost position up to this point
            }
        }
        return lastGhostPoint;
    }

    /**
     * @return true if ghost training is not null
     */
    public final boolean hasGhostTraining() {
        return mGhostTraining != null ? true : false;
    }

    /**
     * @return the current training program of the user
     */
    public synchronized final Program getTrainingProgram() {
        return mTrainingProgram;
    }

    /**
     * @return true if training program is not null
     */
    public final boolean hasTrainingProgram() {
        return mTrainingProgram != null ? true : false;
    }

    /**
     * Verifies if the current interval is completed and, if so, adds a
     * section and notifies the listeners when a new training interval begins.
     */
    public final float checkIntervalCompletion() {
        // Note: applicable only for programmed trainings

        updateData();

        long currTime = getChronometerTime();
        float currDistance = mDistance;

        long sectionTime = currTime - mPreviousSectionStartTime;
        float sectionDistance = currDistance - mPreviousSectionStartDistance;

        float completion = mTrainingProgram.getSectionCompletion();

        if ((completion >= 100 || completion < 0) && !mTrainingCompleted) {

            // Complete the last section and start the next
            final ProgramSection completedSection = mTrainingProgram.getLastCompletedSection();

            mTrainingCompleted = mTrainingProgram.isTrainingProgramCompleted(completedSection);

            if (completedSection.getType() == 0) {
                // We want to split exactly the duration and distance defined by section
                float sectionLength = completedSection.getTargetDistance();
                if (sectionDistance > sectionLength) {
                    sectionDistance = sectionLength;
                }
            } else if (completedSection.getType() == 1) {
                long sectionDuration = completedSection.getTargetTime();
                if (sectionTime > sectionDuration) {
                    sectionTime = sectionDuration;
                }
            }

            // Retrieve last lat/long and divide section
            int trainingGeopointsSize = mTraining.getTrainingGeoPoints().size();
            if (trainingGeopointsSize <= 0) {
                completion = 0;
            } else {
                final double[] latLong = mTraining.getTrainingGeoPoints()
                        .get(mTraining.getTrainingGeoPoints().size() - 1).getLatLong();
                final Training.Section section = new Training.Section(sectionTime, sectionDistance, latLong[0],
                        latLong[1], mTraining.getNextSectionNumber());

                // Add the new section to list
                mTraining.addSection(section);

                // Update the preSplit variables
                mPreviousSectionStartTime = currTime;
                mPreviousSectionStartDistance = currDistance;

                ProgramSection currSection = null;
                if (!mTrainingCompleted) {
                    // Start the next section
                    startNextTrainingInterval();
                    currSection = mTrainingProgram.getCurrentSection();
                }

                if (ApplicationData.hasPeerConnected()) {
                    com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender.sendMessageWithData(
                            "/program/goal/completion/status", completedSection.getGoalCompletion());
                }
                synchronized (this) {
                    if (mListeners != null) {
                        for (TrainingListener listener : mListeners) {
                            listener.onProgramSectionComplete(completedSection);
                            listener.onNewSectionAvailable(section);
                            if (currSection != null) {
                                listener.onProgramSectionStarted(currSection);
                            }
                        }
                    }
                }
            }
        }
        return completion;
    }

    /**
     * Returns current interval completion (if section is by time gets time completion else gets distance completion
     *
     * @return the interval completion, between 0 and 100
     */
    public final float getCurrentIntervalCompletion() {
        float completion = 0;
        if (hasTrainingProgram()) {
            synchronized (mTrainingProgram) {
                completion = mTrainingProgram.getCurrentSection().getGoalCompletion();
            }
        }

        return completion;
    }

    public final int getCurrentSectionIndex() {
        int currentSection = -1;
        if (hasTrainingProgram()) {
            synchronized (mTrainingProgram) {
                currentSection = mTrainingProgram.getCurrentSectionIndex();
            }
        }
        return currentSection;
    }

    public ProgramSection getCurrentProgramSection() {
        ProgramSection currSection = null;
        if (hasTrainingProgram()) {
            synchronized (mTrainingProgram) {
                currSection = mTrainingProgram.getCurrentSection();
            }
        }
        return currSection;
    }

    /**
     * Verifies if the current section is by time
     *
     * @return true if current section is defined by time
     */
    public final boolean currentSectionIsByTime() {
        boolean isByTime = false;
        if (hasTrainingProgram() && mTrainingProgram.getCurrentSection() != null) {
            synchronized (mTrainingProgram) {
                isByTime = mTrainingProgram.getCurrentSection().getType() == 1;
            }
        }
        return isByTime;
    }

    /**
     * @return the current interval pace
     */
    public final float getCurrentIntervalPace() {
        float pace = 0;
        if (hasTrainingProgram()) {
            synchronized (mTrainingProgram) {
                pace = mTrainingProgram.getCurrentSectionPace();
            }
        }
        return pace;
    }

    /**
     * @return the index of the current interval (0 if there is no program)
     */
    public final int getCurrentIntervalIndex() {
        int index = 0;
        if (hasTrainingProgram()) {
            synchronized (mTrainingProgram) {
                index = mTrainingProgram.getCurrentSectionIndex();
            }

        }
        return index;
    }

    /**
     * Used to update information on this partial class
     */
    protected final void updateTrainingData(float distance, float speedInMs) {
        mDistance = distance;
        mCurrentSpeed = speedInMs;
    }

    /**
     * Updates interested parties about data overall data of the training
     */
    private final void updateData() {
        mDistance = getDistance();
        if (mTraining != null) {
            mTraining.setTotalDistance(mDistance);
            mTraining.setTrainingDuration(getChronometerTime());
        }
        if (mTrainingProgram != null) {
            mTrainingProgram.update(mDistance, getChronometerTime());
        }
        updateTTSFeedbackData();
    }

    /**
     * Resets the TTS feedback data
     */
    private final void initTTSFeedbackData() {
        mTTSFeedback.updateTrainingData(0, 0, 0, 0);
    }

    private final void updateTTSFeedbackData() {
        switch (sTrainingType) {
            case FREE:
            case PROGRAMMED:
                float calories = CalculateData.getCaloriesBurned(mDistance);
                mTTSFeedback.updateTrainingData(mDistance, getCurrentSpeed(), calories, mChronometer.getTime());
                break;
            case GHOST:
                if (mGhostPositionsByTime != null) {

                    float valueGhostTrigger = ApplicationData.getPreferences().getVUIGhostTrigger();
                    GeoPoint timePoint = new GeoPoint(0, 0, getChronometerTime(), new double[0], 0);
                    NavigableSet<GeoPoint> head = mGhostPositionsByTime.headSet(timePoint, true);
                    if (head.size() != 0) {
                        GeoPoint ghostPoint = head.last();
                        // update training data only if we got the ghost last position

                        if (ghostPoint != null && mTraining != null) {
                            if (!mGhostFinish && mTraining.getTotalDistance() > mGhostTraining.getTotalDistance()) {
                                mTTSFeedback.speakGhostFinishTraining();
                                mGhostFinish = true;
                                break;

                            } else if (mGhostFinish) {
                                break;
                            }
                            if (valueGhostTrigger > 0) {
                                mTTSFeedback.updateGhostTrainingData(mDistance, ghostPoint.getDistance(),
                                        getCurrentSpeed(), ghostPoint.getSpeed());
                            } else if (valueGhostTrigger == 0) {
                                if (mChronometer.getTime() < mFirstPart) {
                                    if (mChronometer.getTime() >= mNextGhostSpeakFeedbackTime) {
                                        mTTSFeedback.updateGhostTrainingData(mDistance, ghostPoint.getDistance(),
                                                getCurrentSpeed(), ghostPoint.getSpeed());
                                        mNextGhostSpeakFeedbackTime = mChronometer.getTime() + mIntervalCheck1;
                                    }

                                } else if (mChronometer.getTime() >= mNextGhostSpeakFeedbackTime) {
                                    mTTSFeedback.updateGhostTrainingData(mDistance, ghostPoint.getDistance(),
                                            getCurrentSpeed(), ghostPoint.getSpeed());
                                    mNextGhostSpeakFeedbackTime = mChronometer.getTime() + mIntervalCheck2;
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Calculate the intervals to call the check of the comparison between the trainings.
     * The ghost training is divided in two parts. The First part is 70 % and the Second is 30 %.
     * The first part will be called first and the second later on.
     */

    private final void calculateIntervalsCheck() {
        if(mGhostTraining != null){
        mFirstPart = (long) (mGhostTraining.getTrainingDuration() * 0.70);
        mIntervalCheck1 = (long) (mFirstPart * 0.1);
        if (mIntervalCheck1 < mGhostComparisonMinInterval) {
            if (mGhostComparisonMinInterval > mFirstPart)
                mIntervalCheck1 = mFirstPart / 2;
            else
                mIntervalCheck1 = mGhostComparisonMinInterval;
        } else if (mIntervalCheck1 > mGhostComparisonMaxInterval) {
            mIntervalCheck1 = mGhostComparisonMaxInterval;
        }
        mSecondPart = mGhostTraining.getTrainingDuration() - mFirstPart;
        mIntervalCheck2 = (long) (mSecondPart * 0.50);
        if (mIntervalCheck2 < mGhostComparisonMinInterval) {
            if (mGhostComparisonMinInterval > mSecondPart)
                mIntervalCheck2 = mSecondPart / 2;
            else
                mIntervalCheck2 = mGhostComparisonMinInterval;
        } else if (mIntervalCheck2 > mGhostComparisonMaxInterval) {
            mIntervalCheck2 = mGhostComparisonMaxInterval;
        }
       }
    }

    /**
     * Sets the ghost training if the training has not been started yet
     */
    public final void setGhostTraining(Training ghostTraining) {
        if (getChronometerStatus() == 0) {
            mGhostTraining = ghostTraining;

            if (mGhostTraining != null) {
                initNavGhostPoints();
            }
        }
    }

    // initialize the list of historical geo points
    private final void initNavGhostPoints() {
        // Drops a by-distance set cached while no ghost was loaded, so it is rebuilt with this one.
        mGhostPositionsByDistance = null;
        Comparator<GeoPoint> timeComparator = new Comparator<GeoPoint>() {
            @Override
            public int compare(GeoPoint p1, GeoPoint p2) {
                return p1.getTime() > p2.getTime() ? 1 : (p1.getTime() < p2.getTime() ? -1 : 0);
            }
        };
        mGhostPositionsByTime = new TreeSet<GeoPoint>(timeComparator);
        for (GeoPoint p : mGhostTraining.getTrainingGeoPoints()) {
            mGhostPositionsByTime.add(p);
        }

    }

    /**
     * Sets the training program and starts its first section if the training
     * has not been started yet
     */
    public final synchronized void setTrainingProgram(Program trainingProgram) {
        if (getChronometerStatus() == 0) {
            mTrainingProgram = trainingProgram;

            if (mTrainingProgram != null) {
                startNextTrainingInterval();
            }
        }
    }

    /**
     * Sets the user defined label for the training
     */
    public final synchronized void setTrainingName(String trainingName) {
        if (mTraining != null) {
            mTraining.setTrainingLabel(trainingName);
        }
    }

    /**
     * @return the text of the set name for this training
     */
    public final synchronized String getTrainingName() {
        return mTraining != null ? mTraining.getTrainingLabel() : "";
    }

    /**
     * If program was selected/modified sets the id of the modified/selected
     * program and whether it changed during the training
     */
    public final synchronized void setProgramHasChanged(long newProgramId, boolean changed) {
        if (mTrainingProgram != null) {
            mTrainingProgram.setId(newProgramId);
            mProgramChangedDuringTraining = changed;
        }
    }

    /**
     * Starts the current section of the training program
     */
    private final synchronized void startNextTrainingInterval() {
        if (mTrainingProgram.hasSections()) {
            int intervalType = mTrainingProgram.getCurrentSectionType();
            int index = mTrainingProgram.getCurrentSectionIndex();
            ProgramSection intervalTarget = mTrainingProgram.getCurrentSection();
            mTrainingProgram.startSection(index==0?0f:mDistance);
            mTrainingProgram.startSection(index==0?0:getChronometerTime());
            if( isTrainingRunning()){
                mTTSFeedback.speakTrainingProgramsData(intervalType,intervalTarget,index);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        registerForBroadcasts();
    }

    /**
     * Initializes variables
     */
    private void init() {
        // Refresh info on the training preferences
        loadPreferences();
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        mDistanceUnit = ApplicationData.getPreferences().getDistanceUnit();
        mBTHelper = ApplicationData.getHeartSensorHelper();
        mTTSFeedback = ApplicationData.getSpeakFeedback();
        synchronized (this) {
            mListeners = new HashSet<TrainingListener>();
        }

        // Register this service to receive chronometer listener updates
        mChronometer.setListener(this);
    }

    private HeartRateDevice.HeartSensorListener mOnHeartRateChanged = new HeartRateDevice.HeartSensorListener() {

        @Override
        public void onHeartRateChanged(int heartrate) {
            if (!isPaused()) {
                mCurrentHeartbeat = (mCurrentHeartbeat != 0) ? ((mCurrentHeartbeat + heartrate) / 2) : heartrate;
                mMaxHeartbeat = (mCurrentHeartbeat > mMaxHeartbeat) ? mCurrentHeartbeat : mMaxHeartbeat;
            }
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onBatteryStatusChanged(int percentage) {

        }
    };

    @Override
    public void onDestroy() {

        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {}

        setServiceStatus(TrainingStatus.STOPPED);
        WidgetUtils.updateAllNoTrainingWidgets(getApplicationContext());
        stopForeground(true);

        synchronized (this) {
            if (mListeners != null) {
                mListeners.clear();
                mListeners = null;
            }
        }

        if (mWidgetUpdateTask != null) {
            mWidgetUpdateTask.cancel();
            mWidgetUpdateTask = null;
        }

        if (mChronometer != null) {
            mChronometer.stop();
            mChronometer = null;
        }

        if (mTrainingProgram != null) {
            mTrainingProgram.reset();
            mTrainingProgram = null;
        }

        if (mTraining != null) {
            NotificationHelper.notifyTrainingFinished(getApplicationContext(), mTraining.getStartTime());
            mTraining.reset();
            mTraining = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        mBTHelper.clearHRSensorListener();
        mOnHeartRateChanged = null;
        mBTHelper = null;

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mWakeLock = null;
        mPowerManager = null;

        mTTSFeedback.cancelSpeaking();
        mTTSFeedback = null;

        if (mGhostPositionsByDistance != null) {
            mGhostPositionsByDistance.clear();
            mGhostPositionsByDistance = null;
        }

        if (mGhostPositionsByTime != null) {
            mGhostPositionsByTime.clear();
            mGhostPositionsByTime = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void onResume() {
    }

    protected boolean canAutoPause() {
        return mAutoPause != DISABLED_AUTO_PAUSE && sTrainingType != TrainingType.GHOST;
    }

    protected void updateAutoPauseTimer() {
        if (mChronometer != null) {
            mLastUpdatedTime = mChronometer.getTime();
        }
    }

    /**
     * Sets the current status of the training service
     *
     * @param status the new status
     */
    private synchronized void setServiceStatus(final TrainingStatus status) {
        switch (status) {
            case STARTED:
                sTrainingServiceStatus = TrainingStatus.STARTED;
                ApplicationData.getAppContext().sendBroadcast(new Intent(ACTION_TRAINING_STARTED));
                LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                        .sendBroadcast(new Intent(ACTION_TRAINING_STARTED));
                break;
            case STOPPED:
                if (sTrainingServiceStatus != TrainingStatus.STOPPED) {
                    sTrainingServiceStatus = TrainingStatus.STOPPED;
                    ApplicationData.getAppContext().sendBroadcast(new Intent(ACTION_TRAINING_STOPPED));
                }
                break;
            case RUNNING:
                if (sTrainingServiceStatus != TrainingStatus.RUNNING) {
                    sTrainingServiceStatus = TrainingStatus.RUNNING;
                }
                break;
        }
    }

    /**
     * @return true if the training service is running, otherwise false.
     */
    public synchronized static final boolean isTrainingRunning() {
        return sTrainingServiceStatus.equals(TrainingStatus.RUNNING);
    }

    /**
     * Returns true if the Training Service has been started.
     *
     * @return true if the training service is started, otherwise false.
     */
    public synchronized static final boolean isTrainingServiceActive() {
        return !sTrainingServiceStatus.equals(TrainingStatus.STOPPED);
    }

    /**
     * Returns true if the user selected GPS as the tracking method in the settings.
     *
     * @return true if the tracking method is GPS, otherwise false.
     */
    public synchronized static final boolean isTrackedWorkout() {
        return ApplicationData.getPreferences().isUseGpsOnTraining();
    }

    protected synchronized static final void setUsingGps(boolean usingGps) {
        ApplicationData.getPreferences().setUseGpsOnTraining(usingGps);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent mockActivity = new Intent(this, MockActivity.class);
            mockActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mockActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mockActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(mockActivity);
        }
    }

    @Override
    public void onTimeChanged() {
        final long time = mChronometer.getTime();
        if (hasTrainingProgram()) {
            mTrainingProgram.update(mDistance, time);
        }
        updateTTSFeedbackData();
        synchronized (this) {
            if (mListeners != null) {
                for (TrainingListener listener : mListeners) {
                    listener.onTrainingTimeChanged(time);
                }
            }
        }

        // auto pause the training when there were no updates for the auto pause time
        if ((time - mLastUpdatedTime >= mAutoPause) && shouldAutoPause() && mAutoPause != DISABLED_AUTO_PAUSE) {
            setIsAutoPaused(true);
            pauseTraining();
        }
    }

    @Override
    public final void onToleranceTimeExpired() {
    }

    public void updateWidgetOnCountdown(boolean mIsCountDown) {
        this.mCountDown = mIsCountDown;
        updateWidget();
    }

    public void requestStopService(TrainingListener tl) {
        removeListener(tl);
        if (!isTrainingRunning()) {
            stopSelf();
        }
    }

    /**
     * Stops this training service on behalf of a client, which then unbinds from it.
     */
    public void stopService(Context context) {
        context.stopService(new Intent(context, getClass()));
    }

    /**
     * Stops the bound training service (indoor or outdoor) when no training is running.
     */
    public static void requestStopService() {
        if (!isTrainingRunning()) {
            Context context = ApplicationData.getAppContext();
            context.stopService(new Intent(context, isTrackedWorkout()
                    ? OutdoorTrainingService.class : IndoorTrainingService.class));
        }
    }

    /**
     * Tells a paired watch how the phone's GPS check goes (its waiting screen and PhoneActionActivity).
     */
    private void sendGpsStatusToWatch(String path) {
        if (ApplicationData.hasPeerConnected()) {
            com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender.sendMessageWithData(path, null);
        }
    }

    /**
     * Mirrors the training on a paired watch, which shows it and its notification.
     */
    private void sendTrainingToWatch() {
        if (mChronometer != null && ApplicationData.hasPeerConnected()) {
            com.velnenor.androidapp.walkmate.liveware.wearable.model.TrainingInformation info =
                    new com.velnenor.androidapp.walkmate.liveware.wearable.model.TrainingInformation();
            info.setStatus(mChronometer.getStatus());
            info.setDistance(mDistance);
            info.setWalkingTime(mChronometer.getTime());
            info.setCurrentSpeed(mCurrentSpeed);
            info.setBurnedCalories(CalculateData.getCaloriesBurnedString(mDistance, java.util.Locale.getDefault(), false));
            info.setIsOutdoorTraining(isTrackedWorkout());
            info.setProgram(mTrainingProgram);
            info.setTrainingType(sTrainingType == null ? 0 : sTrainingType.ordinal());
            info.setSectionQuantity(mTraining != null ? mTraining.getTrainingSections().size() : 0);
            com.velnenor.androidapp.walkmate.liveware.wearable.WearableSender.sendTrainingDataWatch(
                    "/result/training/status", info);
        }
    }

    /**
     * The training events also reach the watch screens, which listen through LocalBroadcastManager.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Binder given to clients of the indoor and outdoor training services.
     */
    public class LocalBinder extends Binder {
        public BaseTrainingService getService() {
            return BaseTrainingService.this;
        }
    }

}
