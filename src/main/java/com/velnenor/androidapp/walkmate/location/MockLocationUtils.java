/*
 * Drives a test location provider: publishMockLocation recreates the provider, builds a fix at the
 * given coordinates, registers every queued listener and then pushes the fix. Listeners enter a
 * static list and are registered with the system only on the next publish; removal unregisters
 * them from the last LocationManager used.
 */
package com.velnenor.androidapp.walkmate.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Random;

public final class MockLocationUtils {

    public static final String PROVIDER_NAME = "testProvider";

    /**
     * Static and shared by all callers; as an ArrayList it can hold the same listener twice, and
     * each removal drops one occurrence.
     */
    private static ArrayList<LocationListener> mListeners = new ArrayList<>();

    /**
     * Location manager that the listeners were last registered with.
     */
    private static LocationManager sLocationManager;

    private MockLocationUtils() {
    }

    @SuppressLint("NewApi")
    public static void publishMockLocation(double latitude, double longitude, Context context) {

        LocationManager mLocationManager = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        sLocationManager = mLocationManager;


        // The provider is removed and added again on every publish, so each call starts from a
        // freshly created test provider.
        if (mLocationManager.getProvider(PROVIDER_NAME) != null) {
            mLocationManager.removeTestProvider(PROVIDER_NAME);
        }

        if (mLocationManager.getProvider(PROVIDER_NAME) == null) {
            mLocationManager.addTestProvider(PROVIDER_NAME, "requiresNetwork".equals(""), "requiresSatellite"
                    .equals(""), "requiresCell".equals(""), "hasMonetaryCost".equals(""), "supportsAltitude"
                    .equals(""), "supportsSpeed".equals(""), "supportsBearing".equals(""),
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        }

        Random r = new Random();

        Location newLocation = new Location(PROVIDER_NAME);
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setTime(System.currentTimeMillis());
        // Accuracy is random in [0, 100) metres and altitude random from 500 to 799 metres.
        newLocation.setAccuracy((float)(Math.random() * 100));
        newLocation.setAltitude(r.nextInt(300) + 500);
        // Time, accuracy and elapsed realtime are all set because the platform rejects an
        // incomplete Location passed to setTestProviderLocation.
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mLocationManager.setTestProviderEnabled(PROVIDER_NAME, true);
        mLocationManager.setTestProviderStatus(PROVIDER_NAME, LocationProvider.AVAILABLE, null,
                System.currentTimeMillis());

        // Every queued listener is registered again on each publish, with zero minimum time and
        // distance; the first SecurityException stops the loop and leaves later listeners
        // unregistered.
        if (LocationHelper.getInstance().hasPermissionGranted()) {
            for (LocationListener l : mListeners) {
                try {
                    mLocationManager.requestLocationUpdates(
                            PROVIDER_NAME,
                            0,
                            0,
                            l
                    );
                } catch (SecurityException e) {
                    break;
                }
            }
        }

        mLocationManager.setTestProviderLocation(PROVIDER_NAME, newLocation);

    }

    /**
     * Helper method to get the last known location from mock provider
     */
    public static Location getLastKnownLocationInApplication(Context context) {
        // Returns null when the test provider does not exist, the permission is missing or the
        // read throws SecurityException.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location testLoc = null;
        if (locationManager.getAllProviders().contains(PROVIDER_NAME)) {
            if (LocationHelper.getInstance().hasPermissionGranted()) {
                try {
                    testLoc = locationManager.getLastKnownLocation(PROVIDER_NAME);
                } catch (SecurityException ignored) {

                }
            }

        }
        return testLoc;
    }

    /**
     * Subscribe a location listener to Mock Location Provider
     *
     * @param listener LocationListener to be subscribed
     */
    public static void addLocationListener(LocationListener listener) {
        // Only queues the listener; no system registration happens until the next
        // publishMockLocation call.
        mListeners.add(listener);
    }

    public static void removeLocationListener(LocationListener listener) {
        mListeners.remove(listener);
        // Without a prior publish there is no manager, so the listener is only dropped from the
        // list.
        if (sLocationManager != null) {
            sLocationManager.removeUpdates(listener);
        }
    }
}
