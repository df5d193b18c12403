/*
 * Shows the details of one past training and lets the user open an editor for its start or end
 * geotag. onCreate reads the training, year and month from the arguments and stores the training
 * id as the last used one. onActivityCreated looks up the views and starts one of two background
 * tasks. If the training already has its data loaded, and either a program is known or its program
 * id is -1, loadData only builds the sections adapter. Otherwise loadLastUsedData first fetches
 * the training, or the last used one, together with its program. Both tasks finish by filling the
 * goals list and calling updateUI, and onDetach cancels them and drops the view references.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapsInitializer;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.FontFactory;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.components.ExpandListView;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Fragment to show information about a previous performed training
 */
public class TrainingDetailsFragment extends Fragment {

    /**
     * Argument key for the Training parcelable read in onCreate; openEditGeoTag also uses it to
     * hand the training to EditGeoTagFragment.
     */
    public static final String EXTRA_TRAINING = "training";

    /**
     * Argument keys for the year and month that are set into mCalendar. The month goes straight
     * into Calendar.MONTH, so it follows Calendar's zero-based numbering.
     */
    public static final String EXTRA_YEAR = "year";

    public static final String EXTRA_MONTH = "month";

    private TextView mTitle;

    private TextView mTrainingDate;

    private ExpandListView mGoalsList;

    private BigDataTile mTimeTile;

    private BigDataTile mCaloriesTile;

    private BigDataTile mDistanceTile;

    private BigDataTile mCO2Tile;

    private BigDataTile mPausedTimeTile;

    private BigDataTile mSpeedTile;

    private BigDataTile mHeartBeatTile;

    private BigDataTile mMaxHeartBeatTile;

    private TextView mGeoTagFrom;

    private TextView mGeoTagTo;

    private RelativeLayout mLayoutHistory;

    private ProgressBar mProgressBar;

    /**
     * Kept so that onDetach can cancel the task while it is still running.
     */
    private AsyncTask<Void, Void, TrainingSectionsAdapter> mLoadDataTask;

    private AsyncTask<Training, Void, Void> mLoadLastUsedDataTask;

    /**
     * Training on screen. It is set from the arguments, may be replaced on a worker thread by
     * loadLastUsedData, and is cleared in onDetach.
     */
    private Training mTraining;

    /**
     * Starts at the current date and time. onCreate then overwrites only its year and month from
     * the arguments.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();

    /**
     * Program of the shown training, fetched by loadLastUsedData. A non-null value is one of the
     * ways onActivityCreated can skip that fetch.
     */
    private Program mProgram;

    private Typeface mVivoTypeface;

    private TextView mLinkTextHeader;

    private TextView mHeaderTitle;

    private TextView mFooterTextInvitationPart1;

    private TextView mFooterTextInvitationPart2;

    private RelativeLayout mAdvertiseTop, mAdvertiseDown;

    private TextView mLinkTextFooter;

    /**
     * Shared by the two advertise layouts. It is attached only when NetworkUtils.isVivoSimCard()
     * returns true in initializeViews.
     */
    private View.OnClickListener redirectToWebSite = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Uri uri = null;
            // The top layout gets a web page URI. The bottom one places a call instead and leaves
            // uri null, so the browser intent below is not started for it.
            if (v == mAdvertiseTop) {
                uri = Uri.parse("http://partner.example/apwmf");
            } else if (v == mAdvertiseDown) {
                UIUtils.sendGoogleAnalyticsEventData("Partner Services", "Call", "Partner Nutrição");
                NetworkUtils.makeCall("*1234");
            }

            if (uri != null) {
                UIUtils.sendGoogleAnalyticsEventData("Partner Services", "Access", "Partner Farmácia");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    };

