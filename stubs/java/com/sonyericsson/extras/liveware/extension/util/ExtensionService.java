/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.ExtensionService of the Sony
 * SmartWatch host library (SmartExtensionUtils), which no registry serves. Written from its
 * callers. A plain stand-in: the host app and the watch are the device.
 *
 * The service a host app talks to. It makes one control (createControlExtension) and one widget
 * (createWidgetExtension) per host app and hands the host's events to them. Host events come as
 * the intents this service is started with (ExtensionReceiver forwards the host's broadcasts
 * here); the actions and extras this stand-in understands are the constants below. A widget
 * start or stop that names a widget key (EXTRA_WIDGET_KEY) is for one of the widgets of
 * getRegistrationInformation's widget class list (made with a WidgetBundle), else for the
 * host's widget extension. Without
 * keepRunningWhenConnected the service stops itself when no control and no widget is running.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.registration.WidgetContainer;
import com.sonyericsson.extras.liveware.extension.util.widget.BaseWidget;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class ExtensionService extends Service {

    public static final String ACTION_CONTROL_START = "com.sonyericsson.extras.aef.control.START";
    public static final String ACTION_CONTROL_RESUME = "com.sonyericsson.extras.aef.control.RESUME";
    public static final String ACTION_CONTROL_PAUSE = "com.sonyericsson.extras.aef.control.PAUSE";
    public static final String ACTION_CONTROL_STOP = "com.sonyericsson.extras.aef.control.STOP";
    public static final String ACTION_CONTROL_KEY = "com.sonyericsson.extras.aef.control.KEY_EVENT";
    public static final String ACTION_CONTROL_TOUCH = "com.sonyericsson.extras.aef.control.TOUCH_EVENT";
    public static final String ACTION_CONTROL_SWIPE = "com.sonyericsson.extras.aef.control.SWIPE_EVENT";
    public static final String ACTION_CONTROL_TAP = "com.sonyericsson.extras.aef.control.TAP_EVENT";
    public static final String ACTION_WIDGET_START = "com.sonyericsson.extras.aef.widget.START_REFRESH_IMAGE_REQUEST";
    public static final String ACTION_WIDGET_STOP = "com.sonyericsson.extras.aef.widget.STOP_REFRESH_IMAGE_REQUEST";

    /** The package of the host app that sends the event. */
    public static final String EXTRA_HOST_APP_PACKAGE_NAME = "aha_package_name";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_KEY_CODE = "key_code";
    public static final String EXTRA_TIMESTAMP = "timestamp";
    public static final String EXTRA_X = "x_pos";
    public static final String EXTRA_Y = "y_pos";
    public static final String EXTRA_DIRECTION = "direction";
    /** The key of the widget a widget start or stop is for, and the size of its container. */
    public static final String EXTRA_WIDGET_KEY = "widget_key";
    public static final String EXTRA_WIDGET_WIDTH = "widget_width";
    public static final String EXTRA_WIDGET_HEIGHT = "widget_height";

    protected final String mExtensionKey;

    private final Map<String, ControlExtension> mControls = new HashMap<>();
    private final Map<String, WidgetExtension> mWidgets = new HashMap<>();
    private final Set<String> mResumed = new HashSet<>();
    private final Map<String, BaseWidget> mBaseWidgets = new HashMap<>();

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    /** What the extension registers with the host apps. */
    protected abstract RegistrationInformation getRegistrationInformation();

    /** True to keep the service running while no control or widget is. */
    protected boolean keepRunningWhenConnected() {
        return false;
    }

    /** Makes the control for a host app, or null if it has none. */
    public ControlExtension createControlExtension(String hostAppPackageName) {
        return null;
    }

    /** Makes the widget for a host app, or null if it has none. */
    public WidgetExtension createWidgetExtension(String hostAppPackageName) {
        return null;
    }

    /** The running control of a host app, or null. */
    public ControlExtension getControlExtension(String hostAppPackageName) {
        return mControls.get(hostAppPackageName);
    }

    /** The running widget of a host app with the given key, or null. */
    public BaseWidget getWidget(String hostAppPackageName, String widgetKey) {
        return mBaseWidgets.get(hostAppPackageName + "/" + widgetKey);
    }

    /** The running widget of a host app, or null. */
    public WidgetExtension getWidgetExtension(String hostAppPackageName) {
        return mWidgets.get(hostAppPackageName);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            handleHostEvent(intent);
        }
        if (!keepRunningWhenConnected() && mControls.isEmpty() && mWidgets.isEmpty() && mBaseWidgets.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void handleHostEvent(Intent intent) {
        String host = intent.getStringExtra(EXTRA_HOST_APP_PACKAGE_NAME);
        if (host == null) {
            return;
        }
        String action = intent.getAction();
        ControlExtension control = mControls.get(host);
        long timeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (ACTION_CONTROL_START.equals(action)) {
            if (control == null) {
                control = createControlExtension(host);
                if (control != null) {
                    mControls.put(host, control);
                    control.onStart();
                }
            }
        } else if (ACTION_CONTROL_RESUME.equals(action) && control != null) {
            if (mResumed.add(host)) {
                control.onResume();
            }
        } else if (ACTION_CONTROL_PAUSE.equals(action) && control != null) {
            if (mResumed.remove(host)) {
                control.onPause();
            }
        } else if (ACTION_CONTROL_STOP.equals(action) && control != null) {
            mControls.remove(host);
            if (mResumed.remove(host)) {
                control.onPause();
            }
            control.onStop();
            control.onDestroy();
        } else if (ACTION_CONTROL_KEY.equals(action) && control != null) {
            control.onKey(intent.getIntExtra(EXTRA_ACTION, 0), intent.getIntExtra(EXTRA_KEY_CODE, 0), timeStamp);
        } else if (ACTION_CONTROL_TOUCH.equals(action) && control != null) {
            control.onTouch(new ControlTouchEvent(intent.getIntExtra(EXTRA_ACTION, 0), timeStamp,
                    intent.getIntExtra(EXTRA_X, 0), intent.getIntExtra(EXTRA_Y, 0)));
        } else if (ACTION_CONTROL_SWIPE.equals(action) && control != null) {
            control.onSwipe(intent.getIntExtra(EXTRA_DIRECTION, 0));
        } else if (ACTION_CONTROL_TAP.equals(action) && control != null) {
            control.onTap(intent.getIntExtra(EXTRA_ACTION, 0), timeStamp);
        } else if (ACTION_WIDGET_START.equals(action) && intent.hasExtra(EXTRA_WIDGET_KEY)) {
            String key = intent.getStringExtra(EXTRA_WIDGET_KEY);
            BaseWidget widget = mBaseWidgets.get(host + "/" + key);
            if (widget == null) {
                WidgetContainer container = new WidgetContainer(intent.getIntExtra(EXTRA_WIDGET_WIDTH, 0),
                        intent.getIntExtra(EXTRA_WIDGET_HEIGHT, 0));
                for (Class<? extends BaseWidget> widgetClass
                        : getRegistrationInformation().getWidgetClassList(this, host, container)) {
                    BaseWidget candidate = newWidget(widgetClass, host);
                    if (key.equals(candidate.getWidgetKey())) {
                        widget = candidate;
                        mBaseWidgets.put(host + "/" + key, widget);
                        break;
                    }
                }
            }
            if (widget != null) {
                widget.onStartRefresh();
            }
        } else if (ACTION_WIDGET_STOP.equals(action) && intent.hasExtra(EXTRA_WIDGET_KEY)) {
            BaseWidget widget = mBaseWidgets.remove(host + "/" + intent.getStringExtra(EXTRA_WIDGET_KEY));
            if (widget != null) {
                widget.onStopRefresh();
            }
        } else if (ACTION_WIDGET_START.equals(action)) {
            WidgetExtension widget = mWidgets.get(host);
            if (widget == null) {
                widget = createWidgetExtension(host);
                if (widget != null) {
                    mWidgets.put(host, widget);
                }
            }
            if (widget != null) {
                widget.onStartRefresh();
            }
        } else if (ACTION_WIDGET_STOP.equals(action)) {
            WidgetExtension widget = mWidgets.remove(host);
            if (widget != null) {
                widget.onStopRefresh();
                widget.onDestroy();
            }
        }
    }

    private BaseWidget newWidget(Class<? extends BaseWidget> widgetClass, String host) {
        try {
            return widgetClass.getConstructor(BaseWidget.WidgetBundle.class)
                    .newInstance(new BaseWidget.WidgetBundle(this, host));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make widget " + widgetClass.getName(), e);
        }
    }

    @Override
    public void onDestroy() {
        for (Map.Entry<String, ControlExtension> entry : mControls.entrySet()) {
            ControlExtension control = entry.getValue();
            if (mResumed.remove(entry.getKey())) {
                control.onPause();
            }
            control.onStop();
            control.onDestroy();
        }
        mControls.clear();
        for (WidgetExtension widget : mWidgets.values()) {
            widget.onStopRefresh();
            widget.onDestroy();
        }
        mWidgets.clear();
        for (BaseWidget widget : mBaseWidgets.values()) {
            widget.onStopRefresh();
        }
        mBaseWidgets.clear();
        super.onDestroy();
    }
}
