/*
 * Wraps a PermissionHelper to answer fine-location permission checks, open the system location
 * settings screen and interpret permission request results.
 */
package com.velnenor.androidapp.walkmate.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.velnenor.androidapp.walkmate.utils.PermissionHelper;

public class LocationPermissionHandler {
    private PermissionHelper mPermissionHelper;

    public LocationPermissionHandler(@NonNull Context context) {
        mPermissionHelper = new PermissionHelper(context);
    }

    /**
     * Returns true without asking PermissionHelper when isApi23OrAbove() is false; otherwise it
     * reflects the ACCESS_FINE_LOCATION grant.
     */
    public boolean hasLocationPermission() {
        if (PermissionHelper.isApi23OrAbove()) {
            return mPermissionHelper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return true;
    } 

    public void startLocationSettingsActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Looks only at the first ACCESS_FINE_LOCATION entry and reads grantResults at the same index;
     * empty or unrelated permission arrays give false.
     */
    public boolean handleOnPermissionRequestResult(String permissions[], int[] grantResults) {
        if (permissions.length == 0) {
            return false;
        }

        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
               return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
