/*
 * Robolectric tests of the three home-screen widget providers through ShadowAppWidgetManager.
 * createWidget places a widget and returns its id, and getViewFor gives the views it shows. The
 * classic widget's text fills in from another thread, so awaitText polls it. The tests check that
 * the classic widget shows today's steps and updates on the refresh broadcast. They check that the
 * training widget's buttons start an activity or send a broadcast. They check that the water
 * widget component is enabled or disabled by SIM operator and by whether a widget is placed.
 */
package com.velnenor.androidapp.walkmate.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.widget.classic.ClassicWidgetProvider;
import com.velnenor.androidapp.walkmate.view.widget.classic.WaterWidgetProvider;
import com.velnenor.androidapp.walkmate.view.widget.training.TrainingWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // The context comes from ApplicationData rather than from a launched activity, since no
        // activity is started here.
        context = ApplicationData.getAppContext();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        FreshDatabase.open();
    }

    private void setSim(String operator) {
        // The operator is set on the shadow TelephonyManager, where
        // ApplicationData.enableDisableWaterWidget is expected to read it.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    /** The refresh loads on its own thread: waits up to 3 s for the text. */
    private String awaitText(int widgetId, int viewId, String expected) throws InterruptedException {
        String text = null;
        // At most 60 rounds of 50 ms each, about 3000 ms in all.
        for (int i = 0; i < 60; i++) {
            // Idling the main looper runs work posted back to the main thread, so an update from
            // the loading thread can reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            text = ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
            if (expected.equals(text)) {
                break;
            }
            Thread.sleep(50);
        }
        // Returns the last text read even when it never matched, so a failing assertEquals shows
        // the actual value.
        return text;
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void classicWidgetShowsTodaysStepsAndTheirNextCount() throws Exception {
        DailyData.setStepsForDate(1234, 0, 0, DateTimeUtils.getMillisToday());
        int id = widgets.createWidget(ClassicWidgetProvider.class, R.layout.layout_widget_view_classic_4);
        assertEquals("1,234", awaitText(id, R.id.steps_count, "1,234"));

        DailyData.setStepsForDate(1300, 0, 0, DateTimeUtils.getMillisToday());
        // CounterSchedule's refresh, as sent on a date change or by the step counter screens
        context.sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.ACTION_WIDGET_REFRESH"));
        assertEquals("1,300", awaitText(id, R.id.steps_count, "1,300"));
    }

    @Test
    public void trainingWidgetButtonsReachTheTraining() throws Exception {
        int id = widgets.createWidget(TrainingWidgetProvider.class, R.layout.layout_widget_view_no_training);
        // no training: each go-to area is labelled and opens its training
        WidgetUtils.updateAllNoTrainingWidgets(context);
        TextView ghost = widgets.getViewFor(id).findViewById(R.id.widget_goto_shadow);
        assertEquals(context.getString(R.string.WM_SHADOW_LIST_ITEM), ghost.getText().toString());
        ghost.performClick();
        // The click should start an activity carrying "pending_widget_fragment" = 3. A missing
        // extra gives the default 0 and fails.
        assertEquals(3, shadowOf(PhoneHost.app()).getNextStartedActivity().getIntExtra("pending_widget_fragment", 0));
        WidgetUtils.updateAllFreeTrainingWidgets(context, 60000, 500f, 1, 1);
        // The views are fetched again after the update rather than reusing those read before it.
        View view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_lap_btn).getVisibility());
        // A one-element array lets the anonymous receiver hand the intent back, since captured
        // locals must be effectively final.
        Intent[] sent = new Intent[1];
        context.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent[0] = intent;
            }
        }, new android.content.IntentFilter("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_SWITCH"));
        view.findViewById(R.id.widget_play_btn).performClick();
        // Broadcasts are delivered on the main looper, so it is idled before the receiver's result
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("play/pause reaches the training service's receiver", sent[0]);
    }

    @Test
    public void waterWidgetFollowsTheSim() throws Exception {
        PackageManager pm = context.getPackageManager();
        ComponentName water = new ComponentName(context, WaterWidgetProvider.class);
        setSim("31026"); // not a Vivo SIM, no widget placed
        // With no water widget placed, "31026" leaves the component disabled and "72410" enables
        // it.
        ApplicationData.enableDisableWaterWidget();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(water));
        setSim("72410");
        ApplicationData.enableDisableWaterWidget();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(water));

        ApplicationData.getPreferences().setDrinkWaterStatus(true);
        DailyData.updateMillilitersDrank(DateTimeUtils.getMillisToday(), 500, 2000, 0);
        int id = widgets.createWidget(WaterWidgetProvider.class, R.layout.layout_widget_water_vivo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.contentNormal).getVisibility());

        setSim("31026"); // not a Vivo SIM, and a widget still placed: left as is
        // Once a widget is placed, switching back to "31026" leaves the component enabled.
        ApplicationData.enableDisableWaterWidget();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(water));
    }
}
