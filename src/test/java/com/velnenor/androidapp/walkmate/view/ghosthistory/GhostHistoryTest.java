/*
 * Stores three trainings through HistoryScreens, opens the ghost history and walks from the ghost
 * list to its runs, to one run and to the lap-by-lap comparison. RealTabHost and its tab spec are
 * registered as shadows for this class, since the history screens are built on a tab host. Each
 * test gets a fresh database.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.HistoryScreens;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.dialog.HistoryPickDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.traininghistory.RealTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class GhostHistoryTest {

    @Before
    public void freshDatabase() {
        FreshDatabase.open();
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void comparesARunAgainstItsGhostLapByLap() throws Exception {
        long now = System.currentTimeMillis();
        // The first value of each lap pair is its time in milliseconds, as the lap tiles below
        // compare. The last argument links a run to the id of its ghost, with 0 for none, so
        // Morning is only a ghost once Evening refers to it.
        long ghost = HistoryScreens.saveTraining("Morning", now - 7200000,
                new long[][] {{300000, 500}, {320000, 500}, {310000, 500}}, -1, 0);
        // run against the ghost, given up after two laps
        HistoryScreens.saveTraining("Evening", now - 3600000,
                new long[][] {{290000, 500}, {330000, 500}}, -1, ghost);
        // Solo refers to no ghost, so it must not appear in the ghost list either as ghost or as
        // run.
        HistoryScreens.saveTraining("Solo", now - 1800000, new long[][] {{100000, 200}}, -1, 0);

        MainActivity activity = HistoryScreens.startApp();
        HistoryScreens.openHistory(activity, HistoryPickDialogFragment.OPTION_GHOST);
        ListView ghosts = (ListView) activity.findViewById(R.id.listTrainingHistory);
        assertEquals("only the training that was run against", 1, ghosts.getAdapter().getCount());
        assertEquals("Morning", ((TextView) ghosts.getChildAt(0).findViewById(R.id.title)).getText());
        ghosts.getChildAt(0).performClick();
        HistoryScreens.settle();

        assertTrue(HistoryScreens.content(activity) instanceof GhostHistoryDetailsFragment);
        ListView runs = (ListView) activity.findViewById(R.id.list);
        // The details list holds the runs made against Morning, which is Evening alone.
        assertEquals(1, runs.getAdapter().getCount());
        View run = runs.getChildAt(0);
        assertEquals("Evening", ((TextView) run.findViewById(R.id.training_name)).getText());
        run.performClick();
        HistoryScreens.settle();

        assertTrue(HistoryScreens.content(activity) instanceof GhostHistoryBaseFragment);
        assertEquals("Evening", ((TextView) activity.findViewById(R.id.userTrainingTitle)).getText());
        activity.findViewById(R.id.btnCheckLaps).performClick();
        HistoryScreens.settle();

        assertTrue(HistoryScreens.content(activity) instanceof GhostTrainingListCompareLaps);
        ExpandableListView laps = (ExpandableListView) activity.findViewById(R.id.list);
        // Evening ran 2 laps against the ghost's 3, so the comparison stops at min(2, 3) = 2
        // groups.
        assertEquals("the laps both ran", 2, laps.getExpandableListAdapter().getGroupCount());
        laps.expandGroup(1);
        HistoryScreens.settle();
        // Group 1 is the second lap: the user's 330000 ms against the ghost's 320000 ms. The child
        // view is built straight from the adapter with no view to reuse.
        View lap = laps.getExpandableListAdapter().getChildView(1, 0, true, null, laps);
        assertEquals(DateTimeUtils.getWalkingTimeStamp(330000),
                ((BigDataTile) lap.findViewById(R.id.user_time_tile_lap)).getStringValue());
        assertEquals(DateTimeUtils.getWalkingTimeStamp(320000),
                ((BigDataTile) lap.findViewById(R.id.shadow_time_tile_lap)).getStringValue());
    }
}
