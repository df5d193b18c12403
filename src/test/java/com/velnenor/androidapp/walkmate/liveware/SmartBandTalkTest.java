package com.velnenor.androidapp.walkmate.liveware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.view.SmartBandTalkAdapter;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.smartwear.swr30.Control;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.NumberFormat;

/**
 * The SmartBand Talk (SWR30) control, through the band's library part: it reads the app's
 * registration (meta-data com.velnenor.smartwear.swr30.EXTENSION), makes the control by its name,
 * starts and taps it. Each screen the band would show is written to target/watch-host/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartBandTalkTest {

    @After
    public void tearDown() {
        WatchHost.reset();
    }

    /** Plays the band's library: the control the app registered, made for the given host. */
    private static Control createRegisteredControl(String hostAppPackageName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA);
        XmlResourceParser parser = app.getResources().getXml(
                info.metaData.getInt("com.velnenor.smartwear.swr30.EXTENSION"));
        while (parser.next() != XmlResourceParser.START_TAG) {
            // skip to the registration element
        }
        AttributeSet attrs = Xml.asAttributeSet(parser);
        TypedArray registration = app.obtainStyledAttributes(attrs, R.styleable.SWR30Attrs);
        String controlName = registration.getString(R.styleable.SWR30Attrs_swr30ControlName);
        assertEquals("WalkMate", registration.getString(R.styleable.SWR30Attrs_swr30ControlLabel));
        assertTrue(registration.getBoolean(R.styleable.SWR30Attrs_swr30ControlSingleInstance, false));
        assertTrue(registration.getResourceId(R.styleable.SWR30Attrs_swr30ControlStartImage, 0) != 0);
        registration.recycle();
        return (Control) Class.forName(controlName)
                .getConstructor(android.content.Context.class, String.class, android.os.Messenger.class)
                .newInstance(app, hostAppPackageName, null);
    }

    private static String text(Control control, int viewId) {
        return ((TextView) control.getLastRenderedView().findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsThePedometersStepsThenGoalThenDistanceCaloriesAndCo2OnTaps() throws Exception {
        DailyData.saveStepsInformationByDate(3000, 900f, 2100f, DateTimeUtils.getMillisToday());
        ApplicationData.getPreferences().setDailyGoalValue(6000);
        Application app = RuntimeEnvironment.getApplication();
        WatchHost.startService(new Intent(app, PedometerService.class));
        WatchHost.settle();
        PedometerService pedometer = WatchHost.service(PedometerService.class);

        Control control = createRegisteredControl("com.velnenor.smartwear.swr30.host");
        assertNotNull(control.getStartImage());
        control.onStart();
        for (int i = 0; i < 50 && control.getLastShownImage() == null; i++) {
            WatchHost.settle();
        }
        WatchHost.write(control.getLastShownImage(), "swr30_steps");
        assertEquals(3000, pedometer.getCurrentStepsCount());
        assertEquals(NumberFormat.getInstance().format(pedometer.getCurrentStepsCount()),
                text(control, R.id.steps));

        control.onTap(0);
        WatchHost.write(control.getLastShownImage(), "swr30_goal");
        assertTrue(text(control, R.id.percentualProgress), text(control, R.id.percentualProgress).contains("50"));

        control.onTap(0);
        WatchHost.write(control.getLastShownImage(), "swr30_consume");
        assertTrue(text(control, R.id.txtDistance).length() > 0);
        assertTrue(text(control, R.id.txtCaloriesBurned).length() > 0);
        assertTrue(text(control, R.id.txtCo2).length() > 0);

        control.onTap(0);
        assertEquals(NumberFormat.getInstance().format(3000), text(control, R.id.steps));
    }

    @Test
    public void usageGuideHasAPageForEachScreen() {
        // the guide's gallery animates its scrolling, which Robolectric's frozen clock never ends,
        // so its pages are read from the adapter the guide gives it
        Application app = RuntimeEnvironment.getApplication();
        SmartBandTalkAdapter pages = new SmartBandTalkAdapter(app);
        assertEquals(3, pages.getCount());
        View page = pages.getView(1, null, null);
        assertEquals(app.getString(R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PERCENTAGE),
                ((TextView) page.findViewById(R.id.title)).getText().toString());
    }
}
