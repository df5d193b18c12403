/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent of the
 * Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers.
 *
 * A touch on the accessory's screen: its action (0 press, 1 long press, 2 release, as the
 * callers test it), time and position in screen pixels.
 */
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlTouchEvent {

    private final int mAction;
    private final long mTimeStamp;
    private final int mX;
    private final int mY;

    public ControlTouchEvent(int action, long timeStamp, int x, int y) {
        mAction = action;
        mTimeStamp = timeStamp;
        mX = x;
        mY = y;
    }

    public int getAction() {
        return mAction;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }
}
