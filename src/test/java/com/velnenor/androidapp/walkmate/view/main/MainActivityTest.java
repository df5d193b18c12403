/*
 * Checks the launch flow and the drawer. A first run shows the setup guide with the toolbar
 * hidden. Finishing the guide clears the stored flag and shows the step counter with the toolbar,
 * and a later launch goes straight to the step counter because it reads that flag. The second test
 * lists the drawer titles and opens the license from the legal entry. Each test gets a fresh
 * database.
 */
package com.velnenor.androidapp.walkmate.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.help.setupguide.SetupGuideBasicFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        FreshDatabase.open();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void firstRunShowsTheGuideUntilFinishedThenEveryRunShowsTheStepCounter() throws Exception {
        // The launcher intent must point at MainActivity, so PhoneHost.launch starts the same
        // activity as the home screen.
        assertEquals(MainActivity.class.getName(), PhoneHost.launchIntent().getComponent().getClassName());
        ActivityController<MainActivity> first = PhoneHost.launch();
        MainActivity activity = first.get();
        assertTrue(shown(activity) instanceof SetupGuideBasicFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

        // the user goes through the four pages
        ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The three buttons move the pager from page 0 to page 3, the last of the four, where the
        // finish button shows together with the height field.
        activity.findViewById(R.id.btn_start).performClick();
        activity.findViewById(R.id.btn_continue_co2).performClick();
        activity.findViewById(R.id.btn_continue_wearables).performClick();
        PhoneHost.settle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_finish).getVisibility());
        assertNotNull(activity.findViewById(R.id.height_value));
        activity.findViewById(R.id.btn_finish).performClick();
        PhoneHost.settle();

        // Finishing stores the flag as false; the second launch depends on this stored value.
        assertFalse(ApplicationData.getPreferences().isShowSetupGuide());
        assertTrue(shown(activity) instanceof ClassicFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals("0", ((TextView) activity.findViewById(R.id.value_steps_count)).getText().toString());
        // The first activity is torn down before the second launch, so only the stored flag
        // decides what the second launch shows.
        first.pause().stop().destroy();

        // a later run goes straight to the step counter
        MainActivity again = PhoneHost.launch().get();
        assertTrue(shown(again) instanceof ClassicFragment);
    }

    @Test
    public void theDrawerListsTheScreensAndItsLegalEntryShowsTheLicence() throws Exception {
        ApplicationData.getPreferences().setShowSetupGuide(false);
        MainActivity activity = PhoneHost.launch().get();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // header, step counter, training, ghost, history (no Vivo SIM here)
        assertEquals(5, drawer.getAdapter().getCount());
        StringBuilder titles = new StringBuilder();
        // Row 0 is the header, so titles are read from rows 1 to 4. Each title is followed by '|',
        // which is why the expected string ends with one.
        for (int i = 1; i < 5; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            titles.append(((TextView) row.findViewById(R.id.text)).getText()).append('|');
        }
        assertEquals(activity.getString(R.string.WM_DRAWER_SECTION_CLASSIC_00) + "|"
                + activity.getString(R.string.WM_DRAWER_SECTION_TRAINING) + "|"
                + activity.getString(R.string.WM_DRAWER_SECTION_GHOST) + "|"
                + activity.getString(R.string.WM_DRAWER_SECTION_HISTORY) + "|", titles.toString());

        // The legal entry lies outside the drawer list and opens the license dialog under the tag
        // "dialog_license".
        activity.findViewById(R.id.content_legal).performClick();
        PhoneHost.settle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog_license"));
    }
}
