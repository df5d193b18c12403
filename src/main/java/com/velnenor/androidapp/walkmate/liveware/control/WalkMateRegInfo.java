package com.velnenor.androidapp.walkmate.liveware.control;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.registration.TapInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.WidgetContainer;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.EllisInfoActivity;
import com.velnenor.androidapp.walkmate.liveware.widget.daa.CaloriesDaaWidget;
import com.velnenor.androidapp.walkmate.liveware.widget.daa.Co2DaaWidget;
import com.velnenor.androidapp.walkmate.liveware.widget.daa.DistanceDaaWidget;
import com.velnenor.androidapp.walkmate.liveware.widget.daa.StepsDaaWidget;
import com.velnenor.androidapp.walkmate.liveware.widget.NewmanWidgetImage;

import java.util.Arrays;
import java.util.List;

/**
 * Registration data the host reads: widgets, icons, API levels, and which accessories and display
 * sizes the control accepts.
 */
public class WalkMateRegInfo extends RegistrationInformation {
    // tap actions accepted by the control
    private static final List<Integer> mTaps = Arrays.asList(
            0,
            1,
            2
    );
    /**
     * Never null after construction. Every registration method reads resources through it.
     */
    private Context mContext = null;

    public WalkMateRegInfo(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mContext = context;
    }

    @Override
    protected WidgetClassList getWidgetClasses(Context context, String hostAppPackageName,
            WidgetContainer widgetContainer) {
        // The same four widget types are offered for every host and container. The arguments are
        // not consulted.
        return new WidgetClassList(DistanceDaaWidget.class,
                StepsDaaWidget.class,
                Co2DaaWidget.class,
                CaloriesDaaWidget.class);
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        // Name of the extension
        //
        String extensionName = mContext.getString(R.string.WM_APP_NAME);

        // The id of the black/white icon resource
        //
        int iconResourceId = R.drawable.lance_icon_graph;

        // The uri that will resolve to the image data for the black/white icon
        //
        String BWExtensionIconUri = ExtensionUtils.getUriString(mContext, iconResourceId);

        // The uri that will resolve to the image data for the large icon
        //
        String iconLargeUri = ExtensionUtils.getUriString(mContext, R.drawable.extension_icon_48);

        // The uri that will resolve to the image data for the extension icon
        //
        String extensionIconUri = ExtensionUtils.getUriString(mContext, R.drawable.extension_icon_48);

        // The uri that will resolve to the image data for the 48px icon
        //
       String previewIconUri = ExtensionUtils.getUriString(mContext, R.drawable.extension_icon_48);

        // The registration id for the extension.
        String extensionRegistrationId = "com.velnenor.androidapp.walkmate.liveware.extension_key";

        // The keys are the host's registration column names. One 48px drawable supplies the large,
        // extension and 48px icons.
        ContentValues result = new ContentValues();
        result.put("extension_key", extensionRegistrationId);
        result.put("iconLargeUri", iconLargeUri);
        result.put("extensionIconUri", extensionIconUri);
        result.put("extension48PxIconUri", previewIconUri);
        result.put("name", extensionName);
        result.put("packageName", mContext.getPackageName());
        result.put("configurationActivity", EllisInfoActivity.class.getName());
        result.put("extensionIconUriBlackWhite", BWExtensionIconUri);

        return result;
    }

    @Override
    public int getRequiredNotificationApiVersion() {
        // Return the required Notification API version.
        //
        return API_NOT_REQUIRED;
    }

    @Override
    public int getTargetWidgetApiVersion() {
        // Return the targeted Widget API version.
        //
        return 3;
    }

    @Override
    public int getRequiredWidgetApiVersion() {
        // Return the minimum Widget API version your extension requires in
        // order to run.
        //
        return 1;
    }

    @Override
    public int getTargetControlApiVersion() {
        // Return the targeted Control API version.
        //
        return 2;
    }

    @Override
    public int getRequiredControlApiVersion() {
        // Return the minimum Control API version your extension requires in
        // order to run.
        //
        return 1;
    }

    @Override
    public int getRequiredSensorApiVersion() {
        // Return the required Sensor API version.
        //
        return API_NOT_REQUIRED;
    }

    @Override
    public boolean supportsLowPowerMode() {
        // Return true if your extension supports the low power mode (device is
        // inactive).
        //
        return true;
    }

    /**
     * Both limits are inclusive. For example, 128x110 passes and 127x200 fails.
     */
    @Override
    public boolean isWidgetSizeSupported(int width, int height) {
        // Widgets are supported from a minimum size upwards.
        //
        return width >= NewmanWidgetImage.WIDTH && height >= NewmanWidgetImage.HEIGHT;
    }

    /**
     * Only an exact match with one of the two dimension pairs passes. A one-pixel difference is
     * rejected.
     */
    @Override
    public boolean isDisplaySizeSupported(int width, int height) {
        // One case for each supported device format.
        //
        return
               (width == BaseExtension.getNewManWidth(mContext) &&
                height == BaseExtension.getNewManHeight(mContext))
            ||
               (width == BaseExtension.getConstanzaWidth(mContext) &&
                height == BaseExtension.getConstanzaHeight(mContext));
    }

    @Override
    public boolean controlInterceptsBackButton() {
        // Return true to intercept the back button event and handle it
        // in the extension.
        //
        return true;
    }

    /**
     * A device passes if any of its taps uses a listed tap action, whatever its display. Otherwise
     * its first display must have a supported size. No displays, or a null first display, means
     * unsupported.
     */
    @Override
    public boolean isControlDeviceSupported(DeviceInfo deviceInfo) {
        boolean isControlDeviceSupported = false;
        // check if any supported tap action is supported by the accessory
        for (TapInfo e : deviceInfo.getTaps()) {
            if (mTaps.contains(e.getTapAction())) {
                isControlDeviceSupported = true;
                // Returns on the first matching tap without checking the rest.
                return isControlDeviceSupported;
            }
        }
        // check if display size are supported
        if (deviceInfo.getDisplays().size() != 0) {
            DisplayInfo dispInfo = deviceInfo.getDisplays().get(0);
            if (dispInfo != null) {
                isControlDeviceSupported = isDisplaySizeSupported(dispInfo.getWidth(),
                        dispInfo.getHeight());
            }
        }
        return isControlDeviceSupported;
    }

}
