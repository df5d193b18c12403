/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo
 * of the Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written
 * from its callers (RegistrationAdapter.getHostApplication(...).getDevices()).
 *
 * A host app and the accessories it drives.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class HostApplicationInfo {

    private final String mPackageName;
    private final Collection<DeviceInfo> mDevices;

    public HostApplicationInfo(String packageName, Collection<DeviceInfo> devices) {
        mPackageName = packageName;
        mDevices = Collections.unmodifiableList(new ArrayList<>(devices));
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Collection<DeviceInfo> getDevices() {
        return mDevices;
    }
}
