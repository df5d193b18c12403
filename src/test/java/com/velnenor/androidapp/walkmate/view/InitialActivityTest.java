/*
 * Starts the watch's InitialActivity through its launcher intent and follows the first run. The
 * setup pager shows two pages; a simulated data item from the phone with show_setup_guide off and
 * a daily goal of 8000 replaces the guide with the main list, which the test polls for. The list
 * must have two entries, its labels must fit on one line, and tapping the first starts
 * StepCounterBaseActivity. NATIVE graphics mode makes drawing produce real pixels, so screenshot
 * can write the guide and list screens as PNG files under target.
 */
package com.velnenor.androidapp.walkmate.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.WearableEvents;
import com.velnenor.androidapp.walkmate.communicator.service.WalkmateWearableService;
import com.velnenor.androidapp.walkmate.liveware.wearable.model.UserPreferenceInformation;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The watch program's start, as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InitialActivityTest {

    /**
     * Lists every launcher activity of the package and returns an explicit intent for the one that
     * is InitialActivity.
     */
    static Intent launchIntent() {
        Intent launch = ApplicationData.getAppContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationData.getAppContext().getPackageName());
        // the package has two launchers: the watch's is InitialActivity
        Intent watch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ApplicationData.getAppContext().getPackageName());
        for (android.content.pm.ResolveInfo info : ApplicationData.getAppContext().getPackageManager()
                .queryIntentActivities(watch, 0)) {
            if (info.activityInfo.name.equals(InitialActivity.class.getName())) {
                return watch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // getLaunchIntentForPackage's result is used only in this failure message.
        throw new AssertionError("InitialActivity is no launcher; the package's is " + launch);
    }

    @Test
    public void firstRunShowsTheGuideThenThePhoneEndsItAndTheListOpensTheSteps() throws Exception {
        ActivityController<InitialActivity> controller =
                Robolectric.buildActivity(InitialActivity.class, launchIntent()).setup().visible();
        InitialActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.walkmate_setup_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The guide has two pages on first run.
        assertEquals(2, pager.getAdapter().getCount());
        // page 1 names the app
        assertEquals(activity.getString(R.string.app_name), ((android.widget.TextView)
                ((android.view.ViewGroup) pager.getChildAt(0)).getChildAt(0)).getText().toString());
        screenshot(activity, "watch-start-guide.png");

        // the phone finished its guide: its preferences reach the watch with show_setup_guide off
        UserPreferenceInformation preferences = new UserPreferenceInformation();
        // The preferences travel as a DataMap nested under "/user/preference/info" in a data item
        // at the sync path.
        preferences.put("show_setup_guide", false);
        preferences.put("daily_goal_value", 8000);
        DataMap item = new DataMap();
        item.putDataMap("/user/preference/info", preferences.export());
        WalkmateWearableService service = Robolectric.buildService(WalkmateWearableService.class).create().get();
        service.onDataChanged(WearableEvents.dataChanged("/result/user/preference/sync", item));
        WearableListView list = null;
        // Up to 500 rounds of 10 ms, about 5 s, ending as soon as the list exists; findViewById
        // returns null until the list is inflated.
        for (int i = 0; i < 500 && list == null; i++) {
            // the preferences are stored on a background task, which then tells the screen
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            list = (WearableListView) activity.findViewById(R.id.wearable_list);
        }
        assertNotNull("the main list replaces the guide", list);
        assertEquals(8000, SharedPreferencesHelper.getInt("daily_goal_value", 0));
        // no Vivo SIM on the phone: Steps and Training only
        assertEquals(2, list.getAdapter().getItemCount());
        screenshot(activity, "watch-start-list.png");

        // Laying out at 320 px wide creates the row holders and measures the labels at the watch's
        // width.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 320);
        // the label is not cut to the width of its icon
        assertEquals(1, ((android.widget.TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_description)).getLineCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StepCounterBaseActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Lays the decor view out at a fixed 320 × 320 and draws it into a bitmap of that size;
     * FileOutputStream fails if the target directory does not exist.
     */
    static void screenshot(android.app.Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 320);
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
