/*
 * Checks the training history screens against trainings written straight into a fresh database:
 * the details with tabs and speed chart, deletion from the details menu and from a list row, the
 * month list under other locales, and the free or programmed filter. Trainings come from
 * saveOutdoorTraining or HistoryScreens, which also opens the app and the history. find reaches
 * dialog views that have no id to look up, and RealTabHost lets the details build real tabs.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.view.HistoryScreens;
import com.velnenor.androidapp.walkmate.view.components.GenericChart;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.HistoryPickDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class TrainingHistoryTest {

    // The chart test expects each speed, passed through CalculateData.getSpeed, as one chart
    // value, in this order.
    private static final float[] SPEEDS = {1.2f, 1.6f, 1.4f};

    @Before
    public void freshDatabase() {
        FreshDatabase.open();
    }

    /** An outdoor training as the training service stores it: geo points with their speeds. */
    private static long saveOutdoorTraining(String label, long date) {
        Training training = new Training();
        training.setTrainingLabel(label);
        training.setTrainingDate(date);
        training.setTrainingDuration(600000);
        training.setTotalDistance(840);
        training.setTrainingProgramId(-1);
        training.setTrackedWorkout(true);
        // Points sit 200000 ms apart at 0, 280 and 560 m, latitude rising by 0.002, each with its
        // speed from SPEEDS.
        for (int i = 0; i < SPEEDS.length; i++) {
            training.addTrainingGeoPoint(new GeoPoint(i * 280f, SPEEDS[i], date + i * 200000L,
                    new double[] {52.5011 + i * 0.002, 13.4001}, 30));
        }
        return TrainingData.saveTraining(training);
    }

    // Depth-first search in child order: returns view when it is of the type, else the first match
    // among its descendants, or null when none is.
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void showsATrainingsDetailsAndChartAndDeletesIt() throws Exception {
        long id = saveOutdoorTraining("Morning walk", System.currentTimeMillis() - 3600000);
        MainActivity activity = HistoryScreens.startApp();
        HistoryScreens.openHistory(activity, HistoryPickDialogFragment.OPTION_TRAINING);

        ListView list = (ListView) activity.findViewById(R.id.listTrainingHistory);
        // The count includes the header, so one training gives 2 and its row is child 1.
        assertEquals("header and one training", 2, list.getCount());
        View row = list.getChildAt(1);
        assertEquals("Morning walk", ((TextView) row.findViewById(R.id.title)).getText());
        row.performClick();
        HistoryScreens.settle();

        assertTrue(HistoryScreens.content(activity) instanceof TrainingDetailsBaseFragment);
        FragmentTabHost tabs = (FragmentTabHost) activity.findViewById(R.id.tabhosttraining);
        // Three tabs appear only because RealTabHost lets TabHost run its own code.
        assertEquals("details, chart and map", 3, tabs.getTabWidget().getTabCount());
        assertEquals("Morning walk",
                ((TextView) activity.findViewById(R.id.trainingTitle)).getText());

        tabs.setCurrentTab(1);
        HistoryScreens.settle();
        GenericChart chart = (GenericChart) activity.findViewById(R.id.training_chart);
        activity.findViewById(R.id.speed_chart_option).performClick();
        // Tab 1 holds the chart; the speed option fills its private mValues, read here through
        // reflection.
        List<Number> values = ReflectionHelpers.getField(chart, "mValues");
        // shown is sized by the chart's own count, so the check fails unless it holds exactly
        // three values, each within 0.001.
        double[] shown = new double[values.size()];
        double[] expected = new double[SPEEDS.length];
        for (int i = 0; i < SPEEDS.length; i++) {
            shown[i] = values.get(i).doubleValue();
            expected[i] = CalculateData.getSpeed(SPEEDS[i]);
        }
        assertArrayEquals("the speed of each point", expected, shown, 0.001);

        // delete from the details' menu, and confirm
        shadowOf(activity).clickMenuItem(Constants.MENU_ITEM_DELETE_TRAINING);
        HistoryScreens.settle();
        BasicDialogFragment confirm = (BasicDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("confirm_delete_dialog_training");
        confirm.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        HistoryScreens.settle();
        assertNull(TrainingData.getTrainingById(id, false));
        assertTrue(HistoryScreens.content(activity) instanceof BaseTrainingHistory);
        assertTrue("no training left",
                ((ListView) activity.findViewById(R.id.listTrainingHistory)).getAdapter().isEmpty());
    }

    @Test
    @Config(qualifiers = "ar")
    public void aLocaleWithItsOwnDigitsShowsTheMonthsTrainings() throws Exception {
        monthPageHoldsTheTraining();
    }

    @Test
    @Config(qualifiers = "ca")
    public void aMonthNameWithASpaceShowsTheMonthsTrainings() throws Exception {
        monthPageHoldsTheTraining();
    }

    // Shared by both locale tests: under the qualifier's locale the month page must still list its
    // one training below the header.
    private static void monthPageHoldsTheTraining() throws Exception {
        HistoryScreens.saveTraining("Walk", System.currentTimeMillis() - 3600000, new long[][] {{600000, 700}}, -1, 0);
        MainActivity activity = HistoryScreens.startApp();
        HistoryScreens.openHistory(activity, HistoryPickDialogFragment.OPTION_TRAINING);
        assertEquals("header and the training", 2,
                ((ListView) activity.findViewById(R.id.listTrainingHistory)).getCount());
    }

    @Test
    public void filtersFreeAndProgrammedTrainings() throws Exception {
        long now = System.currentTimeMillis();
        Program program = new Program();
        program.setName("Intervals");
        program.setGenerated(false);
        long programId = ProgramData.insert(program);
        HistoryScreens.saveTraining("Free walk", now - 7200000, new long[][] {{600000, 700}}, -1, 0);
        HistoryScreens.saveTraining("Program run", now - 3600000, new long[][] {{500000, 800}},
                programId, 0);
        MainActivity activity = HistoryScreens.startApp();
        HistoryScreens.openHistory(activity, HistoryPickDialogFragment.OPTION_TRAINING);
        ListView list = (ListView) activity.findViewById(R.id.listTrainingHistory);
        // Programmed trainings are listed under the program name, so after filtering the row reads
        // Intervals, not Program run.
        assertEquals("header, the program and the free training", 3, list.getCount());

        // untick "free" in the filter dialog
        activity.findViewById(R.id.btnFilter).performClick();
        HistoryScreens.settle();
        Dialog filter = ((BasicDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("filter_dialog_tag")).getDialog();
        ListView options = (ListView) find(filter.getWindow().getDecorView(), ListView.class);
        // Option 0 of the filter dialog is free; clicking it unticks it before the positive button
        // applies the filter.
        options.performItemClick(options.getChildAt(0), 0, 0);
        filter.findViewById(R.id.basic_dialog_button_positive).performClick();
        HistoryScreens.settle();

        list = (ListView) activity.findViewById(R.id.listTrainingHistory);
        assertEquals("header and the program", 2, list.getCount());
        assertEquals("Intervals", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText());
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.listSavedTrainingParameterTitle).getVisibility());
    }

    @Test
    public void deletingOneProgramsTrainingsKeepsAnotherPrograms() throws Exception {
        long now = System.currentTimeMillis();
        long[] runs = new long[2];
        String[] names = {"Intervals", "Hills"};
        for (int i = 0; i < names.length; i++) {
            Program program = new Program();
            program.setName(names[i]);
            program.setGenerated(false);
            // Intervals run is dated two hours ago and Hills run one hour ago, each with its own
            // program, so Hills is newer and row 1.
            runs[i] = HistoryScreens.saveTraining(names[i] + " run", now - 7200000 + i * 3600000,
                    new long[][] {{500000, 800}}, ProgramData.insert(program), 0);
        }
        MainActivity activity = HistoryScreens.startApp();
        HistoryScreens.openHistory(activity, HistoryPickDialogFragment.OPTION_TRAINING);

        // the newest program comes first; delete it from its row's button, and confirm
        View hills = ((ListView) activity.findViewById(R.id.listTrainingHistory)).getChildAt(1);
        assertEquals("Hills", ((TextView) hills.findViewById(R.id.title)).getText());
        // The row's options button leads straight to the delete confirm; only the Hills run may be
        // removed.
        hills.findViewById(R.id.training_options_menu).performClick();
        HistoryScreens.settle();
        ((BasicDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("confirm_delete_dialog_training")).getDialog()
                .findViewById(R.id.basic_dialog_button_positive).performClick();
        HistoryScreens.settle();
        assertNull(TrainingData.getTrainingById(runs[1], false));
        assertNotNull("the other program's run stays", TrainingData.getTrainingById(runs[0], false));
    }
}
