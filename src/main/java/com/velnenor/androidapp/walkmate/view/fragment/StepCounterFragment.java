/*
 * Shows a Wear step counter as one of two pages, chosen by the page argument. Page 0 lists today's
 * steps, goal, distance, walking time, calories and goal progress. Page 1 holds a button that
 * turns counting on or off. Data comes either from a background read of today's stored row
 * (loadDayDataAndUpdate) or from outside through updateStepCounterData; both paths store it in
 * mStepInformation and then refresh whichever page is shown. While a phone peer is connected,
 * status requests and on/off toggles are sent to the phone instead of the local PedometerService.
 * View fields are assigned only inside WatchViewStub inflate callbacks, and a broadcast receiver
 * and a preferences listener stay registered from onStart to onStop.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;
import com.velnenor.androidapp.walkmate.model.StepCounterInformation;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.components.CircularProgress;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.NumberFormat;
import java.util.Locale;

public class StepCounterFragment extends Fragment implements View.OnClickListener {

    /**
     * Zero shown in the step and goal fields before data arrives. It is also used for distance,
     * walking time and calories when no row exists for today.
     */
    private static final float INITIAL_UNITS_VALUE = 0.0f;

    private CircularButton mPlayPauseButton;
    private CircularProgress mGoalProgress;
    private ImageView mConnectionIcon;
    private TextView mCurrentSteps;
    private TextView mDailyGoal;
    private TextView mDailyGoalText;
    private TextView mCurrentDistance;
    private TextView mCurrentTime;
    private TextView mCaloriesBurned;
    private TextView mActionInformation;
    private TextView mCurrentStepsText;

    /**
     * Latest step data shared by both pages. It stays null until the first database load or the
     * first updateStepCounterData call.
     */
    private StepCounterInformation mStepInformation;

    /**
     * 0 selects the data page and 1 the action page. It stays 0 when the fragment has no
     * arguments; any other value makes onCreateView return null.
     */
    private int mPage;

    /**
     * Host activity, set in onAttach and cleared in onDetach. Clicks are ignored while it is null.
     */
    private StepCounterInteractionListener mListener;

    /**
     * Hides the unpaired icon when a peer connects and shows it when the peer disconnects. The
     * null checks cover page 1, which never sets the icon, and page 0 before its stub has
     * inflated.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "on.peer.connected":
                if (mConnectionIcon != null) {
                    mConnectionIcon.setVisibility(View.GONE);
                }

                break;
            case "on.peer.disconnected":
                if (mConnectionIcon != null) {
                    mConnectionIcon.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
    };

    /**
     * When the daily goal preference changes, writes the new goal into the current data and
     * redraws both pages. Changes made before any data has arrived are ignored, because
     * mStepInformation is still null.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsChangedListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals(key, "daily_goal_value")) {
            int newStepsGoal = sharedPreferences.getInt("daily_goal_value", Constants.DEFAULT_DAILY_GOAL);

            if (mStepInformation != null) {
                mStepInformation.setDailyGoal(newStepsGoal);
                updateStepCounterData(mStepInformation);
            }
        }
    }
    };

    /**
     * Public interface which communicates this fragment with his interfaces.
     */
    public interface StepCounterInteractionListener {
        /**
         * This method is called when it is needed to bind with the step
         * counter service.
         */
        void doBind();

        /**
         * This method is called when it is needed to unbind from the step
         * counter service.
         */
        void doUnbind();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page number is stored by getNewInstance under the same key.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mPage = arguments.getInt("step.counter.page");
        }
        return setFragmentInformation(inflater);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With a phone connected, the fragment does not read local data here; it only asks the
        // phone for the current step status. Without a phone it reads today's row from the
        // database.
        if (ApplicationData.hasPeerConnected()) {
            WearableSender.sendRequestMessageToPhone("/request/steps/status");
        } else {
        loadDayDataAndUpdate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop limits icon and goal updates to the time
        // the fragment is started. The two calls must stay paired so the receiver and listener are
        // not registered twice.
        registerLocalReceiver();
        SharedPreferencesHelper.addPreferencesChangedListener(mSharedPrefsChangedListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterLocalReceiver();
        SharedPreferencesHelper.removePreferencesChangedListener(mSharedPrefsChangedListener);
    }

    @Override
    public void onClick(View view) {
        // Only the action page's button sets this fragment as its click listener.
        if (view.getId() == R.id.pager_action_button) {
            if (mListener != null) {
                // The phone owns the counter while connected, so the local service is left
                // untouched and only a toggle request is sent.
                if (ApplicationData.hasPeerConnected()) {
                    WearableSender.sendRequestMessageToPhone("/request/steps/onoff/");
                } else {
                    boolean stepCounterIsOn;
                    // When turning off, the fragment unbinds before stopping, because Android
                    // keeps a started service alive while a client is still bound to it. When
                    // turning on, it starts the service first and then binds.
                    if (PedometerService.isStandardRunning()) {
                        mListener.doUnbind();
                        PedometerService.stopService();
                        stepCounterIsOn = false;
                    } else {
                        PedometerService.startService(ApplicationData.getAppContext());
                        mListener.doBind();
                        stepCounterIsOn = true;
                    }

                    // Records the new local on/off state in preferences. This happens only in the
                    // unconnected branch.
                    SharedPreferencesHelper.savePreferences("step_counter_status",
                            stepCounterIsOn);
                }

                // Redraws the button from the current state. In the connected branch this still
                // reflects the old mStepInformation until fresh data arrives through
                // updateStepCounterData.
                updateActionPager();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast is checked at attach time, so a host activity without the interface fails
        // immediately instead of failing at the first click.
        if (activity instanceof StepCounterInteractionListener) {
            mListener = (StepCounterInteractionListener) activity;
        } else {
            throw new RuntimeException("Activity must implement StepCounterInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding a detached activity. onClick
        // checks it for null.
        mListener = null;
    }

    /**
     * Method which select and update step counter information from database
     * This operation is made in background
     */
    public void loadDayDataAndUpdate() {
        // The database read runs in doInBackground, off the main thread. onPostExecute runs on the
        // main thread, where the views can be changed.
        new AsyncTask<Void, Void, StepCounterInformation>() {


            @Override
            protected StepCounterInformation doInBackground(Void... params) {
                // Today's time in milliseconds is the key used to select today's row.
                long millisToday = DateTimeUtils.getMillisToday();
                return DailyData.selectStepsInformationByDate(millisToday);
            }

            @Override
            protected void onPostExecute(StepCounterInformation info) {
                // No stored row for today. The fragment builds an empty record with zero distance,
                // time and calories, and takes the goal from preferences, falling back to
                // Constants.DEFAULT_DAILY_GOAL. Steps keep whatever default StepCounterInformation
                // gives.
                if (info == null) {
                    info = new StepCounterInformation();
                    info.setWalkingTime(INITIAL_UNITS_VALUE);
                    info.setBurnedCalories(String.valueOf(INITIAL_UNITS_VALUE));
                    info.setDailyGoal(SharedPreferencesHelper.getInt("daily_goal_value", Constants.DEFAULT_DAILY_GOAL));
                    info.setDistance(INITIAL_UNITS_VALUE);
                }

                mStepInformation = info;
                // Both refresh methods are called; each one acts only when mPage matches its own
                // page.
                updateStepCounterInformation();
                updateActionPager();
            }
        }.execute();
    }

    private View setFragmentInformation(LayoutInflater inflater) {
        View view = null;
        // Pages other than 0 and 1 leave view null.
        switch (mPage) {
            // Step data page
            case 0:
                view = setupStepDataPage(inflater);
                break;
            // Step counter on/off action page
            case 1:

                // Runs only after the WatchViewStub has inflated its round or rectangular layout.
                // Until then the button and description fields are null.
                WatchViewStub.OnLayoutInflatedListener callback = new WatchViewStub.OnLayoutInflatedListener() {
                    @Override
                    public void onLayoutInflated(WatchViewStub watchViewStub) {
                        mActionInformation = (TextView) watchViewStub.findViewById(
                                R.id.action_description);

                        mPlayPauseButton = (CircularButton) watchViewStub.findViewById(R.id.pager_action_button);
                        mPlayPauseButton.setOnClickListener(StepCounterFragment.this);

                        ImageView backgroundImage = (ImageView) watchViewStub.findViewById(R.id.background_image);
                        backgroundImage.setBackground(getResources().getDrawable(R.drawable.bg_sc_notifications_action_buttons));
                    }
                };

                // Inflated with no parent because the stub itself is the page's root view.
                view = inflater.inflate(R.layout.action_view_pager_stub, null);
                WatchViewStub stub = (WatchViewStub) view;
                stub.setOnLayoutInflatedListener(callback);

                break;
        }
        return view;
    }

    private View setupStepDataPage(LayoutInflater inflater) {
        // Declared final so the inflate callback can search for the child views through it.
        final View view = inflater.inflate(R.layout.step_counter_fragment_stub, null);

        WatchViewStub.OnLayoutInflatedListener callback = new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                mCurrentSteps = (TextView) view.findViewById(R.id.current_steps_value);
                // Shows INITIAL_UNITS_VALUE formatted for the default locale; 0.0f prints as "0"
                // because NumberFormat drops empty fraction digits.
                mCurrentSteps.setText(NumberFormat.getInstance().format(INITIAL_UNITS_VALUE));

                mCurrentStepsText = (TextView) view.findViewById(R.id.current_steps_text);

                mDailyGoal = (TextView) view.findViewById(R.id.daily_goal_value);
                mDailyGoal.setText(NumberFormat.getInstance().format(INITIAL_UNITS_VALUE));

                mDailyGoalText = (TextView) view.findViewById(R.id.daily_goal_text);
                mCurrentDistance = (TextView) view.findViewById(R.id.current_distance_value);
                mCurrentTime = (TextView) view.findViewById(R.id.current_time_value);
                mCaloriesBurned = (TextView) view.findViewById(R.id.current_calories_value);
                mGoalProgress = (CircularProgress) view.findViewById(R.id.circular_progress);

                // Sets the colors the progress ring uses for its foreground, background, filled
                // state, and normal and completed text.
                mGoalProgress.setForegroundColor(ApplicationData.getAppContext().getResources()
                        .getColor(R.color.color_foreground_circle_progress));
                mGoalProgress.setBackgroundColor(ApplicationData.getAppContext().getResources()
                        .getColor(R.color.color_background_circle_progress));
                mGoalProgress.setBackgroundComplete(ApplicationData.getAppContext().getResources()
                        .getColor(R.color.color_fill_circle_progress));
                mGoalProgress.setTextColor(ApplicationData.getAppContext().getResources()
                                .getColor(R.color.color_text_circle_progress),
                        ApplicationData.getAppContext().getResources()
                                .getColor(R.color.color_text_circle_progress_complete));

                mConnectionIcon = (ImageView) view.findViewById(R.id.unpaired_steps_icon);

                // Matches the icon to the current connection state. Later changes arrive through
                // mBroadcastReceiver.
                if (ApplicationData.hasPeerConnected()) {
                    mConnectionIcon.setVisibility(View.GONE);
                } else {
                    mConnectionIcon.setVisibility(View.VISIBLE);
                }
            }
        };

        WatchViewStub stub = (WatchViewStub) view;
        stub.setOnLayoutInflatedListener(callback);

        return view;
    }

    private void setStepCounterOnColor() {
        // The fields exist only on page 0 after the stub has inflated, so both the page check and
        // the getView check are needed.
        if (mPage == 0 && getView() != null) {
            mCurrentSteps.setTextColor(getResources().getColor(R.color.today_steps_color));
            mCurrentStepsText.setTextColor(getResources().getColor(R.color.today_steps_color));

            mDailyGoal.setTextColor(getResources().getColor(R.color.daily_goal_color));
            mDailyGoalText.setTextColor(getResources().getColor(R.color.daily_goal_color));

            mCurrentDistance.setTextColor(
                    getResources().getColor(R.color.step_counter_informations_text_color));
            mCurrentTime.setTextColor(
                    getResources().getColor(R.color.step_counter_informations_text_color));
            mCaloriesBurned.setTextColor(
                    getResources().getColor(R.color.step_counter_informations_text_color));

        }
    }

    private void setStepCounterOffColor() {
        // Same guard as setStepCounterOnColor, but this applies the disabled color set.
        if (mPage == 0 && getView() != null) {
            mCurrentSteps.setTextColor(getResources().getColor(R.color.today_steps_color_disabled));
            mCurrentStepsText.setTextColor(getResources().getColor(R.color.today_steps_color_disabled));

            mDailyGoal.setTextColor(getResources().getColor(R.color.daily_goal_color_disabled));
            mDailyGoalText.setTextColor(getResources().getColor(R.color.daily_goal_color_disabled));

            mCurrentDistance.setTextColor(
                    getResources().getColor(R.color.step_counter_informations_text_color_disabled));
            mCurrentTime.setTextColor(
                    getResources().getColor(R.color.step_counter_informations_text_color_disabled));
            mCaloriesBurned.setTextColor(
                    getResources().getColor(R.color.step_counter_informations_text_color_disabled));

        }
    }

    private void updateStepCounterInformation() {

        // Does nothing until a view and data both exist. A load that finishes after the view is
        // gone is simply dropped.
        if (getView() != null && mStepInformation != null) {
            if (mPage == 0) {
                // Steps are shown with String.valueOf, without the locale grouping that
                // NumberFormat used for the initial text.
                mCurrentSteps.setText(String.valueOf(mStepInformation.getSteps()));

                // The enabled colors apply when the phone extension reports counting on, or when
                // the local service is running.
                if (isStepCounterExtension() || PedometerService.isStandardRunning()) {
                    setStepCounterOnColor();
                } else {
                    setStepCounterOffColor();
                }

                mDailyGoal.setText(String.valueOf(mStepInformation.getDailyGoal()));

                //Get current distance unit and put the proper symbol(km or mi)
                mCurrentDistance.setText(CalculateData.getFormattedDistance(mStepInformation.getDistance(),
                        false, Locale.getDefault()));

                //Get time stamp formatted
                mCurrentTime.setText(DateTimeUtils.getWalkingTimeStamp((long) mStepInformation.getWalkingTime()));

                //Get calories burned
                mCaloriesBurned.setText(CalculateData.getCaloriesBurnedString(mStepInformation.getDistance(),
                        Locale.getDefault(), false));

                // Progress is derived from the goal and the step count by
                // CalculateData.getPercentage.
                mGoalProgress.setValue(CalculateData.getPercentage(mStepInformation.getDailyGoal(),
                        mStepInformation.getSteps()));
            }
        }
    }

    /**
     * Lets a caller switch between the enabled and disabled colors without supplying new data. It
     * has no effect on page 1.
     */
    public void updateStepCounterScreenState(boolean isStepCounterOn) {
        if (isStepCounterOn) {
            setStepCounterOnColor();
        } else {
            setStepCounterOffColor();
        }
    }

    public void updateStepCounterData(StepCounterInformation stepInfo) {
        // Replaces the stored data; later goal changes are then written into this new object.
        mStepInformation = stepInfo;
        updateStepCounterInformation();
        updateActionPager();
    }

    private void updateActionPager() {
        if (mPage == 1) {
            // Because && binds tighter than ||, the button shows on when the data says on, or
            // whenever the local service runs. Null data with the service running therefore still
            // shows on.
            if (mStepInformation != null && mStepInformation.isStepCounterOn()
                    || PedometerService.isStandardRunning()) {
                mPlayPauseButton.setImageResource(R.drawable.ic_step_counter_on);
                mActionInformation.setText(
                        ApplicationData.getAppContext().getResources().getString(R.string.WM_STEP_COUNTER_IS_ON));
            } else {
                mPlayPauseButton.setImageResource(R.drawable.ic_step_counter_off);
                mActionInformation.setText(
                        ApplicationData.getAppContext().getResources().getString(R.string.WM_STEP_COUNTER_IS_OFF));
            }
        }
    }

    /**
     * Creates a new instance of {@code StepCounterFragment} with the page which must be loaded
     * inside of the fragment
     *
     * @param page the page which must be loaded inside of the fragment
     * @return the {@code StepCounterFragment}
     */
    public static StepCounterFragment getNewInstance(int page) {
        StepCounterFragment fragment = new StepCounterFragment();
        Bundle args = new Bundle();
        // Keeping the page in the fragment arguments means the page survives when the system
        // recreates the fragment.
        args.putInt("step.counter.page", page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Register a communication receiver
     */
    private void registerLocalReceiver() {

        // Lists exactly the two actions that mBroadcastReceiver handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("on.peer.disconnected");
        intentFilter.addAction("on.peer.connected");

        LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                .registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Unregister from a communication receiver
     */
    private void unregisterLocalReceiver() {
        // An IllegalArgumentException here is logged and swallowed, so onStop still goes on to
        // remove the preferences listener.
        try {
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                    .unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException exception) {
            Log.d(StepCounterFragment.class.getSimpleName(),
                    "Exception when trying to unregister the receiver:", exception);
        }
    }

    private boolean isStepCounterExtension() {
        // The extension counts as on only while a peer is connected and the saved flag is true. A
        // missing flag reads as false.
        return ApplicationData.hasPeerConnected()
                && SharedPreferencesHelper.getBoolean("extension_step_counter_status",
                false);
    }
}
