/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter
 * of the Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written
 * from its callers. A plain stand-in: the host app and the watch are the device.
 *
 * Answers what a host app reported about itself and its accessories. With no host apps on this
 * machine, hosts are made known with addHostApplication (by a test acting as the host); an
 * unknown host has no accessories.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RegistrationAdapter {

    private static final Map<String, HostApplicationInfo> sHosts = new HashMap<>();

    private RegistrationAdapter() {
    }

    /** The host app of the given package; one without accessories if it is unknown. */
    public static synchronized HostApplicationInfo getHostApplication(Context context, String hostAppPackageName) {
        HostApplicationInfo host = sHosts.get(hostAppPackageName);
        if (host == null) {
            host = new HostApplicationInfo(hostAppPackageName, Collections.<DeviceInfo>emptyList());
        }
        return host;
    }

    /** Makes a host app and its accessories known (replacing an earlier one of that package). */
    public static synchronized void addHostApplication(HostApplicationInfo host) {
        sHosts.put(host.getPackageName(), host);
    }
}
