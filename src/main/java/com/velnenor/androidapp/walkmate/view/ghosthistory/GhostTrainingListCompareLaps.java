/*
 * Shows the laps of a user training side by side with those of a ghost training. onCreate takes
 * both trainings from the arguments and stores their ids as last used; without arguments, it
 * reloads both trainings by those stored ids. Once the activity is created, initialize sets the
 * titles and starts a background task that pairs sections by index into GhostLap objects. The task
 * hands its result to a new GhostListAdapterCompareLaps on the main thread, and onDestroy cancels
 * the task.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show laps compared in a training - ghost
 */
public class GhostTrainingListCompareLaps extends Fragment implements OnBackPressedListener {

    /** Training to be shown compared to the selected ghost one */
    private Training mTraining, mShadowTraining;
    /** The list */
    private ExpandableListView mList;
    /** The adapter for the list view */
    private GhostListAdapterCompareLaps mListAdapter;
    /** Async task for laps loading */
    private AsyncTask<Void, Void, List<GhostLap>> mLapsLoaderTask;
    /** The title of training to compare */
    private TextView mShadowTrainingTitle, mUserTrainingTitle;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferencesHelper prefs = ApplicationData.getPreferences();
        final Bundle args = getArguments();
        if (null != args) {
            // Saving the ids here lets a later instance created without arguments reload the same
            // pair through the else branch.
            mShadowTraining = args.getParcelable("training_ghost");
            mTraining = args.getParcelable("training");
            if (null != mTraining) {
                prefs.setLastUsedTrainingId(mTraining.getTrainingId());
            }
            if (null != mShadowTraining) {
                prefs.setLastUsedGhostId(mShadowTraining.getTrainingId());
            }
        } else {
            // no arguments: restore the last used trainings
            mTraining = TrainingData.getTrainingById(ApplicationData.getPreferences().getLastUsedTrainingId(), true);
            mShadowTraining = TrainingData.getTrainingById(ApplicationData.getPreferences().getLastUsedGhostId(), true);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.layout_ghost_training_list_compare_laps, null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setDrawerLockModeChangeIcon();
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_LAPS);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
        // initialize runs here, after onCreateView, because it looks up this fragment's views
        // through the activity.
        initialize();
    }

    /**
     * Initialize all the views in this fragment.
     */
    private void initialize() {
        // isAdded guards the getActivity calls below, which need the fragment to be attached.
        if (isAdded()) {
            final View emptyView = getActivity().findViewById(android.R.id.empty);

            mShadowTrainingTitle = (TextView) getActivity().findViewById(R.id.shadowTrainingTitle);
            mUserTrainingTitle = (TextView) getActivity().findViewById(R.id.userTrainingTitle);

            if (null != mShadowTraining) {
                mShadowTrainingTitle.setText(mShadowTraining.getTrainingLabel());
            }
            if (null != mTraining) {
                mUserTrainingTitle.setText(mTraining.getTrainingLabel());
            }

            mList = (ExpandableListView) getActivity().findViewById(R.id.list);
            // When the adapter has no laps, the empty view replaces the rows. The default group
            // arrow is removed because group rows draw their own expand icon.
            mList.setEmptyView(emptyView);
            mList.setGroupIndicator(null);

            mLapsLoaderTask = new AsyncTask<Void, Void, List<GhostLap>>() {
                @Override
                protected List<GhostLap> doInBackground(Void... params) {
                    List<GhostLap> ghostLaps = new ArrayList<>();
                    // If either training is missing, the task returns an empty list and only the
                    // empty view is shown.
                    if (null != mTraining && null != mShadowTraining) {
                        final ArrayList<Training.Section> trainingSections = mTraining.getTrainingSections();
                        final ArrayList<Training.Section> ghostSections = mShadowTraining.getTrainingSections();

                        // Sections are paired by index up to the shorter list. A user training
                        // with 5 sections against a ghost with 3 yields 3 laps, and the two extra
                        // user sections are not shown.
                        final int sectionsLength = Math.min(trainingSections.size(), ghostSections.size());
                        for (int i = 0; i < sectionsLength; ++i) {
                            final GhostLap gLap = new GhostLap();
                            // The lap number comes from the user's section, not from the ghost's.
                            gLap.setmLap(trainingSections.get(i).getSectionNumber());
                            final GhostLapUser gLapUser = new GhostLapUser();
                            gLapUser.setmTime(trainingSections.get(i).getTime());
                            gLapUser.setDistance(trainingSections.get(i).getDistance());
                            gLap.setmLapUser(gLapUser);
                            final GhostLapShadow gLapShadow = new GhostLapShadow();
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
                    // onPostExecute runs on the main thread, so the adapter is created and
                    // attached there.
                    mListAdapter = new GhostListAdapterCompareLaps(mList, result);
                    mList.setAdapter(mListAdapter);
                }
            };
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
            // AsyncTasks on the default serial executor.
            mLapsLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).toolbarIconToArrow();
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no adapter is
        // attached after the fragment is destroyed.
        mLapsLoaderTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        UIUtils.removeFragmentChild(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).setIconDrawerNormal();
    }

    @Override
    public Fragment onBackPressed() {
        // A fresh history fragment is returned as the target for back navigation, rather than an
        // earlier instance being restored.
        return new GhostHistoryBaseFragment();
    }

}
