/*
 * Feeds location updates into the outdoor training kept by BaseTrainingService. startTraining
 * creates a MapLocationHandler whose listener is chosen by whether a heart sensor is connected at
 * that moment. A location can resume an auto-paused training or report a point without
 * coordinates. Otherwise it updates distance and speed, adds a GeoPoint to the Training (plus a
 * heart-rate value with the heart listener) and notifies clients. GPS signal reports drive the
 * accuracy state and shouldAutoPause. When mock locations are on, MockRunnable publishes a
 * drifting position every 250 ms from training start until endTraining removes it.
 */
package com.velnenor.androidapp.walkmate.service;

import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.Polyline;
import com.velnenor.androidapp.walkmate.debug.MockLocationUtils;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.Random;

/**
 * Service that manages outdoor training data from location updates
 */
public class OutdoorTrainingService extends BaseTrainingService
{

    private IBinder mBinder = new LocalBinder();

    protected MapLocationHandler mMapLocationHandler;

    /**
     * Only stored and returned for clients; nothing in this service reads it.
     */
    private Polyline mPolyline;

    /**
     * Last accuracy bucket sent to clients, starting at 0, so the first non-zero accuracy always
     * triggers notifyOnAccuracySignalChanged.
     */
    private float mAccuracyState = 0.0f;

    /**
     * Updated in {@link MapLocationListener#onNoSignalGPS(boolean)}, used in {@link #shouldAutoPause()}
     */
    private boolean mHasSatellites = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so
     * MockRunnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    private MockRunnable mMockLocationRunnable = new MockRunnable();

    /**
     * Makes a location 'move' so it's detected as a new location
     *
     */
    final class MockRunnable implements Runnable
    {
        Random random;

        double latitude = 0.0;
        double longitude = 0.0;

        public MockRunnable()
        {
            random = new Random();
        }

        @Override
        public void run()
        {
            try
            {
                // Each run adds a random amount in [0, 0.0001) degrees to both coordinates,
                // starting from 0,0, so every published position differs from the previous one.
                latitude += random.nextDouble() / 10000;
                longitude += random.nextDouble() / 10000;
                MockLocationUtils.publishMockLocation(latitude, longitude, OutdoorTrainingService.this);
                // Reschedules itself, so publishing repeats every 250 ms until endTraining calls
                // removeCallbacks.
                mHandler.postDelayed(this, 250);
            } catch(NullPointerException e) {}
        }

        /**
         * Restores the 0,0 start and a new Random, so a later training drifts again from the
         * origin.
         */
        public void reset()
        {
            latitude = 0.0;
            longitude = 0.0;
            random = new Random();
        }
    }

    @Override
    public void onCreate()
    {
        // The field holds onNoSignalGPS's lost flag: shouldAutoPause() returns false until the
        // first signal-present report. Both values are set before super.onCreate() runs.
        mHasSatellites = true;
        super.setUsingGps(true);
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // From here on onBind returns null to any new client.
        mBinder = null;
    }

    /**
     * Public class for clients to access
     */
    public final class LocalBinder extends BaseTrainingService.LocalBinder
    {
        /**
         * Gets a reference to this service
         * @return OutdoorTrainingService
         */
        public OutdoorTrainingService getService()
        {
            return OutdoorTrainingService.this;
        }
    }

