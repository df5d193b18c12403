package com.velnenor.androidapp.walkmate.service;

import android.location.Location;

/**
 * Listener for location changes
 */
public interface MapLocationListener
{
    /**
     * Called when the location changes
     * @param location New location
     * @param diffDistance The distance from the previous point
     * @param speed The current speed, in m/s
     */
    void onLocationChanged(final Location location, final float diffDistance, final float speed);

    /**
     * Called when the GPS signal is lost / recovered
     * @param lost True if GPS signal is lost
     */
    void onNoSignalGPS(boolean lost);
}
