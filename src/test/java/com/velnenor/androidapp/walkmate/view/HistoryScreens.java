/*
 * Static helpers for Robolectric tests of the phone app that reach its history screens the way a
 * user does, plus a way to store finished trainings directly in the database. settle interleaves
 * main-looper idles with real sleeps so background work can finish and post its results back.
 * startApp hides the setup guide, starts MainActivity and settles; openHistory then needs that
 * activity, taps the drawer's History row and the chosen button of the history dialog; content
 * returns whatever fragment fills the content container.
 */
package com.velnenor.androidapp.walkmate.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.GhostRelationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.view.dialog.HistoryPickDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.adapter.DrawerListAdapter;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts the phone app and walks to its histories the way a user does; stores trainings. */
public final class HistoryScreens {

    /**
     * Only static members; no instances.
     */
    private HistoryScreens() {
    }

    /** Lets the main looper and the background tasks (AsyncTask, Volley) run for a while. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms give background threads about a second of real time; the last
        // idle runs whatever the final round posted.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts MainActivity past the setup guide. */
    public static MainActivity startApp() throws InterruptedException {
        ApplicationData.getPreferences().setShowSetupGuide(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Drawer, History, then the option of the history dialog (HistoryPickDialogFragment.OPTION_*).
     */
    public static void openHistory(MainActivity activity, int option) throws InterruptedException {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // The row position is the enum ordinal, so the drawer's rows must follow LIST_ITEM's
        // order, and getChildAt only finds the row if it is among the drawer's visible children.
        int history = DrawerListAdapter.LIST_ITEM.HISTORY.ordinal();
        drawer.performItemClick(drawer.getChildAt(history), history, history);
        settle();
        HistoryPickDialogFragment dialog = (HistoryPickDialogFragment) activity
                .getFragmentManager().findFragmentByTag("history_picker");
        assertNotNull("the history dialog", dialog);
        // Any option that is neither classic nor training picks the ghost button.
        int button = option == HistoryPickDialogFragment.OPTION_CLASSIC ? R.id.classic_btn
                : option == HistoryPickDialogFragment.OPTION_TRAINING ? R.id.training_btn
                : R.id.ghost_btn;
        android.view.View pick = dialog.getDialog().findViewById(button);
        // A hidden or zero-height button fails here, where performClick alone would still fire its
        // listener.
        assertTrue("the option can be seen and tapped", pick.isShown() && pick.getHeight() > 0);
        pick.performClick();
        settle();
    }

    public static Fragment content(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Stores a finished training as BaseTrainingService.saveTraining does: the training, its
     * sections ({time, distance} of each lap) and, for a ghost run, its relation to the ghost.
     */
    public static long saveTraining(String label, long date, long[][] laps, long programId,
            long ghostId) {
        Training training = new Training();
        training.setTrainingLabel(label);
        training.setTrainingDate(date);
        training.setTrainingProgramId(programId);
        training.setTrackedWorkout(false);
        ArrayList<Training.Section> sections = new ArrayList<Training.Section>();
        long duration = 0;
        float distance = 0;
        for (int i = 0; i < laps.length; i++) {
            sections.add(new Training.Section(laps[i][0], laps[i][1], -1, -1, i + 1));
            duration += laps[i][0];
            distance += laps[i][1];
        }
        training.setTrainingDuration(duration);
        training.setTotalDistance(distance);
        // The id returned by the training insert is the key for its sections and its ghost
        // relation, so the training must be saved first.
        long id = TrainingData.saveTraining(training);
        TrainingData.saveSections(sections, id);
        // Zero or a negative ghostId stores no ghost relation.
        if (ghostId > 0) {
            GhostRelationData.insert(id, ghostId);
        }
        return id;
    }
}
