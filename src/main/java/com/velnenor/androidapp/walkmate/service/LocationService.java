package com.velnenor.androidapp.walkmate.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.StepSizeSamplesData;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Part of the WalkMate service. This class has the function of handling the
 * location service, that needs to be used in cases when the GPS method is a
 * better choice to calculate the user's step size. <br>
 * This class just provides public methods to start and stop the location
 * tracking.
 * 
 * @see PedometerService
 */
public class LocationService {

    /** Time in seconds before tracking location will be stopped. */
    private static final int TRACKING_TIME_LIMIT = 360;

    /** Duration in milliseconds of each GPS sampling run. */
    private static final int GPS_TRACKING_INTERVAL = 30 * 1000;

    /** Time in milliseconds between each sample in the location tracking. */
    private static final int GPS_IN_TRACK_INTERVAL = 1 * 60 * 1000;

    /** Minimum time in milliseconds between each sample in location tracking. */
    private static final int GPS_MINIMUM_IN_TRACK_INTERVAL = 3 * 60 * 1000;

    /** Minimum amount of valid samples to be collected within a hike. */
    private static final int MINIMUM_SAMPLE_COUNT = 6;

    /** Minimum amount of valid samples to be used as the step size average. */
    private static final float MINIMUM_VALID_SAMPLES_REQUIRED = 0.6F;

    /** Minimum step size in meters allowed as valid. */
    private static final float MINIMUM_STEP_SIZE = 0.25F;

    /** Maximum step size in meters allowed as valid. */
    private static final float MAXIMUM_STEP_SIZE = 1.8F;

    /** Default step size in meters used when there's not enough data. */
    private static final float DEFAULT_STEP_SIZE = 0.75F;

    /**
     * Set by startLocationTracking; in this state resumeLocationTracking restarts at once.
     */
    private static final int STATUS_RUNNING = 0;

    /**
     * Set when a phase ends; a resume then waits until mTimeBetweenTrackings has passed since
     * mLastTrackingPhaseTime.
     */
    private static final int STATUS_SLEEPING = 1;

    /**
     * Taken from SystemClock.elapsedRealtime() when a phase ends, so wall-clock changes don't
     * affect it; 0 until the first phase ends.
     */
    private long mLastTrackingPhaseTime = 0L;

    private int mLastTrackingPhaseStatus = STATUS_SLEEPING;

    /** Indicate usage of the accelerometer assisted by GPS. **/
    public static final int METHOD_ACCELEROMETER_WITH_GPS_ASSIST = 2;

    /** Indicate usage of GPS mainly. **/
    public static final int METHOD_GPS_EXCLUSIVE = 1;

    /**
     * Previous fix, used as the start of the next distance leg; null until a fix or a last known
     * location is available.
     */
    private volatile Location mLastLocation = null;

    /**
     * Meters summed over one GPS run; reset at the start of every run.
     */
    private volatile float mTravalledDist = 0;

    /**
     * Wall-clock start of a phase in milliseconds. Set only when mStartTrackingPhase runs, so the
     * 360 second limit covers all consecutive runs of a phase, not a single run.
     */
    private volatile long mTrackingStartTime = 0L;

    /**
     * Step count at the start of the current run; a sample's step count is mT1StepCount minus
     * this.
     */
    private volatile int mT0StepCount = 0;

    private volatile int mT1StepCount = 0;

    private volatile int mTimeBetweenTrackings = GPS_MINIMUM_IN_TRACK_INTERVAL;

    /**
     * Backoff kept apart from mTimeBetweenTrackings; starting at 3 minutes the sleeps become 4,
     * then 5 minutes for every later phase.
     */
    private int mLastLongerSleepTime = mTimeBetweenTrackings;

    private Context mAppContext;

    private LocationManager mLocManager;

    /**
     * Accepted samples, all within 0.25 to 1.8 meters. Cleared only after a successful save, so
     * otherwise they carry over into later phases.
     */
    private LinkedList<HikeSample> mSamples = new LinkedList<LocationService.HikeSample>();

    /**
     * Out-of-range samples, used only to choose the tracking method and cleared on each
     * measurement.
     */
    private LinkedList<HikeSample> mBadSamples = new LinkedList<LocationService.HikeSample>();

