/*
 * Runs the training screen: it binds to the active outdoor or indoor training service, listens to
 * its TrainingListener callbacks, and redraws the map route, markers, heart rate and data tiles
 * through the TrainingInterface and SectionInterface delegates. Start, stop and goal clicks arrive
 * as local broadcasts and become service calls. App-wide broadcasts about the countdown and the
 * GPS check animate the training bar and place CountDownTimeFragment or GpsSignalCheckFragment in
 * gps_countdown_container. Stopping opens either a naming dialog or a discard dialog, and the save
 * result comes back through onTrainingSaved, which ends the session and opens the training
 * details. Binding starts in onResume and ends in onDestroyView, or in onPause when the screen is
 * off and no countdown is shown; mTrainingService is cleared on unbind or disconnect, so most
 * paths test it first.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.LocationHelper;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.service.TrainingListener;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.components.ProgramSectionsTilegroup;
import com.velnenor.androidapp.walkmate.view.components.TrainingBar;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.DiscardTrainingDialog;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.traininghistory.BaseTrainingHistory;
import com.velnenor.androidapp.walkmate.view.traininghistory.TrainingDetailsBaseFragment;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements the tile-click callback of ProgramSectionsTilegroup; onTileClicked opens the programs
 * list while no service is bound.
 */
public final class TrainingFragment extends BaseTrainingFragment implements ProgramSectionsTilegroup.OnTabClickListener {

    // Dialog tags
    public static final String DIALOG_DISCARD_TRAINING = "discard_training_dialog";

    // Final Strings
    public static final String EXTRA_TRAINING_PROGRAM = "training_program";
    /**
     * Argument key telling the pager page whether the running training is programmed; it is
     * written once in initViews into the bundle the adapter hands to its pages.
     */
    public static final String EXTRA_HAS_PROGRAM = "has_program";

    /**
     * Actions of the in-process broadcasts handled by mLocalReceiver; they are acted on only while
     * the fragment is added and a service is bound.
     */
    public static final String START_BUTTON_CLICK = "start_button_click";
    public static final String STOP_BUTTON_CLICK = "stop_button_click";
    /**
     * Handled by asking the bound service to add a section (a lap).
     */
    public static final String GOAL_BUTTON_CLICK = "goal_button_click";

    //Constants
    private static final String DIALOG_SET_NAME = "set_name_dialog";
    /**
     * Tags under which dialogs are shown, so that later lookups by tag (restoreListeners, the
     * click listeners, updateUIAccordingToState) can find them after re-creation.
     */
    private static final String DIALOG_QUERY_TO_SAVE = "query_to_save_dialog";
    private static final String DIALOG_TAG_SAVING_TRAINING = "save_training_dialog";
    private static final String DIALOG_TRAINING_AUTOPAUSE = "dialog_training_autopause";
    private static final String DIALOG_START_TRAINING_COUNTDOWN = "dialog_start_training_countdown";

    /**
     * Key under which the current program is passed to the history fragment.
     */
    private static final String EXTRA_SELECTED_PROGRAM = "selected_program";
    /**
     * Key for the current section index inside the pager page arguments.
     */
    private static final String EXTRA_INDEX_TRAINING_PROGRAM = "index_training_program";

    /**
     * Handler bound to the looper of the thread that creates the fragment; map and heart-rate
     * updates from service callbacks are posted through it.
     */
    private Handler mHandler = new Handler();

    /**
     * True while a countdown screen is shown; while it is set, onPause keeps the service bound
     * even with the screen off.
     */
    private volatile boolean mIsCountingDown = false;
    /**
     * True while the user has been sent to the location settings to turn the GPS on.
     */
    private boolean mIsSettingLocationSettings = false;
    /**
     * When set, the next onPause opens the training details through redirectVivoHistory and clears
     * the flag, so it fires at most once per setting.
     */
    private boolean isShouldRedirect = false;

    /**
     * Latest values read from the service for the tiles; resetUIState sets them back to zero.
     */
    private float mSpeed;
    private float mDistance;
    private long mTime;
    private int mHeartRate, mMaxHeartRate;

    /**
     * Set as soon as bindService is called, before onServiceConnected arrives, and cleared on
     * unbind or disconnect; it keeps doBindTrainingService from binding twice.
     */
    private boolean mServiceBound;
    private boolean adapterIsSet;

    /**
     * Program of the bound service, or null for a training without a program; refreshed on connect
     * and on every updateDataTiles.
     */
    private Program mTrainingProgram;
    private ViewPager mViewPager;
    private ViewPagerAdapterContent mViewPagerAdapter;

    /**
     * Built fresh for each route redraw and set back to null right after the polyline is added.
     */
    private PolylineOptions polyOptions;

    private Training mLastTraining;
    private BaseTrainingService mTrainingService;

    /**
     * Set by the pager pages through setTrainingDelegate and setSectionDelegate; null until then,
     * and the update paths check for null before use.
     */
    private TrainingInterface mTrainingDelegate = null;
    private SectionInterface mSectionDelegate = null;

    private CountDownTimeFragment mCountDownTimeFragment;

    /**
     * Lets only the first drawn point set the start marker position.
     */
    private boolean mFirstPoint = true;
    /**
     * Applied to the whole training menu group in onPrepareOptionsMenu; changed only through
     * enableOptionsMenu.
     */
    private boolean mIsMenuEnabled = true;
    /**
     * Lock shared by binding, unbinding and the route redraw so they do not interleave.
     */
    private final Object mSyncObj = new Object();

