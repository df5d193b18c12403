/*
 * Test helper that feeds fake GPS fixes through a mock location provider named PROVIDER_NAME.
 * Listeners added through addLocationListener are kept in one static list. On every
 * publishMockLocation call, that list is registered with the provider before the fake location is
 * pushed, so each listener gets the new fix. getLastKnownLocationInApplication reads back the
 * latest fix from the same provider.
 */
package com.velnenor.androidapp.walkmate.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

import java.util.ArrayList;

public class MockLocationUtils {

    /**
     * Shared by all callers; listeners are never removed, and each one is registered again on
     * every publish call.
     */
    private static ArrayList<LocationListener> mListeners = new ArrayList<>();

    public static final String PROVIDER_NAME = "testProvider";

    public static final String TAG = "[MockLocationUtil]";

    /**
     * Publishes a mock location at the given latitude and longitude through the test provider.
     */
    public static void publishMockLocation(double latitude, double longitude,
            Context ctx) {
        LocationManager mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Removing and then adding the provider again means every call starts from a fresh test
        // provider.
        if (mLocationManager.getProvider(PROVIDER_NAME) != null) {
            mLocationManager.removeTestProvider(PROVIDER_NAME);
        }
        if (mLocationManager.getProvider(PROVIDER_NAME) == null) {
            mLocationManager.addTestProvider(PROVIDER_NAME,
                    "requiresNetwork".equals(""),
                    "requiresSatellite".equals(""),
                    "requiresCell".equals(""), "hasMonetaryCost".equals(""),
                    "supportsAltitude".equals(""), "supportsSpeed".equals(""),
                    "supportsBearing".equals(""),
                    Criteria.POWER_LOW,
                    Criteria.ACCURACY_FINE);
        }
        Location newLocation = new Location(PROVIDER_NAME);
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setTime(System.currentTimeMillis());
        newLocation.setAccuracy(5.0f);
        // The provider is enabled and marked available before listeners register and before the
        // location is set, so the update is actually delivered.
        mLocationManager.setTestProviderEnabled(PROVIDER_NAME, true);

        mLocationManager.setTestProviderStatus(PROVIDER_NAME,
                LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        for (LocationListener listener : mListeners) {
            // Zero minimum time and zero minimum distance, so every published location reaches the
            // listeners.
            mLocationManager.requestLocationUpdates(PROVIDER_NAME, 0, (float) 0.0,
                    listener);
        }
        mLocationManager.setTestProviderLocation(PROVIDER_NAME, newLocation);
    }

    public static void addLocationListener(LocationListener listener) {
        mListeners.add(listener);
    }

    /**
     * Returns the last known location of the test provider.
     *
     * @throws NullPointerException if no location is known
     */
    public Location getLastKnownLocationInApplication(Context ctx) {
        Location testLoc = null;
        LocationManager lm = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        // Checked first so that a missing provider leads to the same exception as a provider with
        // no fix.
        if (lm.getAllProviders().contains(PROVIDER_NAME)) {
            testLoc = lm.getLastKnownLocation(PROVIDER_NAME);
        }

        if (testLoc == null) {
            throw new NullPointerException("There is no known location!");
        }
        return testLoc;
    }

}
