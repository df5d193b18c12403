/*
 * Shows a wearable list of the programs returned by ProgramData.selectLastTen(true), with a
 * header, an empty-state layout and a loading overlay. The views exist only after the
 * WatchViewStub inflates its layout, so the first load starts from onLayoutInflated. Later reloads
 * come from a local broadcast, which is registered in onStart and unregistered in onStop. Each
 * load runs on an AsyncTask that fills the shared program list and then rebuilds the adapter.
 * Tapping a row notifies the listener and then either opens TrainingTypeListFragment with that
 * program or, without GPS, starts training directly.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.ProgramsWearableListViewAdapter;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.ArrayList;
import java.util.List;

public class ProgrammedTrainingListFragment extends BaseListFragment
        implements WearableListView.ClickListener, View.OnClickListener, WearableListView.OnScrollListener {

    /**
     * Only one load runs at a time, because fillList cancels the previous task before it replaces
     * this reference.
     */
    private LoadProgramsTask mLoadProgramsTask;

    /**
     * Stays null until the first load finishes, and onPreExecute uses that to show the progress
     * overlay only on the first load.
     */
    private ProgramsWearableListViewAdapter mAdapter;

    /**
     * Replaced by doInBackground on each load; onClick indexes it by the tapped row's position, so
     * it must be the same list the adapter was built from.
     */
    private List<Program> mPrograms = new ArrayList<>();

    private WearableListView mListView;

    private TextView mTextListHeader;

    private RelativeLayout mListEmptyLayout;

    private RelativeLayout mProgressBarLayout;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the program table change is ignored.
            if ("com.velnenor.androidapp.walkmate.action.NOTIFY_PROGRAM_TABLE_CHANGED".equals(intent.getAction())) {
                fillList();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stub chooses its layout later, so every view lookup waits for onLayoutInflated.
        WatchViewStub view = (WatchViewStub) View.inflate(
                ApplicationData.getAppContext(), R.layout.main_list_stub, null);
        // The view fields stay null until this callback runs, which is why the task and the scroll
        // callback null-check them.
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTextListHeader = (TextView) stub.findViewById(R.id.wearable_list_header);
                mListView = (WearableListView) stub.findViewById(R.id.wearable_list);
                mListView.setClickListener(ProgrammedTrainingListFragment.this);
                mListView.addOnScrollListener(ProgrammedTrainingListFragment.this);

                mProgressBarLayout = (RelativeLayout) stub.findViewById(R.id.progress_overlay_layout);
                mListEmptyLayout = (RelativeLayout) stub.findViewById(R.id.no_training_selected_common_layout);
                CircularButton gotItButton = (CircularButton) mListEmptyLayout.findViewById(R.id.got_it_button);
                gotItButton.setOnClickListener(ProgrammedTrainingListFragment.this);
                TextView noTrainingType = ((TextView) mListEmptyLayout.findViewById(R.id.no_training_type));
                noTrainingType.setText(R.string.WM_NO_TRAINING_SCREEN_PROGRAMMED_NAME);
                TextView noTrainingMessage = (TextView) mListEmptyLayout.findViewById(R.id.no_training_message);
                noTrainingMessage.setText(R.string.WM_NO_TRAINING_SCREEN_PROGRAMMED_NOT_SET);

                // The first load starts here rather than in onStart, because the views it fills
                // exist only from this point.
                fillList();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is live only between onStart and onStop, so table changes broadcast while
        // the fragment is stopped are missed.
        registerLocalReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterLocalReceiver();
    }

    @Override
    protected void fillList() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so only the newest
        // task updates the views.
        if (mLoadProgramsTask != null) {
            mLoadProgramsTask.cancel(true);
            mLoadProgramsTask = null;
        }

        mLoadProgramsTask = new LoadProgramsTask();
        mLoadProgramsTask.execute();
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        if (!isActivityAvailable()) {
            return;
        }
        // The layout position maps straight into mPrograms because the adapter wraps that same
        // list.
        Program program = mPrograms.get(viewHolder.getLayoutPosition());
        if (mListener != null) {
            mListener.onProgramSelected(program);
        }

        // With GPS the user picks a training type next, and the program travels in the arguments
        // under "training_program"; without GPS the service is started at once and the listener is
        // told this screen is finished.
        if (ApplicationData.hasGPS()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("training_program", program);
            Fragment fragment = new TrainingTypeListFragment();
            fragment.setArguments(bundle);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment, null)
                    .commit();
        } else {
            startTrainingService(false, program);
            if (mListener != null) {
                // Passes TrainingFragment's simple name as the next screen.
                mListener.onScreenExecutionFinished(ProgrammedTrainingListFragment.this
                        , TrainingFragment.class.getSimpleName(), false);
            }
        }
    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    @Override
    public void onClick(View v) {
        if (!isActivityAvailable()) {
            return;
        }
        // The got-it button in the empty-state layout finishes the activity.
        if (v.getId() == R.id.got_it_button) {
            getActivity().finish();
        }
    }

    @Override
    public void onScroll(int i) {

    }

    /**
     * Moves the header up together with the list, e.g. an absolute scroll of 30 sets its Y to -30,
     * while zero or a negative value pins it at 0.
     */
    @Override
    public void onAbsoluteScrollChange(int i) {
        if (mTextListHeader != null) {
            if (i > 0) {
                mTextListHeader.setY(-i);
            } else {
                mTextListHeader.setY(0);
            }
        }
    }

    @Override
    public void onScrollStateChanged(int i) {

    }

    @Override
    public void onCentralPositionChanged(int i) {

    }

    private void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.velnenor.androidapp.walkmate.action.NOTIFY_PROGRAM_TABLE_CHANGED");
        LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                .registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterLocalReceiver() {
        // An IllegalArgumentException is logged rather than rethrown, so onStop still completes.
        try {
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                    .unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(ProgrammedTrainingListFragment.class.getSimpleName(),
                    "Exception when trying to unregister the receiver:", exception);
        }
    }

    /**
     * The String parameters are never read.
     */
    private class LoadProgramsTask extends AsyncTask<String, Void, List<Program>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressBarLayout != null && mListView != null) {
                // Later reloads skip the overlay and leave the current list visible until the new
                // adapter is set.
                if (mAdapter == null) { // first load.
                    mProgressBarLayout.setBackgroundColor(Color.TRANSPARENT);
                    mProgressBarLayout.setVisibility(View.VISIBLE);
                    mListView.setClickable(false);
                }
            }
        }

        @Override
        protected List<Program> doInBackground(String... params) {
            // The shared field is assigned as well as returned, and onPostExecute reads the field,
            // not its parameter.
            mPrograms = ProgramData.selectLastTen(true);
            return mPrograms;
        }

        @Override
        protected void onPostExecute(List<Program> programs) {
            if (mProgressBarLayout != null) {
                // The overlay is hidden whatever the result.
                mProgressBarLayout.setVisibility(View.GONE);
            }

            if (mListView != null && mTextListHeader != null && mListEmptyLayout != null) {
                // An empty result shows the empty-state layout, hides the header and disables
                // clicks on the list.
                if (mPrograms.size() > 0) {
                    mListEmptyLayout.setVisibility(View.GONE);
                    mTextListHeader.setVisibility(View.VISIBLE);
                    mTextListHeader.setText(R.string.WM_PROGRAMMED_LIST_HEADER_TEXT);
                    mListView.setClickable(true);
                } else {
                    mListEmptyLayout.setVisibility(View.VISIBLE);
                    mTextListHeader.setVisibility(View.GONE);
                    mListView.setClickable(false);
                }

                // A new adapter is built on every load, and the non-null mAdapter marks every
                // later load as a reload.
                mAdapter = new ProgramsWearableListViewAdapter(mPrograms);
                mListView.setAdapter(mAdapter);
            }
        }
    }
}
