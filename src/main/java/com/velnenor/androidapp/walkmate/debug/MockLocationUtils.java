/*
 * Feeds fake positions to listeners through an Android test location provider. Callers add
 * listeners to a static list. Each publish call removes the test provider if it exists, then
 * creates it again, enables it, registers every listed listener and finally pushes one location.
 * The last manager used is kept so that removing a listener can also stop its updates. All state
 * is static and shared by every caller.
 */
package com.velnenor.androidapp.walkmate.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Random;

public class MockLocationUtils {

    public static final String TAG = "[MockLocationUtil]";
    public static final String PROVIDER_NAME = "testProvider";
    
    /**
     * Listeners to register on each publish. Adding one twice keeps both entries, and a remove
     * drops only the first.
     */
    private static ArrayList<LocationListener> mListeners = new ArrayList<LocationListener>();
    
    /**
     * The manager the listeners were last registered with, so they can be unregistered from it.
     */
    private static LocationManager sLocationManager;
    
    @SuppressLint("NewApi")
    public static void publishMockLocation(double latitude, double longitude, Context ctx){
        LocationManager mLocationManager = (LocationManager)ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        sLocationManager = mLocationManager;

        // The provider is dropped and recreated on every call, so the second check below always
        // finds it missing after a removal.
        if(mLocationManager.getProvider(PROVIDER_NAME) != null){
            mLocationManager.removeTestProvider(PROVIDER_NAME);
        }
        
        if(mLocationManager.getProvider(PROVIDER_NAME) == null){
            // Comparing a string literal with null is always false, so every boolean capability
            // flag passed here is false.
            mLocationManager.addTestProvider(PROVIDER_NAME,
                    "requiresNetwork" == null,
                    "requiresSatellite" == null,
                    "requiresCell" == null,
                    "hasMonetaryCost" == null,
                    "supportsAltitude" == null,
                    "supportsSpeed" == null,
                    "supportsBearing" == null,
                    Criteria.POWER_LOW,
                    Criteria.ACCURACY_FINE);
        }
        
        Location newLocation = new Location(PROVIDER_NAME);
        
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setTime(System.currentTimeMillis());
        // Accuracy is a random value in [0, 100), and altitude is in 500 to 799.
        newLocation.setAccuracy((float) (Math.random() * 100));
        newLocation.setAltitude(new Random().nextInt(300) + 500);
        // Elapsed-realtime nanos can only be set from API 17 (Jelly Bean MR1); older devices skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        mLocationManager.setTestProviderEnabled(PROVIDER_NAME, true);

        mLocationManager.setTestProviderStatus(PROVIDER_NAME, LocationProvider.AVAILABLE, null,
                                               System.currentTimeMillis());
        
        // Listeners are registered on the fresh provider before the location is pushed, so each
        // one receives this fix. A zero minimum time and distance delivers every update.
        for (LocationListener listener : mListeners) {
            mLocationManager.requestLocationUpdates(PROVIDER_NAME, 0, 0, listener);
        }

        mLocationManager.setTestProviderLocation(PROVIDER_NAME, newLocation);
   }
    
    public static void addLocationListener(LocationListener listener) {
        mListeners.add(listener);
    }
    
    public static void removeLocationListener(LocationListener listener) {
        mListeners.remove(listener);
        // If no location was ever published there is no manager yet, and the listener is only
        // removed from the list.
        if (sLocationManager != null) {
            sLocationManager.removeUpdates(listener);
        }
    }
    
    public static Location getLastKnownLocationInApplication(Context ctx) {
        Location testLoc = null;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Returns null when the test provider is not registered or has no last fix.
        if (lm.getAllProviders().contains(PROVIDER_NAME)) {
            testLoc = lm.getLastKnownLocation("testProvider");
        }
        return testLoc;
    }
}
