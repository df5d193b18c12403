/*
 * Receives accepted fixes with distance and speed, plus GPS no-signal state.
 */
package com.velnenor.androidapp.walkmate.listener;

import android.location.Location;

public interface MapLocationListener {
    void onLocationChanged(Location location, float distance, float speed);
    void onNoSignalGPS(boolean noGPS);
}
