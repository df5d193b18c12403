package com.velnenor.androidapp.walkmate.service;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import com.velnenor.androidapp.walkmate.debug.MockLocationUtils;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

/**
 * Handles the location of the map
 */
public class MapLocationHandler implements LocationHelperListener
{

    /**
     * Excellent accuracy
     */
    public static final float ACCURACY_EXCELLENT = 25.0f;

    /**
     * Good accuracy
     */
    public static final float ACCURACY_GOOD = 50.0f;

    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 3000; // 3 seconds

    private static final float MINIMUM_DISTANCE_BETWEEN_UPDATES = 6; // meters

    private static final String EXTRA_SATELLITES = "satellites";

    /**
     * The minimum amount of satellites required to consider a valid fix
     */
    public static final short MINIMUM_SATELLITES_REQUIRED = 5;

    /**
     * Stores if mock location is active
     */
    private static boolean mUseMockLocation = ApplicationData.isDebuggable();

    private MapLocationListener mListener;

    private float mAverageSpeed = 0.0f;

    /**
     * Last relevant location, used to compute some values
     */
    private Location mLastLocation = null;

    /**
     * The time when mLastLocation was set.
     */
    private long mLastLocationTime = 0;

    /**
     * Creates a new instance. To hand the events, the MapLocationListener is required.
     * @param listener The listener
     */
    public MapLocationHandler(MapLocationListener listener)
    {
        mListener = listener;
    }

    /**
     * Sets the mock location status
     * @param isMock True to use mock locations, false otherwise
     */
    public static void enableMockLocation(boolean isMock)
    {
        mUseMockLocation = isMock;
    }

    /**
     * Checks if the mock location is used
     * @return True if mock location is used, false otherwise
     */
    public static boolean isMockLocationOn()
    {
        return mUseMockLocation;
    }

    /**
     * Starts listening for location updates
     */
    public void startListeningForUpdates()
    {
        if (mUseMockLocation)
        {
            MockLocationUtils.addLocationListener(mMockLocationListener);
        }
        else
        {
            LocationHelper.getInstance().addListener(this);
        }
    }

    /**
     * Check to see if a provider is enable
     * @return true if the location provider is enabled
     */
    public boolean isProviverEnable() {
        return LocationHelper.getInstance().isProviderEnabled();
    }

    /**
     * Stops listening for location updates
     */
    public void stopListeningForUpdates()
    {
        if (mUseMockLocation)
        {
            MockLocationUtils.removeLocationListener(mMockLocationListener);
        }
        else
        {
            LocationHelper.getInstance().removeListener(this);
            // Clearing the base means the first real fix after a restart is accepted without
            // distance or time checks and reports zero distance and speed.
            mLastLocation = null;
        }
    }

    /**
     * Frees up resources
     */
    public void release()
    {
        stopListeningForUpdates();
        // This also stops the LocationHelper instance returned by getInstance(), not just this
        // handler's subscription.
        LocationHelper.getInstance().stopLocationHelper();
        mAverageSpeed = 0.0f;
        mListener = null;
    }

    /**
     * Obtains the last location available on the device
     * @return Android's Location
     */
    public Location getLastKnownLocation()
    {
        return LocationHelper.getInstance().getLastKnownLocation();
    }

    @Override
    public void onGpsStatusChanged(int event)
    {
        int satellites = 0;
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
        {
            for (GpsSatellite sat : LocationHelper.getInstance().getGpsSatellites())
            {
                if (sat.usedInFix())
                {
                    satellites++;
                }
            }

            if(mListener == null)
            {
                return;
            }
            // The signal counts as present only with at least five satellites used in the fix and
            // the provider enabled.
            if (!(satellites < 5) && isProviverEnable()) {
                mListener.onNoSignalGPS(false);
            } else {
                mListener.onNoSignalGPS(true);
            }

        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Fixes whose accuracy radius exceeds ACCURACY_GOOD (50 m) are dropped before any other
        // check, so they neither move the base location nor change the signal state.
        if (location.getAccuracy() > ACCURACY_GOOD)
        {
            return;
        }
        Bundle bundle = location.getExtras();

        // Only fixes that carry a "satellites" extra are processed; any other fix is ignored
        // without a callback.
        if(bundle == null
            || !bundle.containsKey(EXTRA_SATELLITES))
        {
            return;
        }
        int satellites = bundle.getInt(EXTRA_SATELLITES);

        if(satellites < MINIMUM_SATELLITES_REQUIRED)
        {
            mListener.onNoSignalGPS(true);
        }
        else
        {
            // Android 12 and later have no GpsStatus: a fix with enough satellites reports the signal.
            mListener.onNoSignalGPS(false);
            float diffDistance = 0.0f;
            float speed = 0.0f;

            if(mLastLocation != null)
            {
                // A fix timestamped earlier than the base location is discarded without a
                // callback.
                if(location.getTime() < mLastLocation.getTime())
                {
                    // The last location obtained is older than mLastLocation
                    return;
                }
                diffDistance = location.distanceTo(mLastLocation);
                // Elapsed time is measured on the monotonic clock from the moment the base was
                // accepted, not from fix timestamps. For example, 12 m over 4000 ms gives 12 / 4.0
                // = 3 m/s.
                long diffTime = SystemClock.elapsedRealtime() - mLastLocationTime;
                speed = diffDistance / (diffTime / 1000.0f);
                // A fix is skipped if it is under 6 m or under 3 s from the last accepted one. It
                // is also skipped if it turns 180 degrees or more while going over 20% faster than
                // the running average. A skipped fix leaves the base location, its time and the
                // average unchanged, so the next fix is measured against the same base.
                if ((diffDistance < MINIMUM_DISTANCE_BETWEEN_UPDATES)
                        || (diffTime < MINIMUM_TIME_BETWEEN_UPDATES)
                        || ((location.hasBearing() && mLastLocation.hasBearing() &&
                        Math.min(Math.abs(location.getBearing() - mLastLocation.getBearing()),
                                360 - Math.abs(location.getBearing() - mLastLocation.getBearing())) >= 180
                        && (speed > 1.2f * mAverageSpeed))))
                {
                    return;
                }
                // Each accepted speed is averaged with the previous value, so older samples fade
                // by half each time. For example, an average of 2.0 and a speed of 4.0 give 3.0.
                // Because the average starts at 0, a first speed of 3.0 yields 1.5.
                mAverageSpeed = (mAverageSpeed + speed) / 2.0f;
            }

            mLastLocation = location;
            mLastLocationTime = SystemClock.elapsedRealtime();
            if(mListener != null)
            {
                mListener.onLocationChanged(location, diffDistance, speed);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}


    /**
     * The mock path applies none of the accuracy, satellite, distance or time filters. It forwards
     * a fix only while mock mode is still on.
     */
    private LocationListener mMockLocationListener = new LocationListener(){

        @Override
        public void onLocationChanged(Location location)
        {
            float diffDistance = 0.0f;
            float speed = 0.0f;
            if (mUseMockLocation)
            {
                if(mLastLocation != null)
                {
                    diffDistance = location.distanceTo(mLastLocation);
                    long diffTime = SystemClock.elapsedRealtime() - mLastLocationTime;
                    speed = diffDistance / (diffTime / 1000.0f);
                }
                mLastLocation = location;
                mLastLocationTime = SystemClock.elapsedRealtime();
                if(mListener != null)
                {
                    mListener.onLocationChanged(location, diffDistance, speed);
                }
            }
        }
        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
}
