package com.velnenor.androidapp.walkmate.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.velnenor.androidapp.walkmate.listener.LocationHelperListener;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to abstract the location provider information from its clients.
 */
public final class LocationHelper implements LocationListener, GpsStatus.Listener {

    /**
     * The minimum time for polling GPS location in milliseconds.
     */
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 2000L;

    /**
     * The minimum distance for polling, in meters.
     */
    private static final float MINIMUM_DISTANCE_BETWEEN_UPDATES = 0.0f;

    /**
     * Created lazily on the first getInstance call, then reused by every caller.
     */
    private static LocationHelper sInstance;
    private LocationManager mLocationManager;
    private LocationPermissionHandler mLocationPermissionHandler;

    /**
     * Listeners list to notify changes to the subscribed clients.
     */
    private Set<LocationHelperListener> mListeners = Collections.synchronizedSet(new HashSet<LocationHelperListener>());

    /**
     * Constructor to initiate the {@link LocationManager} object with the application system service.
     */
    private LocationHelper() {
        // The application context is used because this singleton outlives any single Activity.
        mLocationManager = (LocationManager) ApplicationData.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        mLocationPermissionHandler = new LocationPermissionHandler(ApplicationData.getAppContext());
    }

    /**
     * Static method to instantiate the class implementing the singleton pattern.
     *
     * @return {@link LocationHelper} instantiated.
     */
    public static LocationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new LocationHelper();
        }
        return sInstance;
    }

    /**
     * Gets the list of GPS Satellites that the device have available, using the provider previously instantiated
     *
     * @return an iterable collection of {@link GpsSatellite} objects
     */
    public Iterable<GpsSatellite> getGpsSatellites() {
        if (mLocationManager != null) {
            // Passing null makes the framework allocate a new GpsStatus on every call. Returns
            // null when there is no LocationManager.
            return mLocationManager.getGpsStatus(null).getSatellites();
        }
        return null;
    }

    /**
     * Gets the last known location using the provider previously instantiated.
     *
     * @return the last known Location.
     */
    public Location getLastKnownLocation() {
        Location location = null;
        // Permission is checked first, yet SecurityException is still caught. The result is null
        // with no manager, no permission, no GPS fix, or a thrown exception.
        if (mLocationManager != null && hasPermissionGranted()) {
            try {
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ignored) {
            }
        }

        return location;
    }

    /**
     * Sets a new subscriber class to listen for changes on the location or gps status changes.
     *
     * @param listener The class implementing the listener interface to be subscribed.
     */
    public void addListener(LocationHelperListener listener) {
        // The set ignores duplicates, so adding the same listener twice still gives one callback
        // per event. A null listener is silently ignored.
        if (listener != null && mListeners != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes the subscriber class from the listeners list.
     *
     * @param listener The class implementing the listener interface that is subscribed.
     */
    public void removeListener(LocationHelperListener listener) {
        if (listener != null && mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Checks if the GPS provider is enabled (the device GPS is turned on)
     *
     * @return {@code true} if successfully turned enabled.
     * {@code false} otherwise.
     */
    public boolean isProviderEnabled() {
        return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts listening for GPS location updates and gps status changes.
     */
    public void startLocationHelper() {
        if (mLocationManager != null && hasPermissionGranted()) {
            try {
                // Updates arrive at most every 2000 ms with a 0 m distance threshold, so a
                // stationary device keeps reporting. Callbacks run on the calling thread's Looper.
                // Calling this twice does not duplicate callbacks, because the same listener
                // object is registered.
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MINIMUM_TIME_BETWEEN_UPDATES,
                        MINIMUM_DISTANCE_BETWEEN_UPDATES, this);

                // The status listener is added only after location updates succeed. If
                // requestLocationUpdates throws, neither listener is registered.
                mLocationManager.addGpsStatusListener(this);

            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Removes updates from GPS Location provider and all listeners.
     */
    public void stopLocationHelper() {
        if (mLocationManager != null) {
            // Location updates are removed only while permission is held. The GPS status listener
            // is removed regardless, so it is never left registered.
            if (hasPermissionGranted()) {
                try {
                    mLocationManager.removeUpdates(this);
                } catch (SecurityException ignored) {
                }
            }
            mLocationManager.removeGpsStatusListener(this);
        }
    }

    /**
     * If the current API supports requesting permission at runtime, this method checks if permission is granted.
     *
     * @return true if GPS/Location permission is granted or the API does not support runtime permission checks.
     * false otherwise
     */
    public boolean hasPermissionGranted() {
        // Returns false when no handler exists. Otherwise the decision is delegated, including the
        // pre-API-23 case.
        return mLocationPermissionHandler != null && mLocationPermissionHandler.hasLocationPermission();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Every subscriber gets each event. The order among subscribers is undefined because the
        // set is hash-based.
        if (mListeners != null) {
            for (LocationHelperListener listener : mListeners) {
                listener.onGpsStatusChanged(event);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListeners != null) {
            for (LocationHelperListener listener : mListeners) {
                listener.onLocationChanged(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int event, Bundle bundle) {
        if (mListeners != null) {
            for (LocationHelperListener listener : mListeners) {
                listener.onStatusChanged(s, event, bundle);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (mListeners != null) {
            for (LocationHelperListener listener : mListeners) {
                listener.onProviderEnabled(provider);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (mListeners != null) {
            for (LocationHelperListener listener : mListeners) {
                listener.onProviderDisabled(provider);
            }
        }
    }
}
