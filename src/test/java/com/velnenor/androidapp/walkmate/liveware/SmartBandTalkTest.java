/*
 * Runs the app's SmartBand Talk control the way the band's library would. It reads the control's
 * class name from the registration XML named in the app's meta-data, builds the control by
 * reflection and drives it with onStart and onTap, checking the text of each rendered screen.
 * WatchHost runs the pedometer service the control reads from, lets its work settle, writes out
 * each shown image and is reset after every test. The second test drives the usage guide's
 * EndlessGallery with touch events on a main-looper clock that is moved forward by hand, so its
 * scroll animations can end.
 */
package com.velnenor.androidapp.walkmate.liveware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.view.AcceptanceScreenSbtalk;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.components.CustomIndicator;
import com.velnenor.androidapp.walkmate.view.components.EndlessGallery;
import com.velnenor.smartwear.swr30.Control;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.NumberFormat;
import java.time.Duration;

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
        // Runs after each test, so the next test starts from a reset WatchHost.
        WatchHost.reset();
    }

    /** Plays the band's library: the control the app registered, made for the given host. */
    private static Control createRegisteredControl(String hostAppPackageName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's own package meta-data holds the resource id of the registration XML under
        // com.velnenor.smartwear.swr30.EXTENSION.
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA);
        XmlResourceParser parser = app.getResources().getXml(
                info.metaData.getInt("com.velnenor.smartwear.swr30.EXTENSION"));
        // Advances to the first start tag, so the attributes read below are those of the
        // registration element.
        while (parser.next() != XmlResourceParser.START_TAG) {
            // skip to the registration element
        }
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // The element's attributes are resolved through the SWR30Attrs styleable, and the label,
        // single-instance flag and start image are checked on the way.
        TypedArray registration = app.obtainStyledAttributes(attrs, R.styleable.SWR30Attrs);
        String controlName = registration.getString(R.styleable.SWR30Attrs_swr30ControlName);
        assertEquals("WalkMate", registration.getString(R.styleable.SWR30Attrs_swr30ControlLabel));
        assertTrue(registration.getBoolean(R.styleable.SWR30Attrs_swr30ControlSingleInstance, false));
        assertTrue(registration.getResourceId(R.styleable.SWR30Attrs_swr30ControlStartImage, 0) != 0);
        registration.recycle();
        // The class named in the registration must have a (Context, String, Messenger)
        // constructor, and null is passed for the Messenger.
        return (Control) Class.forName(controlName)
                .getConstructor(android.content.Context.class, String.class, android.os.Messenger.class)
                .newInstance(app, hostAppPackageName, null);
    }

    private static String text(Control control, int viewId) {
        // Reads from the view the control last rendered, so the text reflects the most recent
        // onStart or onTap.
        return ((TextView) control.getLastRenderedView().findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsThePedometersStepsThenGoalThenDistanceCaloriesAndCo2OnTaps() throws Exception {
        // Stores 3000 steps for today against a goal of 6000, so the goal screen should show 50.
        DailyData.saveStepsInformationByDate(3000, 900f, 2100f, DateTimeUtils.getMillisToday());
        ApplicationData.getPreferences().setDailyGoalValue(6000);
        Application app = RuntimeEnvironment.getApplication();
        // The pedometer service is started through WatchHost and allowed to settle before the
        // control asks it for steps.
        WatchHost.startService(new Intent(app, PedometerService.class));
        WatchHost.settle();
        PedometerService pedometer = WatchHost.service(PedometerService.class);

        Control control = createRegisteredControl("com.velnenor.smartwear.swr30.host");
        assertNotNull(control.getStartImage());
        control.onStart();
        // The first image may arrive later, so up to 50 settles are allowed before the check goes
        // on.
        for (int i = 0; i < 50 && control.getLastShownImage() == null; i++) {
            WatchHost.settle();
        }
        WatchHost.write(control.getLastShownImage(), "swr30_steps");
        assertEquals(3000, pedometer.getCurrentStepsCount());
        // The steps text uses the default NumberFormat, which gives 3,000 in an English locale.
        assertEquals(NumberFormat.getInstance().format(pedometer.getCurrentStepsCount()),
                text(control, R.id.steps));

        // Each tap moves to the next screen: steps, then goal, then distance, calories and CO2.
        control.onTap(0);
        WatchHost.write(control.getLastShownImage(), "swr30_goal");
        assertTrue(text(control, R.id.percentualProgress), text(control, R.id.percentualProgress).contains("50"));

        control.onTap(0);
        WatchHost.write(control.getLastShownImage(), "swr30_consume");
        assertTrue(text(control, R.id.txtDistance).length() > 0);
        assertTrue(text(control, R.id.txtCaloriesBurned).length() > 0);
        assertTrue(text(control, R.id.txtCo2).length() > 0);

        control.onTap(0);
        // A fourth tap wraps back to the steps screen.
        assertEquals(NumberFormat.getInstance().format(3000), text(control, R.id.steps));
    }

    /**
     * Runs the main looper for the given time with a clock that moves on as a device's does while
     * the main thread works: the guide's gallery reposts each step of its scroll until its
     * scroller's time is up, which Robolectric's still clock never reaches (a plain idle() never
     * returns). A message moves the clock a millisecond each turn, for the given time.
     */
    private static void tick(Duration time) {
        // A self-reposting runnable: each run uses up one tick, moves the clock 1 ms and posts
        // itself again, so it stops after time.toMillis() runs.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            private long ticks = time.toMillis();

            @Override
            public void run() {
                if (ticks-- > 0) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                    main.post(this);
                }
            }
        });
    }

    private static void run(Duration time) {
        tick(time);
        // tick posts its runnable first, and idleFor then runs the main looper for the same span,
        // running the reposted ticks along with the gallery's work.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The guide's page at the middle of its gallery, the one the user sees. */
    private static View shownPage(EndlessGallery gallery) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View page = gallery.getChildAt(i);
            // A page counts as shown when its span covers the gallery's horizontal middle, that is
            // left <= width/2 < right.
            if (page.getLeft() <= gallery.getWidth() / 2 && page.getRight() > gallery.getWidth() / 2) {
                return page;
            }
        }
        throw new AssertionError("no page in the middle of the gallery");
    }

    private static void assertShows(EndlessGallery gallery, int title, int text) {
        View page = shownPage(gallery);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(title), ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(text),
                ((TextView) page.findViewById(R.id.specificDescription)).getText().toString());
    }

    /** A finger dragging the gallery by dx pixels, held still before it lifts (no fling). */
    private static void drag(EndlessGallery gallery, int dx) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the gallery's centre and moves only horizontally.
        float x = gallery.getWidth() / 2f;
        float y = gallery.getHeight() / 2f;
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart, each cover a tenth of dx, so the last one lands at t+200.
        for (int step = 1; step <= 10; step++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE,
                    x + dx * step / 10f, y, 0));
        }
        // The finger lifts at t+1000, 800 ms after the last move and at the same spot, so the
        // gallery snaps instead of flinging. run then gives it 1 s of looper time to settle.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y, 0));
        run(Duration.ofSeconds(1));
    }

    /**
     * The 60 s timeout ends the test if a scroll never finishes and the looper keeps running.
     */
    @Test(timeout = 60000)
    public void usageGuideShowsItsThreePagesAndMovesBetweenThemByDragging() {
        // setup(), with the clock moving while the gallery lays out its pages and snaps the first
        ActivityController<AcceptanceScreenSbtalk> controller = Robolectric
                .buildActivity(AcceptanceScreenSbtalk.class).create().start().postCreate(null).resume();
        // The ticks are posted before visible(), so they run alongside the layout and snap work
        // that visible() queues.
        tick(Duration.ofSeconds(1));
        controller.visible();
        AcceptanceScreenSbtalk guide = controller.get();
        EndlessGallery gallery = guide.findViewById(R.id.randomPictures);
        CustomIndicator indicator = guide.findViewById(R.id.page_indicator);
        // Three pages are shown in order: performance, percentage, then plus.
        assertEquals(3, indicator.getNumberOfItems());
        assertShows(gallery, R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PERFOMANCE,
                R.string.WM_SMARTBANDTALK_SCREEN_PERFOMANCE);

        // The page width sets the drag lengths: two thirds of a page moves to the next page, while
        // a quarter does not.
        int page = shownPage(gallery).getWidth();
        // A leftward drag, with negative dx, shows the next page.
        drag(gallery, -page * 2 / 3);
        assertShows(gallery, R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PERCENTAGE,
                R.string.WM_SMARTBANDTALK_SCREEN_PERCENTAGE);
        assertEquals(1, indicator.getSelectedIndex());

        drag(gallery, -page * 2 / 3);
        assertShows(gallery, R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PLUS,
                R.string.WM_SMARTBANDTALK_SCREEN_PLUS);
        assertEquals(2, indicator.getSelectedIndex());

        // a short drag springs back; past the last page the gallery does not go on
        drag(gallery, -page / 4);
        assertShows(gallery, R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PLUS,
                R.string.WM_SMARTBANDTALK_SCREEN_PLUS);

        // A rightward drag goes back one page, to index 1.
        drag(gallery, page * 2 / 3);
        assertShows(gallery, R.string.WM_SMARTBANDTALK_SCREEN_TITLE_PERCENTAGE,
                R.string.WM_SMARTBANDTALK_SCREEN_PERCENTAGE);
        assertEquals(1, indicator.getSelectedIndex());
        // By this point the guide has set RESULT_OK on its activity.
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }
}
