/*
 * Filters GPS fixes from the LocationHelper singleton, or from MockLocationUtils in mock mode, and
 * forwards each accepted fix to one MapLocationListener with the distance and speed since the
 * previous accepted fix. Real fixes must pass accuracy, satellite-count, timestamp and
 * bearing/speed checks before they replace mLastLocation. Satellite status events drive the
 * no-signal flag separately. Callers pair startListeningForUpdates with stopListeningForUpdates,
 * and release also stops the shared LocationHelper.
 */
package com.velnenor.androidapp.walkmate.location;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.velnenor.androidapp.walkmate.listener.LocationHelperListener;
import com.velnenor.androidapp.walkmate.listener.MapLocationListener;

public class MapLocationHandler implements LocationHelperListener {

    private static final String EXTRA_SATELLITES = "satellites";
    /**
     * Shared threshold: fix filtering and the satellite status check both treat fewer than five
     * satellites as no signal.
     */
    public static final short MINIMUM_SATELLITES_REQUIRED = 5;

    private static final float MINIMUM_DISTANCE_BETWEEN_UPDATES = 6.0f;
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 10000; //in milliseconds, 0 is the fastest possible.

    private static final String LOG_TAG = MapLocationHandler.class.getSimpleName();

    private MapLocationListener mListener;
    private Location mLastLocation = null;
    /**
     * Elapsed-realtime clock reading taken when mLastLocation was set; speed is computed from
     * this, not from the fixes' own timestamps.
     */
    private long mLastLocationTime = 0L;
    /**
     * Running speed average in metres per second, moved halfway toward each new accepted speed;
     * only release resets it.
     */
    private float mAverageSpeed = 0.0f;
    /**
     * Static, so every handler instance uses the same mode when choosing between mock and real
     * subscriptions.
     */
    private static boolean mUseMockLocation = false;

