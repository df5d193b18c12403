/*
 * Each test starts MainActivity with the guide off and a pending_fragment extra that names
 * SettingsFragment, so the content area opens on the settings. The tests check the services error
 * dialog across a pause and resume, the license text behind the legal entry and the help pages
 * opened from the options menu. No database is opened here.
 */
package com.velnenor.androidapp.walkmate.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.dialog.GenericDialogFragment;
import com.velnenor.androidapp.walkmate.view.help.EllisHelpFragment;
import com.velnenor.androidapp.walkmate.view.settings.SettingsFragment;
import com.velnenor.androidapp.walkmate.utils.Constants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LegalAndHelpTest {

    private ActivityController<MainActivity> mController;

    private MainActivity mActivity;

    @Before
    public void start() {
        ApplicationData.getPreferences().setShowSetupGuide(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("pending_fragment", SettingsFragment.class.getName());
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void playServicesErrorIsShownOnceAndTheProgramGoesOn() {
        // the availability check answers SERVICE_INVALID here
        DialogFragment error = dialog("dialog_google_play_services");
        assertTrue(error instanceof GenericDialogFragment);
        assertTrue(error.getDialog().isShowing());
        // Pausing and resuming runs the resume path again. After idling, a single
        // GenericDialogFragment must remain, so the check on resume does not add a second error
        // dialog, and the settings stay in place.
        mController.pause().resume();
        ShadowLooper.idleMainLooper();
        int shown = 0;
        for (Fragment f : mActivity.getFragmentManager().getFragments()) {
            shown += f instanceof GenericDialogFragment ? 1 : 0;
        }
        assertEquals(1, shown);
        assertTrue(mActivity.getFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment);
    }

    @Test
    public void legalFromTheDrawerShowsItsText() {
        mActivity.findViewById(R.id.content_legal).performClick();
        ShadowLooper.idleMainLooper();
        // The license dialog's message view must hold the first license string.
        TextView message = (TextView) dialog("dialog_license").getDialog().findViewById(R.id.basic_dialog_message);
        assertEquals(mActivity.getString(R.string.WM_DIALOG_MESSAGE_LICENSE_00), message.getText().toString());
    }

    @Test
    public void smartBandHelpMenuItemOpensItsPages() {
        // The menu item is built from its id alone and handed to onOptionsItemSelected, with no
        // inflated menu involved.
        mActivity.onOptionsItemSelected(new RoboMenuItem(Constants.MENU_ITEM_ELLIS));
        ShadowLooper.idleMainLooper();
        Fragment help = mActivity.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(help instanceof EllisHelpFragment);
        ViewPager pages = (ViewPager) help.getView().findViewById(R.id.viewPager);
        assertEquals(3, pages.getAdapter().getCount());
        // findViewById on the pager returns the first page title it meets, which must be the start
        // page's title.
        TextView title = (TextView) pages.findViewById(R.id.ellis_help_page_title);
        assertEquals(mActivity.getString(R.string.ellis_help_start_title), title.getText().toString());
    }
}
