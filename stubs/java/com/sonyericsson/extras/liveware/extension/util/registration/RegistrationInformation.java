/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.registration.
 * RegistrationInformation of the Sony SmartWatch host library (SmartExtensionUtils), which no
 * registry serves. Written from its callers.
 *
 * What an extension tells the host apps about itself: the API versions it needs and targets,
 * its registration values, the widgets it offers and which accessories and sizes it supports.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.widget.BaseWidget;

import java.util.ArrayList;

public abstract class RegistrationInformation {

    /** An API version meaning the extension does not use that API. */
    public static final int API_NOT_REQUIRED = 0;

    /** The widget classes an extension offers. */
    public static class WidgetClassList extends ArrayList<Class<? extends BaseWidget>> {
        private static final long serialVersionUID = 1L;

        @SafeVarargs
        public WidgetClassList(Class<? extends BaseWidget>... classes) {
            for (Class<? extends BaseWidget> c : classes) {
                add(c);
            }
        }
    }

    public RegistrationInformation() {
    }

    /** The registration values (names, icons, configuration activity) of the extension. */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredSensorApiVersion();

    public int getTargetWidgetApiVersion() {
        return getRequiredWidgetApiVersion();
    }

    public int getTargetControlApiVersion() {
        return getRequiredControlApiVersion();
    }

    /** The widgets offered to a host for the given widget container. */
    protected WidgetClassList getWidgetClasses(Context context, String hostAppPackageName,
            WidgetContainer widgetContainer) {
        return new WidgetClassList();
    }

    /** The widgets offered to a host for the given widget container, as the host reads them. */
    public final WidgetClassList getWidgetClassList(Context context, String hostAppPackageName,
            WidgetContainer widgetContainer) {
        return getWidgetClasses(context, hostAppPackageName, widgetContainer);
    }

    public boolean supportsLowPowerMode() {
        return false;
    }

    public boolean isWidgetSizeSupported(int width, int height) {
        return false;
    }

    public boolean isDisplaySizeSupported(int width, int height) {
        return false;
    }

    public boolean controlInterceptsBackButton() {
        return false;
    }

    /** True if the control can run on the accessory: by default if one of its displays fits. */
    public boolean isControlDeviceSupported(DeviceInfo device) {
        for (DisplayInfo display : device.getDisplays()) {
            if (isDisplaySizeSupported(display.getWidth(), display.getHeight())) {
                return true;
            }
        }
        return false;
    }
}
