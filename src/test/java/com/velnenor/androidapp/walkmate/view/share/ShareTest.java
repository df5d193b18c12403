/*
 * Robolectric tests cover sharing a result to other apps. The package manager shadow gets two
 * receivers for ACTION_SEND with text/plain, and openShare starts MainActivity with the share
 * screen as its pending fragment and the result as extras. choose clicks a row of the share list
 * and returns the activity the click started. For WhatsApp, assertImageShared checks that the text
 * sent matches the screen's message, decodes the attached file as a 720-pixel-wide bitmap, and
 * checks that the file is gone once a result comes back. One test goes through ShareDialogFragment
 * instead, checking the duration and calories in the text.
 */
package com.velnenor.androidapp.walkmate.view.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.publish.ShareDialogFragment;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Sharing a result from the phone app to other apps: the text, and to WhatsApp an image too.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private MainActivity mActivity;
    private Fragment mFragment;

    @Before
    public void setUp() {
        // External storage is reported as mounted before any activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationData.getPreferences().setShowSetupGuide(false);
        // two apps take shared text; the list is sorted by name, under a header row
        addTextReceiver("com.example.mail", "Mail");
        addTextReceiver("com.whatsapp", "WhatsApp");
    }

    private static void addTextReceiver(String packageName, String label) {
        // Both the application label and the resolve label are set, so either one gives the row's
        // name.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        info.nonLocalizedLabel = label;
        // Registered for exactly ACTION_SEND with type text/plain, so a query for that intent
        // returns these apps.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Opens the share screen with its arguments the way the program's pending fragments come. */
    private void openShare(Class<? extends Fragment> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtras(extras).putExtra("pending_fragment", screen.getName());
        mActivity = Robolectric.buildActivity(MainActivity.class, intent)
                .create().start().postCreate(null).resume().get();
        // Idling runs the posted fragment work, so the content container holds the pending screen.
        shadowOf(Looper.getMainLooper()).idle();
        mFragment = mActivity.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(screen.isInstance(mFragment));
    }

    private Intent choose(int row) {
        ListView list = (ListView) mFragment.getView().findViewById(R.id.share_list);
        // Row 0 is the header, so row 1 is Mail and row 2 is WhatsApp, as the names sort.
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call consumes the recorded intent, so only the activity started by this click is
        // returned.
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private String shownMessage() {
        return ((TextView) mFragment.getView().findViewById(R.id.message_share)).getText().toString();
    }

    /** WhatsApp gets the text and a readable image, removed again when WhatsApp returns. */
    private void assertImageShared(Intent started) {
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("com.whatsapp", started.getPackage());
        assertEquals(shownMessage(), started.getStringExtra(Intent.EXTRA_TEXT));
        // The stream Uri's path is used as a file path and decoded from there.
        File image = new File(((Uri) started.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        assertNotNull("not an image: " + image, bitmap);
        assertEquals(720, bitmap.getWidth());
        // Sending RESULT_OK back for the started intent is what should remove the file, which the
        // next line checks.
        shadowOf(mActivity).receiveResult(started, Activity.RESULT_OK, null);
        assertFalse(image.exists());
    }

    @Test
    public void aTrainingIsSharedWithItsTimeAndMeasuredCalories() {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        // The mail app is installed as a package as well as registered as a text receiver, before
        // the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mail);
        mActivity = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume().get();
        // 5400000 ms is 90 minutes, shown as 1h 30min; 321 is what the text must end with.
        ShareDialogFragment.getTrainingShareDialog(mActivity.getFragmentManager(), 5400000f, 2000f,
                321f).show(mActivity.getFragmentManager(), "dialog_share");
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("dialog_share"))
                .getDialog().findViewById(R.id.mainListView)).performItemClick(null, 0, 0);
        // The click on the first row starts an activity whose EXTRA_TEXT holds the shared
        // sentence.
        String text = shadowOf(mActivity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(" 1h 30min ") && text.endsWith(": 321."));
    }

    @Test
    public void todaysStepsAreSharedAsTextOrAsAnImage() {
        // The share type, the step count and the distance are passed as extras, and the message is
        // checked against the same formatters.
        openShare(ShareFragment.class, new Intent()
                .putExtra("count_steps", ShareFragment.ShareType.TYPE_COUNT_STEP_SHARE)
                .putExtra("steps", 8500).putExtra("distance", 6200f));
        // the text holds the figures put into it
        assertTrue(shownMessage(), shownMessage().contains(CalculateData.getFormattedDistance(6200f, false, false))
                && shownMessage().contains(CalculateData.getCO2(8500, false)));

        // Mail gets the text alone, addressed to its own share activity.
        Intent text = choose(1); // Mail
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.ShareActivity"), text.getComponent());
        assertEquals(shownMessage(), text.getStringExtra(Intent.EXTRA_TEXT));

        assertImageShared(choose(2)); // WhatsApp
    }

    @Test
    public void aWonGhostRaceIsSharedAsAnImage() {
        Training me = new Training();
        // 1100000 ms against the ghost's 1200000 ms over the same 3000 m is a win by 100 s; the
        // ghost's date is three days, 259200000 ms, earlier.
        me.setTrainingDate(1400500000000L);
        me.setTrainingDuration(1100000L);
        me.setTotalDistance(3000f);
        Training ghost = new Training();
        ghost.setTrainingDate(1400500000000L - 3 * 24 * 3600 * 1000L);
        ghost.setTrainingDuration(1200000L);
        ghost.setTotalDistance(3000f);
        openShare(ShareFragmentShadow.class, new Intent()
                .putExtra("extra_training_share", (android.os.Parcelable) me)
                .putExtra("extra_training_ghost_share", (android.os.Parcelable) ghost));
        assertTrue(shownMessage(), shownMessage().contains(CalculateData.getFormattedDistance(3000f, false, false)));

        assertImageShared(choose(2));

        // across New Year, a ghost from the day before is from yesterday
        me.setTrainingDate(new java.util.GregorianCalendar(2014, 0, 1, 12, 0).getTimeInMillis());
        ghost.setTrainingDate(new java.util.GregorianCalendar(2013, 11, 31, 12, 0).getTimeInMillis());
        openShare(ShareFragmentShadow.class, new Intent()
                .putExtra("extra_training_share", (android.os.Parcelable) me)
                .putExtra("extra_training_ghost_share", (android.os.Parcelable) ghost));
        String yesterday = mActivity.getString(R.string.WM_SHARE_SHADOW_WIN_ONE_DAY);
        // Only the text before the first '{' is compared, since the rest of the string is filled
        // in with values.
        assertTrue(shownMessage(), shownMessage().startsWith(yesterday.substring(0, yesterday.indexOf('{'))));
    }
}