    private LocationListener mMockLocationListener = new LocationListener() {

        // Accepts every mock fix with no accuracy, satellite, time or bearing filter, and leaves
        // mAverageSpeed untouched.
        @Override
        public void onLocationChanged(Location location) {
            float distance = 0.0f;
            float speed = 0.0f;
            if (mLastLocation != null) {
                distance = location.distanceTo(mLastLocation);
                long dt = SystemClock.elapsedRealtime() - mLastLocationTime;
                speed = distance / (dt / 1000.0f);
            }

            mLastLocation = location;
            mLastLocationTime = SystemClock.elapsedRealtime();

            if (mListener != null) {
                mListener.onLocationChanged(location, distance, speed);
            }

            Log.d(LOG_TAG, "LOCATION_CHANGED: Mock Location");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public MapLocationHandler(MapLocationListener listener) {
        mListener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
        float distance = 0.0f;
        float speed = 0.0f;

        // Accuracy is a radius in metres, so a fix with more than 50 m of uncertainty is dropped
        // before any state changes.
        if (location.getAccuracy() > 50) {
            Log.d(LOG_TAG, "LOCATION_CHANGED: Bad accuracy! Ignoring this location.");
            return;
        }

        //Discard locations without satellite data
        Bundle extras = location.getExtras();
        if (extras == null || !extras.containsKey(EXTRA_SATELLITES)) {
            Log.d(LOG_TAG, "LOCATION_CHANGED: Location does not have extra! Ignoring.");
            return;
        }

        //Discard locations with fewer satellites than required
        int satellites = extras.getInt(EXTRA_SATELLITES);
        // A fix with too few satellites also raises the no-signal flag; the other rejections only
        // log.
        if (satellites < MINIMUM_SATELLITES_REQUIRED) {
            mListener.onNoSignalGPS(true);
            Log.d(LOG_TAG, "LOCATION_CHANGED: Location without satellite required! Ignoring.");
            return;
        }

        // The first accepted fix after a reset skips these checks and is reported with zero
        // distance and speed.
        if (mLastLocation != null) {
            //Discard outdated locations
            if (location.getTime() < mLastLocation.getTime()) {
                Log.d(LOG_TAG, "LOCATION_CHANGED: The location received, is not newer than the " +
                        "last one received. Ignoring this location.");
                return;
            }

            // Speed spans the wall-clock time since the last accepted fix: 12 m over 4000 ms gives
            // 12 / 4.0 = 3 m/s.
            long dt = SystemClock.elapsedRealtime() - mLastLocationTime;

            distance = location.distanceTo(mLastLocation);
            speed = distance / (dt / 1000.0f);

            // A fix is rejected when the shortest bearing difference is at least 180 and the speed
            // exceeds 120% of the running average. With an average of 2 m/s, the limit is 2.4 m/s.
            // The average starts at 0, so any positive speed exceeds it until it builds up.
            if ((location.hasBearing() && mLastLocation.hasBearing())
                    && (Math.abs(((location.getBearing() - mLastLocation.getBearing()) % 360 + 540) % 360 - 180) >= 180)
                    && (speed > mAverageSpeed * 1.2f)) {
                // Trace: bearings 10 and 190 give (-180 % 360 + 540) % 360 - 180 = -180, whose
                // absolute value 180 meets the limit.
                Log.d(LOG_TAG, "LOCATION_CHANGED: Bearing has changed abruptly and the speed" +
                        " is too high. Ignoring this location.");
                return;
            }

            // Updated only for fixes that pass the bearing check: an average of 2 m/s and a new
            // speed of 4 m/s give 3 m/s.
            mAverageSpeed = (mAverageSpeed + speed) / 2.0f;
        }

        mLastLocation = location;
        mLastLocationTime = SystemClock.elapsedRealtime();

        if (mListener != null) {
            mListener.onLocationChanged(location, distance, speed);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Only satellite status events are handled; the satellite list comes from LocationHelper,
        // and only satellites used in a fix are counted.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            int satellitesUsed = 0;
            for (GpsSatellite sat : LocationHelper.getInstance().getGpsSatellites()) {
                if (sat.usedInFix()) {
                    satellitesUsed++;
                }
            }
            if (mListener != null) {
                // For example, four satellites used in the fix, or the GPS provider switched off,
                // report no signal.
                if (satellitesUsed < MINIMUM_SATELLITES_REQUIRED || !isProviderEnable()) {
                    mListener.onNoSignalGPS(true);
                } else {
                    mListener.onNoSignalGPS(false);
                }
            }
        }
    }

    /**
     * Subscribes to location updates, from the mock provider when mock location is on,
     * otherwise from the {@link LocationHelper}.
     */
    public void startListeningForUpdates() {
        if (mUseMockLocation) {
            MockLocationUtils.addLocationListener(mMockLocationListener);
        } else {
            LocationHelper.getInstance().addListener(this);
        }
    }

    /**
     * mLastLocation is cleared only on the real-GPS path, so after a restart the first real fix
     * reports zero distance; the mock path keeps its last fix.
     */
    public void stopListeningForUpdates() {
        if (mUseMockLocation) {
            MockLocationUtils.removeLocationListener(mMockLocationListener);
        } else {
            LocationHelper.getInstance().removeListener(this);
            mLastLocation = null;
        }
    }

    /**
     * Also stops the LocationHelper singleton's system registration, which every other
     * LocationHelper subscriber shares, then resets the speed average and drops the listener.
     */
    public void release() {
        stopListeningForUpdates();
        LocationHelper.getInstance().stopLocationHelper();
        mAverageSpeed = 0.0f;
        mListener = null;
    }

    public Location getLastKnownLocation() {
        return LocationHelper.getInstance().getLastKnownLocation();
    }

    /**
     * @return if we are in mock navigation mode
     */
    public static boolean isMockLocationOn() {
        return mUseMockLocation;
    }

    public boolean isProviderEnable() {
        return LocationHelper.getInstance().isProviderEnabled();
    }
}