    private int mBestTrackingMethod = METHOD_ACCELEROMETER_WITH_GPS_ASSIST;

    private int mCurrentStepsCount = 0;

    private LocationTrackerListener mLocationTrackerListener;

    /**
     * Defines a common interface for updating the user interface of activities
     * that use the location.
     */
    public interface LocationTrackerListener {

        /**
         * Changes the UI to indicate that the tracking phase have started.
         */
        void onTrackingPhaseStart();

        /**
         * Called when the Location Service decides to try a different location
         * tracking method.
         * 
         * @see #METHOD_ACCELEROMETER_WITH_GPS_ASSIST
         * @see #METHOD_GPS_EXCLUSIVE
         * @param method
         *            The current tracking method code.
         */
        void onBestProviderChangedListener(int method);
    }

    /**
     * A simple class to store data for a hike sample.
     */
    public static class HikeSample implements Comparable<HikeSample> {

        private int mStepsCount;

        private float mDistance;

        public HikeSample() {
            this(0, 0F);
        }

        public HikeSample(int stepsCount, float distance) {
            mStepsCount = stepsCount;
            mDistance = distance;
        }

        /**
         * Returns the average step size of this hike sample.
         */
        public float getStepSizeAverage() {
            // A zero or negative distance yields 0, which is below MINIMUM_STEP_SIZE, so such a
            // sample is always treated as bad.
            return mDistance > 0 ? mDistance / mStepsCount : 0F;
        }

        public int getStepsCount() {
            return mStepsCount;
        }

        public void setStepsCount(int mStepsCount) {
            this.mStepsCount = mStepsCount;
        }

        public float getDistance() {
            return mDistance;
        }

        public void setDistance(float mDistance) {
            this.mDistance = mDistance;
        }

        @Override
        public int compareTo(HikeSample another) {
            int result = 0;
            if (another.getStepSizeAverage() > getStepSizeAverage()) {
                result = -1;
            } else if (another.getStepSizeAverage() < getStepSizeAverage()) {
                result = 1;
            }

            return result;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (o != this) {
                if (!(o instanceof HikeSample)) {
                    result = false;
                } else {
                    HikeSample s = (HikeSample)o;
                    // Equality uses both fields, unlike compareTo; List.remove and removeAll match
                    // on this.
                    if (s.mDistance != mDistance || s.mStepsCount != mStepsCount) {
                        result = false;
                    }
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Equal fields give equal sums, keeping this consistent with equals; e.g. 40 steps and
            // 30.5 meters hash to 70.
            return (int)((mStepsCount + mDistance) % Integer.MAX_VALUE);
        }

    }

    /**
     * Set when a run is requested while GPS is not ready; onStatusChanged starts the run once GPS
     * reports AVAILABLE.
     */
    private boolean mShouldStartTrackingPhase = false;

    private boolean mGpsProviderReady = false;

    /**
     * Bound to the looper of the thread that creates this object, so both runnables run on that
     * thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mStartTrackingPhase = new Runnable() {

        @Override
        public void run() {
            if (mLocationTrackerListener != null) {
                mLocationTrackerListener.onTrackingPhaseStart();
            }
            // Marks the start of the whole phase; later runs started from stopGpsUsage keep this
            // value.
            mTrackingStartTime = System.currentTimeMillis();
            startGpsUsage();
        }
    };

    private Runnable mStopTrackingPhase = new Runnable() {

        @Override
        public void run() {
            stopGpsUsage();
        }
    };

    /**
     * Tolerance in time (in milliseconds) that will determine if a location
     * update is valid with respect to the last update.
     */
    public static final int VALID_LOCATION_TIME_TOLERANCE = 5000;

    protected LocationListener mLocListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            /*
             * Start a pending tracking phase once the GPS becomes available and
             * stop tracking whenever it isn't.
             */
            boolean isGps = provider.equals(LocationManager.GPS_PROVIDER);
            // stopLocationTracking nulls the manager, handler and lists, so a callback arriving
            // afterwards would throw; the exception is swallowed.
            try {
                if (isGps) {
                    if (status == LocationProvider.AVAILABLE) {
                        mGpsProviderReady = true;
                        if (mShouldStartTrackingPhase) {
                            mShouldStartTrackingPhase = false;
                            startGpsUsage();
                        }
                    } else {
                        /*
                         * Mark the GPS provider as not ready, so the next tracking phase
                         * waits for it to become available.
                         */
                        mGpsProviderReady = false;
                        // Ending the run here still records a sample from what was gathered so
                        // far; a following run waits for AVAILABLE through
                        // mShouldStartTrackingPhase. While only waiting, no run is open.
                        if (!mShouldStartTrackingPhase) {
                            mHandler.removeCallbacks(mStopTrackingPhase);
                            stopGpsUsage();
                        }
                    }
                }
            } catch (NullPointerException e) {
                // Ignore
            }

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                /*
                 * Same as in 'onStatusChanged()' if the GPS is disabled stop tracking
                 * and just start a new phase after the 'mTimeBetweenTrackings' time.
                 */
                try {
                    if (!mShouldStartTrackingPhase) {
                        mHandler.removeCallbacks(mStopTrackingPhase);
                        stopGpsUsage();
                    }
                } catch (NullPointerException e) {
                    // Ignore
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            /*
             * If the location changes but the difference in time between the signals
             * is more than the reliability tolerance don't use it to update the current
             * total distance traveled by the user.
             */
            if (mLastLocation != null) {

                /* Only count the distance if the updates are close enough in time. */
                if (location.getTime() - mLastLocation.getTime() <= VALID_LOCATION_TIME_TOLERANCE) {
                    // Three slots because distanceBetween also writes the initial and final
                    // bearings when the array is long enough; index 0 is the distance in meters.
                    float[] distances = new float[3];
                    Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation
                            .getLongitude(), location.getLatitude(), location.getLongitude(),
                            distances);
                    mTravalledDist += distances[0];
                }
            }

            // Updated even when the leg is rejected, so the next leg is measured from this fix.
            mLastLocation = location;
        }
    };