    /**
     * Tells the two geotag cards apart by view id. Any other id keeps false and opens the end-tag
     * editor.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isStartGeoTag = false;
            switch (v.getId()) {
                case R.id.from_card:
                    isStartGeoTag = true;
                    break;
                case R.id.to_card:
                    isStartGeoTag = false;
                    break;
            }
            openEditGeoTag(isStartGeoTag);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Loaded here, before the views exist, so that initializeViews can apply it to the header
        // and footer texts.
        mVivoTypeface = FontFactory.getInstance().getVivoTypewritterFont(getActivity());

        Bundle args = getArguments();
        // Without arguments mTraining stays null. onActivityCreated then calls loadLastUsedData
        // with null, which falls back to the stored last used id.
        if (args != null) {
            mTraining = args.getParcelable(EXTRA_TRAINING);
            mCalendar.set(GregorianCalendar.YEAR, args.getInt(EXTRA_YEAR));
            mCalendar.set(GregorianCalendar.MONTH, args.getInt(EXTRA_MONTH));
            // Saving the id lets a later instance created without arguments reopen this same
            // training.
            ApplicationData.getPreferences().setLastUsedTrainingId(mTraining.getTrainingId());
        }
        MapsInitializer.initialize(getActivity());

        UIUtils.sendGoogleAnalyticsScreenData("Training Details History");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout parameters are not applied. The
        // children are later found through the activity, not through this returned view.
        return inflater.inflate(R.layout.layout_training_history_details, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here, not in onCreateView, because initializeViews searches the activity's
        // hierarchy, which contains this layout only after onCreateView has returned.
        initializeViews();

        // Example: a training with loaded data and program id -1 goes straight to loadData. A
        // training whose data is not loaded, or whose program is not yet fetched, goes through
        // loadLastUsedData, which also fills mProgram.
        if (mTraining != null && mTraining.isDataLoaded()
                && (mProgram != null || mTraining.getProgramId() == -1)) {
            loadData();
        } else {
            loadLastUsedData(mTraining);
        }

    }

    private void loadData() {
        // Builds the sections adapter on a worker thread. The content stays hidden and the
        // progress bar shows until onPostExecute swaps them back.
        mLoadDataTask = new AsyncTask<Void, Void, TrainingSectionsAdapter>() {
            @Override
            protected void onPreExecute() {
                mLayoutHistory.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected TrainingSectionsAdapter doInBackground(Void... params) {
                return new TrainingSectionsAdapter(getActivity(),
                        mTraining);
            }

            @Override
            protected void onPostExecute(TrainingSectionsAdapter result) {
                // With no sections the goals list gets no adapter and keeps its layout visibility,
                // but the tiles are still filled.
                if (mTraining.getTrainingSections().size() != 0) {
                    mGoalsList.setAdapter(result);
                    mGoalsList.setVisibility(View.VISIBLE);
                }
                updateUI();
                mLayoutHistory.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        };

        // Uses the thread pool so the task is not queued behind other AsyncTasks on the default
        // serial executor.
        mLoadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Every lookup goes through getActivity(), so nothing is bound while it returns null. The
     * listeners and tile colors are set up here, once per activity creation.
     */
    public void initializeViews() {
        FragmentActivity root = getActivity();
        if (root != null) {
            mLayoutHistory = (RelativeLayout) root.findViewById(R.id.layout_history_details);
            mProgressBar = (ProgressBar) root.findViewById(R.id.progressBarHistoryDetails);
            mTitle = (TextView) root.findViewById(R.id.trainingTitle);
            mTrainingDate = (TextView) root.findViewById(R.id.trainingDate);

            mDistanceTile = (BigDataTile) root.findViewById(R.id.distance_tile);
            // Each tile gets its own color resource, fetched through the application context
            // rather than the activity.
            mDistanceTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
                    .getColor(R.color.color_circle_distance));

            mCaloriesTile = (BigDataTile) root.findViewById(R.id.burnedcal_tile);
            mCaloriesTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
                    .getColor(R.color.color_circle_calories));

