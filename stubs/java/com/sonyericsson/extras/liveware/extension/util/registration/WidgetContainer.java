/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.registration.WidgetContainer of
 * the Sony SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from
 * its callers.
 *
 * The place on an accessory where widgets are shown: its size in pixels.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

public class WidgetContainer {

    private final int mWidth;
    private final int mHeight;

    public WidgetContainer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
