package com.velnenor.androidapp.walkmate.liveware;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.os.IBinder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.TapInfo;
import com.velnenor.androidapp.walkmate.liveware.service.WalkMateExtService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a watch host app: makes its accessory known, sends its events as broadcasts to the
 * manifest's ExtensionReceiver and runs the service that receiver starts, as Android would.
 */
public class WatchHost {

    public final String packageName;
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new LinkedHashMap<>();
    private static int sStartId;

    /** A host whose accessory has a display of width x height (0 x 0: none) and the given taps. */
    public WatchHost(String packageName, int width, int height, int... taps) {
        this.packageName = packageName;
        List<DisplayInfo> displays = new ArrayList<>();
        if (width > 0) {
            displays.add(new DisplayInfo(width, height));
        }
        List<TapInfo> tapInfos = new ArrayList<>();
        for (int tap : taps) {
            tapInfos.add(new TapInfo(tap));
        }
        RegistrationAdapter.addHostApplication(new HostApplicationInfo(packageName,
                Collections.singletonList(new DeviceInfo(displays, tapInfos))));
    }

    /** Broadcasts a host event and lets Android deliver it (the receiver starts the service). */
    public WalkMateExtService send(Intent event) {
        event.putExtra(ExtensionService.EXTRA_HOST_APP_PACKAGE_NAME, packageName);
        RuntimeEnvironment.getApplication().sendBroadcast(event);
        settle();
        return service(WalkMateExtService.class);
    }

    public WalkMateExtService send(String action) {
        return send(new Intent(action));
    }

    public WalkMateExtService touch(int action, int x, int y) {
        return send(new Intent(ExtensionService.ACTION_CONTROL_TOUCH)
                .putExtra(ExtensionService.EXTRA_ACTION, action)
                .putExtra(ExtensionService.EXTRA_X, x).putExtra(ExtensionService.EXTRA_Y, y));
    }

    /** A press and a release at x, y. */
    public WalkMateExtService click(int x, int y) {
        touch(0, x, y);
        return touch(2, x, y);
    }

    public WalkMateExtService tap(int action) {
        return send(new Intent(ExtensionService.ACTION_CONTROL_TAP)
                .putExtra(ExtensionService.EXTRA_ACTION, action));
    }

    public WalkMateExtService key(int action, int keyCode) {
        return send(new Intent(ExtensionService.ACTION_CONTROL_KEY)
                .putExtra(ExtensionService.EXTRA_ACTION, action)
                .putExtra(ExtensionService.EXTRA_KEY_CODE, keyCode));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays Android for a while: delivers what is posted to the main thread, lets background
     * tasks finish, and runs the services started meanwhile (binding to them then connects).
     */
    public static void settle() {
        for (int i = 0; i < 8; i++) {
            idle();
            runStartedServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    /** The running service of the class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = sServices.get(serviceClass);
        return controller == null ? null : (T) controller.get();
    }

    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists each bindService among the started services too: a bare intent
            // for a running service is such a binding, which never reaches onStartCommand
            if (started.getAction() != null || started.getExtras() != null
                    || !sServices.containsKey(serviceClass(started))) {
                startService(started);
            }
        }
    }

    /** Creates the service of the intent's component if needed and hands it the intent. */
    @SuppressWarnings("unchecked")
    public static void startService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Service> serviceClass = serviceClass(intent);
        ServiceController<? extends Service> controller = sServices.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            sServices.put(serviceClass, controller);
            IBinder binder = controller.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, serviceClass), new ComponentName(app, serviceClass), binder);
        }
        controller.get().onStartCommand(intent, 0, ++sStartId);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the services as Android would when the test ends. */
    public static void reset() {
        for (ServiceController<?> controller : sServices.values()) {
            controller.destroy();
        }
        sServices.clear();
    }

    /** Writes a bitmap to target/watch-host/NAME.png. */
    public static File write(Bitmap bitmap, String name) throws IOException {
        File dir = new File("target/watch-host");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
