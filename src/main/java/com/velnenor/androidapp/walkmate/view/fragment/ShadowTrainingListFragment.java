/*
 * Shows the last ten stored trainings in a wearable list and, when one is tapped, replays it as a
 * ghost. The tapped training is matched to a loaded program, or first stored as a new program by a
 * background task. A training service is then started with that program and the training id, and
 * either the location setup screens or the shadow training screen follows. Loading only begins
 * once the watch layout has inflated, and it fills mPrograms, which the matching step searches.
 * The outdoor path needs GPS, a tracked workout and no earlier switch to indoor.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.ShadowWearableListViewAdapter;
import com.velnenor.androidapp.walkmate.location.LocationHelper;
import com.velnenor.androidapp.walkmate.location.LocationPermissionHandler;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.ShadowTrainingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display list of trainings a user can choose to use as a ghost.
 */
public class ShadowTrainingListFragment extends Fragment implements WearableListView.ClickListener,
        WearableListView.OnScrollListener, View.OnClickListener {

    private RelativeLayout mProgressBarLayout;

    private RelativeLayout mListEmptyLayout;

    private TextView mTextListHeader;

    private WearableListView mListView;

    /**
     * Replaced by the load task's result and handed to the adapter, so a list position from a tap
     * indexes straight into it.
     */
    private List<Training> mTrainings = new ArrayList<>();

    /**
     * Written on the load task's background thread; shouldTransformTraining matches the tapped
     * training's program id against these entries.
     */
    private List<Program> mPrograms = new ArrayList<>();
    private LoadTrainingsTask mLoadTrainingsTask;
    /**
     * Set by a tap, by an indoor switch, or by the conversion task; read when building the
     * service, screen and fragment arguments.
     */
    private Training mSelectedTraining;
    private static final int REQUEST_CODE_ASK_PERMISSION = 100;
    /**
     * True between onStop and onStart; while it is set, isActivityAvailable blocks finishing the
     * activity and committing fragment transactions.
     */
    private boolean mIsActivityStopped;
    /**
     * Once true, the outdoor branch is skipped on the next selection; openTrainingScreen clears it
     * again.
     */
    private boolean mUserHasSwitched = false;

    private LocationPermissionHandler mLocationPermissionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built with the application context, so the handler keeps no reference to the hosting
        // activity.
        mLocationPermissionHandler = new LocationPermissionHandler(ApplicationData.getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The stub inflates its real layout later, so every view field stays null until
        // onLayoutInflated runs; this is why the tasks and scroll callback null-check them.
        WatchViewStub stub = (WatchViewStub) View.inflate(ApplicationData.getAppContext(), R.layout.main_list_stub, null);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTextListHeader = (TextView) stub.findViewById(R.id.wearable_list_header);
                mListView = (WearableListView) stub.findViewById(R.id.wearable_list);
                mListView.setClickListener(ShadowTrainingListFragment.this);
                mListView.addOnScrollListener(ShadowTrainingListFragment.this);

                // Initialize the progress bar
                mProgressBarLayout = (RelativeLayout) stub.findViewById(R.id.progress_overlay_layout);
                mListEmptyLayout = (RelativeLayout) stub.findViewById(R.id.no_training_selected_common_layout);
                CircularButton button = (CircularButton) mListEmptyLayout.findViewById(R.id.got_it_button);
                button.setOnClickListener(ShadowTrainingListFragment.this);
                ((TextView) mListEmptyLayout.findViewById(R.id.no_training_type)).setText(R.string.WM_NO_TRAINING_SCREEN_SHADOW_NAME);
                ((TextView) mListEmptyLayout.findViewById(R.id.no_training_message)).setText(R.string.WM_NO_TRAINING_SCREEN_SHADOW_NOT_SET);
                // Loading starts only here, after the list, header and overlays have been found,
                // so the task's result has views to fill.
                loadTrainings();

            }
        });

        return stub;
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsActivityStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsActivityStopped = true;
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        mSelectedTraining = mTrainings.get(viewHolder.getLayoutPosition());
        shouldTransformTraining();
    }

    @Override
    public void onTopEmptyRegionClick() {
        // Do nothing
    }

    @Override
    public void onClick(View view) {
        // Finishing is skipped when the activity is gone, finishing or stopped.
        if (isActivityAvailable()) {
            switch (view.getId()) {
                case R.id.got_it_button:
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onScroll(int scroll) {
        // Do nothing
    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // Scroll the header with the list
        if (mTextListHeader != null) {
            // A list scrolled 40 pixels sets the header's y to -40, so it slides up with the list;
            // zero or negative scroll pins it at 0.
            if (scroll > 0) {
                mTextListHeader.setY(-scroll);
            } else {
                mTextListHeader.setY(0);
            }
        }
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        // Do nothing
    }

    @Override
    public void onCentralPositionChanged(int scrollState) {
        // Do nothing
    }

    public static Fragment getNewInstance() {
        return new ShadowTrainingListFragment();
    }


    /**
     * Used when the tapped training has no program: it stores the training as a program, links the
     * two, then takes the same service and screen path as a direct match.
     */
    private class TransformTrainingToProgramTask extends AsyncTask<Long, Void, Boolean> {

        private Training mTraining;
        private Program mTransformedProgram;

        @Override
        protected void onPreExecute() {
            if (mProgressBarLayout != null && mListView != null) {
                // A dark overlay here, unlike the transparent one used while loading, and list
                // clicks are blocked until the task finishes.
                mProgressBarLayout.setBackgroundColor(ApplicationData.getAppContext().getResources().getColor(R.color.default_loading_black_overlay));
                mProgressBarLayout.setVisibility(View.VISIBLE);
                mListView.setClickable(false);
            }
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            // params[0] is the training id passed by shouldTransformTraining.
            mTraining = TrainingData.getTrainingById(params[0], true);

            if (mTraining == null) {
                return false;
            }

            // Saving the new program id on the training means a later tap finds the link and skips
            // this conversion.
            mTransformedProgram = ProgramData.insertTrainingAsProgram(mTraining);
            mTraining.setTrainingProgramId(mTransformedProgram.getId());
            mTraining.save();
            // The selection now points at the reloaded copy, which already carries the new program
            // id.
            mSelectedTraining = mTraining;
            return true;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            if (mProgressBarLayout != null && mListView != null) {
                mListView.setClickable(true);
                mProgressBarLayout.setVisibility(View.GONE);
            }
            // A training that is no longer stored starts nothing.
            if (!success) {
                return;
            }
            // Same outdoor-versus-indoor decision as in shouldTransformTraining, using the newly
            // created program id.
            if (ApplicationData.hasGPS() && !mUserHasSwitched && mSelectedTraining.isTrackedWorkout()) {
                startTrainingService(true, mTransformedProgram.getId(), mSelectedTraining.getId());
                checkConfigurationAndProceed();
            } else {
                startTrainingService(false, mTransformedProgram.getId(), mSelectedTraining.getId());
                openTrainingScreen();
            }
        }
    }

    private class LoadTrainingsTask extends AsyncTask<String, Void, List<Training>> {

        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressBarLayout != null && mListView != null) {
                // Colour 0 is fully transparent, so only the progress indicator shows over the
                // list.
                mProgressBarLayout.setBackgroundColor(0);
                mProgressBarLayout.setVisibility(View.VISIBLE);
                mListView.setClickable(false);
            }
        }

        protected List<Training> doInBackground(String... strings) {
            mPrograms = ProgramData.select(false);
            // The list comes back on the main thread through onPostExecute.
            return TrainingData.selectLastTen();
        }

        protected void onPostExecute(List<Training> trainings) {
            mTrainings = trainings;
            if (mProgressBarLayout != null) {
                mProgressBarLayout.setVisibility(View.GONE);
            }
            // An empty result, or views not yet found, shows the empty-list screen instead, whose
            // button finishes the activity.
            if (mTrainings.size() > 0 && mListView != null && mTextListHeader != null) {
                mTextListHeader.setVisibility(View.VISIBLE);
                mTextListHeader.setText(R.string.WM_SHADOW_LIST_HEADER_TEXT);
                mListView.setAdapter(new ShadowWearableListViewAdapter(mTrainings));
                mListView.setClickable(true);
            } else {
                mListEmptyLayout.setVisibility(View.VISIBLE);
            }
        }

    }


    private boolean isActivityAvailable() {
        Activity activity = getActivity();
        // All three must hold: an attached activity, not finishing, and not stopped.
        return (activity != null && !(activity.isFinishing()) && !(mIsActivityStopped));
    }

    public void switchSelectedTrainingFromOutdoorToIndoor(long trainingId) {
        // Ids of zero or below are ignored; the flag is set before the selection is processed so
        // the indoor branch is taken.
        if (trainingId > 0) {
            mUserHasSwitched = true;
            mSelectedTraining = TrainingData.select(trainingId);
            shouldTransformTraining();
        }
    }

    private void startTrainingService(boolean isOutdoor, long programId, long ghostId) {
        // Either way the service is started, whatever bundle is built.
        Intent trainingServiceIntent = new Intent(ApplicationData.getAppContext(), isOutdoor ? OutdoorTrainingService.class : IndoorTrainingService.class);
        Bundle trainingServiceBundle = new Bundle();
        // Ghost extras are added only when both ids are positive; with programId 5 and ghostId 0
        // the service starts with an empty bundle.
        if (programId > 0 && ghostId > 0) {
            trainingServiceBundle.putSerializable("training_type_define", BaseTrainingService.TrainingType.GHOST);
            trainingServiceBundle.putSerializable("training_program", ProgramData.select(programId));
            trainingServiceBundle.putLong("ghost_training", ghostId);
            // The program id is also remembered as the last used program.
            SharedPreferencesHelper.savePreferences("last_used_program", programId);
        }

        trainingServiceIntent.putExtras(trainingServiceBundle);
        ApplicationData.getAppContext().startService(trainingServiceIntent);
    }


    private void openTrainingScreen() {
        // Cleared so a later selection can take the outdoor path again.
        mUserHasSwitched = false;
        Intent trainingIntent = new Intent(ApplicationData.getAppContext(), ShadowTrainingActivity.class);
        // The training id, not the program id, is sent under this key.
        trainingIntent.putExtra("training_program", mSelectedTraining.getId());
        trainingIntent.putExtra("is.outdoor.training", mSelectedTraining.isTrackedWorkout());
        // A list that was left while its task ran is no longer attached and opens nothing.
        Activity activity = getActivity();
        if (activity != null) {
            startActivity(trainingIntent);
            activity.finish();
        }
    }


    private void loadTrainings() {
        // Any earlier load is cancelled first, so only the newest task delivers a result.
        if (mLoadTrainingsTask != null) {
            mLoadTrainingsTask.cancel(true);
            mLoadTrainingsTask = null;
        }

        mLoadTrainingsTask = new LoadTrainingsTask();
        mLoadTrainingsTask.execute();
    }


    private void shouldTransformTraining() {
        if (mSelectedTraining != null) {
            // A program id of -1 means no linked program. A linked training whose id matches no
            // loaded program does nothing. If mPrograms is null, the else branch converts the
            // training even when it is linked.
            if (mSelectedTraining.getProgramId() != -1 && mPrograms != null) {
                for (Program program : mPrograms) {
                    if (program.getId() == mSelectedTraining.getProgramId()) {
                        if (ApplicationData.hasGPS() && !mUserHasSwitched && mSelectedTraining.isTrackedWorkout()) {
                            startTrainingService(true, program.getId(), mSelectedTraining.getId());
                            checkConfigurationAndProceed();
                        } else {
                            startTrainingService(false, program.getId(), mSelectedTraining.getId());
                            openTrainingScreen();
                        }

                        // Returns on the first match, so at most one service is started per tap.
                        return;
                    }
                }
            } else {
                new TransformTrainingToProgramTask().execute(mSelectedTraining.getId());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkConfigurationAndProceed() {
        Fragment fragment = null;
        // Checks run in order: location provider first, then permission, and only then the waiting
        // screen.
        if (!LocationHelper.getInstance().isProviderEnabled()) {
            fragment = new GPSDisabledFragment();
        } else if (!mLocationPermissionHandler.hasLocationPermission()) {
            // No fragment is chosen in this branch; the flow resumes in
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSION);
        } else {
            fragment = new WaitingLocationFragment();
        }

        if (fragment != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("training_program", mSelectedTraining.getId());
            fragment.setArguments(bundle);
            // The service is already running, yet no screen replaces the list if the activity is
            // unavailable.
            if (isActivityAvailable()) {
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.shadow_container, fragment, null);
                transaction.commit();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A request answered with no permissions, for example one that was interrupted, is
        // ignored.
        if (requestCode == REQUEST_CODE_ASK_PERMISSION && permissions.length != 0) {
            boolean isGranted = mLocationPermissionHandler.handleOnPermissionRequestResult(permissions, grantResults);
            if (isGranted) {
                // Granting re-runs every check, so a provider switched off meanwhile still leads
                // to the GPS screen.
                checkConfigurationAndProceed();
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    startActivity(new Intent(activity, PermissionNotGrantedActivity.class));
                }
            }
        }
    }
}