    public LocationService(Context appContext) {
        mAppContext = appContext;
        mLocManager = (LocationManager)mAppContext
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Set the current number of steps detected by the step counter.
     * 
     * @param steps
     *            The number of steps to be set.
     */
    public synchronized void setCurrentStepsCount(int steps) {
        mCurrentStepsCount = steps;
    }

    public void setLocationTrackerListener(LocationTrackerListener listener) {
        mLocationTrackerListener = listener;
    }

    /**
     * Initiates the service and the tracking loop.
     */
    public synchronized void startLocationTracking() {
        mLastTrackingPhaseStatus = STATUS_RUNNING;
        // Posted rather than run directly so the phase starts on the handler's thread.
        mHandler.post(mStartTrackingPhase);
    }

    public synchronized void pauseLocationTracking() {
        try {
            // Stops updates and pending runs but keeps samples and status, so
            // resumeLocationTracking can continue from them.
            mLocManager.removeUpdates(mLocListener);
            mHandler.removeCallbacks(mStartTrackingPhase);
            mHandler.removeCallbacks(mStopTrackingPhase);
        } catch (NullPointerException e) {
            // Ignore
        }
    }

    public synchronized void resumeLocationTracking() {
        if (mLastTrackingPhaseStatus == STATUS_RUNNING) {
            startLocationTracking();
        } else {
            // While sleeping, restart only once the current sleep interval has passed since the
            // last phase ended; otherwise the start is posted for the time that remains.
            if (SystemClock.elapsedRealtime() - mLastTrackingPhaseTime >= mTimeBetweenTrackings) {
                startLocationTracking();
            } else {
                mHandler.postDelayed(mStartTrackingPhase, mTimeBetweenTrackings
                        - (SystemClock.elapsedRealtime() - mLastTrackingPhaseTime));
            }
        }
    }

    /**
     * Stop the tracking phase. Call this method before closing the application
     * (like in the 'onDestroy()' callback).
     */
    public synchronized void stopLocationTracking() {
        /* Clean the data. */
        mLocManager.removeUpdates(mLocListener);
        // Updates and callbacks are removed above before the references are dropped; afterwards
        // the instance can't be restarted, as later calls reach null fields.
        mLocManager = null;
        mLocListener = null;
        mHandler.removeCallbacks(mStartTrackingPhase);
        mHandler.removeCallbacks(mStopTrackingPhase);
        mHandler = null;
        mStartTrackingPhase = null;
        mStopTrackingPhase = null;
        mSamples.clear();
        mSamples = null;
        mAppContext = null;
    }

    /**
     * Sets the needed flags and register for GPS callbacks. Some basic control
     * is applied depending on the GPS status.
     * 
     * @see #mLocListener
     */
    private void startGpsUsage() {
        // When GPS isn't ready the run is deferred instead of started; onStatusChanged starts it
        // later.
        if (mGpsProviderReady) {
            /* Current steps count is used as t0 time to calculate the step size. */
            mT0StepCount = mCurrentStepsCount;

            /* The distance is calculated as the sum of the 'onLocationChanged()' calls. */
            mTravalledDist = 0;

            /* Minimum distance and time intervals are set to zero to get every update. */
            mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, mLocListener);
            // Seeds the previous fix with the last known one, which can be null; if it is more
            // than 5 seconds older than the first new fix, that first leg is not counted.
            mLastLocation = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            mHandler.postDelayed(mStopTrackingPhase, GPS_TRACKING_INTERVAL);
        } else {
            mShouldStartTrackingPhase = true;
            mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, mLocListener);
        }
    }

    /**
     * Remove the location listener and use the collected data to calculate the
     * user's step size.
     */
    private synchronized void stopGpsUsage() {
        mT1StepCount = mCurrentStepsCount;

        // One sample per run; e.g. 40 steps over 30 meters gives 0.75 meters per step.
        HikeSample sample = new HikeSample(mT1StepCount - mT0StepCount, mTravalledDist);

        /*
         * Here we filter only the samples with values that could be possibly a result
         * of an inaccuracy in the location services or a user error.
         */
        if (sample.getStepSizeAverage() >= MINIMUM_STEP_SIZE
                && sample.getStepSizeAverage() <= MAXIMUM_STEP_SIZE) {
            mSamples.add(sample);

            /* Store the sample on a separate thread so this call won't block the GPS tracking. */
            Thread tRunner = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Each accepted sample is also stored for the fallback average read in
                    // useDefaultStepSize.
                    StepSizeSamplesData.addStepSizeSample(sample.getStepSizeAverage());
                }
            });
            tRunner.start();
        } else {
            // Rejected samples still feed getBestTrackingMethod.
            mBadSamples.add(sample);
        }

        // Seconds, to match TRACKING_TIME_LIMIT.
        long timeSinceStart = (System.currentTimeMillis() - mTrackingStartTime) / 1000;

        // Another 30 second run starts until the accepted count equals MINIMUM_SAMPLE_COUNT or 360
        // seconds have passed since the phase began.
        if (mSamples.size() != MINIMUM_SAMPLE_COUNT && timeSinceStart < TRACKING_TIME_LIMIT) {
            startGpsUsage();
        } else {
            mLocManager.removeUpdates(mLocListener);

            /* Increase the sleep time between tracking phases, up to five minutes. */
            int interval = mLastLongerSleepTime / 60 / 1000;
            if (interval < 5) {
                mLastLongerSleepTime += (1 * 60 * 1000);
            } else {
                mLastLongerSleepTime = (5 * 60 * 1000);
            }

            mTimeBetweenTrackings = mLastLongerSleepTime;
            // Status and time let resumeLocationTracking tell after a pause whether the sleep has
            // run out.
            mLastTrackingPhaseStatus = STATUS_SLEEPING;
            mLastTrackingPhaseTime = SystemClock.elapsedRealtime();

            mHandler.postDelayed(mStartTrackingPhase, mTimeBetweenTrackings);
            measureNewStepSize();
        }
    }

    /**
     * Remove the "out of bounds" samples from the collection.
     * 
     * @param samples
     *            The collection to discard the samples from.
     * @return A copy of the collection with only the valid samples. The value
     *         of the samples is not changed.
     */
    private LinkedList<HikeSample> discardBadSamples(LinkedList<HikeSample> samples) {
        // Works on a copy and leaves the input unchanged; stopGpsUsage already keeps only in-range
        // samples in mSamples, so this repeats the same bounds.
        LinkedList<HikeSample> goodSamples = new LinkedList<LocationService.HikeSample>();
        goodSamples.addAll(samples);

        for (HikeSample s : samples) {
            if (s.getStepSizeAverage() < MINIMUM_STEP_SIZE
                    || s.getStepSizeAverage() > MAXIMUM_STEP_SIZE) {
                goodSamples.remove(s);
            }
        }

        return goodSamples;
    }

    /**
     * Calculate the best tracking method for the current user based on the
     * sampling results.
     * 
     * @param badSamples
     *            The samples rejected while tracking.
     * @param goodSamplesCount
     *            The number of good samples the service collected before
     *            filtering.
     * @return The best tracking method code as defined by this class
     *         definitions.
     */
    private int getBestTrackingMethod(LinkedList<HikeSample> badSamples, int goodSamplesCount) {
        int tooLongSamplesCount = 0, tooShortSamplesCount = 0;

        for (HikeSample s : badSamples) {
            // Ratio taken directly, without the zero-distance rule of getStepSizeAverage; with
            // steps above zero, a zero distance gives 0 and counts as too short.
            float average = s.getDistance() / s.getStepsCount();

            if (average >= MAXIMUM_STEP_SIZE) {
                tooLongSamplesCount++;
            } else {
                if (average <= MINIMUM_STEP_SIZE) {
                    tooShortSamplesCount++;
                }
            }
        }

        // GPS-exclusive is chosen only when too-long samples outnumber too-short ones and reach
        // half the good count, rounded down; e.g. with 5 good samples, 2 too-long and 1 too-short
        // suffice.
        return tooLongSamplesCount > tooShortSamplesCount && tooLongSamplesCount >= goodSamplesCount / 2 ?
                METHOD_GPS_EXCLUSIVE : METHOD_ACCELEROMETER_WITH_GPS_ASSIST;
    }

    /**
     * Compare the employed samples to each other to get the data containing the
     * smaller difference between one another.
     * 
     * @param samples
     *            The collection of samples to get the nearest neighbors from.
     * @return The sample with the smallest differences to its neighbors along
     *         with both neighbors, or null if the collection is null or empty.
     */
    private LinkedList<HikeSample> getNearestNeighbors(LinkedList<HikeSample> samples) {
        // Fewer than three samples return an empty list, not null, since only inner positions form
        // a triple.
        LinkedList<HikeSample> result = new LinkedList<LocationService.HikeSample>();
        if (samples != null) {
            if (samples.size() <= 0) {
                result = null;
            } else {
                /* X stands for the current sample, Y for the one to the left, and Z to the right. */
                float minDifferenceY = Float.MAX_VALUE, minDifferenceZ = Float.MAX_VALUE;

                for (int i = 0; i < samples.size(); i++) {
                    if (i > 0 && i < samples.size() - 1) {
                        HikeSample sample = samples.get(i);

                        float differenceY = sample.getStepSizeAverage()
                                - samples.get(i - 1).getStepSizeAverage();
                        differenceY = Math.abs(differenceY);
                        float differenceZ = sample.getStepSizeAverage()
                                - samples.get(i + 1).getStepSizeAverage();
                        differenceZ = Math.abs(differenceZ);

                        // On equal sums the later triple replaces the earlier one.
                        if (differenceY + differenceZ <= minDifferenceY + minDifferenceZ) {
                            minDifferenceY = differenceY;
                            minDifferenceZ = differenceZ;

                            result.clear();
                            result.add(samples.get(i - 1));
                            result.add(sample);
                            result.add(samples.get(i + 1));
                        }
                    }
                }

            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Calculate a new step size average based on the collected samples. This
     * method clears {@link #mSamples} when saving the new step size value.
     */
    private void measureNewStepSize() {
        // The method is decided before the bad samples are cleared and mSamples is filtered.
        mBestTrackingMethod = getBestTrackingMethod(mBadSamples, mSamples.size());
        mBadSamples.clear();

        mSamples = discardBadSamples(mSamples);
        // Scales the count by ten, so 6 samples give 60; fewer than six accepted samples fall back
        // to the default.
        float percentage = (mSamples.size() * 100F) / 10F;
        if (percentage < 60F) {
            useDefaultStepSize();
        } else {
            /* Sort the samples and move the nearest neighbors to the pool. */
            Collections.sort(mSamples);
            // With at least six samples the pool always holds three, so the averaging below never
            // divides by zero.
            LinkedList<HikeSample> pool = getNearestNeighbors(mSamples);
            // removeAll matches by equals, so another sample with the same steps and distance is
            // dropped too and not re-added below.
            mSamples.removeAll(pool);

            /* Take the average step size of the nearest neighbors. */
            float nearestNeighborAverage = 0F;
            for (HikeSample s : pool) {
                nearestNeighborAverage += s.getStepSizeAverage();
            }
            nearestNeighborAverage /= pool.size();

            /* Get the similar samples based on the nearest neighbors mean. */
            for (HikeSample s : mSamples) {
                // Keeps samples within 75% to 125% of the neighbor mean; e.g. a mean of 0.8 meters
                // accepts 0.6 to 1.0.
                float proportion = s.getStepSizeAverage() * 100F / nearestNeighborAverage;
                if (proportion <= 125F && proportion >= 75F) {
                    pool.add(s);
                }
            }

            if ((pool.size() * 10F) / percentage < MINIMUM_VALID_SAMPLES_REQUIRED) {
                useDefaultStepSize();
            } else {
                /* Calculate the overall average step size. */
                float averageStepSize = 0F;
                for (HikeSample s : pool) {
                    averageStepSize += s.getStepSizeAverage();
                }
                averageStepSize /= pool.size();

                /* A last validation to become sure just to save valid values. */
                if (averageStepSize > MAXIMUM_STEP_SIZE || averageStepSize < MINIMUM_STEP_SIZE) {
                    useDefaultStepSize();
                } else {
                    saveStepSize(averageStepSize);
                    // Cleared only after a save; on every fallback path the samples stay for the
                    // next phase.
                    mSamples.clear();
                }
            }
        }
    }

    /**
     * Returns the best tracking method available for the user.
     * 
     * @return This will be one of the following values:
     *         <ul>
     *         <li>{@link #METHOD_ACCELEROMETER_WITH_GPS_ASSIST} - indicates
     *         the use of the accelerometer to detect distances;</li>
     *         <li>{@link #METHOD_GPS_EXCLUSIVE} - indicates the use of the GPS
     *         signals from the device to calculate the user's step size exactly
     *         as it should be.</li>
     *         </ul>
     */
    public int getBestTrackingMethod() {
        return mBestTrackingMethod;
    }

    /**
     * Save the new step size average to persistent storage.
     * 
     * @param stepSize
     *            The step size the method should save to the memory.
     */
    private void saveStepSize(float stepSize) {
        SharedPreferencesHelper sharedPrefs = ApplicationData.getPreferences();
        // Persisted first, then broadcast with the same action and extra that useDefaultStepSize
        // sends.
        sharedPrefs.setStepSize(stepSize);

        /* Notify any objects using this average that it has changed. */
        ApplicationData
                .getAppContext()
                .sendBroadcast(
                        new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_NEW_STEP_SIZE").putExtra(
                                "step_size", stepSize));
    }

    /**
     * Set as the user's step size one of the following defaults: the mean of
     * the user's previously stored samples or the
     * {@link #DEFAULT_STEP_SIZE} if no sample has been taken previously.
     */
    private void useDefaultStepSize() {
        // The listener hears of the method only on this fallback path, not after a successful
        // save.
        if (mLocationTrackerListener != null) {
            mLocationTrackerListener.onBestProviderChangedListener(mBestTrackingMethod);
        }

        Thread tRunner = new Thread(new Runnable() {

            @Override
            public void run() {
                // Read on a separate thread; -1 is treated as no stored samples.
                float stepSize = StepSizeSamplesData.getStepSizeAverage();

                /*
                 * If previous samples are not available or if there are any problems with the
                 * stored data, use the last resource to determine the user's step size.
                 */
                if (stepSize == -1 || stepSize > MAXIMUM_STEP_SIZE
                        || stepSize < MINIMUM_STEP_SIZE) {
                    stepSize = DEFAULT_STEP_SIZE;
                }

                /* Use the current average. */
                final Context appContext = mAppContext;
                if (appContext != null) {
                    // mAppContext is null after stopLocationTracking, so nothing is broadcast
                    // then. The fallback value is broadcast but not saved to the preferences.
                    synchronized (appContext) {
                        ApplicationData.getAppContext().sendBroadcast(
                                new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_NEW_STEP_SIZE").putExtra(
                                        "step_size", stepSize));

                    }
                }
            }
        });

        tRunner.start();
    }
}
