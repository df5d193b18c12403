/*
 * Builds a lap-by-lap comparison of a user training against a ghost training and shows it in an
 * expandable list. onCreate takes both trainings from the "training" and "training_ghost" extras
 * and stores their ids in preferences as last used. With no extras, it reloads both trainings by
 * those stored ids. initialize then pairs the sections on a background thread and passes the
 * result to GhostListAdapterCompareLaps. onDestroy cancels that task, and onDetachedFromWindow
 * clears the references.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * Creates a list of laps from the ghost training and the user's training. This class is responsible
 * to handle user interaction when the user clicks to see all the laps from both trainings
 */
public class GhostTrainingListCompareLapsActivity extends AppCompatActivity {
    private TextView mShadowTrainingTitle, mUserTrainingTitle;
    private GhostListAdapterCompareLaps mListAdapter;
    private AsyncTask<Void, Void, List<GhostLap>> mLapsLoaderTask;
    private ExpandableListView mList;
    /**
     * mShadowTraining holds the ghost training, which is read from "training_ghost".
     */
    private Training mShadowTraining;
    private Toolbar mToolbarContainer;
    private Training mTraining;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ghost_training_list_compare_laps);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);
        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
        }
        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_LAPS);

        SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        Bundle args = getIntent().getExtras();
        if (args != null) {
            mShadowTraining = args.getParcelable("training_ghost");
            mTraining = args.getParcelable("training");
            // The ids are saved so that a later start of this activity without extras can reload
            // the same pair.
            if (mTraining != null) {
                prefs.setLastUsedTrainingId(mTraining.getTrainingId());
            }
            if (mShadowTraining != null) {
                prefs.setLastUsedGhostId(mShadowTraining.getTrainingId());
            }
        } else {
            // This fallback loads both trainings from the ids saved by a previous start; either
            // may end up null.
            mTraining = TrainingData.getTrainingById(ApplicationData.getPreferences().getLastUsedTrainingId(), true);
            mShadowTraining = TrainingData.getTrainingById(ApplicationData.getPreferences().getLastUsedGhostId(), true);
        }
        initialize();
    }

    private void initialize() {

        if (!isFinishing()) {
            View emptyView = findViewById(android.R.id.empty);
            mShadowTrainingTitle = (TextView) findViewById(R.id.shadowTrainingTitle);
            mUserTrainingTitle = (TextView) findViewById(R.id.userTrainingTitle);
            if (mShadowTraining != null) {
                mShadowTrainingTitle.setText(mShadowTraining.getTrainingLabel());
            }
            if (mTraining != null) {
                mUserTrainingTitle.setText(mTraining.getTrainingLabel());
            }
            mList = (ExpandableListView) findViewById(R.id.list);
            // The empty view shows when the adapter has no groups. That happens when either
            // training is null or one of them has no sections.
            mList.setEmptyView(emptyView);
            // Clearing the group indicator removes the list's default expand arrow from each group
            // row.
            mList.setGroupIndicator(null);
            mLapsLoaderTask = new AsyncTask<Void, Void, List<GhostLap>>() {
                @Override
                protected List<GhostLap> doInBackground(Void... params) {
                    List<GhostLap> ghostLaps = new ArrayList<>();
                    // The fields are copied into locals at the start, so the loop keeps its own
                    // references even if onDetachedFromWindow clears the fields during the run.
                    Training training = mTraining;
                    Training shadowTraining = mShadowTraining;
                    if (training != null && shadowTraining != null) {
                        ArrayList<Training.Section> trainingSections = training.getTrainingSections();
                        ArrayList<Training.Section> ghostSections = shadowTraining.getTrainingSections();
                        // only compare the laps both trainings have
                        int sectionsLength = Math.min(trainingSections.size(), ghostSections.size());
                        for (int i = 0; i < sectionsLength; i++) {
                            GhostLap gLap = new GhostLap();
                            gLap.setmLap(trainingSections.get(i).getSectionNumber());

                            GhostLapUser gLapUser = new GhostLapUser();
                            gLapUser.setmTime(trainingSections.get(i).getTime());
                            gLapUser.setDistance(trainingSections.get(i).getDistance());
                            gLap.setmLapUser(gLapUser);

                            GhostLapShadow gLapShadow = new GhostLapShadow();
                            gLapShadow.setmTime(ghostSections.get(i).getTime());
                            gLapShadow.setDistance(ghostSections.get(i).getDistance());
                            gLap.setmLapShadow(gLapShadow);

                            ghostLaps.add(gLap);
                        }
                    }
                    return ghostLaps;
                }

                @Override
                protected void onPostExecute(List<GhostLap> result) {
                    // The adapter receives the list view itself as well as the laps.
                    mListAdapter = new GhostListAdapterCompareLaps(mList, result);
                    mList.setAdapter(mListAdapter);
                }
            };
            mLapsLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled before the activity is torn down, so a pending result is not
        // delivered afterwards.
        if (mLapsLoaderTask != null) {
            mLapsLoaderTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // These references are cleared when the window detaches; the task reference is dropped as
        // well, after onDestroy has had the chance to cancel it.
        mListAdapter = null;
        mList = null;
        mShadowTrainingTitle = null;
        mUserTrainingTitle = null;
        mShadowTraining = null;
        mTraining = null;
        mLapsLoaderTask = null;
    }
}