    @Override
    public void startTraining()
    {
        super.startTraining();

        if (MapLocationHandler.isMockLocationOn())
        {
            // The first publish runs as soon as the handler processes it; after that the runnable
            // keeps itself scheduled.
            mHandler.post(mMockLocationRunnable);
        }

        // The listener is fixed for the whole training, so connecting or disconnecting the heart
        // sensor later does not swap it.
        if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
            mMapLocationHandler = new MapLocationHandler(mLocationChangedListenerHeartBeat);
        } else {
            mMapLocationHandler = new MapLocationHandler(mLocationChangedListener);
        }
        mMapLocationHandler.startListeningForUpdates();
    }

    @Override
    public synchronized void resumeTraining()
    {
        super.resumeTraining();

        // Location updates restart only when a handler exists and the base class reports no
        // auto-pause after resuming, so calling this before startTraining only runs the base
        // behaviour.
        if (!isAutoPaused() && mMapLocationHandler != null)
        {
            mMapLocationHandler.startListeningForUpdates();
        }
    }

    @Override
    public void endTraining()
    {
        super.endTraining();

        if (mMapLocationHandler != null) {
            if (MapLocationHandler.isMockLocationOn())
            {
                mHandler.removeCallbacks(mMockLocationRunnable);
                mMockLocationRunnable.reset();
            }
            // release stops updates, stops LocationHelper and detaches this service's listener;
            // the mock runnable is removed and reset first so no further mock points arrive.
            mMapLocationHandler.release();
        }
    }

    @Override
    protected Training.Section onAddSection(Training.Section section)
    {
        Location currLocation;

        // In mock mode the position comes from the application's last mock location; otherwise it
        // comes through mMapLocationHandler, which must already have been created by
        // startTraining.
        if (MapLocationHandler.isMockLocationOn())
        {
            currLocation = MockLocationUtils.getLastKnownLocationInApplication(ApplicationData.getAppContext());
        }
        else
        {
            currLocation = mMapLocationHandler.getLastKnownLocation();
        }

        // A section added while no location is known is stored with -1, -1 as its coordinates.
        double latitude = -1;
        double longitude = -1;
        if (currLocation != null)
        {
            latitude = currLocation.getLatitude();
            longitude = currLocation.getLongitude();
        }
        section.setCoordinates(latitude, longitude);
        return section;
    }

    /**
     * Receives the filtered locations from MapLocationHandler; the early returns keep points out
     * of the training when there is no training, when a ghost training has finished, or when the
     * chronometer status is 2.
     */
    protected MapLocationListener mLocationChangedListener = new MapLocationListener() {
        @Override
        public void onLocationChanged(Location location, float diffDistance,
                float speed) {
            Training currentTraining = getTraining();
            if (currentTraining == null)
            {
                return;
            }

            if(canAutoPause())
            {
                updateAutoPauseTimer();
            }

            // Once a ghost training is finished, every later location is ignored; the notification
            // and chronometer stop happen only while the status differs from 3.
            if (isGhostTrainingFinished())
            {
                if(getChronometerStatus() != 3) { // Inform only the first time
                    NotificationHelper.notifyTrainingFinished( getApplicationContext(), currentTraining.getStartTime());
                    getChronometer().stop();
                }
                return;
            }

            //Update accuracy gps signal
            setAccuracyState(location.getAccuracy());

            // A location that arrives during auto-pause only resumes the training, which restarts
            // updates; it is not counted toward distance.
            if(isAutoPaused())
            {
                resumeTraining();
            }
            else if (getChronometerStatus() == 2)
            {
                // This point carries the current totals and altitude but invalid coordinates, and
                // it is sent to clients without changing distance.
                GeoPoint geopoint = new GeoPoint(getDistance(),
                        getCurrentSpeed(), getChronometerTime(),
                        GeoPoint.getInvalidCoordinates(),
                        location.getAltitude());

                if(getChronometerStatus() != 2)
                {
                    currentTraining.addTrainingGeoPoint(geopoint);
                }

                if (geopoint != null)
                {
                    notifyNewPointAvailable(geopoint);
                }
                return;
            }

            if(hasTrainingProgram())
            {
                checkIntervalCompletion();
            }

            // The movement since the last accepted fix is added to the running total, e.g. a total
            // of 120 m with diffDistance 8 m passes 128 m, along with the speed in m/s from
            // MapLocationHandler.
            updateTrainingData(getDistance() + diffDistance, speed);

            // Built after updateTrainingData, so it reads the distance and speed as updated for
            // this location.
            GeoPoint geopoint = new GeoPoint(getDistance(), getCurrentSpeed(),
                    getChronometerTime(),
                    new double[]{location.getLatitude(), location.getLongitude()},
                    location.getAltitude());

            currentTraining.addTrainingGeoPoint(geopoint);

            notifyNewPointAvailable(geopoint);

            // Runs after each recorded point; the isGhostTrainingFinished check at the top of
            // later callbacks then stops further recording.
            notifyGhostTrainingFinished();

        }

        @Override
        public void onNoSignalGPS(boolean lost) {
            mHasSatellites  = lost;
            if(lost)
            {
                // A lost signal maps to accuracy state 0, which notifies clients of the change
                // and, while a training runs, shows the GPS-lost notice.
                setAccuracyState(0.0f);
            }
        }
    };

    /**
     * Same flow as mLocationChangedListener, but it also adds one heart-rate value for each
     * GeoPoint it stores.
     */
    protected MapLocationListener mLocationChangedListenerHeartBeat = new MapLocationListener() {
        @Override
        public void onLocationChanged(Location location, float diffDistance,
                                      float speed) {
            Training currentTraining = getTraining();
            if (currentTraining == null)
            {
                return;
            }

            if(canAutoPause())
            {
                updateAutoPauseTimer();
            }

            if (isGhostTrainingFinished())
            {
                if(getChronometerStatus() != 3) { // Inform only the first time
                    NotificationHelper.notifyTrainingFinished( getApplicationContext(), currentTraining.getStartTime());
                    getChronometer().stop();
                }
                return;
            }

            //Update accuracy gps signal
            setAccuracyState(location.getAccuracy());

            if(isAutoPaused())
            {
                resumeTraining();
            }
            else if (getChronometerStatus() == 2)
            {
                GeoPoint geopoint = new GeoPoint(getDistance(),
                        getCurrentSpeed(), getChronometerTime(),
                        GeoPoint.getInvalidCoordinates(),
                        location.getAltitude());

                if(getChronometerStatus() != 2)
                {
                    currentTraining.addTrainingGeoPoint(geopoint);
                    if(!ApplicationData.getHeartSensorHelper().isConnectedToDevice())
                    {
                        setCurrentHearbeat(0);
                        setMaxHeartbeat(0);
                    }
                    currentTraining.addHeartRateValue(getCurrentHearbeat());
                }

                if (geopoint != null)
                {
                    notifyNewPointAvailable(geopoint);
                }
                return;
            }

            if(hasTrainingProgram())
            {
                checkIntervalCompletion();
            }

            updateTrainingData(getDistance() + diffDistance, speed);

            GeoPoint geopoint = new GeoPoint(getDistance(), getCurrentSpeed(),
                    getChronometerTime(),
                    new double[]{location.getLatitude(), location.getLongitude()},
                    location.getAltitude());
            currentTraining.addTrainingGeoPoint(geopoint);
            // If the sensor disconnected after the training started, current and max heartbeat are
            // zeroed, so the value stored for this point is 0.
            if(!ApplicationData.getHeartSensorHelper().isConnectedToDevice())
            {
                setCurrentHearbeat(0);
                setMaxHeartbeat(0);
            }
            currentTraining.addHeartRateValue(getCurrentHearbeat());
            notifyNewPointAvailable(geopoint);

            notifyGhostTrainingFinished();

        }

        @Override
        public void onNoSignalGPS(boolean lost) {
            mHasSatellites  = lost;
            if(lost)
            {
                setAccuracyState(0.0f);
            }
        }
    };

    @Override
    protected boolean shouldAutoPause()
    {
        return !mHasSatellites;
    }

    public void setAccuracyState(float accuracy) {

        float newState;

        // Buckets the accuracy in metres, e.g. 30 is above 25 but at most 50, so the state is 50;
        // 80 gives 100 and 150 gives 101, both with a GPS-lost notice while running. 0 is the
        // lost-signal value sent from onNoSignalGPS.
        if(accuracy == 0.0f)
        {
            newState = 0.0f;
            if(isTrainingRunning())NotificationHelper.showGpsLost();
        }
        else if(accuracy <= MapLocationHandler.ACCURACY_EXCELLENT)
        {
            newState = MapLocationHandler.ACCURACY_EXCELLENT;
        }
        else if(accuracy <= MapLocationHandler.ACCURACY_GOOD)
        {
            newState = MapLocationHandler.ACCURACY_GOOD;
        }
        else if (accuracy <= 100) {
            newState = 100;
            if(isTrainingRunning())NotificationHelper.showGpsLost();
        }
        else
        {
            newState = 101;
            if(isTrainingRunning())NotificationHelper.showGpsLost();
        }

        // Clients hear only bucket changes, e.g. 20 then 22 both map to 25, so the second call
        // notifies nothing; the GPS-lost notices above fire on every call.
        if(mAccuracyState != newState)
        {
            notifyOnAccuracySignalChanged(newState);
            mAccuracyState = newState;
        }
    }


    public Polyline getPolyLine()
    {
        return mPolyline;
    }

    public void setPolyline(Polyline poly)
    {
        mPolyline = poly;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
