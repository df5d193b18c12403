/*
 * Robolectric tests open MainActivity on the settings list through its pending-fragment extra.
 * They then tap rows, pick in dialogs and check what the preferences, the OPTIONS_CHANGED
 * broadcast and the speech engine end up with. The nested shadow overrides two TextToSpeech
 * methods, so the language list has known content. Helpers find the content fragment, click rows
 * of the general list or of a list fragment, find a dialog by tag and the first ListView inside
 * it, and set a PickerView wheel. The clicking helpers idle the main looper after each click (pick
 * only when it confirms), so the next screen or dialog exists before the test reads it.
 */
package com.velnenor.androidapp.walkmate.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.tts.SpeakFeedback;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.picker.PickerView;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Settings as MainActivity opens them: personal data and units, voice feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobsTest.EngineShadow.class)
public class SettingsJobsTest {

    /** The speech engine: Robolectric's shadow, with English voices (US, UK, Canada; Canada's features unknown: null). */
    @Implements(TextToSpeech.class)
    public static class EngineShadow extends ShadowTextToSpeech {
        /**
         * US, UK and Canada each report LANG_COUNTRY_AVAILABLE, and every other locale reports
         * LANG_NOT_SUPPORTED.
         */
        @Implementation
        protected int isLanguageAvailable(Locale locale) {
            return Locale.US.equals(locale) || Locale.UK.equals(locale) || Locale.CANADA.equals(locale)
                    ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_NOT_SUPPORTED;
        }

        @Implementation
        protected Set<String> getFeatures(Locale locale) {
            // Canada gets null, UK a set holding only the embedded-synthesis key, and US an empty
            // set; the immutable Set.of result is copied into a fresh HashSet on each call.
            return Locale.CANADA.equals(locale) ? null : new HashSet<>(Locale.UK.equals(locale)
                    ? Set.of(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS) : Set.<String>of());
        }
    }

    private MainActivity mActivity;

    @Before
    public void openSettings() {
        ApplicationData.getPreferences().setShowSetupGuide(false);
        // MainActivity opens the screen an Intent names as its pending fragment (as notifications do)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("pending_fragment", SettingsFragment.class.getName());
        // setup runs the activity through create, start, post-create, resume and visible.
        mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(content() instanceof SettingsFragment);
    }

