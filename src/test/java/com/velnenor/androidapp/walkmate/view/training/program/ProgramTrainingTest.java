/*
 * Drives the program flow through Robolectric: the editor builds a program, an indoor run follows
 * it section by section, and the run is saved at the end. openNewProgramEditor reaches the editor,
 * addSection and dialog act on its dialogs, and steps feeds the shadow step counter. Each test
 * runs against a database that openDatabase opens fresh and closeDatabase closes. The main looper
 * is idled after clicks so posted work and fragment transactions finish before the next lookup.
 */
package com.velnenor.androidapp.walkmate.view.training.program;

import static com.velnenor.androidapp.walkmate.view.training.TrainingScreens.content;
import static com.velnenor.androidapp.walkmate.view.training.TrainingScreens.waitFor;
import static com.velnenor.androidapp.walkmate.view.training.TrainingScreens.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.training.ProgramsListFragment;
import com.velnenor.androidapp.walkmate.view.training.SaveTrainingDialog;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ProgramTrainingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the looper first so a dialog shown by the last click is committed to the fragment
     * manager; the tag is also the failure message when no fragment carries it.
     */
    private static DialogFragment dialog(MainActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** Adds a section in the editor's section dialog: slider steps of 100 m and of 5 min. */
    private static void addSection(MainActivity activity, int distanceSteps, int timeSteps) {
        // setProgress sets each slider by step count, so (1, 0) asks for 100 m with no time and
        // (0, 1) for 5 min with no distance.
        activity.findViewById(R.id.add_button).performClick();
        DialogFragment editor = dialog(activity, "interval_editor");
        ((SeekBar) editor.getDialog().findViewById(R.id.distance_value_seekbar)).setProgress(distanceSteps);
        ((SeekBar) editor.getDialog().findViewById(R.id.time_value_seekbar)).setProgress(timeSteps);
        // The looper is idled after the positive button so the section is in the editor before the
        // next add.
        editor.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Training -> programmed card -> list -> add: the editor of a new program. */
    private MainActivity openNewProgramEditor() throws InterruptedException {
        // The setup guide is turned off before the activity is built, and the pending_fragment
        // extra names SelectTrainingFragment.
        ApplicationData.getPreferences().setShowSetupGuide(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("pending_fragment", SelectTrainingFragment.class.getName())).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.card_img_prog).performClick();
        waitFor(() -> content(activity) instanceof ProgramsListFragment);
        activity.findViewById(R.id.add_button).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> content(activity) instanceof EditorFrament);
        return activity;
    }

    /**
     * Sends one step counter event whose value and timestamp are the cumulative total, so callers
     * pass ever larger totals, never increments.
     */
    private void steps(SensorManager sensors, Sensor counter, int total) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(counter).setTimestamp(total).setValues(new float[] {total}).build());
    }

    @Before
    public void openDatabase() {
        FreshDatabase.open();
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void aProgramMadeInTheEditorIsRunSectionBySection() throws Exception {
        // The step counter is added to the shadow sensor manager before the service is created.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        // after the first load, which stores a stride estimate when none is stored
        waitFor(() -> ApplicationData.getPreferences().isPreferencesLoaded());
        // At 0.5 m a stride, the 100 m first section takes 200 steps.
        ApplicationData.getPreferences().setUserAverageStrideLength(0.5f);
        MainActivity activity = openNewProgramEditor();

        // a 100 m section, then a 5 min one
        addSection(activity, 1, 0);
        addSection(activity, 0, 1);
        ((EditText) activity.findViewById(R.id.program_name_editor)).setText("Intervals");
        activity.getWindow().getDecorView().findViewById(R.id.save).performClick();
        // A set adapter marks the list reloaded after save; only then is the program read back and
        // checked for its name and two sections.
        waitFor(() -> content(activity) instanceof ProgramsListFragment && ((ProgramsListFragment) content(activity)).getListAdapter() != null);
        List<Program> stored = ProgramData.select(true);
        assertEquals(1, stored.size());
        Program program = stored.get(0);
        assertEquals("Intervals", program.getName());
        assertEquals(2, program.getSections().size());

        // long press: the options; the third makes it the watch's default
        ListView list = ((ProgramsListFragment) content(activity)).getListView();
        // populateItems lays the rows out so getChildAt(0) returns the new program's row.
        shadowOf(list).populateItems();
        list.getChildAt(0).performLongClick();
        DialogFragment options = dialog(activity, "dialog_options_menu");
        android.view.ViewGroup content = options.getDialog().findViewById(R.id.basic_dialog_content);
        ((ListView) content.getChildAt(content.getChildCount() - 1)).performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(program.getId(), ApplicationData.getPreferences().getDefaultProgramIDForWatch());

        // run indoors: 200 steps of 0.5 m end the first section, 5 minutes the second and the program
        list.getChildAt(0).performClick();
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.indoor_button).performClick();
        // Robolectric only records started services, so the intent the app sent is taken and the
        // service is built and started by hand.
        Intent started = nextStartedService(IndoorTrainingService.class);
        ServiceController<IndoorTrainingService> controller = Robolectric.buildService(IndoorTrainingService.class, started).create();
        // Registers this instance's binder for the component, so a bindService from the app
        // reaches the same service the controller drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndoorTrainingService.class),
                controller.get().onBind(started));
        controller.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        IndoorTrainingService service = controller.get();
        assertEquals(BaseTrainingService.TrainingType.PROGRAMMED, BaseTrainingService.getTrainingType());
        waitFor(() -> content(activity) instanceof TrainingFragment);
        // The start arrives as the START_BUTTON_CLICK local broadcast rather than a view click.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TrainingFragment.START_BUTTON_CLICK));
        ShadowLooper.idleMainLooper();
        // Totals 0, 20, …, 400 come one simulated second apart, past the 200 steps that make 100
        // m, so section index 1 is current and one section is stored.
        for (int s = 0; s <= 20; s++) {
            steps(sensors, counter, 20 * s);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(1, service.getCurrentSectionIndex());
        assertEquals(1, service.getTraining().getTrainingSections().size());
        // Totals 401 to 700 add one step a second for 300 s, the 300000 ms of the 5 min section,
        // after which two sections are stored.
        for (int s = 1; s <= 300; s++) {
            steps(sensors, counter, 400 + s);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(2, service.getTraining().getTrainingSections().size());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TrainingFragment.STOP_BUTTON_CLICK));
        ShadowLooper.idleMainLooper();
        SaveTrainingDialog save = (SaveTrainingDialog) dialog(activity, "set_name_dialog");
        ((EditText) save.getDialog().findViewById(R.id.training_name)).setText("Program walk");
        save.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        waitFor(() -> !BaseTrainingService.isTrainingRunning());
        // Looked up by name, the saved run keeps the program's id, a first section within 1 m of
        // 100 m and a second within one second of 300000 ms.
        Training saved = TrainingData.getTrainingById(TrainingData.getTrainingIdByName("Program walk"), true);
        assertEquals(program.getId(), saved.getProgramId());
        assertEquals(2, saved.getTrainingSections().size());
        assertEquals(100, saved.getTrainingSections().get(0).getDistance(), 1);
        assertEquals(300000, saved.getTrainingSections().get(1).getTime(), 1000);
        controller.destroy();
    }

    @Test
    public void backAfterTypingANewProgramsNameAsksToSaveIt() throws Exception {
        // A typed name leaves the program unsaved, so back must show save_changes and keep the
        // editor as content.
        MainActivity activity = openNewProgramEditor();

        // the name field keeps the focus
        ((EditText) activity.findViewById(R.id.program_name_editor)).setText("Hills");
        activity.onBackPressed();
        dialog(activity, "save_changes");
        assertTrue(content(activity) instanceof EditorFrament);
    }
}
