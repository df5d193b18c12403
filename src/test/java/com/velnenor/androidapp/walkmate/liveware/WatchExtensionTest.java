/*
 * Drives the app's watch extension end to end under Robolectric through WatchHost, which registers
 * a host accessory of a given display size and taps, broadcasts its events to the extension
 * receiver and runs the services that receiver starts. Each control test builds a host, sends
 * CONTROL_START and then CONTROL_RESUME so the control draws, and then clicks, touches, taps,
 * swipes or presses keys at screen coordinates. Results are read in three ways: from the training
 * and preference state on the phone side, by reflection into the control's current view, and from
 * the bitmaps the host last received, which are also saved as PNG files. WatchHost keeps its
 * services in a static map, so each test ends by destroying them.
 */
package com.velnenor.androidapp.walkmate.liveware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.widget.BaseWidget;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.view.ExtensionViewBase;
import com.velnenor.androidapp.walkmate.liveware.service.WalkMateExtService;
import com.velnenor.androidapp.walkmate.liveware.widget.daa.StepsDaaWidget;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/**
 * The SmartWatch extensions through their host's part (WatchHost): the control of SmartWatch
 * (128 x 128) and SmartWatch 2 (220 x 176), the Ellis tap band and the widgets. Each screen the
 * watch would show is written to target/watch-host/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi") // drawn on a phone
public class WatchExtensionTest {

    @After
    public void tearDown() {
        // The service map in WatchHost is static, so without this step the next test would look up
        // and reuse services created for the previous test's application.
        WatchHost.reset();
    }

    private static void stepsToday(int steps) {
        // Stores the given count as today's steps; only the step count is asserted, and the other
        // two values are either fixed or derived from it.
        DailyData.saveStepsInformationByDate(steps, 600f, steps * 0.7f, DateTimeUtils.getMillisToday());
    }

    /** The text of a view of the screen the control shows now. */
    private static String shownText(ControlExtension control, int viewId) throws Exception {
        // Throws ClassCastException if the id belongs to a view that is not a TextView, and
        // NullPointerException if the current screen has no view with that id.
        return ((TextView) shownView(control, viewId)).getText().toString();
    }

    private static View shownView(ControlExtension control, int viewId) throws Exception {
        // getDeclaredField looks only at the control's runtime class, so this lookup fails with
        // NoSuchFieldException if that class does not declare the field itself.
        Field current = control.getClass().getDeclaredField("mCurrentView");
        current.setAccessible(true);
        ExtensionViewBase view = (ExtensionViewBase) current.get(control);
        Field layout = ExtensionViewBase.class.getDeclaredField("mMainLayout");
        layout.setAccessible(true);
        // The lookup searches the screen's main layout, so it finds only views on the page the
        // control shows now, not on pages it has left.
        return ((View) layout.get(view)).findViewById(viewId);
    }

    /** Whether the view is drawn whole into the host's bitmap (its layouts are sized in pixels). */
    private static boolean shownWhole(ControlExtension control, int viewId) throws Exception {
        android.graphics.Rect shown = new android.graphics.Rect();
        View view = shownView(control, viewId);
        // getGlobalVisibleRect returns false for a view with no visible part, and a visible height
        // smaller than the view's own height means the view is clipped top or bottom. Width is not
        // checked.
        return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }

    @Test
    public void dashboardLeadsToTodaysStepsAndBackKeyReturns() throws Exception {
        stepsToday(4321);
        WatchHost host = new WatchHost("com.sonyericsson.extras.smartwatch", 128, 128);
        WalkMateExtService service = host.send(ExtensionService.ACTION_CONTROL_START);
        host.send(ExtensionService.ACTION_CONTROL_RESUME);
        ControlExtension control = service.getControlExtension(host.packageName);
        WatchHost.write(control.getLastShownBitmap(), "sw_dashboard");

        // On the 128 x 128 display, (20, 20) lies in the top-left tile of the dashboard.
        host.click(20, 20); // the step counter tile
        WatchHost.write(control.getLastShownBitmap(), "sw_classic");
        // The value may be shown with a grouping separator or a unit, so this line checks only the
        // first digit and passes the shown text as the failure message. The next line compares the
        // digits alone: for example, "4,321 steps" reduces to "4321".
        assertTrue(shownText(control, R.id.value_and_unit), shownText(control, R.id.value_and_unit).startsWith("4"));
        assertEquals("4321", shownText(control, R.id.value_and_unit).replaceAll("[^0-9]", ""));
        assertTrue(shownWhole(control, R.id.value_and_unit));
        // a touch on the right third slides to the next page (on a timer), and the next touch again
        int page = ApplicationData.getPreferences().getSmartWatchClassicLastView();
        for (int i = 1; i <= 2; i++) {
            // Action 0 is a press. x = 120 lies in the right third of the 128-pixel width (above
            // about 85).
            host.touch(0, 120, 60);
            // The slide runs on a real timer, so the test thread sleeps in real time instead of
            // advancing the looper's clock.
            Thread.sleep(1000);
            // The modulo wraps after five pages. For example, starting on page 4, the first touch
            // leads to page 0 and the second to page 1.
            assertEquals((page + i) % 5, ApplicationData.getPreferences().getSmartWatchClassicLastView());
        }

        // Action 1 with key code 7. The first press only leaves the step page for the dashboard,
        // so the control is not asked to stop yet.
        host.key(1, 7); // back
        assertFalse(control.isStopRequested());
        host.key(1, 7); // back from the dashboard ends the control
        assertTrue(control.isStopRequested());
    }

    @Test
    public void trainingStartedOnTheWatchRunsOnThePhoneAndTheBandPausesIt() throws Exception {
        WatchHost sw2 = new WatchHost("com.sonyericsson.extras.smartwatch2", 220, 176);
        WalkMateExtService service = sw2.send(ExtensionService.ACTION_CONTROL_START);
        sw2.send(ExtensionService.ACTION_CONTROL_RESUME);
        ControlExtension control = service.getControlExtension(sw2.packageName);
        WatchHost.write(control.getLastShownBitmap(), "sw2_dashboard");

        // On the 220 x 176 display, (200, 20) lies in the top-right tile.
        sw2.click(200, 20); // the free training tile
        WatchHost.write(control.getLastShownBitmap(), "sw2_training_category");
        sw2.click(110, 20); // the upper half: indoor
        // the phone's receiver started its indoor training service
        IndoorTrainingService training = WatchHost.service(IndoorTrainingService.class);
        assertNotNull(training);
        assertEquals(BaseTrainingService.TrainingType.FREE, BaseTrainingService.getTrainingType());
        // Choosing the category only prepares a FREE training; it starts running only when play is
        // pressed.
        assertFalse(BaseTrainingService.isTrainingRunning());
        WatchHost.write(control.getLastShownBitmap(), "sw2_training_ready");

        sw2.click(50, 140); // the play button
        assertTrue(BaseTrainingService.isTrainingRunning());
        // Status 1 is what the chronometer reports while running, and 2 is what it reports after
        // the band's pause below.
        assertEquals(1, training.getChronometerStatus());
        WatchHost.write(control.getLastShownBitmap(), "sw2_training_running");
        assertTrue(shownWhole(control, R.id.value_and_unit));
        // the started training asked the watch hosts to open the extension
        boolean startRequested = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The |= keeps the flag true once any sent broadcast carries the start-request action,
            // whatever order the broadcasts were sent in.
            startRequested |= "com.sonyericsson.extras.aef.control.START_REQUEST".equals(sent.getAction());
        }
        assertTrue(startRequested);

        // the Ellis tap band: a tap (action 0) pauses, the next resumes; action 2 takes a lap
        WatchHost ellis = new WatchHost("com.velnenor.smartconnect.hostapp.ellis", 0, 0, 0, 1, 2);
        ellis.send(ExtensionService.ACTION_CONTROL_START);
        ellis.tap(0);
        assertEquals(2, training.getChronometerStatus());
        ellis.tap(0);
        assertEquals(1, training.getChronometerStatus());
        // Runs two seconds of main-looper work before the lap, so the lap is taken on a training
        // that has been running for a while.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        int sections = training.getTraining().getTrainingSections().size();
        ellis.tap(2);
        // A lap adds exactly one training section; the count is compared with the one read just
        // before the tap.
        assertEquals(sections + 1, training.getTraining().getTrainingSections().size());
    }

    @Test
    public void trainingStartedOnThePhoneOpensTheWatchOnItsRunningTime() throws Exception {
        // the phone's training screen: its START_TRAINING broadcast starts the service, then play
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.START_TRAINING"));
        WatchHost.settle();
        WatchHost.service(IndoorTrainingService.class).startTrainingGps();
        // the host answers the extension's start request: the control opens on the training
        WatchHost sw2 = new WatchHost("com.sonyericsson.extras.smartwatch2", 220, 176);
        ControlExtension control = sw2.send(ExtensionService.ACTION_CONTROL_START).getControlExtension(sw2.packageName);
        sw2.send(ExtensionService.ACTION_CONTROL_RESUME);
        // Advances the looper's clock by two seconds so the chronometer has moved, and the shown
        // time can no longer be "00:00:00".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        WatchHost.write(control.getLastShownBitmap(), "sw2_phone_training");
        assertTrue(BaseTrainingService.isTrainingRunning());
        assertNotEquals("00:00:00", shownText(control, R.id.value_and_unit));
    }

    @Test
    public void ghostTileRacesThePastRunChosenForTheWatch() throws Exception {
        Training past = new Training();
        past.setTrainingLabel("Morning lap");
        past.setTrackedWorkout(false);
        // The id stays -1 until the run is turned into a program below; saveTraining needs the
        // training stored first so it has an id to keep.
        past.setTrainingProgramId(-1);
        past.setTrainingDuration(60000);
        past.setTotalDistance(100);
        for (int i = 0; i <= 6; i++) {
            // Seven points, i = 0 to 6, spread evenly over the run. The distance reaches 100 and
            // the time reaches 60000 ms at i = 6, matching the totals set above. For example, i =
            // 3 gives 50 at 30000 ms.
            past.addTrainingGeoPoint(new GeoPoint(i * 100f / 6, 1.67f, i * 10000L, new double[0], 0));
        }
        past.setTrainingId(TrainingData.saveTraining(past));
        // chosen as the watch's ghost on the phone: the run becomes a program the ghost follows
        past.setTrainingProgramId(ProgramData.insertTrainingAsProgram(past).getId());
        // The program id is set on the object after saving, so the training is updated again to
        // store that link.
        TrainingData.updateTraining(past);
        ApplicationData.getPreferences().setDefaultShadowForWatch(past.getTrainingId());
        WatchHost sw2 = new WatchHost("com.sonyericsson.extras.smartwatch2", 220, 176);
        WalkMateExtService service = sw2.send(ExtensionService.ACTION_CONTROL_START);
        sw2.send(ExtensionService.ACTION_CONTROL_RESUME);
        ControlExtension control = service.getControlExtension(sw2.packageName);

        // On the 220 x 176 display, (200, 150) lies in the bottom-right tile.
        sw2.click(200, 150); // the ghost tile: the watch's default ghost training starts on the phone
        IndoorTrainingService training = WatchHost.service(IndoorTrainingService.class);
        assertNotNull(training);
        assertEquals(BaseTrainingService.TrainingType.GHOST, BaseTrainingService.getTrainingType());
        assertEquals("Morning lap", training.getGhostTraining().getTrainingLabel());
        sw2.click(50, 140); // the play button
        assertTrue(BaseTrainingService.isTrainingRunning());
        // One second of looper time and a settle let the running screen fill in the ghost's label
        // and values before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        WatchHost.settle();
        WatchHost.write(control.getLastShownBitmap(), "sw2_ghost_running");
        assertEquals("Morning lap", shownText(control, R.id.holder_text));
        assertFalse(shownText(control, R.id.value_and_unit).isEmpty());
        assertTrue(shownWhole(control, R.id.value_and_unit));
        // each swipe slides (on a timer) to another page
        int page = ApplicationData.getPreferences().getSmartWatchTrainingLastView();
        for (int i = 0; i < 2; i++) {
            // Direction 2 is sent as the swipe direction; the page is checked only for having
            // changed, not for a particular value.
            sw2.send(new Intent(ExtensionService.ACTION_CONTROL_SWIPE).putExtra(ExtensionService.EXTRA_DIRECTION, 2));
            Thread.sleep(1500);
            // Java evaluates the arguments left to right, so the first argument is the old page
            // and the assignment then stores the new page for the next round.
            assertNotEquals(page, page = ApplicationData.getPreferences().getSmartWatchTrainingLastView());
        }
    }

    @Test
    public void widgetsShowTodaysSteps() throws Exception {
        stepsToday(2468);
        WatchHost host = new WatchHost("com.sonyericsson.extras.smartwatch2", 220, 176);
        // The widget key selects the steps widget; the service keeps widgets per host package and
        // key, and that pair is used to fetch it on the next line.
        WalkMateExtService service = host.send(new Intent(ExtensionService.ACTION_WIDGET_START)
                .putExtra(ExtensionService.EXTRA_WIDGET_KEY, StepsDaaWidget.KEY));
        BaseWidget widget = service.getWidget(host.packageName, StepsDaaWidget.KEY);
        // The widget draws in the background, so the test settles up to 50 times until a bitmap is
        // shown. Each settle sleeps at least 8 x 20 ms.
        for (int i = 0; i < 50 && widget.getLastShownBitmap() == null; i++) {
            WatchHost.settle();
        }
        Bitmap shown = widget.getLastShownBitmap();
        WatchHost.write(shown, "widget_steps");
        // the same layout with today's steps, as the widget should draw it
        View expected = View.inflate(RuntimeEnvironment.getApplication(), R.layout.daa_classic, null);
        ((TextView) expected.findViewById(R.id.steps_count)).setText("2,468");
        // The layout is measured and laid out at exactly the shown bitmap's size, so the
        // comparison checks the drawn content and not a difference in size.
        expected.measure(View.MeasureSpec.makeMeasureSpec(shown.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(shown.getHeight(), View.MeasureSpec.EXACTLY));
        expected.layout(0, 0, shown.getWidth(), shown.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        expected.draw(new Canvas(bitmap));
        // sameAs compares size, configuration and every pixel, so any difference in text, font or
        // position makes this assertion fail.
        assertTrue(bitmap.sameAs(shown));

        host.send(new Intent(ExtensionService.ACTION_WIDGET_STOP)
                .putExtra(ExtensionService.EXTRA_WIDGET_KEY, StepsDaaWidget.KEY));
        // Stopping with the same key removes the widget from the service, so looking it up again
        // returns null.
        assertNull(service.getWidget(host.packageName, StepsDaaWidget.KEY));

        // the SmartWatch widget
        host.send(ExtensionService.ACTION_WIDGET_START);
        for (int i = 0; i < 50 && service.getWidgetExtension(host.packageName).getLastShownBitmap() == null; i++) {
            WatchHost.settle();
        }
        Bitmap smartWatch = service.getWidgetExtension(host.packageName).getLastShownBitmap();
        WatchHost.write(smartWatch, "widget_smartwatch");
        for (int x = 0; x < smartWatch.getWidth(); x++) { // the value is not cut at the bottom
            // A pixel value of 0 is fully transparent, so a bottom row with no drawn pixels shows
            // that the value ends above the bitmap's edge.
            assertEquals(0, smartWatch.getPixel(x, smartWatch.getHeight() - 1));
        }
    }
}
