/*
 * Tests ghost trainings, where an outdoor walk races a stored run. It covers reaching the ghost
 * list from the drawer through the how-to pages and filtering it with a search intent. It races a
 * run to a win, refusing a name in use before saving, then starts a run that has a program of
 * another name and loses to a faster ghost. pastRun stores the run to race, openGhostList opens
 * MainActivity straight on the list, and fix builds the GPS fixes the outdoor service receives.
 * Started services are picked up with nextStartedService and run by hand. The looper's simulated
 * clock paces both the walker's fixes and the ghost's recorded times.
 */
package com.velnenor.androidapp.walkmate.view.training.ghost;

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
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.GhostRelationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.MapLocationHandler;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToAnimationFragment;
import com.velnenor.androidapp.walkmate.view.help.ghost.HowToInfoFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.adapter.DrawerListAdapter;
import com.velnenor.androidapp.walkmate.view.training.SaveTrainingDialog;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GhostTrainingTest {

    /**
     * The Robolectric application that services, intents and shadows are registered against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A past outdoor run: 100 m north in 60 s, a point each 10 s. */
    private static long pastRun(String name) {
        Training run = new Training();
        run.setTrainingLabel(name);
        run.setTrackedWorkout(true);
        run.setTrainingProgramId(-1);
        run.setTrainingDuration(60000);
        run.setTotalDistance(100);
        for (int i = 0; i <= 6; i++) {
            // Point i sits at i × 100/6 m (0 to 100 m) and i × 10 s (0 to 60 s), each 0.00015
            // degrees of latitude further north.
            run.addTrainingGeoPoint(new GeoPoint(i * 100f / 6, 1.67f, i * 10000L,
                    new double[] {41.15 + i * 0.00015, -8.61}, 0));
        }
        // The stored id, which the win test uses to look up the ghost relation.
        return TrainingData.saveTraining(run);
    }

    /** The ghost list opened as the app's notification does, once it shows at least that many runs. */
    private ActivityController<MainActivity> openGhostList(int runs) throws InterruptedException {
        ApplicationData.getPreferences().setShowSetupGuide(false);
        // Marking the how-to as shown lets the list open directly instead of the how-to pages.
        ApplicationData.getPreferences().setGhostHowToShown(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("pending_fragment", GhostTrainingList.class.getName())).setup();
        // Waits for at least the given count, not an exact one, since runs stored by earlier tests
        // are listed too.
        waitFor(() -> content(controller.get()) instanceof GhostTrainingList && ghostList(controller.get()).getCount() >= runs);
        return controller;
    }

    /**
     * Only latitude varies between fixes; the 10 m accuracy and 7 satellites match the fixes the
     * GPS check accepts in the free training test.
     */
    private static Location fix(double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-8.61);
        location.setAccuracy(10);
        location.setTime(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        location.setExtras(extras);
        return location;
    }

    private static ListView ghostList(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        // populateItems makes Robolectric create the list's child views, so getCount, getChildAt
        // and performClick see the rows.
        shadowOf(list).populateItems();
        return list;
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
    public void aPastRunIsRacedFromTheGhostEntryAndWon() throws Exception {
        MapLocationHandler.enableMockLocation(false);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The id of the run to race, kept for the ghost relation check at the end.
        long park = pastRun("Park loop");
        pastRun("River run");
        ApplicationData.getPreferences().setShowSetupGuide(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        // drawer -> Ghost: the how-to pages on first use, then the list
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView drawerList = activity.findViewById(R.id.drawer_list);
        android.view.View drawerPane = activity.findViewById(R.id.layout_drawer_list);
        // Opened without animation, so the drawer list is usable right after the idle.
        drawer.openDrawer(drawerPane, false);
        ShadowLooper.idleMainLooper();
        shadowOf(drawerList).populateItems();
        int ghost = DrawerListAdapter.LIST_ITEM.GHOST_TRAINING.ordinal();
        // The GHOST_TRAINING ordinal serves as the row, its position and its id in the click.
        drawerList.performItemClick(drawerList.getChildAt(ghost), ghost, ghost);
        drawer.closeDrawer(drawerPane, false);
        ShadowLooper.idleMainLooper();
        // On first use the ghost entry shows the animated how-to page, then the info page.
        waitFor(() -> content(activity) instanceof HowToAnimationFragment);
        activity.findViewById(R.id.button_next).performClick();
        waitFor(() -> content(activity) instanceof HowToInfoFragment);
        activity.findViewById(R.id.button_goto_shadow).performClick();
        // (the database outlives a test: runs stored before count too)
        int stored = TrainingData.select(false).size();
        waitFor(() -> content(activity) instanceof GhostTrainingList && ghostList(activity).getCount() == stored);
        // Passing the how-to pages records that they were shown.
        assertTrue(ApplicationData.getPreferences().isGhostHowToShown());

        // the search box's query reaches the list through MainActivity
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "park"));
        waitFor(() -> ghostList(activity).getCount() == 1);

        // racing it: 0.0001 degrees (11.1 m) each 3 s pass its 100 m in about 33 s instead of 60 s
        ghostList(activity).getChildAt(0).performClick();
        Intent started = nextStartedService(OutdoorTrainingService.class);
        ServiceController<OutdoorTrainingService> service = Robolectric.buildService(OutdoorTrainingService.class, started).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OutdoorTrainingService.class),
                service.get().onBind(started));
        service.startCommand(0, 1);
        // The ghost screen and the service's loaded ghost both appear asynchronously, so both are
        // awaited.
        waitFor(() -> content(activity) instanceof GhostTrainingFragment && service.get().hasGhostTraining());
        assertEquals(BaseTrainingService.TrainingType.GHOST, BaseTrainingService.getTrainingType());
        // the race's figures and its start button are shown at a usable size
        assertTrue(activity.findViewById(R.id.ghostDistanceTile).getHeight() > 0
                && activity.findViewById(R.id.training_start).getHeight() > 0);
        // Start triggers the GPS check; the first good fix below ends it and starts the race.
        activity.findViewById(R.id.training_start).performClick();
        Intent check = nextStartedService(CheckGPSService.class);
        Robolectric.buildService(CheckGPSService.class, check).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(locations).simulateLocation(fix(41.15));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(BaseTrainingService.isTrainingRunning());
        // Twelve fixes 3 s apart reach about 133 m in 36 s, past the ghost's 100 m before its 60
        // s, which ends the race as a win.
        for (int i = 1; i <= 12; i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            shadowOf(locations).simulateLocation(fix(41.15 + i * 0.0001));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The race result dialog is found under the "save_training_dialog" tag.
        DialogFragment result = (DialogFragment) activity.getFragmentManager().findFragmentByTag("save_training_dialog");
        assertNotNull(result);
        assertEquals(activity.getString(R.string.WM_DIALOG_SHADOW_MESSAGE_WIN),
                ((android.widget.TextView) result.getDialog().findViewById(R.id.result_message)).getText().toString());
        // distance, time, speed and difference, a figure on each line
        String info = ((android.widget.TextView) result.getDialog().findViewById(R.id.training_info)).getText().toString();
        // Four lines joined by three newlines, each holding at least one digit.
        assertTrue(info, info.matches("(.*\\d.*\n){3}.*\\d.*"));
        // Accepting the result opens the name dialog under the "set_training_name_dialog" tag.
        result.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
        SaveTrainingDialog taken = (SaveTrainingDialog) activity.getFragmentManager().findFragmentByTag("set_training_name_dialog");
        // a name already stored: the name is asked again, and the race waits for it
        ((EditText) taken.getDialog().findViewById(R.id.training_name)).setText("River run");
        taken.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        // A different dialog instance under the same tag means the name was refused and asked
        // again.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("set_training_name_dialog") != taken
                && activity.getFragmentManager().findFragmentByTag("set_training_name_dialog") != null);
        // While the name is asked again, the race screen stays and the training keeps running.
        assertTrue(content(activity) instanceof GhostTrainingFragment && BaseTrainingService.isTrainingRunning());
        SaveTrainingDialog save = (SaveTrainingDialog) activity.getFragmentManager().findFragmentByTag("set_training_name_dialog");
        ((EditText) save.getDialog().findViewById(R.id.training_name)).setText("Beat the park");
        save.getDialog().findViewById(R.id.basic_dialog_button_positive).performClick();
        waitFor(() -> !BaseTrainingService.isTrainingRunning());
        long raced = TrainingData.getTrainingIdByName("Beat the park");
        // The raced run is linked to the ghost run's id as its only entry.
        assertEquals(java.util.Collections.singletonList(raced), GhostRelationData.getTrainingsByGhostId(park));
        // The outdoor service is destroyed so its training state does not reach the next test.
        service.destroy();
    }

    @Test
    public void aRunFoundByItsNameStartsWithItsProgramOfAnotherName() throws Exception {
        Program program = new Program();
        program.setName("Intervals");
        program.setGenerated(false);
        Training run = TrainingData.getTrainingById(pastRun("Lake loop"), true);
        // The program inserted above is attached to the stored run and the change is saved back.
        run.setTrainingProgramId(ProgramData.insert(program));
        run.save();
        pastRun("River walk");
        ActivityController<MainActivity> controller = openGhostList(2);
        MainActivity activity = controller.get();
        // The query "lake" matches the run's name, not its program's name "Intervals".
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lake"));
        waitFor(() -> ghostList(activity).getCount() == 1);
        ghostList(activity).getChildAt(0).performClick();
        // Tapping the run starts the outdoor service, which is the only outcome this test checks.
        assertNotNull(nextStartedService(OutdoorTrainingService.class));
        // The activity is taken down so its receivers are gone before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aSlowerWalkFallsBehindTheGhostAndLoses() throws Exception {
        MapLocationHandler.enableMockLocation(false);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pastRun("Hill loop");
        ActivityController<MainActivity> controller = openGhostList(1);
        MainActivity activity = controller.get();
        // The newest run is the one just stored, "Hill loop".
        ghostList(activity).getChildAt(0).performClick(); // newest first
        Intent started = nextStartedService(OutdoorTrainingService.class);
        ServiceController<OutdoorTrainingService> service = Robolectric.buildService(OutdoorTrainingService.class, started).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OutdoorTrainingService.class),
                service.get().onBind(started));
        service.startCommand(0, 1);
        waitFor(() -> content(activity) instanceof GhostTrainingFragment && service.get().hasGhostTraining());
        activity.findViewById(R.id.training_start).performClick();
        // The GPS check is started and run in one step; the fix below ends it.
        Robolectric.buildService(CheckGPSService.class, nextStartedService(CheckGPSService.class)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(locations).simulateLocation(fix(41.15));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // 11.1 m each 6 s: half the ghost's pace; the ghost passed this distance earlier (behind)
        for (int i = 1; i <= 5; i++) {
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            shadowOf(locations).simulateLocation(fix(41.15 + i * 0.0001));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        float walked = service.get().getDistance();
        // A point at the walked distance is passed in, and the ghost point returned is compared by
        // its recorded time.
        GeoPoint ghostThere = service.get().getLastGhostPosition(new GeoPoint(walked, 0f, 0L, new double[0], 0.0));
        // The expected time is 20 000 ms when the walk covers at least a third of 100 m, 10 000 ms
        // otherwise.
        assertEquals(walked >= 100f / 3 ? 20000 : 10000, ghostThere.getTime());
        // The walker's chronometer is past the ghost's time for that point, which puts the walker
        // behind.
        assertTrue(service.get().getChronometerTime() > ghostThere.getTime());
        // No result dialog yet: neither the walker nor the ghost has finished.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("save_training_dialog"));

        // the ghost ends its 60 s first: the walk is paused and lost
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        DialogFragment result = (DialogFragment) activity.getFragmentManager().findFragmentByTag("save_training_dialog");
        assertNotNull(result);
        assertEquals(activity.getString(R.string.WM_DIALOG_SHADOW_MESSAGE_LOSE),
                ((android.widget.TextView) result.getDialog().findViewById(R.id.result_message)).getText().toString());
        assertTrue(service.get().isPaused());
        // The negative button on the result dialog ends the training, as the wait for the running
        // flag to drop shows.
        result.getDialog().findViewById(R.id.basic_dialog_button_negative).performClick();
        waitFor(() -> !BaseTrainingService.isTrainingRunning());
        service.destroy();
        controller.pause().stop().destroy(); // its receivers go: the broadcast manager outlives the test
    }
}
