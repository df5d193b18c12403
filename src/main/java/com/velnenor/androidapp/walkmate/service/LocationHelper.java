/*
 * Wraps the system LocationManager as one shared instance that forwards GPS fixes and status
 * events to every registered LocationHelperListener. Listeners join through addListener and leave
 * through removeListener; startLocationHelper posts the GPS registration to the main looper, so
 * callbacks arrive on the main thread, and stopLocationHelper removes it. The listener set and
 * manager are static and guarded by one lock, and each callback also holds the instance lock while
 * it loops over the set. A Throwable from a listener is logged and ends that delivery round.
 */
package com.velnenor.androidapp.walkmate.service;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class LocationHelper implements LocationListener, GpsStatus.Listener {

    /**
     * Minimum time between location updates [msec]
     */
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 3000;

    /**
     * Zero distance means only the 3000 ms time limit throttles updates.
     */
    private static final float MINIMUM_DISTANCE_BETWEEN_UPDATES = 0;

    /**
     * A set: adding the same listener twice keeps one entry, and one removeListener removes it.
     */
    private static final Set<LocationHelperListener> mListeners
            = new HashSet<LocationHelperListener>();

    /**
     * Guards the listener set and the manager between the main thread and callers on other
     * threads.
     */
    private static final Object syncObj = new Object();

    private static LocationManager mLocationManager = null;

    private static LocationHelper sInstance = null;

    /**
     * Bound to the main looper, so the registration in startLocationHelper runs on the main thread
     * whichever thread calls it.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());


    private LocationHelper() {
        synchronized (syncObj) {
            // Fetched once here and again in startLocationHelper.
            mLocationManager = (LocationManager) ApplicationData.getAppContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public static LocationHelper getInstance() {
        // Created on first call; later calls return the same instance.
        if (sInstance == null) {
            sInstance = new LocationHelper();
        }

        return sInstance;
    }

    /**
     * Return all satellite
     */
    public Iterable<GpsSatellite> getGpsSatellites() {
        // Returns null when no manager is held; getGpsStatus(null) builds a fresh status object on
        // each call.
        return (mLocationManager != null) ? mLocationManager.getGpsStatus(null).getSatellites()
                : null;
    }

    public Location getLastKnownLocation() {
        // LocationManager returns null when the GPS provider has no last fix.
        return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Adding alone starts no updates; startLocationHelper does that.
     */
    public synchronized void addListener(LocationHelperListener l) {
        try {
            synchronized (syncObj) {
                mListeners.add(l);
            }
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
    }

    public synchronized void removeListener(LocationHelperListener l) {
        try {
            synchronized (syncObj) {
                mListeners.remove(l);
            }
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
    }

    public boolean isProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns before registration; the posted runnable registers on the main thread later.
     */
    public void startLocationHelper() {
        /*
         * Execute on main UI thread
         */
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Re-fetches the manager on the main thread before registering.
                mLocationManager = (LocationManager) ApplicationData
                        .getAppContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                try {
                    // A refusal here is ignored so that location updates below are still
                    // requested.
                    mLocationManager.addGpsStatusListener(LocationHelper.this);
                } catch (UnsupportedOperationException e) {
                    // Android 12 and later have no GpsStatus: fixes still carry their satellites
                }
                // Called on the main thread without a looper argument, so onLocationChanged and
                // the other callbacks are delivered on the main looper.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_BETWEEN_UPDATES,
                        LocationHelper.this);
            }
        });

    }

    public void stopLocationHelper() {
        // Stops fixes for every listener at once, since one registration serves them all.
        mLocationManager.removeUpdates(this);
        try {
            mLocationManager.removeGpsStatusListener(this);
        } catch (UnsupportedOperationException e) {
            // never added: Android 12 and later have no GpsStatus
        }
    }

    @Override
    public synchronized void onGpsStatusChanged(int event) {
        try {
            synchronized (syncObj) {
                // Same loop as in each callback: a listener that throws stops delivery to those
                // after it, in HashSet order, which is not the order of adding.
                Iterator<LocationHelperListener> i = mListeners.iterator();
                while (i.hasNext()) {
                    LocationHelperListener l = i.next();
                    l.onGpsStatusChanged(event);
                }
            }
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
    }

    /**
     * Location interface. Forwards the new location to all listeners.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        // Fixes come about every 3000 ms, and each one goes to every listener in turn on the main
        // thread.
        try {
            synchronized (syncObj) {
                Iterator<LocationHelperListener> i = mListeners.iterator();
                while (i.hasNext()) {
                    LocationHelperListener l = i.next();
                    l.onLocationChanged(location);
                }
            }
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
    }

    @Override
    public synchronized void onStatusChanged(String s, int i, Bundle bundle) {
        try {
            synchronized (syncObj) {
                // The provider status is passed on unchanged to each listener.
                Iterator<LocationHelperListener> iter = mListeners.iterator();
                while (iter.hasNext()) {
                    LocationHelperListener l = iter.next();
                    l.onStatusChanged(s, i, bundle);
                }
            }
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
    }

    @Override
    public synchronized void onProviderEnabled(String s) {
        // Forwards the provider name unchanged to each listener.
        try {
            synchronized (syncObj) {
                Iterator<LocationHelperListener> iter = mListeners.iterator();
                while (iter.hasNext()) {
                    LocationHelperListener l = iter.next();
                    l.onProviderEnabled(s);
                }
            }
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
    }

    @Override
    public synchronized void onProviderDisabled(String s) {
        // Forwards the provider name unchanged; the service that checks GPS ignores this event.
        try {
            synchronized (syncObj) {
                Iterator<LocationHelperListener> iter = mListeners.iterator();
                while (iter.hasNext()) {
                    LocationHelperListener l = iter.next();
                    l.onProviderDisabled(s);
                }
            }
        }
        catch (Throwable t) {
            Logger.LOGD(t.getMessage());
        }
    }

}