    private Fragment content() {
        return mActivity.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Clicks a row of the general list by position, passing no view; the tests use 0 for personal
     * information, 1 for measurement system and 2 for voice feedback.
     */
    private void tapSetting(int position) {
        ((ListView) content().getView().findViewById(R.id.list_general)).performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
    }

    private void tapRow(int position) {
        ListView list = ((ListFragment) content()).getListView();
        // Passes the real child view, so the position must belong to a row already laid out, or
        // getChildAt returns null.
        list.performItemClick(list.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
    }

    private View dialogView(String tag) {
        DialogFragment dialog = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in its message when the dialog is missing or closed, before getDialog
        // could throw.
        assertTrue(tag + " shown", dialog != null && dialog.getDialog().isShowing());
        return dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * A depth-first search that returns the first ListView in tree order, or null when the tree
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void choose(String tag, int option) {
        ListView options = findList(dialogView(tag));
        // The item view comes from the adapter rather than from the list's children, so an option
        // can be clicked even when the list has not laid it out.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, 0);
        ShadowLooper.idleMainLooper();
    }

    private void pick(String tag, int container, int index, boolean ok) {
        View root = dialogView(tag);
        ((PickerView) root.findViewById(container).findViewById(R.id.picker)).setCurrentItem(index);
        // With ok false, the wheel is moved but the dialog stays open and nothing is stored.
        if (ok) {
            root.findViewById(R.id.basic_dialog_button_positive).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void personalDataAndUnitsSetTheStrideAndTellARunningTraining() {
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        tapSetting(0); // personal information
        assertTrue(content() instanceof com.velnenor.androidapp.walkmate.view.settings.personal.PersonalSettingsFragment);

        tapRow(0); // gender
        choose("dialog_avatar_picker", 1); // male
        assertEquals(1, prefs.getGender());

        tapRow(1); // weight: index 79 of 1..180 kg
        // Index 79 is stored as 80 kg, as the comment's range from 1 kg gives.
        pick("dialog_weight_picker", R.id.picker_number, 79, true);
        assertEquals(80f, prefs.getWeight(), 0f);

        tapRow(2); // height, metric: one wheel of centimetres
        // Index 180 is stored as 1.80 m.
        pick("dialog_height_picker", R.id.picker_small_unit, 180, true);
        assertEquals(1.80f, prefs.getHeight(), 0.001f);

        // the stride follows height and gender (1.80 m man: 0.75 m); the step counter's distance
        // and CO2 use it
        assertEquals(0.75f, prefs.getUserAverageStrideLength(), 0.001f);
        // 10000 steps at the 0.75 m stride is 7500 m; 1527 is the result for that stride, so a
        // change to height, gender or the stride rule changes it.
        assertEquals(1527, CalculateData.getCO2(10000));

        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The extra 400 ms lets delayed tasks of the back transition run before content() is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(content() instanceof SettingsFragment);
        tapSetting(1); // measurement system
        // Imperial is option 1; choosing it sets the system to 1, and with it distance unit 1 and
        // mass unit 5.
        choose("dialog_measure_system", 1); // imperial
        assertEquals(1, prefs.getMeasureSystem());
        assertEquals(1, prefs.getDistanceUnit());
        assertEquals(5, prefs.getMassUnit());
        // a running training refreshes its distance unit from this broadcast
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = null;
        // The last OPTIONS_CHANGED broadcast is kept, since earlier ones may carry older values;
        // if none was sent, last stays null and the getIntExtra call throws.
        for (Intent intent : sent) {
            if ("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals(1, last.getIntExtra("distance_unit", -1));
    }

    @Test
    public void voiceFeedbackSpeaksWhatWasChosenAtTheChosenDistance() {
        // the engine comes up
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calling the init listener with SUCCESS by hand makes the engine ready before the voice
        // settings read it.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();

        // Running each AsyncTask on the calling thread means its result is in place when
        // tapSetting returns.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // languages load at once
        tapSetting(2); // voice feedback
        ListFragment feedback = (ListFragment) content();
        ShadowLooper.idleMainLooper();
        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        assertEquals("en_US", prefs.getVUILanguage());
        tapRow(2); // language: "more languages", US and UK; Canada's null features keep it out
        ListView languages = findList(dialogView("dialog_vui_language_chooser"));
        assertEquals(3, languages.getAdapter().getCount());
        // The order of US and UK is not fixed here, so the index is picked by whether row 1's text
        // contains Kingdom.
        choose("dialog_vui_language_chooser", String.valueOf(languages.getAdapter().getItem(1)).contains("Kingdom") ? 1 : 2);
        assertEquals("en_GB", prefs.getVUILanguage());
        // Choosing a language builds a new engine, so the latest instance must be fetched and
        // initialised again before its language is read.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance(); // the engine restarts in the new language
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.UK, shadowOf(engine).getCurrentLanguage());

        // training feedback on (the switch of the header row)
        feedback.getListView().getChildAt(3).findViewById(R.id.setting_switch).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getVUIStatus());

        tapRow(4); // what is spoken: calories (on by default) off, distance on
        View options = dialogView("dialog_vui_options_chooser");
        ListView list = findList(options);
        // Each click toggles an option: row 0 (calories) goes off and row 1 (distance) on, leaving
        // only the second of the four stored flags true.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        options.findViewById(R.id.basic_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[false, true, false, false]", java.util.Arrays.toString(prefs.getVUIInformation()));

        tapRow(5); // time trigger off
        // Option 0 turns the time trigger off, so only the distance trigger can cause speech.
        choose("dialog_vui_time_trigger", 0);
        tapRow(6); // every 2 km
        // Index 2 stores a trigger of 2000 m.
        pick("dialog_vui_distance_trigger", R.id.picker_number, 2, true);
        assertEquals(2000f, prefs.getVUIDistanceTrigger(), 0f);

        // a training's updates: the engine speaks the distance at each 2 km, not in between
        SpeakFeedback speech = ApplicationData.getSpeakFeedback();
        // Cancelled first, so speech left from the settings does not mix with the updates below.
        speech.cancelSpeaking();
        // The first argument rises from 0 to 1999, short of the 2000 m trigger, so nothing is
        // spoken; 2000 reaches it and exactly one text, mentioning 2, follows.
        speech.updateTrainingData(0, 0, 0, 0);
        speech.updateTrainingData(1999, 1, 100, 600000);
        TextToSpeech used = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(0, shadowOf(used).getSpokenTextList().size());
        speech.updateTrainingData(2000, 1, 110, 620000);
        assertEquals(1, shadowOf(used).getSpokenTextList().size());
        assertTrue(shadowOf(used).getLastSpokenText(), shadowOf(used).getLastSpokenText().contains("2"));
    }

    @Test
    public void ghostFeedbackSpeaksHowFarBehindAndOffersEachHalfMile() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        tapSetting(2); // voice feedback
        ListView feedback = ((ListFragment) content()).getListView();
        // Lays out every adapter row, so getChildAt can reach rows 7 and 8 even below the visible
        // area.
        shadowOf(feedback).populateItems(); // all rows, below the screen's too
        // ghost feedback on (the switch of its header row); automatic speaks at each update
        feedback.getChildAt(7).findViewById(R.id.setting_switch).performClick();
        ShadowLooper.idleMainLooper();
        SpeakFeedback speech = ApplicationData.getSpeakFeedback();
        speech.cancelSpeaking();
        // a training round with nothing chosen to speak leaves the voice free for the ghost
        ApplicationData.getPreferences().setVUIStatus(true);
        // A new boolean[4] holds four false flags, so the training updates choose nothing to say.
        ApplicationData.getPreferences().setVUIInformation(new boolean[4]);
        speech.updateTrainingData(0, 0, 0, 0);
        speech.updateTrainingData(2000, 1, 110, 620000);
        // The first two arguments differ by 200, the figure in the expected sentence.
        speech.updateGhostTrainingData(800, 1000, 0, 0);
        assertEquals("You are 200 meters behind the ghost.", shadowOf(engine).getLastSpokenText());

        // in miles the choices go by half miles, and the row names the one chosen
        ApplicationData.getPreferences().setDistanceUnit(1);
        tapRow(8);
        ListView choices = findList(dialogView("dialog_vui_ghost_trigger_chooser"));
        // Item 2 is 1 mi and item 3 is 1.5 mi, so item 1, chosen next, is 0.5 mi.
        assertEquals("Every 1 mi", choices.getAdapter().getItem(2));
        assertEquals("Every 1.5 mi", choices.getAdapter().getItem(3));
        choose("dialog_vui_ghost_trigger_chooser", 1);
        // The rows are laid out again, so row 8 shows the description written after the choice.
        shadowOf(feedback).populateItems();
        assertEquals("Every 0.5 mi", ((TextView) feedback.getChildAt(8)
                .findViewById(R.id.setting_description)).getText().toString());
    }
}
