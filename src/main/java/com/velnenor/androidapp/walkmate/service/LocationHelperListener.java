package com.velnenor.androidapp.walkmate.service;

import android.location.Location;
import android.os.Bundle;

/**
 * Callbacks forwarded by LocationHelper, delivered on the main thread while it holds its locks.
 */
public interface LocationHelperListener {

    /**
     * Called when the GPS status changes.
     */
    public void onGpsStatusChanged(int event);

    /**
     * Called when a new location is available.
     */
    public void onLocationChanged(Location location);

    /**
     * The provider status callback is passed through unchanged from LocationListener.
     */
    public void onStatusChanged(String s, int i, Bundle bundle);

    public void onProviderEnabled(String s);

    public void onProviderDisabled(String s);

}
