/*
 * Tests the screen that names a training's start and end place from a local places server: the
 * places it offers, the name and type stored with the training, and what is sent back to the
 * server. Setup opens a fresh database, starts the server, stores a five-point training and opens
 * its details; the two @After methods stop the server and close the database.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.view.HistoryScreens;
import com.velnenor.androidapp.walkmate.view.dialog.HistoryPickDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import places.PlacesServer;

/** Place names of a training, offered by the places service (its stand-in on this machine). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class EditGeoTagTest {

    // The tests count its getPlaces() list before and after a save to see how many places the app
    // sent.
    private PlacesServer mPlaces;
    private long mTrainingId;
    private MainActivity mActivity;

    @Before
    public void startAtTheTrainingDetails() throws Exception {
        FreshDatabase.open();
        // port and path of the setting places_service_base_url
        mPlaces = PlacesServer.start(8089, Paths.get("stubs/places/places.txt"));
        // The training started an hour ago and lasts 600000 ms, ten minutes.
        long start = System.currentTimeMillis() - 3600000;
        Training training = new Training();
        training.setTrainingLabel("Park walk");
        training.setTrainingDate(start);
        training.setTrainingDuration(600000);
        training.setTotalDistance(900);
        training.setTrainingProgramId(-1);
        training.setTrackedWorkout(true);
        // from beside the fountain towards the harbour
        for (int i = 0; i < 5; i++) {
            // Point i lies i*220 m along and i*150000 ms in, so the last, i = 4, sits at 52.5011 +
            // 0.0088 = 52.5099 and 13.4001 + 0.0196 = 13.4197.
            training.addTrainingGeoPoint(new GeoPoint(i * 220f, 1.5f, start + i * 150000L,
                    new double[] {52.5011 + i * 0.0022, 13.4001 + i * 0.0049}, 30));
        }
        mTrainingId = TrainingData.saveTraining(training);

        mActivity = HistoryScreens.startApp();
        HistoryScreens.openHistory(mActivity, HistoryPickDialogFragment.OPTION_TRAINING);
        ((ListView) mActivity.findViewById(R.id.listTrainingHistory)).getChildAt(1).performClick();
        // Row 0 of the history list is its header, so the click on row 1 above opens this
        // training.
        HistoryScreens.settle();
    }

    @After
    public void stopPlaces() {
        mPlaces.stop();
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void offersTheNearestPlacesAndStoresThePickedOne() throws Exception {
        // Settling twice lets work queued during the first settle finish before the places list is
        // read.
        mActivity.findViewById(R.id.from_card).performClick();
        HistoryScreens.settle();
        HistoryScreens.settle();

        ListView places = (ListView) mActivity.findViewById(R.id.places_list);
        assertEquals("the places within 100 m of the start", 2, places.getAdapter().getCount());
        assertEquals("Central Park Fountain",
                ((TextView) places.getChildAt(0).findViewById(R.id.geotag_name)).getText());
        assertEquals("Riverside Cafe",
                ((TextView) places.getChildAt(1).findViewById(R.id.geotag_name)).getText());

        // Picking the first place and saving must store both its name and its type park as the
        // start tag, and the details must show the name again.
        places.performItemClick(places.getChildAt(0), 0, 0);
        mActivity.getWindow().getDecorView().findViewById(R.id.save).performClick();
        HistoryScreens.settle();

        Training stored = TrainingData.getTrainingById(mTrainingId, true);
        assertEquals("Central Park Fountain", stored.getStartGeoTag());
        assertEquals("park", stored.getStartGeoTagType());
        assertTrue(HistoryScreens.content(mActivity) instanceof TrainingDetailsBaseFragment);
        assertEquals("Central Park Fountain",
                ((TextView) mActivity.findViewById(R.id.from_value)).getText());
    }

    @Test
    public void keepsATypedNameAndSendsItToThePlacesService() throws Exception {
        mActivity.findViewById(R.id.to_card).performClick();
        HistoryScreens.settle();
        HistoryScreens.settle();
        ListView places = (ListView) mActivity.findViewById(R.id.places_list);
        assertEquals("the place at the end", 1, places.getAdapter().getCount());
        assertEquals("Harbour Station",
                ((TextView) places.getChildAt(0).findViewById(R.id.geotag_name)).getText());

        ((EditText) mActivity.findViewById(R.id.current_geotag_value)).setText("Bridge Corner");
        // The count before saving lets the test check that exactly one place reaches the server.
        int sent = mPlaces.getPlaces().size();
        // a second tap while the first save still runs
        mActivity.getWindow().getDecorView().findViewById(R.id.save).performClick();
        // Despite two taps the server list must grow by one, and the added place carries the typed
        // name and the end point's latitude 52.5099.
        mActivity.getWindow().getDecorView().findViewById(R.id.save).performClick();
        HistoryScreens.settle();

        Training stored = TrainingData.getTrainingById(mTrainingId, true);
        assertEquals("Bridge Corner", stored.getEndGeoTag());
        assertEquals("other", stored.getEndGeoTagType());
        assertEquals("sent once", sent + 1, mPlaces.getPlaces().size());
        PlacesServer.Place added = mPlaces.getPlaces().get(sent);
        assertEquals("Bridge Corner", added.name);
        assertEquals("at the end point", 52.5099, added.lat, 1e-6);
    }

    @Test
    public void aTypedStartNameOfATrainingWithoutPointsIsKept() throws Exception {
        // With no geo points and dated half an hour ago, this training is newer than Park walk, so
        // it is row 1 below the header.
        Training noFix = new Training();
        noFix.setTrainingLabel("Indoor track");
        noFix.setTrainingDate(System.currentTimeMillis() - 1800000);
        noFix.setTrainingDuration(300000);
        noFix.setTrainingProgramId(-1);
        noFix.setTrackedWorkout(true);
        long id = TrainingData.saveTraining(noFix);
        mActivity = HistoryScreens.startApp();
        HistoryScreens.openHistory(mActivity, HistoryPickDialogFragment.OPTION_TRAINING);
        ((ListView) mActivity.findViewById(R.id.listTrainingHistory)).getChildAt(1).performClick();
        HistoryScreens.settle();

        mActivity.findViewById(R.id.from_card).performClick();
        HistoryScreens.settle();
        int sent = mPlaces.getPlaces().size();
        ((EditText) mActivity.findViewById(R.id.current_geotag_value)).setText("Gym Door");
        mActivity.getWindow().getDecorView().findViewById(R.id.save).performClick();
        HistoryScreens.settle();

        assertEquals("Gym Door", TrainingData.getTrainingById(id, true).getStartGeoTag());
        // Without a point no place is sent, yet the typed name is still stored.
        assertEquals("no place without a point", sent, mPlaces.getPlaces().size());
    }
}
