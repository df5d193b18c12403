/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo of the
 * Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers.
 *
 * A display of an accessory: its size in pixels.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

public class DisplayInfo {

    private final int mWidth;
    private final int mHeight;

    public DisplayInfo(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** True if the display is exactly width by height pixels. */
    public boolean sizeEquals(int width, int height) {
        return mWidth == width && mHeight == height;
    }
}
