/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.registration.TapInfo of the Sony
 * SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers.
 *
 * A tap input of an accessory (one without a touch screen): the tap action it reports.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

public class TapInfo {

    private final int mTapAction;

    public TapInfo(int tapAction) {
        mTapAction = tapAction;
    }

    public int getTapAction() {
        return mTapAction;
    }
}
