package com.velnenor.androidapp.walkmate.listener;

import android.location.Location;
import android.os.Bundle;

/**
 * Interface to connect listeners for location change or gps status change
 * on the {@link LocationHelper} class.
 *
 */
public interface LocationHelperListener {

    /**
     * Called when gps status was changed.
     *
     * @param event
     */
    void onGpsStatusChanged(int event);

    /**
     * Called when the location has changed.
     * <p>
     * There are no restrictions on the use of the supplied Location myLocation object.
     *
     * @param location The new location, as a Location object.
     */
    void onLocationChanged(Location location);

    /**
     * Called when the provider status changes. This method is called when a provider is unable
     * to fetch a location or if the provider has recently become available after a period of unavailability.
     * <p>
     * See
     * <a href="http://developer.android.com/reference/android/os/Bundle.html">copy from android
     * reference docs and cite constants in LocationProvider</a>
     * <p>
     * Constants:
     * <ul>
     * <li> LocationProvider.OUT_OF_SERVICE  if the provider is out of service, and this is not expected to change in the near future;
     * <li> LocationProvider.TEMPORARILY_UNAVAILABLE  if the provider is temporarily unavailable but is expected to be available shortly; and
     * <li> LocationProvider.AVAILABLE  if the provider is currently available.
     * </ul>
     *
     * @param provider The name of the location provider associated with this update.
     * @param status   {@link LocationProvider#OUT_OF_SERVICE} if the provider is out of service,
     *                 and this is not expected to change in the near future;
     *                 {@link LocationProvider#TEMPORARILY_UNAVAILABLE} if the provider is temporarily unavailable
     *                 but is expected to be available shortly; and
     *                 {@link LocationProvider#AVAILABLE} if the provider is currently available.
     */
    void onStatusChanged(String provider, int status, Bundle extras);

    /**
     * Called when the provider is enabled by the user. If the provider was already enabled, then this method
     * gets called periodically repeatedly.
     *
     * @param provider the name of the location provider associated with this update.
     */
    void onProviderEnabled(String provider);

    /**
     * Called when the provider is disabled. The location provider is switched off each times the user turns off
     * the GPS from the device settings even if a turn on an then turns of just after an instant, a disabled call
     * gets called.
     *
     * @param provider the name of the location provider associated with this update.
     */
    void onProviderDisabled(String provider);
}
