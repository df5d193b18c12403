/*
 * Shows one training's speed, heart-rate or altitude series as a chart, optionally overlaid with a
 * second "ghost" training. onCreate reads both trainings from the arguments and stores their ids
 * as last used. onCreateView binds the views and starts a background task that builds time labels
 * for the x axis. onPostExecute then fills the header and reveals the chart. onActivityCreated
 * resolves the unit strings, attaches the radio listener and checks the speed option, which drives
 * the first chart draw; all of this needs the views bound earlier in onCreateView.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.GenericChart;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TrainingDetailsChartFragment extends Fragment {

    private GenericChart mTrainingChart;

    private LinearLayout mTrainingHeaderView;

    private LinearLayout mGhostHeaderView;

    private TextView mTitleView;

    private TextView mDateView;

    private TextView mTrainingTitleView;

    private TextView mGhostTitleView;

    private RadioButton mSpeedRadioButton;

    private RadioButton mHeartRateRadioButton;

    private RadioButton mAltitudeRadioButton;

    private RadioGroup mChartRadioGroup;

    private Training mTraining;

    private Training mGhostTraining;

    private ProgressBar mProgressBar;

    private RelativeLayout mLayoutHistory;

    private Calendar mCalendar = GregorianCalendar.getInstance();

    /**
     * Set when the arguments merely contain the ghost key, even if the parcelable is null, so
     * every ghost use also checks mGhostTraining for null.
     */
    private boolean mIsGhostChart = false;

    /**
     * Kept so onDetach can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, String[]> mLoadDataChart;

    /**
     * Unit labels stay empty until onActivityCreated loads them from resources; the listener
     * passes them to the chart as legends.
     */
    public String mYAxisAltitude = "";

    public String mYAxisSpeed = "";

    public String mYAxisDistance = "";

    public String mYAxisHeart = "";

    /**
     * Each handled option sends the chart the main training's series, plus the ghost's matching
     * series in ghost mode, and sets that option's unit legend; unknown ids change nothing.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {

            // Stays null, so a chart without a ghost training receives null as its second series.
            double[] mGhostValues = null;
            switch (checkedId) {
                case R.id.heart_chart_option:
                    mTrainingChart.setValues(TrainingData.getTrainingHeartBeatValues(mTraining),
                            mIsGhostChart && mGhostTraining != null ? TrainingData
                                    .getTrainingHeartBeatValues(mGhostTraining) : mGhostValues);
                    mTrainingChart.setLegends(mYAxisHeart);
                    break;

                case R.id.altitude_chart_option:
                    mTrainingChart.setValues(TrainingData.getTrainingAltitudePoints(mTraining),
                            mIsGhostChart && mGhostTraining != null ? TrainingData
                                    .getTrainingAltitudePoints(mGhostTraining) : mGhostValues);
                    mTrainingChart.setLegends(mYAxisAltitude);
                    break;

                case R.id.speed_chart_option:
                    mTrainingChart.setValues(TrainingData.getTrainingSpeedPoints(mTraining),
                            mIsGhostChart && mGhostTraining != null ? TrainingData
                                    .getTrainingSpeedPoints(mGhostTraining) : mGhostValues);
                    mTrainingChart.setLegends(mYAxisSpeed);
                    break;

                default:
                    break;
            }
        }
    };



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTraining = bundle.getParcelable("training");
            // Presence of the key alone switches the fragment into ghost mode.
            if (bundle.containsKey("training_ghost")) {
                mIsGhostChart = true;
                mGhostTraining = bundle.getParcelable("training_ghost");
                // The last used ghost id is stored only when a ghost training was actually
                // supplied.
                if (mGhostTraining != null) {
                    ApplicationData.getPreferences().setLastUsedGhostId(
                            mGhostTraining.getTrainingId());
                }
            }
            mCalendar.set(GregorianCalendar.YEAR, bundle.getInt("year"));
            mCalendar.set(GregorianCalendar.MONTH,
                    bundle.getInt("month"));

            // Assumes the bundle always carries a training; a missing one makes getTrainingId
            // throw here.
            ApplicationData.getPreferences().setLastUsedTrainingId(mTraining.getTrainingId());
        }
        UIUtils.sendGoogleAnalyticsScreenData("Training Chart History");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_training_history_chart_details, null);
        initViews(view);

        // The heart-rate option is enabled only when the training has heart-rate values; otherwise
        // it keeps the state set by the layout.
        loadData();
        if (!mTraining.getHeartRateValues().isEmpty()) {
            mHeartRateRadioButton.setEnabled(true);
        }

        return view;
    }

    @Override
    public void onDetach() {
        // cancel the thread to update data if it is running
        if (mLoadDataChart != null) {
            // Passing true lets the running background work be interrupted.
            mLoadDataChart.cancel(true);
        }

        // Dropping these references releases the training and the bound views once the fragment
        // leaves its activity.
        mTraining = null;
        mTrainingChart = null;
        mSpeedRadioButton = null;
        mHeartRateRadioButton = null;
        mAltitudeRadioButton = null;
        mChartRadioGroup = null;

        UIUtils.removeFragmentChild(this);

        super.onDestroyView();
        super.onDetach();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        // getString needs an attached activity, so the units are resolved here rather than where
        // the fields are declared.
        mYAxisAltitude = getString(R.string.WM_UNIT_SHORT_METERS);
        mYAxisSpeed = getString(R.string.WM_UNIT_SHORT_KILOMETERS_PER_HOUR);
        mYAxisDistance = getString(R.string.WM_UNIT_SHORT_METERS);
        mYAxisHeart = getString(R.string.WM_UNIT_SHORT_BEATS_PER_MINUTE);

        mChartRadioGroup.setOnCheckedChangeListener(mOnCheckedChangedListener);

        // Checking the button fires the group listener, so the chart starts with speed values;
        // this must follow setOnCheckedChangeListener or nothing is drawn.
        mSpeedRadioButton.setChecked(true);

        super.onActivityCreated(savedInstanceState);

    }

    private void loadData() {

        mLoadDataChart = new AsyncTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
                // The chart container stays hidden and the spinner shows until the labels are
                // ready.
                mLayoutHistory.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);

            }

            @Override
            protected String[] doInBackground(final Void... params) {
                String[] xValues = null;
                // the x axis follows whichever training has more points
                List<GeoPoint> geopointsList;
                // Picks the longer point list so labels cover both series; with 120 training
                // points and 150 ghost points, 150 labels are built. The list is copied into a new
                // ArrayList before it is read on the worker thread.
                if (mIsGhostChart && mGhostTraining != null
                        && mGhostTraining.getTrainingGeoPoints().size() > mTraining.getTrainingGeoPoints().size()) {
                    geopointsList = new ArrayList<GeoPoint>(mGhostTraining.getTrainingGeoPoints());
                } else {
                    geopointsList = new ArrayList<GeoPoint>(mTraining.getTrainingGeoPoints());
                }

                xValues = new String[geopointsList.size()];
                // The first label is the literal "0", not a formatted timestamp; an empty point
                // list yields an empty label array.
                if (xValues.length > 0) {
                    xValues[0] = Integer.toString(0);
                }
                // Each label after the first is that point's time formatted by DateTimeUtils.
                for (int i = 1; i < xValues.length; i++) {
                    xValues[i] = DateTimeUtils.getWalkingTimeStamp(geopointsList.get(i).getTime());
                }
                return xValues;

            }

            @Override
            protected void onPostExecute(final String[] result) {
                // Ghost mode shows both training names in the ghost header and hides the
                // single-training header with its date.
                if (mIsGhostChart) {
                    mGhostHeaderView.setVisibility(View.VISIBLE);
                    mTrainingHeaderView.setVisibility(View.GONE);
                    if (mGhostTraining != null) {
                        mGhostTitleView.setText(mGhostTraining.getTrainingLabel());
                    }
                    mTrainingTitleView.setText(mTraining.getTrainingLabel());
                } else {
                    mGhostHeaderView.setVisibility(View.GONE);
                    mTrainingHeaderView.setVisibility(View.VISIBLE);
                    mTitleView.setText(mTraining.getTrainingLabel());
                    // The training date is shown with a long date part and a short time part in
                    // the default locale.
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(mTraining.getTrainingDate());
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
                            DateFormat.SHORT);
                    mDateView.setText(dateFormat.format(calendar.getTime()));
                }

                // The chart reference is cleared in onDetach, so nothing is touched if the
                // fragment has already gone.
                if (mTrainingChart != null) {
                    mTrainingChart.setLegendValues(result);

                    // The option group is made visible only for tracked workouts, and altitude is
                    // enabled only for them.
                    if (mTraining.isTrackedWorkout()) {
                        mChartRadioGroup.setVisibility(View.VISIBLE);
                        mAltitudeRadioButton.setEnabled(true);
                    } else {
                        mAltitudeRadioButton.setEnabled(false);
                    }

                    mLayoutHistory.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        };
        mLoadDataChart.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void initViews(final View view) {
        mSpeedRadioButton = (RadioButton)view.findViewById(R.id.speed_chart_option);
        mHeartRateRadioButton = (RadioButton)view.findViewById(R.id.heart_chart_option);
        mAltitudeRadioButton = (RadioButton)view.findViewById(R.id.altitude_chart_option);
        mChartRadioGroup = (RadioGroup)view.findViewById(R.id.chart_options_radiogroup);
        mTrainingChart = (GenericChart) view.findViewById(R.id.training_chart);
        mLayoutHistory = (RelativeLayout)view.findViewById(R.id.containerChart);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar_chart);
        mTitleView = (TextView)view.findViewById(R.id.trainingTitle);
        mDateView = (TextView)view.findViewById(R.id.trainingDate);
        mTrainingHeaderView = (LinearLayout)view.findViewById(R.id.header_training);
        mGhostHeaderView = (LinearLayout)view.findViewById(R.id.header_ghost);
        mGhostTitleView = (TextView)view.findViewById(R.id.shadow_training_name);
        mTrainingTitleView = (TextView)view.findViewById(R.id.training_name);

    }
}
