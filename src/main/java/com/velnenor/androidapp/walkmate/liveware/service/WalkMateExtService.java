/*
 * Supplies the smartwatch extension to the Liveware host: the key passed to the superclass
 * identifies it, WalkMateRegInfo describes it, and each host gets a control and a widget. The
 * control type depends on getCurrentDevice. A host whose package contains the ellis marker is
 * classed without any lookup. Any other host is classed by matching its displays against the
 * NewMan and Constanza sizes reported by BaseExtension. Every host gets a NewmanWidget, whatever
 * device it drives.
 */
package com.velnenor.androidapp.walkmate.liveware.service;

import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtension;
import com.velnenor.androidapp.walkmate.liveware.control.WalkMateRegInfo;
import com.velnenor.androidapp.walkmate.liveware.control.view.EllisControlExtension;
import com.velnenor.androidapp.walkmate.liveware.widget.NewmanWidget;

import java.util.Collection;

public class WalkMateExtService extends ExtensionService {
    
    /**
     * Device kinds that getCurrentDevice can report; createControlExtension switches on them.
     */
    public enum SmartDevice {
        CONSTANZA, 
        NEWMAN, 
        LANCE, 
        ELLIS,
    }
    /**
     * Handed to the superclass constructor, so every instance of this service registers under the
     * same key.
     */
    public static final String EXTENSION_KEY = "com.velnenor.androidapp.walkmate.liveware.extension_key";
    
    public WalkMateExtService() {
        super(EXTENSION_KEY);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new WalkMateRegInfo(this);
    }
    
    /**
     * Returning false means the base service is not asked to stay alive just because an accessory
     * is connected.
     */
    @Override
    protected boolean keepRunningWhenConnected() {
        return false;
    }
    
    @Override
    public ControlExtension createControlExtension(String hostAppPackageName) {
        
        ControlExtension extension = null;
        // Null means no display matched a known size, so the host is rejected here rather than
        // given a null control.
        final SmartDevice device = getCurrentDevice(this, hostAppPackageName);
        if (device == null) {
            throw new IllegalArgumentException("Device not supported for: " + hostAppPackageName);
        }
        switch (device) {
            case NEWMAN:
                // NEWMAN and CONSTANZA share BaseExtension and differ only in this final boolean,
                // which is true for CONSTANZA.
                extension = new BaseExtension(this, hostAppPackageName, false);
                break;
            case CONSTANZA:
                extension = new BaseExtension(this, hostAppPackageName, true);
                break;
            case ELLIS:
                // Ellis takes the package first and the base context second, the reverse of
                // BaseExtension's argument order.
                extension = new EllisControlExtension(hostAppPackageName, getBaseContext());
                break;
            // Any enum value without a case above is refused the same way as an unknown device.
            default:
                throw new IllegalArgumentException("Device not supported for: " + hostAppPackageName);
        }
        
        return extension;
    }
    
    @Override
    public WidgetExtension createWidgetExtension(String hostAppPackageName) {
        return new NewmanWidget(this, hostAppPackageName);
    }
    
    /**
     * Returns the first match found while walking devices in order, and each device's displays in
     * order; a display is tested against the NewMan size before the Constanza size. For example, a
     * single display of the NewMan size yields NEWMAN, and a display of neither size leads to
     * null. Null is also the result when the host reports no devices.
     */
    public static SmartDevice getCurrentDevice(Context context, String hostAppPackageName) {
        final int SMWidth = BaseExtension.getNewManWidth(context);
        final int SMHeight = BaseExtension.getNewManHeight(context);
        final int CTWidth = BaseExtension.getConstanzaWidth(context);
        final int CTHeight = BaseExtension.getConstanzaHeight(context);
        
        // A substring test, so any package name containing the marker counts as ELLIS, and its
        // displays are never inspected.
        if (!hostAppPackageName.contains("com.velnenor.smartconnect.hostapp.ellis")) {
            final Collection<DeviceInfo> infs = RegistrationAdapter.getHostApplication(context,
                    hostAppPackageName).getDevices();
            for (DeviceInfo devInfo : infs) {
                for (DisplayInfo display : devInfo.getDisplays()) {
                    if (display.sizeEquals(SMWidth, SMHeight)) {
                        return SmartDevice.NEWMAN;
                    } else if (display.sizeEquals(CTWidth, CTHeight)) {
                        return SmartDevice.CONSTANZA;
                    }
                }
            }
        } else {
            return SmartDevice.ELLIS;
        }
        return null;
    }
    
}
