/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo of the
 * Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers.
 *
 * An accessory known to a host app: its displays and its tap inputs.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceInfo {

    private final List<DisplayInfo> mDisplays;
    private final List<TapInfo> mTaps;

    public DeviceInfo(List<DisplayInfo> displays, List<TapInfo> taps) {
        mDisplays = Collections.unmodifiableList(new ArrayList<>(displays));
        mTaps = Collections.unmodifiableList(new ArrayList<>(taps));
    }

    public List<DisplayInfo> getDisplays() {
        return mDisplays;
    }

    public List<TapInfo> getTaps() {
        return mTaps;
    }
}