    /**
     * Shared callback that wipes every overlay on the map; each path that uses it also drops
     * mCurrentLocationMarker so the next redraw adds a fresh marker.
     */
    final OnMapReadyCallback mClearMapCallBack = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            googleMap.clear();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) throws IllegalArgumentException {
        // Both receivers are registered here and stay registered until onDestroy, so broadcasts
        // are heard even while the view is gone.
        setHasOptionsMenu(true);
        registerLocalReceiver();
        registerBroadcast();
        UIUtils.sendGoogleAnalyticsScreenData("Trainings");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All three items share one group so onPrepareOptionsMenu can enable or disable them
        // together.
        menu.add(Constants.MENU_GROUP_TRAINING,
                Constants.MENU_ITEM_TRAINING_COUNTDOWN,
                Menu.NONE,
                getString(R.string.WM_MENU_TRAINING_COUNTDOWN));
        menu.add(Constants.MENU_GROUP_TRAINING,
                Constants.MENU_ITEM_TRAINING_AUTO_PAUSE,
                Menu.NONE,
                getString(R.string.WM_MENU_TRAINING_AUTO_PAUSE));
        menu.add(Constants.MENU_GROUP_TRAINING,
                Constants.MENU_ITEM_TRAINING_HISTORY,
                Menu.NONE,
                getString(R.string.WM_MENU_TRAINING_HISTORY));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disables the group while the GPS check runs (see the check_gps_started branch).
        menu.setGroupEnabled(Constants.MENU_GROUP_TRAINING, mIsMenuEnabled);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; the return value comes from the switch below.
        super.onOptionsItemSelected(item);
        final FragmentManager fragMan = getActivity().getFragmentManager();
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_TRAINING_HISTORY:
                // The history screen opens only when the host is MainActivity; the arguments name
                // this class as the back-press owner and carry the current program.
                BaseTrainingHistory historyFragment = new BaseTrainingHistory();
                final Bundle args = new Bundle();
                if (getActivity() instanceof MainActivity) {
                    args.putString("control_back_press", TrainingFragment.class.getName());
                    args.putSerializable(EXTRA_SELECTED_PROGRAM, mTrainingProgram);
                    historyFragment.setArguments(args);
                    ((MainActivity) getActivity()).replaceFragment(fragMan, historyFragment, true);
                }
                break;
            case Constants.MENU_ITEM_TRAINING_AUTO_PAUSE:
                // When the helper returns null nothing is shown and the item still counts as
                // handled.
                ChoiceDialogFragment dialogAutoPause = SettingsUtils.getAutoPauseDialog(getFragmentManager(), getAutoPauseListener());

                if (dialogAutoPause != null) {
                    dialogAutoPause.setCustomTitle(R.string.WM_DIALOG_TITLE_AUTO_PAUSE);
                    dialogAutoPause.setCustomMessage(R.string.WM_DIALOG_MESSAGE_AUTO_PAUSE);

                    dialogAutoPause.show(getFragmentManager(), DIALOG_TRAINING_AUTOPAUSE);
                }
                break;
            case Constants.MENU_ITEM_TRAINING_COUNTDOWN:
                // Same pattern as auto-pause: a null dialog from the helper means nothing is
                // shown.
                ChoiceDialogFragment dialog = SettingsUtils.getCountDownDialog(getFragmentManager(), getCountDownListener());
                if (dialog != null) {
                    dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_COUNTDOWN);
                    dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_COUNTDOWN);

                    dialog.show(getFragmentManager(), DIALOG_START_TRAINING_COUNTDOWN);
                }
                break;
            default:
                // Unknown items return false so other handlers may process them.
                return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Mirrors onCreate; both receivers are removed before the superclass tears down.
        unregisterLocalReceiver();
        unregisterBroadcast();
        super.onDestroy();
    }

    /**
     * Uses LocalBroadcastManager, so these actions only come from inside the app's own process.
     */
    private void registerLocalReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(GOAL_BUTTON_CLICK);
        filter.addAction(STOP_BUTTON_CLICK);
        filter.addAction(START_BUTTON_CLICK);
        // Register the receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalReceiver, filter);
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
        // When a service is already bound at this point the toolbar shows the programmed title and
        // the delegate receives the program and current section; otherwise the title depends on
        // GPS use.
        if (mTrainingProgram != null && mTrainingService != null) {
            UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_PROGRAMMED_TRAINING_00);
            mTrainingDelegate.setInformationTrainingProgram(mTrainingProgram, mTrainingService.getCurrentSectionIndex());
        } else {
            UIUtils.setToolbarTitle(getActivity(),
                    isUsingGPS() ? R.string.WM_ACTIONBAR_SUBTITLE_TRACKED_WORKOUT : R.string.WM_ACTIONBAR_SUBTITLE_INDOOR_WORKOUT);
        }
        // Dialogs and the GPS check fragment that survive re-creation still hold listeners of the
        // old instance, so they are re-wired here.
        restoreListeners();
    }

    @Override
    public void onPause() {
        ApplicationData.getHeartSensorHelper().unregisterForBroadcasts();

        // The binding is dropped here only when no countdown is shown and the screen is off; with
        // the screen on it lasts until onDestroyView.
        if (!mIsCountingDown && !isScreenOn())
            doUnbindTrainingService();

        // One-shot redirect: the flag is cleared before redirecting.
        if (isShouldRedirect) {
            isShouldRedirect = false;
            redirectVivoHistory();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds only if a training service is already active; otherwise binding waits for the
        // TRAINING_STARTED broadcast.
        doBindTrainingService();

        // The watch asked the phone to enable its location (PhoneActionActivity): open the settings
        if (getArguments() != null && getArguments().getBoolean("location_requested_by_wear", false)) {
            getArguments().remove("location_requested_by_wear");
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settings);
        }
        ((MainActivity) getActivity()).toolbarIconToArrow();
        // Puts the bar straight into the state of the service, without animation.
        setupTrainingBar();

        // While a countdown is still running, the bar is set to state 2 and a countdown fragment
        // is added only if the container does not already hold one, so no second countdown is
        // stacked.
        if (CountDownTimeFragment.isRecallCountDownTime()) {
            // Countdown still running: set the bar state directly and show the countdown again
            mTrainingBar.setTrainingBarState(2);
            Fragment frag = getFragmentManager().findFragmentById(R.id.gps_countdown_container);
            if (!(frag instanceof CountDownTimeFragment)) {
                mCountDownTimeFragment = new CountDownTimeFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.gps_countdown_container, mCountDownTimeFragment)
                        .commitAllowingStateLoss();
            }
            mIsCountingDown = true;
        } else if (mIsCountingDown && mTrainingService != null) {
            if (mCountDownTimeFragment != null)
                mCountDownTimeFragment.dismissCountDownScreen();
            mIsCountingDown = false;
        }

        // After a configuration change any leftover GPS check fragment is removed from the
        // container.
        if (ApplicationData.isRecreatingFromConfigChange()) {
            FragmentManager fragMan = getFragmentManager();
            if (fragMan != null) {
                GpsSignalCheckFragment GPSFragment = (GpsSignalCheckFragment) fragMan.findFragmentByTag(GpsSignalCheckFragment.class.getSimpleName());
                if (GPSFragment != null) {
                    fragMan.beginTransaction().remove(GPSFragment).commitAllowingStateLoss();
                }
            }
        }
    }

    private void setupTrainingBar() {
        // Set the bar state directly, without animation
        if (mTrainingBar != null) {
            // Programmed trainings get setCompleteBar(false); other types keep the bar's current
            // setting.
            if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.PROGRAMMED)
                mTrainingBar.setCompleteBar(false);
            // A running training shows the bar in state 1 right away instead of animating to it.
            if (BaseTrainingService.isTrainingRunning())
                mTrainingBar.setTrainingBarState(1);
        }
    }

    @Override
    protected void initViews() {
        // Skips building views when there is no activity or it is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Activity root = getActivity();

            // Inflates the tab layout into the bottom area; the pager is then looked up on the
            // activity's view tree.
            addBottomContent(R.layout.training_tab);

            mViewPager = (ViewPager) root.findViewById(R.id.viewPager);

            if (mViewPager != null) {
                // Entering bar state 2 hides the tile content; leaving state 2 shows it again; any
                // other transition leaves the content as it is.
                mTrainingBar.setTrainingBarAnimationStartListener(new TrainingBar.TrainingBarStateChangeListener() {
                    @Override
                    public void onTrainingBarStateChange(int currState, int toState, boolean isAnimating) {
                        switch (toState) {
                            case 2:
                                if (mTrainingDelegate != null)
                                    mTrainingDelegate.obscureContentInfo(true, isAnimating);
                                break;
                            default:
                                if (mTrainingDelegate != null && currState == 2) {
                                    mTrainingDelegate.obscureContentInfo(false, isAnimating);
                                }
                                break;
                        }
                    }
                });

                // One bundle is shared by the adapter and reused as the arguments of each page it
                // creates.
                Bundle message = new Bundle();
                message.putBoolean(EXTRA_HAS_PROGRAM, BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.PROGRAMMED);

                // The support fragment manager is needed because the adapter is a support-library
                // FragmentStatePagerAdapter.
                mViewPagerAdapter = new ViewPagerAdapterContent(((MainActivity) getActivity()).getSupportFragmentManager(), message);
                mViewPager.setAdapter(mViewPagerAdapter);

                // Starts in state 0 until the service connects and reports its real chronometer
                // status.
                updateUIAccordingToState(0);
                updateDataTiles();
            }
        }
    }

    /**
     * App-wide broadcasts registered on the activity; they drive binding, the countdown and the
     * GPS check screen.
     */
    private void registerBroadcast() {
        IntentFilter it = new IntentFilter("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
        it.addAction("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED");
        it.addAction("check_gps_started");
        it.addAction("check_gps_disabled");
        it.addAction("check_gps_signal_found");
        getActivity().registerReceiver(mReceiver, it);
    }

    private void unregisterBroadcast() {
        getActivity().unregisterReceiver(mReceiver);
    }

    // Starts, pauses or resumes the training depending on the chronometer state
    private void startButtonClick() {
        // Status 0 starts through startTrainingGps, 1 pauses and 2 resumes; any other value does
        // nothing.
        final int chronStatus = mTrainingService.getChronometerStatus();
        switch (chronStatus) {
            case 0:
                mTrainingService.startTrainingGps();
                break;
            case 1:
                pauseTraining();
                break;
            case 2:
                resumeTraining();
                break;
        }
    }

    /**
     * Locks on the service object, the same monitor the other UI paths hold while they animate the
     * bar.
     */
    private synchronized void pauseTraining() {
        synchronized (mTrainingService) {
            mTrainingService.pauseTraining();
        }
    }

    /**
     * Stops the chronometer first, then chooses the next dialog: a total distance above 1 with a
     * positive duration opens the naming dialog, for example 2.5 and 600; a distance of 0.8 or a
     * zero duration opens the discard dialog instead.
     */
    private synchronized void stopTraining() {
        synchronized (mTrainingService) {
            if (mTrainingService != null) {
                mTrainingService.stopTraining();
                if (mTrainingService.getTraining() != null
                        && mTrainingService.getTraining().getTotalDistance() > 1f
                        && mTrainingService.getTraining().getTrainingDuration() > 0) {
                    showSetNameDialog(false, 0);
                } else
                    showDiscardTraining();
            }
        }
    }

    /**
     * The bar animates back to state 1 before the service resumes, under the service lock.
     */
    private synchronized void resumeTraining() {
        synchronized (mTrainingService) {
            mTrainingBar.animateToState(1);
            mTrainingService.resumeTraining();
        }
    }

    /**
     * Zeroes the shown values, removes the route polyline from the map and detaches it from the
     * service so the next redraw starts a new one.
     */
    @Override
    protected void resetUIState() {
        mDistance = 0;
        mSpeed = 0;
        mHeartRate = mMaxHeartRate = 0;

        if (mTrainingService != null && mTrainingService instanceof OutdoorTrainingService) {
            OutdoorTrainingService outServ = (OutdoorTrainingService) mTrainingService;

            Polyline poly = outServ.getPolyLine();
            if (poly != null) {
                // Clears the points list the polyline returns, then removes the polyline from the
                // map.
                poly.getPoints().clear();
                poly.remove();
            }
            outServ.setPolyline(null);
        }

        // The heart labels are only reset when a heart sensor is connected.
        if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
            mHeartBeatValue.setText(CalculateData.getFormattedHeartRate(mHeartRate));
            mMaxHeartBeatValue.setText(CalculateData.getFormattedHeartRate(mMaxHeartRate));
        }

        updateUIAccordingToState(0);
        super.resetUIState();
    }

    /**
     * Tile updates are dropped while no training delegate is set.
     */
    private void updateTabTiles(float distance, final float speed, final float progress, final String currentGoal) {
        if (mTrainingDelegate != null)
            mTrainingDelegate.updateDataTiles(distance, speed, progress, currentGoal);
    }

    private void updateTimeTile(long time) {
        if (mTrainingDelegate != null)
            mTrainingDelegate.updateTimeTile(time, 0);
    }

    private void updateTabUI(int status) {
        if (mTrainingDelegate != null)
            mTrainingDelegate.updateControlButtonsAccordingToState(status);
    }

    /**
     * Despite its name, isRunning only means a service is bound. Distance, speed, time and program
     * are read under the service lock so they come from one moment.
     */
    public void updateDataTiles() {
        boolean isRunning = false;

        if (mTrainingService != null)
            isRunning = true;

        if (isAdded() && !isDetached() && isRunning) {
            synchronized (mTrainingService) {
                mDistance = mTrainingService.getDistance();
                mSpeed = mTrainingService.getCurrentSpeed();
                mTime = mTrainingService.getChronometerTime();
                mTrainingProgram = mTrainingService.getTrainingProgram();

                // For programmed trainings the goal text is built from the section number and
                // target, for example index 1 with a 500 m distance target gives the goal label, "
                // ", "2", the concatenation string and the formatted 500 m.
                if (BaseTrainingService.getTrainingType() == BaseTrainingService.TrainingType.PROGRAMMED) {
                    updateCurrentSectionProgress(mTrainingService.getCurrentProgramSection(), mTrainingService.getCurrentSectionIndex());
                    String userGoal = "";

                    // When there is no program, both helpers return null and the goal text stays
                    // empty.
                    if (getSectionString() != null && getSectionTargetString() != null) {
                        userGoal = getResources().getString(R.string.WM_LABEL_GOAL) +
                                " " +
                                getSectionString() +
                                getResources().getString(R.string.WM_GOAL_CONCATENATION) +
                                getSectionTargetString();
                    }
                    // Only programmed trainings pass the interval completion; other trainings send
                    // 0 progress and an empty goal.
                    updateTabTiles(mDistance, mSpeed, mTrainingService.getCurrentIntervalCompletion(), userGoal);
                } else
                    updateTabTiles(mDistance, mSpeed, 0, "");

                updateTimeTile(mTime);
            }
        }
    }

    /**
     * Uses the same numbering as the chronometer status. Status 1 closes any naming, saving or
     * discard dialog still open, because the training is running again. Whatever the status, the
     * delegate's control buttons are updated at the end.
     */
    @Override
    protected void updateUIAccordingToState(int status) {
        switch (status) {
            case 1:
                UIUtils.dismissIfAdded("query_to_save_dialog", getFragmentManager());
                UIUtils.dismissIfAdded("set_name_dialog", getFragmentManager());
                UIUtils.dismissIfAdded("save_training_dialog", getFragmentManager());
                UIUtils.dismissIfAdded("discard_training_dialog", getFragmentManager());

                // Bar animations are done under the service lock, like the other animation paths.
                synchronized (mTrainingService) {
                    mTrainingBar.animateToState(1);
                }

                if (isAdded() && !isDetached()) {
                    // For indoor trainings the signal view keeps its current visibility; only GPS
                    // trainings force it visible.
                    mGpsSignalView.setVisibility(!isUsingGPS() ? mGpsSignalView.getVisibility() : View.VISIBLE);
                    UIUtils.updateSatelliteSignalIcon(getAccuracy(), mGpsSignalView, mGpsStatus);
                }
                break;
            case 2:
                if (isAdded() && !isDetached()) {
                    mGpsSignalView.setVisibility(!isUsingGPS() ? mGpsSignalView.getVisibility() : View.VISIBLE);
                    UIUtils.updateSatelliteSignalIcon(getAccuracy(), mGpsSignalView, mGpsStatus);
                }
                break;
            case 0:
                if (isAdded() && !isDetached()) {
                    // State 0 hides the GPS signal view for GPS trainings and shows the number of
                    // marked laps, 0 while no service is bound.
                    mGpsSignalView.setVisibility(isUsingGPS() ? View.INVISIBLE : mGpsSignalView.getVisibility());
                    int laps = 0;
                    if (mTrainingService != null) {
                        // The lap count is the size of the service's section list.
                        laps = mTrainingService.getSections().size();
                    }
                    setMarkedLapsString(laps);
                }
                break;
        }
        updateTabUI(status);
    }

    /**
     * The flag is tested outside the lock and set inside it. Bind flag 0 does not create the
     * service, so the bind only connects to a service that is already running.
     */
    private void doBindTrainingService() {
        if (!mServiceBound) {
            synchronized (mSyncObj) {
                if (BaseTrainingService.isTrainingServiceActive()) {
                    getActivity().bindService(new Intent(getActivity(),
                            getServiceClass()), mServiceConnection, 0);
                    mServiceBound = true;
                }
            }
        }
    }

    /**
     * Adds nothing beyond the superclass state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Unbinds whenever mServiceBound is set, also a bind that has not connected yet. Clearing the
     * map and marker here makes the next connection rebuild the map from scratch.
     */
    private void doUnbindTrainingService() {
        // Also unbinds a bind whose connection has not arrived yet; the listener is removed only
        // when a service reference exists.
        if (mServiceBound) {
            synchronized (mSyncObj) {
                getActivity().unbindService(mServiceConnection);
                if (mTrainingService != null) {
                    mTrainingService.removeListener(mTrainingListener);
                    mTrainingService = null;
                    // Clears the map so that the next connection redraws it from the service's
                    // points.
                    mMapView.getMapAsync(mClearMapCallBack);
                    mCurrentLocationMarker = null;
                }
                mServiceBound = false;
            }
        }
    }

    /**
     * Rebuilds the map only for an outdoor training that is running and has a training object. The
     * route redraw is posted to the handler, so its map request is made after the clear requested
     * just below.
     */
    private void buildMap() {
        if (isAdded() && mTrainingService != null && mTrainingService.getTraining() != null) {
            if (mTrainingService instanceof OutdoorTrainingService && BaseTrainingService.isTrainingRunning()) {
                updateMapPolyLine();

                mMapView.clearAnimation();
                mMapView.getMapAsync(mClearMapCallBack);

                // The list is captured now and tested again inside the callback, where it is read
                // when the map becomes ready.
                final List<GeoPoint> listGeoPoints = mTrainingService.getGeoPoints();

                if (!listGeoPoints.isEmpty()) {
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (!listGeoPoints.isEmpty()) {
                                // Get last point to obtain the most recent location of the user
                                GeoPoint point = listGeoPoints.get(listGeoPoints.size() - 1);
                                LatLng latLng = new LatLng(point.getLatLong()[0], point.getLatLong()[1]);
                                GeoPoint firstPoint = listGeoPoints.get(0);
                                LatLng markerPos = new LatLng(firstPoint.getLatLong()[0], firstPoint.getLatLong()[1]);
                                mStartMarkerOptions.position(markerPos);
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoom()));
                                // Only need one marker
                                // Marker will get moved according to last location point
                                // not recreated every time
                                if (mCurrentLocationMarker == null) {
                                    mCurrentLocMarkerOptions.position(latLng);
                                    mCurrentLocationMarker = googleMap.addMarker(mCurrentLocMarkerOptions);
                                    mCurrentLocationMarker.setPosition(latLng);
                                }

                                // One MarkerOptions is reused: for each training section its
                                // position and numbered icon are replaced and a new marker is
                                // added.
                                MarkerOptions mko = new MarkerOptions();
                                mko.draggable(false);
                                mko.anchor(0.5f, 0.5f);
                                if (mTrainingService != null && mTrainingService.getTraining() != null) {
                                    for (Training.Section section : mTrainingService.getTraining().getTrainingSections()) {
                                        LatLng latLng1 = new LatLng(section.getLatitude(), section.getLongitude());
                                        mko.position(latLng1);
                                        mko.icon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(
                                                section.getSectionNumber(), R.drawable.ic_user_lap)));
                                        googleMap.addMarker(mko);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Ends the training in the service, then resets the bar to state 0, wipes the map and marker
     * and refreshes the tiles, all under the service lock.
     */
    private void finishCurrentTrainingSession() {
        synchronized (mTrainingService) {
            mTrainingService.endTraining();
            mTrainingBar.animateToState(0);
            // Clear Gmaps
            mMapView.getMapAsync(mClearMapCallBack);
            mCurrentLocationMarker = null;
            // Update Tabs and values
            updateDataTiles();
        }
    }

    /**
     * Redraws the route centred on the last point of the training; nothing happens without a
     * service, training or points.
     */
    private void updateMapPolyLine() {
        if (mTrainingService != null) {
            Training training = mTrainingService.getTraining();
            if (training != null) {
                List<LatLng> trainingLatLngPoints = training.getLatLngPoints();
                if (!trainingLatLngPoints.isEmpty()) {
                    LatLng latLng = trainingLatLngPoints.get(trainingLatLngPoints.size() - 1);
                    updateMapPolyLine(latLng);
                }
            }
        }
    }

    /**
     * The map work is posted to the handler and then waits for the map. Each call adds one
     * polyline with every point of the training so far and stores it on the service, rather than
     * appending to the previous one.
     */
    private synchronized void updateMapPolyLine(final LatLng latLng) {
        synchronized (mSyncObj) {
            if (mTrainingService instanceof OutdoorTrainingService && mTrainingBar != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cast reads mTrainingService when the runnable runs, not when it was
                        // posted; the null check below covers an unbind in between.
                        final OutdoorTrainingService outdoorTrainingService = ((OutdoorTrainingService) mTrainingService);

                        mMapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                if (outdoorTrainingService != null && outdoorTrainingService.getTraining() != null) {
                                    // Redraw the whole route from the training's points
                                    final List<LatLng> trainingLatLngPoints = outdoorTrainingService.getTraining().getLatLngPoints();

                                    polyOptions = new PolylineOptions().color(ApplicationData.getAppContext().getResources()
                                            .getColor(R.color.maps_polyline));

                                    polyOptions.addAll(trainingLatLngPoints);
                                    // The width is 7 dp converted to pixels.
                                    polyOptions.width(UIUtils.dpToPx(7));
                                    polyOptions.geodesic(true);

                                    outdoorTrainingService.setPolyline(googleMap.addPolyline(polyOptions));
                                    polyOptions = null;

                                    // The camera follows the newest point at the zoom from
                                    // getZoom.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoom()));

                                    // The location marker is created once and afterwards only
                                    // moved.
                                    if (mCurrentLocationMarker == null) {
                                        mCurrentLocMarkerOptions.position(latLng);
                                        mCurrentLocMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_lap));
                                        mCurrentLocationMarker = googleMap.addMarker(mCurrentLocMarkerOptions);
                                    }
                                    if (mFirstPoint) {
                                        mStartMarkerOptions.position(latLng);
                                        mFirstPoint = false;
                                    }
                                    mCurrentLocationMarker.setPosition(latLng);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Posted to the handler so the labels change on the handler's thread; both current and maximum
     * rates are read from the service.
     */
    private void updateHeartBeat() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTrainingService != null) {
                    mHeartRate = mTrainingService.getCurrentHearbeat();
                    mMaxHeartRate = mTrainingService.getMaxHeartbeat();
                    mHeartBeatValue.setText(CalculateData.getFormattedHeartRate(mHeartRate));
                    mMaxHeartBeatValue.setText(CalculateData.getFormattedHeartRate(mMaxHeartRate));
                }
            }
        });
    }

    @Override
    protected void redirectVivoHistory() {
        // Loads the last saved training by the id stored in preferences; the details screen opens
        // only if that training is found and the host is MainActivity.
        mLastTraining = TrainingData.getTrainingById(ApplicationData.getPreferences().getLastUsedTrainingId(), true);
        if (mLastTraining != null) {
            Calendar mCalendar = GregorianCalendar.getInstance();
            Bundle args = new Bundle();
            // Calendar.MONTH is zero-based, so March is passed as 2.
            args.putInt("year", mCalendar.get(Calendar.YEAR));
            args.putInt("month", mCalendar.get(Calendar.MONTH));
            args.putBoolean("training_finish", true);
            args.putBoolean("dialog_vivo_service", true);

            FragmentManager fragMan = getActivity().getFragmentManager();
            TrainingDetailsBaseFragment details = new TrainingDetailsBaseFragment();
            details.setArguments(args);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).replaceFragment(fragMan, details, true);
            }
        }
    }

    /**
     * Removes the goals fragment when the preference flag says it is shown, ends the binding and
     * releases the pager and its adapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).setIconDrawerNormal();

        if (ApplicationData.getPreferences().isControlGoalsFragment()) {
            removeTrainingGoalsFragment();
        }

        // The binding ends with the view; onPause keeps it while the screen is on.
        doUnbindTrainingService();

        mViewPagerAdapter = null;
        if (mViewPager != null) {
            // Detaching the adapter lets the pager drop its pages before the reference is cleared.
            mViewPager.setAdapter(null);
        }
        mViewPager = null;
    }

    @Override
    public synchronized Fragment onBackPressed() {
        // A replacement fragment is computed only when the superclass returns one and this
        // fragment is added and resumed; otherwise null is returned.
        if (super.onBackPressed() != null && isAdded() && isResumed() && isResumed()) {
            return getFragmentBackPress();
        }
        return null;
    }

    /**
     * Back-press order: a countdown on screen swallows the press; a GPS check screen is closed
     * with the bar reset and the check and location helper stopped; otherwise a GPS check still
     * running is stopped and navigation continues below.
     */
    private Fragment getFragmentBackPress() {
        Fragment fragment = null;
        final Fragment frag = getActivity().getFragmentManager()
                .findFragmentById(R.id.gps_countdown_container);

        if (frag != null) {
            if (frag instanceof CountDownTimeFragment) {
                //dont do anything
                return fragment;
            } else if (frag instanceof GpsSignalCheckFragment) {
                synchronized (mTrainingService) {
                    mTrainingBar.animateToState(0);
                }
                ((GpsSignalCheckFragment) frag).dismissGPScreen();
                interruptCheckGpsService();
                LocationHelper.getInstance().stopLocationHelper();

                return fragment;
            }
        } else {
            if (CheckGPSService.isCheckGPSRunning()) {
                interruptCheckGpsService();
                LocationHelper.getInstance().stopLocationHelper();
            }
        }

        // Looks up the fragment currently in the main content container; without one, no
        // replacement is returned.
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content); // get current fragment
        if (isAdded() && currentFrag != null) {
            // An open goals screen is closed first; removeTrainingGoalsFragment returns null, so
            // no new fragment follows.
            if (ApplicationData.getPreferences().isControlGoalsFragment()) {
                UIUtils.setToolbarTitle(getActivity(),
                        BaseTrainingService.isTrackedWorkout() ? R.string.WM_ACTIONBAR_SUBTITLE_TRACKED_WORKOUT : R.string.WM_ACTIONBAR_SUBTITLE_INDOOR_WORKOUT);
                fragment = removeTrainingGoalsFragment();
            } else {
                // With a bound service whose chronometer is at status 0 the service is asked to
                // stop and the training selection opens; in every other case, including no bound
                // service, the classic screen opens.
                if (mTrainingService != null && mTrainingService.getChronometerStatus() == 0) {
                    mTrainingService.requestStopService(mTrainingListener);
                    fragment = new SelectTrainingFragment();
                } else {
                    fragment = new ClassicFragment();
                }
            }
        }
        return fragment;
    }

    /**
     * Removes the goals fragment through the support fragment manager and clears its preference
     * flag; always returns null.
     */
    private Fragment removeTrainingGoalsFragment() {
        MainActivity activity = (MainActivity) getActivity();

        // Skip removal while the activity is changing configuration or finishing
        if (activity != null && !(activity.isChangingConfigurations() || activity.isFinishing())) {
            android.support.v4.app.FragmentManager fragMan = ((MainActivity) getActivity()).getSupportFragmentManager();
            android.support.v4.app.Fragment frag = fragMan.findFragmentByTag(TrainingGoalsFragment.class.getSimpleName());
            if (frag != null) {
                fragMan.beginTransaction().remove(frag).commitAllowingStateLoss();
            }
            // The flag is cleared only when removal was attempted, so it survives a configuration
            // change.
            ApplicationData.getPreferences().setControlGoalsFragment(false);
        }
        return null;
    }

    @Override
    public boolean onTileClicked() {
        // Show the programs list when no training service is bound
        if (mTrainingService == null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                        new ProgramsListFragment(), false);
            }
            return true;
        }
        return false;
    }

    private void showCheckGpsSignalFragment(boolean disabledGPS) {
        FragmentManager fm = getFragmentManager();
        // Shown only when added, when no countdown service is active and when a fragment manager
        // exists; disabledGPS reaches the fragment as extra_configure_gps.
        if (isAdded() && !CountDownTimeService.isCountDownServiceActive() && fm != null) {

            GpsSignalCheckFragment frag = new GpsSignalCheckFragment();
            frag.setIndoorTrainingButtonListener(getIndoorTrainingBtnListener());
            frag.setGPSResultFoundListener(getGPSListener());
            final Bundle bundle = new Bundle();
            bundle.putBoolean("extra_configure_gps", disabledGPS);
            frag.setArguments(bundle);

            // The class simple name is used as tag so restoreListeners and onResume can find this
            // fragment later.
            fm.beginTransaction()
                    .replace(R.id.gps_countdown_container, frag, GpsSignalCheckFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    public void setIsSettingLocationSettings(boolean isSettingLocationSettings) {
        mIsSettingLocationSettings = isSettingLocationSettings;
    }

    /**
     * Starts the training without checking the GPS signal.
     */
    public void startTraining() {
        // Starts through the service's countdown path rather than the GPS check path used by
        // startTrainingGps.
        if (mTrainingService != null) {
            mTrainingService.startTrainingCountdown();
        }
    }

    /**
     * Ends the training without saving it.
     */
    public void endTraining() {
        if (mTrainingService != null) {
            // Does nothing while no service is bound.
            finishCurrentTrainingSession();
        }
    }

    public String getTrainingLabel() {
        // Null while no service is bound.
        return mTrainingService != null ? mTrainingService.getTrainingName() : null;
    }

    public void setTrainingLabel(String trainingLabel) {
        if (mTrainingService != null) {
            mTrainingService.setTrainingName(trainingLabel);
        }
    }

    /**
     * Saves the training under its current label; the result arrives through onTrainingSaved.
     */
    public void saveTraining() {
        // Without a bound service the call is dropped and no result ever arrives.
        if (mTrainingService != null) {
            mTrainingService.saveTraining();
        }
    }

    /**
     * Result 0 opens the location settings and resets the bar to state 0; result 3 only resets the
     * bar; other results are ignored.
     */
    private GpsSignalCheckFragment.GPSResultFoundListener getGPSListener() {
        return new GpsSignalCheckFragment.GPSResultFoundListener() {

            @Override
            public void onGPSResultFound(int result) {
                switch (result) {
                    case 0:
                        // redirect to settings
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The new-task flag lets the settings screen start as its own task.
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                        synchronized (mTrainingService) {
                            mTrainingBar.animateToState(0);
                        }
                        break;
                    case 3:
                        synchronized (mTrainingService) {
                            mTrainingBar.animateToState(0);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * Acts only while the GPS check screen occupies the container. The play-ready listener is set
     * before the bar animates to 0; when it fires, the current service is stopped and MainActivity
     * is relaunched to start the same training without GPS.
     */
    private View.OnClickListener getIndoorTrainingBtnListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment countdown = getActivity().getFragmentManager()
                        .findFragmentById(R.id.gps_countdown_container);

                UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_INDOOR_WORKOUT);
                if (countdown != null && countdown instanceof GpsSignalCheckFragment) {

                    // Restart as an indoor training once the bar reaches the play state
                    mTrainingBar.setTrainingBarFillReadyListener(new TrainingBar.TrainingBarReadyListener() {

                        @Override
                        public void onTrainingBarFillReady() {
                        }

                        @Override
                        public void onTrainingBarPlayReady() {
                            // Stop current service
                            mTrainingService.requestStopService(mTrainingListener);

                            // The application context is used to start the activity, which needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            Intent launcherIntent = new Intent(ApplicationData.getAppContext(), MainActivity.class);
                            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            launcherIntent.putExtra("pending_fragment", SelectTrainingFragment.class.getName());
                            launcherIntent.putExtra("START_TRAINING_USING_GPS_EXTRA", false);
                            if (mTrainingProgram != null) {
                                // Passing the program keeps a programmed training programmed after
                                // the indoor restart.
                                launcherIntent.putExtra("START_TRAINING_PROGRAM_EXTRA", (java.io.Serializable) mTrainingProgram);
                            }
                            launcherIntent.putExtra("com.velnenor.androidapp.walkmate.action.START_TRAINING",
                                    "com.velnenor.androidapp.walkmate.action.START_TRAINING");

                            ApplicationData.getAppContext().startActivity(launcherIntent);
                        }
                    });
                    synchronized (mTrainingService) {
                        mTrainingBar.animateToState(0);
                    }
                    ((GpsSignalCheckFragment) countdown).dismissGPScreen();
                }
            }
        };
    }

    /**
     * Opens the naming dialog when canAddDialog allows the tag, or whenever an error message id is
     * given, so a retry with an error still shows. Nothing is shown while no service is bound.
     */
    private void showSetNameDialog(boolean hasConflict, int errorMsgId) {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_SET_NAME)
                || errorMsgId != 0) {
            SaveTrainingDialog dialog = new SaveTrainingDialog();
            dialog.setHasConflict(hasConflict);
            dialog.setErrorMsgId(errorMsgId);

            if (mTrainingService != null) {
                synchronized (mTrainingService) {
                    // Resume training if the dialog is cancelled
                    dialog.setOnCancelDialog(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resumeTraining();
                        }
                    });
                    // The dialog is pre-filled with the service's current training name.
                    dialog.setTrainingName(mTrainingService.getTrainingName());
                    dialog.setPositiveButton(getPositiveSetNameDialog());
                    dialog.setNegativeButton(getNegativeSetNameDialog());

                    dialog.show(getFragmentManager(), DIALOG_SET_NAME);
                }
            }
        }
    }

    private DialogInterface.OnClickListener getPositiveSetNameDialog() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finds the dialog by tag to read the typed name; the name is trimmed, so a name
                // of only spaces counts as empty.
                SaveTrainingDialog saveTrainingDialog = ((SaveTrainingDialog) getActivity().getFragmentManager()
                        .findFragmentByTag(DIALOG_SET_NAME));
                String trainingName = saveTrainingDialog.getTrainingName().trim();

                if (trainingName.isEmpty()) {
                    // An empty name reopens the dialog with the provide-name error.
                    showSetNameDialog(true, R.string.WM_TOAST_PROVIDE_NAME);
                } else if (mTrainingService != null) {
                    mTrainingService.setTrainingName(trainingName);

                    List<GeoPoint> listGeoPoints = mTrainingService.getGeoPoints();
                    // A closing point is appended before saving: the last point's position and
                    // altitude combined with the current distance, speed and chronometer time,
                    // plus the current heart rate when a sensor is connected.
                    if (!listGeoPoints.isEmpty()) {
                        // Get last point to obtain the most recent GeoPoint
                        GeoPoint point = listGeoPoints.get(listGeoPoints.size() - 1);
                        GeoPoint geoPoint = new GeoPoint(mTrainingService.getDistance(),
                                mTrainingService.getCurrentSpeed(),
                                mTrainingService.getChronometerTime(),
                                new double[]{point.getLatLong()[0], point.getLatLong()[1]},
                                point.getAltitude());
                        mTrainingService.getTraining().addTrainingGeoPoint(geoPoint);

                        if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
                            mTrainingService.getTraining().addHeartRateValue(mTrainingService.getCurrentHearbeat());
                        }
                    }

                    // The result comes back through onTrainingSaved.
                    mTrainingService.saveTraining();
                }
            }
        };
    }

    private DialogInterface.OnClickListener getNegativeSetNameDialog() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ends the session without saving the training.
                finishCurrentTrainingSession();
            }
        };
    }

    /**
     * Both buttons share one listener and are told apart by the button id.
     */
    private void showDiscardTraining() {
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_DISCARD_TRAINING)) {
            DiscardTrainingDialog dialog = new DiscardTrainingDialog();
            final DialogInterface.OnClickListener discardDialogClickListener = getClickListenerDiscardTraining();
            dialog.setPostiveOnClickListener(discardDialogClickListener);
            dialog.setNegativeOnClickListener(discardDialogClickListener);
            dialog.show(getFragmentManager(), DIALOG_DISCARD_TRAINING);
        }
    }

    private DialogInterface.OnClickListener getClickListenerDiscardTraining() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Clicks are ignored once no dialog with the discard tag is found.
                DiscardTrainingDialog dialog = (DiscardTrainingDialog) getFragmentManager().findFragmentByTag(DIALOG_DISCARD_TRAINING);
                if (dialog != null) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Positive discards the training; negative resumes it.
                            finishCurrentTrainingSession();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            resumeTraining();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Resets the listeners of the GPS check fragment and of the dialogs
     * that are still present after the fragment is re-created.
     */
    private void restoreListeners() {
        // Get a reference to the dialogs now if they exist
        FragmentManager fragMan = getFragmentManager();
        GpsSignalCheckFragment GPSFragment = (GpsSignalCheckFragment) fragMan.findFragmentByTag(GpsSignalCheckFragment.class.getSimpleName());
        if (GPSFragment != null) {
            GPSFragment.setIndoorTrainingButtonListener(getIndoorTrainingBtnListener());
            GPSFragment.setGPSResultFoundListener(getGPSListener());
        }

        // A naming dialog without a bound service is dismissed, because its buttons need the
        // service.
        final SaveTrainingDialog saveTrainingDialog = (SaveTrainingDialog) fragMan.findFragmentByTag(DIALOG_SET_NAME);
        if (saveTrainingDialog != null) {
            if (mTrainingService != null) {
                synchronized (mTrainingService) {
                    saveTrainingDialog.setPositiveButton(getPositiveSetNameDialog());
                    saveTrainingDialog.setNegativeButton(getNegativeSetNameDialog());
                }
            } else {
                saveTrainingDialog.dismiss();
            }
        }

        // Only one branch runs: the countdown and auto-pause dialogs are re-wired only when no
        // discard dialog exists, and auto-pause only when no countdown dialog exists.
        final DiscardTrainingDialog discardDialog = (DiscardTrainingDialog) getFragmentManager().findFragmentByTag(DIALOG_DISCARD_TRAINING);
        if (discardDialog != null) {
            final DialogInterface.OnClickListener discardDialogClickListener = getClickListenerDiscardTraining();
            discardDialog.setPostiveOnClickListener(discardDialogClickListener);
            discardDialog.setNegativeOnClickListener(discardDialogClickListener);
        } else {
            ChoiceDialogFragment dialog = (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_START_TRAINING_COUNTDOWN);
            if (dialog != null) {
                // The choice values are loaded again, since the re-created dialog needs them for
                // its list.
                dialog.setArrayValues(SettingsUtils.valuesWithUnit());
                dialog.setPositiveButton(R.string.WM_BUTTON_OK, getCountDownListener());
            } else {
                ChoiceDialogFragment dialog1 = (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_TRAINING_AUTOPAUSE);
                if (dialog1 != null) {
                    dialog1.setPositiveButton(R.string.WM_BUTTON_OK, getAutoPauseListener());
                }
            }
        }
    }

    /**
     * Receives the service callbacks; the same instance is added on connect and removed on unbind.
     */
    private TrainingListener mTrainingListener = new TrainingListener() {

        @Override
        public void onNewPointAvailable(GeoPoint point) {
            // Index 0 of the coordinate pair is latitude and index 1 longitude.
            final double latitude = point.getLatLong()[0];
            final double longitude = point.getLatLong()[1];
            // The route is drawn only for GPS trainings with valid coordinates; the tiles are
            // refreshed for every point.
            if (isUsingGPS()) {
                if (!GeoPoint.isInvalidCoordiante(latitude, longitude)) {

                    LatLng latLng = new LatLng(latitude, longitude);
                    updateMapPolyLine(latLng);
                }
            }
            updateDataTiles();
        }

        @Override
        public void onTrainingStatusChanged(int status) {
            updateUIAccordingToState(status);
        }

        @Override
        public void onTrainingTimeChanged(long milliseconds) {
            if (mTrainingService != null) {
                updateCurrentSectionProgress(mTrainingService.getCurrentProgramSection(), mTrainingService.getCurrentSectionIndex());
                if (mTrainingDelegate != null && mTrainingService.currentSectionIsByTime()) {
                    // Show the target completion without decimals
                    int progress = (int) Math.floor(mTrainingService.getCurrentIntervalCompletion());
                    mTrainingDelegate.updateTimeTile(milliseconds, progress);
                } else if(mTrainingDelegate != null) {
                    mTrainingDelegate.updateTimeTile(milliseconds,0);
                }

                if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
                    updateHeartBeat();
                }
            }
        }

        @Override
        public void onProgramSectionStarted(ProgramSection currSection) {
        }

        @Override
        public void onProgramSectionComplete(ProgramSection currSection) {
        }

        @Override
        public void onNewSectionAvailable(final Training.Section section) {
            // Runs only while added: GPS trainings get a numbered lap marker on the map, then a
            // toast is shown and the lap count refreshed.
            if (isAdded()) {
                if (isUsingGPS()) {
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            MarkerOptions mko = new MarkerOptions();

                            mko.draggable(false);
                            mko.anchor(0.5f, 0.5f);

                            final LatLng latLng = new LatLng(section.getLatitude(), section.getLongitude());
                            mko.position(latLng);
                            mko.icon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(
                                    section.getSectionNumber(), R.drawable.ic_user_lap)));
                            googleMap.addMarker(mko);
                        }
                    });
                }

                UIUtils.showToast(getResources().getString(R.string.WM_TOAST_NEW_SECTION_ADDED), null, false,
                        Toast.LENGTH_SHORT);
                updateMarkedLaps(mTrainingService);
            }
        }

        @Override
        public void onTrainingFinished() {
            // Outdoor trainings switch the GPS icons to the off state before the UI is reset.
            if (mTrainingService instanceof OutdoorTrainingService) {
                mGpsOn.setVisibility(View.GONE);
                mGpsSignalView.setVisibility(View.GONE);
                mGpsOff.setVisibility(View.VISIBLE);
            }
            resetUIState();
        }

        @Override
        public void onTrainingSaved(boolean saved, long idTrainingSaved) {
            if (getActivity() != null) {
                DialogFragment progressDialog = (DialogFragment) getActivity()
                        .getFragmentManager()
                        .findFragmentByTag(DIALOG_TAG_SAVING_TRAINING);

                // The saved id is stored on the training and in preferences before branching, so
                // redirectVivoHistory reads the new id.
                mTrainingService.getTraining().setTrainingId(idTrainingSaved);

                ApplicationData.getPreferences().setLastUsedTrainingId(idTrainingSaved);

                if (progressDialog != null)
                    progressDialog.dismiss();
                // On success the session ends, the service is asked to stop and the details open;
                // otherwise the naming dialog returns with the name-exists error.
                if (saved) {
                    finishCurrentTrainingSession();

                    // The listener passes itself so the service can drop it when stopping. A
                    // refused name keeps it, so the save under another name is heard.
                    mTrainingService.requestStopService(this);

                    redirectVivoHistory();
                } else
                    showSetNameDialog(true, R.string.WM_TOAST_TRAINING_ALREADY_EXISTS_00);
            }
        }

        @Override
        public void onAccuracySignalChanged(float newAccuracyState) {
            // Applied only for GPS trainings; the value is also stored through
            // BaseTrainingFragment.setAccuracy for later icon updates.
            if (isUsingGPS()) {
                mGpsOn.setVisibility(View.VISIBLE);
                mGpsSignalView.setVisibility(View.VISIBLE);
                mGpsOff.setVisibility(View.GONE);
                UIUtils.updateSatelliteSignalIcon(newAccuracyState, mGpsSignalView, mGpsStatus);
                BaseTrainingFragment.setAccuracy(newAccuracyState);
            }
        }
    };

    /**
     * Registered on the activity from onCreate to onDestroy, so it runs even while the view is
     * gone.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED")) {
                // Binds when a training starts and no service is bound yet.
                if (mTrainingService == null && isAdded()) {
                    doBindTrainingService();
                }
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED")) {
                // A new countdown fragment is made; if the bar is already in state 2 it is shown
                // at once, otherwise it is shown when the fill animation to state 2 ends.
                mCountDownTimeFragment = new CountDownTimeFragment();
                if (mTrainingBar != null) {
                    if (mTrainingBar.getState() == 2) {
                        getFragmentManager().beginTransaction()
                                .replace(R.id.gps_countdown_container, mCountDownTimeFragment)
                                .commitAllowingStateLoss();
                    } else {
                        // The listener is set before the animation is started, so the fill-ready
                        // callback of this animation finds it.
                        mTrainingBar.setTrainingBarFillReadyListener(new TrainingBar.TrainingBarReadyListener() {
                            @Override
                            public void onTrainingBarFillReady() {
                                FragmentManager fm = getFragmentManager();
                                if (fm != null) {
                                    fm.beginTransaction()
                                            .replace(R.id.gps_countdown_container, mCountDownTimeFragment)
                                            .commitAllowingStateLoss();
                                }
                            }

                            @Override
                            public void onTrainingBarPlayReady() {
                            }
                        });
                        synchronized (mTrainingService) {
                            mTrainingBar.animateToState(2);
                        }
                    }
                }
            } else if (action.equals("check_gps_started")) {
                // Locks the drawer and disables the menu while the bar fills; when the fill ends,
                // the menu is enabled again and the GPS check screen appears.
                if (mTrainingBar != null) {
                    mTrainingBar.setTrainingBarFillReadyListener(new TrainingBar.TrainingBarReadyListener() {
                        @Override
                        public void onTrainingBarFillReady() {
                            if (isAdded()) {
                                enableOptionsMenu(true);
                                showCheckGpsSignalFragment(false);
                            }
                        }

                        @Override
                        public void onTrainingBarPlayReady() {
                        }
                    });
                    ((MainActivity) getActivity()).setDrawerLockMoode();
                    enableOptionsMenu(false);
                    synchronized (mTrainingService) {
                        mTrainingBar.animateToState(2);
                    }
                }
            } else if (action.equals("check_gps_disabled")) {
                // Same as a started check, but the screen is told to offer GPS configuration.
                if (mTrainingBar != null) {
                    mTrainingBar.setTrainingBarFillReadyListener(new TrainingBar.TrainingBarReadyListener() {
                        @Override
                        public void onTrainingBarFillReady() {
                            showCheckGpsSignalFragment(true);
                        }

                        @Override
                        public void onTrainingBarPlayReady() {
                        }
                    });
                    synchronized (mTrainingService) {
                        mTrainingBar.animateToState(2);
                    }
                }
            } else if (action.equals("check_gps_signal_found")) {
                if (mTrainingBar != null) {
                    // Once the bar animation has ended, the GPS check screen is closed. Until then
                    // the broadcast is sent again, so it keeps coming back until the animation has
                    // ended.
                    if (mTrainingBar.hasAnimationEnded()) {
                        // Find the fragment that is present now
                        Fragment frag = getActivity().getFragmentManager()
                                .findFragmentById(R.id.gps_countdown_container);
                        if (frag != null && frag instanceof GpsSignalCheckFragment) {
                            ((GpsSignalCheckFragment) frag).dismissGPScreen();
                        }
                    } else {
                        // Bar still animating: send the signal again
                        ApplicationData.getAppContext().sendBroadcast(
                                new Intent("check_gps_signal_found"));
                    }
                }
            }
        }
    };

    /**
     * Ignores clicks while the fragment is not added or no service is bound.
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                final String action = intent.getAction();
                if (mTrainingService != null) {
                    // Ignore start clicks repeated within 500 ms
                    if (action.equals(START_BUTTON_CLICK)
                            && SystemClock.elapsedRealtime() - mLastClickTime > 500) {
                        mLastClickTime = SystemClock.elapsedRealtime();
                        startButtonClick();
                    } else if (action.equals(STOP_BUTTON_CLICK)) {
                        stopTraining();
                    } else if (action.equals(GOAL_BUTTON_CLICK)) {
                        mTrainingService.addSection();
                    }
                }
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields lets the next onResume or TRAINING_STARTED bind again.
            mTrainingService = null;
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The outdoor binder is taken only for a tracked workout; otherwise an indoor binder
            // is taken; any other binder leaves mTrainingService as it was.
            if (BaseTrainingService.isTrackedWorkout() && service instanceof OutdoorTrainingService.LocalBinder) {
                OutdoorTrainingService.LocalBinder binder = (OutdoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            } else if (service instanceof IndoorTrainingService.LocalBinder) {
                IndoorTrainingService.LocalBinder binder = (IndoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            }

            if (mTrainingService != null) {
                if (isAdded()) {
                    setViewsVisibility();
                }
                // A training that is not paused no longer needs the GPS check, so it is stopped.
                if (!mTrainingService.isPaused()) {
                    interruptCheckGpsService();
                }
                mTrainingProgram = mTrainingService.getTrainingProgram();
                // From here the service calls mTrainingListener until the unbind removes it.
                mTrainingService.addListener(mTrainingListener);

                if (mTrainingProgram != null && mTrainingService != null) {
                    UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_PROGRAMMED_TRAINING_00);
                    if (mTrainingDelegate != null)
                        mTrainingDelegate.setInformationTrainingProgram(mTrainingProgram, mTrainingService.getCurrentSectionIndex());
                } else {
                    UIUtils.setToolbarTitle(getActivity(),
                            isUsingGPS() ? R.string.WM_ACTIONBAR_SUBTITLE_TRACKED_WORKOUT : R.string.WM_ACTIONBAR_SUBTITLE_INDOOR_WORKOUT);
                }

                // Laps are only shown for indoor trainings without a program
                if (mTrainingProgram != null) {
                    toggleLapVisibility(false);
                } else if (mTrainingService instanceof IndoorTrainingService) {
                    toggleLapVisibility(true);
                } else {
                    toggleLapVisibility(false);
                }

                if (mTrainingDelegate != null) {
                    // The section button is shown only for trainings without a program.
                    mTrainingDelegate.showSectionButton(mTrainingProgram == null);
                }

                // Redraws the map from the service's stored points, since it was cleared on the
                // last unbind.
                buildMap();

                if (isAdded() && !isDetached()) {
                    updateUIAccordingToState(mTrainingService.getChronometerStatus());
                    updateTimeTile(mTrainingService.getChronometerTime());
                    updateHeartBeat();
                    updateMarkedLaps(mTrainingService);
                }

                // The background step is empty; the task only defers setMessage to onPostExecute
                // on the main thread, where any failure is swallowed.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        try {
                            mViewPagerAdapter.setMessage(mTrainingProgram, mTrainingService.getCurrentSectionIndex());
                        } catch (Throwable e) {
                            // Adapter or service may already be released
                        }
                    }
                }.execute();

                // Final refresh of the tiles with the values of the newly bound service.
                updateDataTiles();
            }
        }
    };

    public void setTrainingDelegate(TrainingInterface mTrainingDelegate) {
        this.mTrainingDelegate = mTrainingDelegate;
        // Syncs the new delegate right away: content is hidden when the bar is already in state 2.
        mTrainingDelegate.obscureContentInfo(mTrainingBar.getState() == 2, false);
    }

    public void setContentHeight(final int height) {
        if (mViewPager != null) {
            // Measured after the pager has added its page: the page calls this while the pager
            // is still committing it, and measuring the pager then commits it a second time.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (mViewPager != null) {
                        mViewPager.measure(0, 0);
                        // measure(0, 0) measures with unspecified size; for example a measured
                        // pager of 300 px plus height 120 sets the bottom content to 420.
                        setBottomContentHeight(mViewPager.getMeasuredHeight() + height);
                    }
                }
            });
        }
    }

    /**
     * Returns the 1-based section number, for example index 0 gives "1"; null without a program.
     */
    private String getSectionString() {
        String formattedString = null;
        if (mTrainingProgram != null) {
            if (MarketHelper.isRightToLeftLanguage()) {
                formattedString = String.valueOf(String.valueOf(mTrainingProgram.getCurrentSectionIndex() + 1));
            } else {
                formattedString = String.valueOf(mTrainingProgram.getCurrentSectionIndex() + 1);
            }
        }
        return formattedString;
    }

    /**
     * Section type 0 formats the target distance; any other type formats the target time; null
     * without a program.
     */
    private String getSectionTargetString() {
        String formattedString = null;
        if (mTrainingProgram != null) {
            int type = mTrainingProgram.getCurrentSectionType();
            ProgramSection section = mTrainingProgram.getCurrentSection();

            if (type == 0) {
                formattedString = CalculateData.getFormattedDistance(section.getTargetDistance(), false, false);
            } else {
                formattedString = DateTimeUtils.getWalkingTimeStamp(section.getTargetTime());
            }
        }
        return formattedString;
    }

    /**
     * Sends the program's section list to the section delegate only when service, program and
     * delegate are all present.
     */
    private void updateSectionsList() {
        if (mTrainingService != null && mTrainingProgram != null && mSectionDelegate != null) {
            mSectionDelegate.updateSectionList(mTrainingService.getTrainingProgram().getSections());
        }
    }

    /**
     * Forwards to the section delegate; dropped when none is set.
     */
    private synchronized void updateCurrentSectionProgress(ProgramSection currentSection, int currentIndex) {
        if (mSectionDelegate != null) {
            mSectionDelegate.updateCurrentSection(currentSection, currentIndex);
        }

    }

    public void setSectionDelegate(SectionInterface mSectionTabDeleate) {
        this.mSectionDelegate = mSectionTabDeleate;
    }

    /**
     * Stores the chosen option, then broadcasts OPTIONS_CHANGED with the pause time in
     * milliseconds so receivers can apply the new value.
     */
    private DialogInterface.OnClickListener getAutoPauseListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferencesHelper prefs = ApplicationData.getPreferences();
                prefs.setAutoPause(which);

                Intent notifyOptionsChanged = new Intent("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
                notifyOptionsChanged.putExtra("auto_pause", prefs.getAutoPauseInMillis());
                ApplicationData.getAppContext().sendBroadcast(notifyOptionsChanged);
            }
        };
    }

    private DialogInterface.OnClickListener getCountDownListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the index of the chosen countdown option.
                ApplicationData.getPreferences().setTrainingStartCount(which);
            }
        };
    }

    /**
     * On API 20 and above the screen counts as on if any display is not STATE_OFF; older versions
     * ask PowerManager.isScreenOn.
     */
    private boolean isScreenOn() {
        boolean screenOn = false;
        final Context context = getActivity().getApplicationContext();
        if (Build.VERSION.SDK_INT >= 20) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
        return screenOn;

    }

    private void enableOptionsMenu(boolean enable) {
        // Invalidating the menu makes onPrepareOptionsMenu apply the new flag.
        mIsMenuEnabled = enable;
        getActivity().invalidateOptionsMenu();
    }

    private void interruptCheckGpsService() {
        // Broadcasts the stop of the GPS check, clears the location-not-found preference and
        // refreshes the no-training widgets.
        ApplicationData.getAppContext()
                .sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.STOP_CHECK_GPS"));
        ApplicationData.getPreferences().setLocationNotFound(false);

        WidgetUtils.updateAllNoTrainingWidgets(ApplicationData.getAppContext());
    }

    /**
     * Pager adapter with a single TrainingInfoFragment page that carries the program and section
     * index.
     */
    private class ViewPagerAdapterContent extends FragmentStatePagerAdapter {
        private Bundle mMessage;
        private Program mProgram;
        private int mIndexTrainingProgram;

        public ViewPagerAdapterContent(android.support.v4.app.FragmentManager fm, Bundle message) {
            super(fm);
            this.mMessage = message;
        }

        public void setMessage(Program mTrainingProgram, int indexTrainingProgram) {
            try {
                this.mProgram = mTrainingProgram;
                this.mIndexTrainingProgram = indexTrainingProgram;
                // Because getItemPosition returns POSITION_NONE, this notification rebuilds the
                // page with the new program.
                this.notifyDataSetChanged();
            } catch (Throwable e) {
                Logger.LOGW(e.getMessage());
            }
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // The page receives the program both by setter and in its argument bundle; the same
            // bundle instance is reused for every page created.
            TrainingInfoFragment trainingInfoFragment = new TrainingInfoFragment();
            try {
                trainingInfoFragment.setInformationTrainingProgram(mProgram, mIndexTrainingProgram);
                mMessage.putSerializable(EXTRA_TRAINING_PROGRAM, mProgram);
                mMessage.putInt(EXTRA_INDEX_TRAINING_PROGRAM, mIndexTrainingProgram);
                trainingInfoFragment.setArguments(mMessage);
            } catch (Throwable e) {
                Logger.LOGW(e.getMessage());
            }
            return trainingInfoFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as stale so notifyDataSetChanged always recreates it.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