            mPausedTimeTile = (BigDataTile) root.findViewById(R.id.paused_time_tile);
            mPausedTimeTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
                    .getColor(R.color.color_circle_paused_time));

            mHeartBeatTile = (BigDataTile) root.findViewById(R.id.avg_heartbeat_tile);
            mHeartBeatTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
                    .getColor(R.color.color_circle_avg_heartbeat));

            mTimeTile = (BigDataTile) root.findViewById(R.id.time_tile);
            mTimeTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
                    .getColor(R.color.color_circle_time));

            mSpeedTile = (BigDataTile) root.findViewById(R.id.speed_tile);
            mSpeedTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
                    .getColor(R.color.color_circle_speed));

            mCO2Tile = (BigDataTile) root.findViewById(R.id.co2_tile);
            mCO2Tile.setBackgroundColor(ApplicationData.getAppContext().getResources()
                    .getColor(R.color.color_circle_co2));

            mMaxHeartBeatTile = (BigDataTile) root.findViewById(R.id.max_heartbeat_tile);
            mMaxHeartBeatTile.setBackgroundColor(ApplicationData.getAppContext().getResources()
                    .getColor(R.color.color_circle_max_heartbeat));

            mGoalsList = (ExpandListView) root.findViewById(R.id.th_goals_list);

            mGeoTagFrom = (TextView) root.findViewById(R.id.from_value);

            mGeoTagTo = (TextView) root.findViewById(R.id.to_value);

            // Both cards share mOnClickListener, which routes them to openEditGeoTag with the
            // start or end flag.
            root.findViewById(R.id.to_card).setOnClickListener(mOnClickListener);
            root.findViewById(R.id.from_card).setOnClickListener(mOnClickListener);

            mAdvertiseDown = (RelativeLayout) root.findViewById(R.id.advertiseDown);
            mAdvertiseTop = (RelativeLayout) root.findViewById(R.id.advertiseTop);
            mLinkTextHeader = (TextView) root.findViewById(R.id.linkHeader);
            mLinkTextHeader.setTypeface(mVivoTypeface);

            mLinkTextFooter = (TextView) root.findViewById(R.id.footerLink);
            mLinkTextFooter.setTypeface(mVivoTypeface);

            mHeaderTitle = (TextView) root.findViewById(R.id.headerTitle);
            mHeaderTitle.setTypeface(mVivoTypeface);

            mFooterTextInvitationPart1 = (TextView) root
                    .findViewById(R.id.footerTextInvitationPart1);
            mFooterTextInvitationPart1.setTypeface(mVivoTypeface);
            mFooterTextInvitationPart2 = (TextView) root
                    .findViewById(R.id.footerTextInvitationPart2);
            mFooterTextInvitationPart2.setTypeface(mVivoTypeface);
            
            // Only in this case are the advertise layouts shown and given the click listener.
            // Otherwise they are hidden and get no listener from this method.
            if (NetworkUtils.isVivoSimCard()) {
                mAdvertiseDown.setVisibility(View.VISIBLE);
                mAdvertiseTop.setVisibility(View.VISIBLE);
                
                mAdvertiseTop.setOnClickListener(redirectToWebSite);
                mAdvertiseDown.setOnClickListener(redirectToWebSite);
            } else {
                mAdvertiseDown.setVisibility(View.GONE);
                mAdvertiseTop.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onDetach() {

        // A cancelled AsyncTask does not run onPostExecute, so neither task can touch the view
        // fields that are nulled below.
        if (null != mLoadLastUsedDataTask) {
            mLoadLastUsedDataTask.cancel(true);
        }

        if (mLoadDataTask != null) {
            mLoadDataTask.cancel(true);
        }
        // Dropping these references releases the views and the loaded objects along with the
        // activity.
        mTitle = null;
        mTrainingDate = null;
        mTimeTile = null;
        mCaloriesTile = null;
        mDistanceTile = null;
        mCO2Tile = null;
        mPausedTimeTile = null;
        mSpeedTile = null;
        mHeartBeatTile = null;
        mMaxHeartBeatTile = null;
        mGoalsList = null;
        mTraining = null;
        mProgram = null;
        UIUtils.removeFragmentChild(this);

        super.onDetach();
    }

    /**
     * Load last used object.
     * 
     * @param training The object to display
     */
    private void loadLastUsedData(Training training) {

        // Fetches the data on a worker thread, then applies it on the main thread in the same way
        // as loadData.
        mLoadLastUsedDataTask = new AsyncTask<Training, Void, Void>() {
            @Override
            protected void onPreExecute() {
                mLayoutHistory.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Training... params) {
                // Writes the shared mTraining and mProgram fields from the worker thread.
                // onPostExecute reads them afterwards on the main thread.
                mTraining = params[0];
                if (mTraining == null) {
                    // A null parameter falls back to the id that onCreate saved in the
                    // preferences, possibly from an earlier instance of this fragment.
                    mTraining = TrainingData.getTrainingById(ApplicationData.getPreferences()
                            .getLastUsedTrainingId(), true);
                }
                if (mTraining != null) {
                    mProgram = ProgramData.select(mTraining.getProgramId());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Skips all view work when the fragment is being removed by the time the lookup
                // finishes.
                if (isRemoving()) {
                    return;
                }
                // No training could be found, so the fragment replaces itself with
                // BaseTrainingHistory through MainActivity.
                if (mTraining == null) {

                    ((MainActivity) getActivity()).replaceFragment(((MainActivity) getActivity())
                            .getFragmentManager(),
                            new BaseTrainingHistory(), false);
                    return;
                }
                if (mTraining.getTrainingSections().size() != 0) {
                    // Unlike loadData, the adapter is built here on the main thread, after the
                    // lookup has finished.
                    mGoalsList.setAdapter(new TrainingSectionsAdapter(getActivity(), mTraining));
                    mGoalsList.setVisibility(View.VISIBLE);
                }
                updateUI();
                mLayoutHistory.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        };

        mLoadLastUsedDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, training);
    }

    /**
     * Update UI with information about selected training
     */
    public void updateUI() {
        // With no training every tile shows a zero value, while the title, date and geotag texts
        // keep whatever they had.
        if (mTraining == null) {
            mTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(0));
            mCaloriesTile.setValue(CalculateData.getCaloriesBurnedString(0, Locale
                    .getDefault(), false, false));
            mDistanceTile.setValue(CalculateData.getFormattedDistance(0, false, false));
            mCO2Tile.setValue(CalculateData.getCO2(0));
            mPausedTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(0));
            mSpeedTile.setValue(CalculateData.getFormattedSpeed(0));
            mHeartBeatTile.setValue(CalculateData.getFormattedHeartRate(0));
            mMaxHeartBeatTile.setValue(CalculateData.getFormattedHeartRate(0));
        } else {
            mTitle.setText(mTraining.getTrainingLabel());

            // The stored date is in epoch milliseconds. It is formatted with a long date and a
            // short time in the default locale.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(mTraining.getTrainingDate());
            DateFormat dateFormat = DateFormat
                    .getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            mTrainingDate.setText(dateFormat.format(calendar.getTime()));

            mTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(mTraining
                    .getTrainingDuration()));

            // Calories are derived from the total distance, the same figure the distance tile
            // shows.
            mCaloriesTile.setValue(CalculateData.getCaloriesBurnedString(
                    mTraining.getTotalDistance(), Locale.getDefault(),
                    false, false));

            mDistanceTile.setValue(CalculateData.getFormattedDistance(
                    mTraining.getTotalDistance(), false, false));

            // The CO2 value is based on the distance divided by the user's average stride length,
            // then rounded. For example, a distance of 1500 with a stride length of 60 gives 25.
            mCO2Tile.setValue(CalculateData.getCO2(Math.round(mTraining.getTotalDistance()
                    / ApplicationData.getPreferences().getUserAverageStrideLength()),
                    true));

            mPausedTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(mTraining
                    .getTotalPausedTime()));

            mSpeedTile.setValue(CalculateData.getFormattedSpeed(mTraining.getAverageSpeed()));

            // The average heart rate is computed by TrainingData from the training, whereas the
            // maximum below is read from the training itself.
            mHeartBeatTile.setValue(CalculateData.getFormattedHeartRate(TrainingData
                    .getTrainingAverageHeartBeat(
                            mTraining)));

            mMaxHeartBeatTile.setValue(CalculateData.getFormattedHeartRate(mTraining
                    .getMaximumHeartRate()));

            // A null tag leaves the card text unchanged rather than clearing it.
            if (mTraining.getEndGeoTag() != null) {
                mGeoTagTo.setText(mTraining.getEndGeoTag());
            }
            if (mTraining.getStartGeoTag() != null) {
                mGeoTagFrom.setText(mTraining.getStartGeoTag());
            }
        }
    }

    /**
     * Passes the flag, true for the start tag and false for the end tag, together with the current
     * training under EXTRA_TRAINING.
     */
    private void openEditGeoTag(boolean isStartGeoTag) {
        // Uses the activity's framework FragmentManager, which is the same kind of manager
        // loadLastUsedData passes to replaceFragment.
        FragmentManager fragMan = getActivity().getFragmentManager();

        Bundle args = new Bundle();
        args.putBoolean("geotag_to_edit", isStartGeoTag);
        args.putParcelable(EXTRA_TRAINING, mTraining);

        EditGeoTagFragment editGeoTagFragment = new EditGeoTagFragment();
        editGeoTagFragment.setArguments(args);

        // Outside MainActivity the editor fragment is created but never shown.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(fragMan, editGeoTagFragment, false);
        }
    }
}
