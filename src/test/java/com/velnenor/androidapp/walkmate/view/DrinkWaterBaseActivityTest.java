/*
 * Drives the watch's drink-water flow end to end. A simulated phone message reporting a Vivo SIM
 * makes the watch's main list show a third entry; tapping it yields the intent for
 * DrinkWaterBaseActivity, which the test builds itself. The first page's button turns the feature
 * on and schedules an alarm; the next page logs 250 ml and opens DrinkWaterAlertActivity. The test
 * then fires the alarm by hand through its receiver, which posts a reminder notification, and runs
 * that notification's wearable action, which adds another 250 ml and removes the notification.
 * State passes between steps through SharedPreferencesHelper and DailyData.
 */
package com.velnenor.androidapp.walkmate.view;

import static com.velnenor.androidapp.walkmate.view.StepCounterBaseActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.WearableEvents;
import com.velnenor.androidapp.walkmate.communicator.service.WalkmateWearableService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.utils.WalkmateNotificationManager;
import com.velnenor.androidapp.walkmate.view.fragment.DrinkWaterActionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

/** Drink water on the watch, from the main list to the reminder. */
@RunWith(RobolectricTestRunner.class)
public class DrinkWaterBaseActivityTest {

    /**
     * Finds the attached DrinkWaterActionsFragment whose view exists and whose "step.counter.page"
     * argument equals page, and returns its action button; fragments without a view are skipped,
     * since their page is not yet created.
     */
    private static View pageButton(DrinkWaterBaseActivity activity, int page) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DrinkWaterActionsFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("step.counter.page") == page) {
                return fragment.getView().findViewById(R.id.pager_action_button);
            }
        }
        // No matching fragment fails the test with the page number instead of a null pointer
        // later.
        throw new AssertionError("no page " + page);
    }

    @Test
    public void turnedOnItCountsAGlassAndItsReminderAddsAnother() throws Exception {
        final Application app = (Application) ApplicationData.getAppContext();
        // With the guide off, InitialActivity shows the main list instead of the setup pages.
        SharedPreferencesHelper.savePreferences("show_setup_guide", false);
        // the phone reports its Vivo SIM: the main list offers drink water
        Robolectric.buildService(WalkmateWearableService.class).create().get()
                .onMessageReceived(WearableEvents.message("/vivo/chip/information/", true));
        InitialActivity start = Robolectric.buildActivity(InitialActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        WearableListView list = (WearableListView) start.findViewById(R.id.wearable_list);
        // Three entries only because the SIM message above was received; the launcher test sees
        // two without it.
        assertEquals(3, list.getAdapter().getItemCount());
        // The list must be measured and laid out before findViewHolderForAdapterPosition returns
        // holders; 960 px of height leaves room for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 960);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Robolectric only records the started activity, so the test builds DrinkWaterBaseActivity
        // from that recorded intent.
        Intent open = shadowOf(start).getNextStartedActivity();

        final DrinkWaterBaseActivity activity =
                Robolectric.buildActivity(DrinkWaterBaseActivity.class, open).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // off: one page, which turns it on and sets the reminders
        pageButton(activity, 0).performClick();
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Turning the feature on schedules its reminder; the test waits until the shadow alarm
        // manager holds an alarm.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(alarms).peekNextScheduledAlarm() != null;
            }
        });
        // Advancing 5 s lets delayed main-looper work finish before the pager is read.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.drink_water_pager);
        // Once turned on the pager has four pages instead of the single page shown while off.
        assertEquals(4, pager.getAdapter().getCount());

        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        pageButton(activity, 1).performClick();
        // One glass from page 1 is 250 ml.
        assertEquals(250f, DailyData.getWaterDrankToday(), 0f);
        assertEquals(DrinkWaterAlertActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the reminder alarm goes off
        PendingIntent alarm = shadowOf(alarms).peekNextScheduledAlarm().operation;
        // A copy of the alarm's saved intent, with reminder_time set to now.
        Intent fired = new Intent(shadowOf(alarm).getSavedIntent())
                .putExtra("reminder_time", System.currentTimeMillis());
        // the alarm names its receiver; Robolectric would hand it to the receivers of its action
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(fired, 0);
        // Exactly one receiver must match; it is created by reflection and its onReceive called
        // directly with the app context.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, fired);
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(WalkmateNotificationManager.DRINK_WATER_NOTIFICATION_ID));
        // One fired reminder counts as one in "quantity_notification".
        assertEquals(1, SharedPreferencesHelper.getInt("quantity_notification", 0));

        // its "add 250 ml" action
        PendingIntent add = ((android.support.v4.app.NotificationCompat.WearableExtender)
                new android.support.v4.app.NotificationCompat.WearableExtender(shadowOf(notifications)
                        .getNotification(WalkmateNotificationManager.DRINK_WATER_NOTIFICATION_ID)))
                .getActions().get(0).getActionIntent();
        // The first wearable action's intent opens DrinkWaterBaseActivity; building the activity
        // with it stands for the user tapping the action.
        Robolectric.buildActivity(DrinkWaterBaseActivity.class, shadowOf(add).getSavedIntent()).setup();
        // 250 ml from the page plus 250 ml from the action gives 500.
        assertEquals(500f, DailyData.getWaterDrankToday(), 0f);
        // The action also clears the reminder notification.
        assertEquals(null, shadowOf(notifications).getNotification(WalkmateNotificationManager.DRINK_WATER_NOTIFICATION_ID));
    }
}
