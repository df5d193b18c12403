/*
 * Shows a workout in progress on the watch and decides, about two seconds after creation, which
 * screen fits the current state. Until then a progress fragment is shown; mRunnable then either
 * hands over to ShadowTrainingActivity, builds the four-page TrainingFragment grid, or shows the
 * training list. The activity binds to the indoor or outdoor service chosen by
 * BaseTrainingService.isTrackedWorkout() and registers as its TrainingListener, so service
 * callbacks refresh the pages and the lap button. Local broadcasts and EventBus events swap
 * fragments, and every switch to the grid goes through onScreenExecutionFinished, whose event
 * onEvent turns into pages, buttons and a bind. Stopping opens a confirmation dialog, and
 * onActivityResult then saves, ends or resumes the training from its result.
 */
package com.velnenor.androidapp.walkmate.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.SingleLineGridAdapter;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;
import com.velnenor.androidapp.walkmate.event.OnScreenExecutionFinishedEvent;
import com.velnenor.androidapp.walkmate.event.OnUpdateButtonEvent;
import com.velnenor.androidapp.walkmate.event.OnWaitingLocationEvent;
import com.velnenor.androidapp.walkmate.listener.ScreenInteractionListener;
import com.velnenor.androidapp.walkmate.service.TrainingListener;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.TrainingInformation;
import com.velnenor.androidapp.walkmate.persistence.ProgramData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.Countdown;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.CheckAvailableMemory;
import com.velnenor.androidapp.walkmate.utils.Constants;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.components.TrainingCircularButton;
import com.velnenor.androidapp.walkmate.view.fragment.ConnectionAlertFragment;
import com.velnenor.androidapp.walkmate.view.fragment.MemoryAlertFragment;
import com.velnenor.androidapp.walkmate.view.fragment.ProgressTrainingFragment;
import com.velnenor.androidapp.walkmate.view.fragment.TrainingFragment;
import com.velnenor.androidapp.walkmate.view.fragment.TrainingListFragment;
import com.velnenor.androidapp.walkmate.view.fragment.TrainingTypeListFragment;
import com.velnenor.androidapp.walkmate.view.fragment.WaitingLocationFragment;
import com.velnenor.androidapp.walkmate.view.interactor.OnAmbientChangeListener;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The TrainingActivity class shows a training in progress.
 * It binds to the training service (indoor or outdoor) that manages the information
 * about the training.
 * It also configures and displays the Fragments which show the training data.
 */
public class TrainingActivity extends WalkmateBaseActivity implements TrainingListener, ServiceConnection,
        View.OnClickListener, ScreenInteractionListener {

    /**
     * Text of the checkpoint button until a section count arrives from the service or from
     * TrainingInformation.
     */
    private static final String INITIAL_LAP_VALUE = "0";
    /**
     * Delay in milliseconds before mRunnable checks the training state. mHandler is created only
     * in onCreate, so a run that onStop cancels is not posted again when the activity restarts.
     */
    private static final int DELAY_TO_CHECK_STATE = 2250;
    private Handler mHandler;
    /**
     * Set as soon as bindService is requested, before onServiceConnected delivers
     * mTrainingService, so this can be true while mTrainingService is still null.
     */
    private boolean mIsServiceBound;
    /**
     * Taken from the latest TrainingInformation or set by onGpsSignalFound; it picks countdown and
     * section-screen types when the service's static flag is not used.
     */
    private boolean mIsOutdoorTraining;
    /**
     * Snapshot of isTrainingExtension() taken in onCreate; mRunnable calls the method again after
     * the delay and can get a different answer.
     */
    private boolean mIsTrainingExtension;
    private SingleLineGridAdapter mSingleLineGridAdapter;
    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected and doUnbind; every use
     * checks it for null first.
     */
    private BaseTrainingService mTrainingService;
    private GridViewPager mGridPager;
    private DotsPageIndicator mPageIndicator;
    private TrainingCircularButton mPlayPauseButton;
    private TrainingCircularButton mStopButton;
    private TrainingCircularButton mCheckPointButton;

    /**
     * Last value passed to updateTrainingData, possibly null; it is the data source in extension
     * mode, where no local service runs.
     */
    private TrainingInformation mCurrentTrainingInfo;
    /**
     * Placeholder shown from onCreate until mRunnable replaces the container or
     * hideProgressFragment removes it.
     */
    private ProgressTrainingFragment mProgressFragment;
    /**
     * Pages of the grid, or null whenever no grid is shown; many callbacks use null here to mean
     * there are no pages to update.
     */
    private List<Fragment> mFragments;

    /**
     * Filled from onProgramSelected, fragment arguments, activity results or the service; when
     * non-null it hides the lap button and selects the programmed countdown types.
     */
    private Program mSelectedProgram;

    /**
     * Runs once after DELAY_TO_CHECK_STATE and picks the first screen: a running service decides
     * between the shadow screen and the grid; otherwise extension data from the phone decides, and
     * failing that the training list is shown.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            String action = getIntent().getAction();
            if (BaseTrainingService.isTrainingRunning()) {
                if (mTrainingService != null) {
                    // A ghost training is shown by ShadowTrainingActivity; the intent action is
                    // passed on so a stop request from the notification reaches that screen.
                    if (mTrainingService.hasGhostTraining()) {
                        Intent shadowIntent = new Intent(ApplicationData.getAppContext(),
                                ShadowTrainingActivity.class);
                        shadowIntent.setAction(action);
                        startActivity(shadowIntent);
                        finish();
                    } else {
                        mSelectedProgram = mTrainingService.getTrainingProgram();
                        // Removes the progress fragment and builds the grid, with the outdoor flag
                        // taken from the service's tracked-workout state.
                        onScreenExecutionFinished(mProgressFragment,
                                TrainingFragment.class.getSimpleName(), BaseTrainingService.isTrackedWorkout());
                        // When the activity was opened with the notification's stop action, the
                        // stop dialog opens right after the grid is requested; mTrainingService
                        // was checked non-null above.
                        if ("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_SERVICE".equals(action)) {
                            stopTraining();
                        }
                    }
                }
            } else {
                // No local training runs, but the phone drives an extension training and data has
                // already arrived through the on.data.changed.training broadcast.
                if (isTrainingExtension() &&
                        (mCurrentTrainingInfo != null)) {
                    if (mCurrentTrainingInfo.isShadowTraining()) {
                        startActivity(new Intent(ApplicationData.getAppContext(), ShadowTrainingActivity.class));
                        finish();
                    } else {
                        mSelectedProgram = mCurrentTrainingInfo.getProgram();
                        onScreenExecutionFinished(mProgressFragment,
                                TrainingFragment.class.getSimpleName(), mIsOutdoorTraining);
                    }
                } else if (!isFinishing() && !isActivityStopped()) {
                    hideButtons();
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.container, new TrainingListFragment()).commit();

                    // The memory alert is added on top of the list only when no peer is connected
                    // and isFullMemory reports true.
                    if (!ApplicationData.hasPeerConnected() && CheckAvailableMemory.isFullMemory()) {
                        fragmentManager.beginTransaction().add(R.id.container, new MemoryAlertFragment()).commit();
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so these actions are handled only while
     * the activity is started.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "on.data.changed.training":
                        // Phone data is applied only in extension mode with no local training; a
                        // missing extra passes null, which clears mCurrentTrainingInfo but leaves
                        // the pages as they are.
                        if (!BaseTrainingService.isTrainingRunning() && mIsTrainingExtension) {
                            TrainingInformation trainingData = (intent.hasExtra("training.info")) ?
                                    (TrainingInformation) intent.getParcelableExtra("training.info")
                                    : null;
                            updateTrainingData(trainingData);
                        }
                        break;
                    case "on.peer.disconnected":
                        // A locally running training keeps its grid; otherwise the screen resets
                        // to the connection alert.
                        if (!BaseTrainingService.isTrainingRunning()) {
                            showDisconnectionAlertScreen();
                        }
                        break;

                    case "on.peer.connected":
                        if (!isFinishing() && !isActivityStopped()) {
                            FragmentManager fragmentManager = getFragmentManager();
                            Fragment connectionFragment = fragmentManager.findFragmentByTag(
                                    ConnectionAlertFragment.class.getSimpleName());
                            // The alert is found by the tag given in showDisconnectionAlertScreen;
                            // mFragments being null means the grid was torn down, so the reconnect
                            // rebuilds it from the alert.
                            if (connectionFragment != null && mFragments == null) {
                                onScreenExecutionFinished(connectionFragment,
                                        TrainingFragment.class.getSimpleName(), mIsOutdoorTraining);
                            }
                        }
                        break;
                    case "com.velnenor.androidapp.walkmate.action.TRAINING_STARTED":
                        // Covers the case where the service became active after onResume's doBind
                        // found nothing to bind; extension mode has no local service to bind.
                        if (mTrainingService == null && !mIsTrainingExtension) {
                            doBind();
                        }
                        break;
                    case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED":
                    case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED":
                    case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED":
                    case "com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED":
                        // Each pause, resume, stop or finish re-reads the chronometer status so
                        // the page buttons match the service.
                        if (mTrainingService != null) {
                            updateButtonsState(mTrainingService.getChronometerStatus());
                        }
                        break;
                    case "com.velnenor.androidapp.walkmate.action.NOTIFY_PROGRAM_GOAL_STATUS":
                        // A repeat index of -1 plays the vibration pattern once. A missing goal
                        // extra gives -1, which counts as not completed; 100 or more opens the
                        // completed variant.
                        if (mIsTrainingExtension) {
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(Constants.VIBRATION_PATTERN, -1);
                            float goalStatus = intent.getFloatExtra("program.goal.status", -1);
                            showProgramSectionCompletedScreen((goalStatus >= 100F));
                        }
                        break;
                    // The phone ended the extension training, so this screen closes.
                    case "/result/training/end/":
                        if (mIsTrainingExtension) {
                            finish();
                        }
                        break;
                    case "/phone/gps/disabled":
                    case "/phone/gps/permission/not/granted":
                        // A disabled GPS and a missing permission on the phone both open the same
                        // phone action screen.
                        Intent intentGpsDisabled = new Intent(TrainingActivity.this, PhoneActionActivity.class);
                        intentGpsDisabled.putExtra("phone.action.activity", "phone.gps.disabled");
                        startActivity(intentGpsDisabled);
                        break;
                    case "/phone/gps/waiting/location":
                        // Tears the grid down the same way as showDisconnectionAlertScreen, then
                        // posts the waiting fragment without a tag, which
                        // onEvent(OnWaitingLocationEvent) puts in the container.
                        hideButtons();
                        if (mFragments != null) {
                            mFragments.clear();
                            mFragments = null;
                        }

                        mSingleLineGridAdapter = null;
                        mGridPager.setAdapter(null);
                        mPageIndicator.setPager(null);
                        OnWaitingLocationEvent event = new OnWaitingLocationEvent(new WaitingLocationFragment(), null);
                        EventBus.getDefault().post(event);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is guarded because EventBus throws when the same subscriber registers
        // twice.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        setContentView(R.layout.training_activity);
        // Enables ambient mode, so the onEnterAmbient, onExitAmbient and onUpdateAmbient callbacks
        // below reach this activity.
        setAmbientEnabled();

        // Read once here, before any fragment is built, so onEvent and the receivers see one
        // consistent mode.
        mIsTrainingExtension = isTrainingExtension();

        mGridPager = (GridViewPager) findViewById(R.id.activity_pager);
        mPlayPauseButton = (TrainingCircularButton) findViewById(R.id.play_pause_button);
        mStopButton = (TrainingCircularButton) findViewById(R.id.stop_button);
        mCheckPointButton = (TrainingCircularButton) findViewById(R.id.checkpoint_button);
        mCheckPointButton.setText(INITIAL_LAP_VALUE);
        mPageIndicator = (DotsPageIndicator) findViewById(R.id.free_training_page_indicator);

        // The container shows the progress fragment until mRunnable picks the real screen.
        showProgressFragment();

        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(mRunnable, DELAY_TO_CHECK_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinds on every resume; doBind does nothing if already bound or if no training service
        // is active.
        doBind();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregisterLocalReceiver in onStop.
        registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mHandler != null) {
            // Drops a pending mRunnable so it does not commit fragments while the activity is
            // stopped.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        hideProgressFragment();

        unregisterLocalReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service is stopped only when no training is running, so a running training outlives
        // this activity.
        if (mTrainingService != null && !BaseTrainingService.isTrainingRunning()) {
            mTrainingService.stopService(this);
        }

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        // Unbinding follows stopService; doUnbind also removes this listener and clears
        // mTrainingService.
        doUnbind();
    }

    @Override
    public void onClick(View view) {
        // The same listener is set on all three buttons in showButtons, so the view id selects the
        // action.
        switch (view.getId()) {
            case R.id.play_pause_button:
                playPauseButtonClicked();
                break;
            case R.id.stop_button:
                stopButtonClicked();
                break;
            case R.id.checkpoint_button:
                lapButtonClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);

        // Grid pages get the ambient change; with no grid, only a shown connection alert found by
        // its tag is told.
        if (mFragments != null) {
            for (Fragment fragment : mFragments) {
                changeAmbientMode(fragment, true);
            }
        } else if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment connectionFragment = fragmentManager.findFragmentByTag(
                    ConnectionAlertFragment.class.getSimpleName());
            if (connectionFragment != null && connectionFragment instanceof ConnectionAlertFragment) {
                changeAmbientMode(connectionFragment, true);
            }
        }
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();

        if (mFragments != null) {
            for (Fragment fragment : mFragments) {
                changeAmbientMode(fragment, false);
            }
        } else if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment connectionFragment = fragmentManager.findFragmentByTag(
                    ConnectionAlertFragment.class.getSimpleName());
            if (connectionFragment != null && connectionFragment instanceof ConnectionAlertFragment) {
                changeAmbientMode(connectionFragment, false);
            }
        }
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();

        // Only grid pages get ambient updates; the connection alert does not.
        if (mFragments != null) {
            for (Fragment fragment : mFragments) {
                if (fragment instanceof OnAmbientChangeListener) {
                    OnAmbientChangeListener ambientListener = (OnAmbientChangeListener) fragment;
                    ambientListener.onUpdateAmbient();
                }
            }
        }
    }

    /**
     * Fragments that don't implement OnAmbientChangeListener are ignored.
     */
    private void changeAmbientMode(Fragment fragment, boolean enterAmbient) {
        if (fragment != null && fragment instanceof OnAmbientChangeListener) {
            OnAmbientChangeListener ambientListener = (OnAmbientChangeListener) fragment;
            if (enterAmbient) {
                ambientListener.onEnterAmbient();
            } else {
                ambientListener.onExitAmbient();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast to LocalBinder gives direct access to the service object; both indoor and
        // outdoor services are handled through BaseTrainingService.
        BaseTrainingService.LocalBinder binder = (BaseTrainingService.LocalBinder) service;
        mTrainingService = binder.getService();
        // From here on the service calls the TrainingListener methods below until doUnbind removes
        // the listener.
        mTrainingService.addListener(this);

        Training training = mTrainingService.getTraining();
        TrainingInformation data = buildDataFromTraining(training);
        // Fills the pages and the lap button straight away instead of waiting for the next point.
        updateTrainingData(data);

        // Called for its side effect of updating the lap button with the section count; the return
        // value is unused here.
        getCurrentTrainingSection();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // mIsServiceBound stays true here, so doBind will not bind again until doUnbind runs.
        mTrainingService = null;
    }

    @Override
    public void onNewPointAvailable(final GeoPoint geoPoint) {
        // Gives null when no service is bound, and updateTrainingData then only clears
        // mCurrentTrainingInfo.
        TrainingInformation data = buildDataFromGeoPoint(geoPoint);
        updateTrainingData(data);
    }

    @Override
    public void onTrainingStatusChanged(int newStatus) {
        updateButtonsState(newStatus);
    }

    @Override
    public void onTrainingTimeChanged(long time) {
        if (mFragments != null) {
            // Only the first page gets the time; the cast relies on onEvent putting a
            // TrainingFragment at index 0.
            TrainingFragment fragment = (TrainingFragment) mFragments.get(0);
            if (fragment.isAdded()) {
                fragment.updateTrainingTimeView(time);
            }
        }
    }

    @Override
    public void onNewSectionAvailable(Training.Section section) {
        if (section != null) {
            // Shows the new section's number on the lap button.
            updateCheckpointButtonData(section.getSectionNumber());
        }
    }

    @Override
    public void onProgramSectionStarted(ProgramSection currSection) {
        if (mFragments != null) {
            for (Fragment fragment : mFragments) {
                if (fragment instanceof TrainingFragment) {
                    ((TrainingFragment) fragment).updateCurrentSectionTarget(currSection);
                }
            }
        }
    }

    @Override
    public void onProgramSectionComplete(ProgramSection currSection) {
        // The completion is cut to an int before the check, so 99.9 becomes 99 and counts as not
        // completed.
        int percentCompleted = (int) currSection.getGoalCompletion();
        showProgramSectionCompletedScreen((percentCompleted >= 100));
    }

    @Override
    public void onTrainingFinished() {
        if (mFragments != null) {
            for (Fragment fragment : mFragments) {
                if (fragment instanceof TrainingFragment) {
                    ((TrainingFragment) fragment).resetUI();
                }
            }
        }
    }

    @Override
    public void onTrainingSaved(boolean success, long trainingId) {
        // The id is stored even when saving failed.
        SharedPreferencesHelper.savePreferences("last_used_training", Long.valueOf(trainingId));

        if (mTrainingService != null) {
            // On success the saved screen opens, the id is broadcast, the training ends and the
            // activity finishes. On failure the save dialog opens again with request code 997 and
            // the method returns without finishing, so the result can retry the save.
            if (success) {
                startActivity(new Intent(this, TrainingSavedActivity.class));
                // TrainingDataReceiver hands the saved training on to the phone.
                sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_DATA_INSERTION")
                        .setPackage(getPackageName()).putExtra("saved.training.id", trainingId));
            } else {
                startActivityForResult(new Intent(this, ConfirmationTrainingDialog.class), 997);
                return;
            }
            mTrainingService.endTraining();
        }
        // Reached on success or with no bound service; in both cases the activity closes.
        finish();
    }

    @Override
    public void onAccuracySignalChanged(float accuracyState) {
    }

    @Override
    public List<Fragment> createFragmentList() {
        // The grid pages are built in onEvent(OnScreenExecutionFinishedEvent) instead, so this
        // gives null.
        return null;
    }

    @Override
    public void onScreenExecutionFinished(Fragment fragment, String fragmentName, boolean outdoorTraining) {
        // Screen switches from this class and from fragments take the same EventBus path, ending
        // in onEvent(OnScreenExecutionFinishedEvent).
        OnScreenExecutionFinishedEvent event = new OnScreenExecutionFinishedEvent();
        event.fragment = fragment;
        event.fragmentName = fragmentName;
        event.outdoorTraining = outdoorTraining;

        EventBus.getDefault().post(event);
    }

    @Override
    public void onProgramSelected(Program program) {
        mSelectedProgram = program;
    }

    @Override
    public void onGpsNotEnabled(Fragment fragment) {
        // The service is stopped and unbound, and GPS use is turned off, before going back to the
        // training type list.
        stopTrainingService();

        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, new TrainingTypeListFragment()).commit();
        }
    }

    @Override
    public void onGpsSignalFound(Fragment fragment, boolean isGpsOnPhone) {
        // A found GPS signal always builds an outdoor grid.
        mIsOutdoorTraining = true;
        onScreenExecutionFinished(fragment, TrainingFragment.class.getSimpleName(), true);

        // EventBus delivers a default subscriber on the posting thread, so mFragments is normally
        // set by now; the countdown starts only when the GPS in use is on the phone.
        if (mFragments != null && isGpsOnPhone) {
            startActivity(getCountdownIntent());
        }
    }

    @Override
    public void onWaitingLocationTimerSelected(Fragment fragment) {
        // Cancelling the wait stops the service; a connected phone is also told to stop its
        // location search.
        stopTrainingService();

        if (ApplicationData.hasPeerConnected()) {
            WearableSender.sendRequestMessageToPhone("/cancel/search/location");
        }

        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, new TrainingTypeListFragment()).commit();
        }
    }

    @Override
    public void onWaitingLocationTimerFinished(Fragment fragment, Object trainingObject) {
        // With a phone connected the grid is torn down first, the same way as on disconnection.
        if (ApplicationData.hasPeerConnected()) {
            hideButtons();
            if (mFragments != null) {
                mFragments.clear();
                mFragments = null;
            }

            mSingleLineGridAdapter = null;
            mGridPager.setAdapter(null);
            mPageIndicator.setPager(null);
        }

        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, new TrainingListFragment(), null).commit();
        }

        // The next screen learns whether a program is in use, and receives the program itself when
        // trainingObject is one; its answer comes back in onActivityResult.
        Intent notFoundLocationIntent = new Intent(ApplicationData.getAppContext(), LocationNotFoundActivity.class);
        notFoundLocationIntent.putExtra("programmed_training", isProgrammedTraining());

        if (trainingObject instanceof Program) {
            notFoundLocationIntent.putExtra("training_program", (Parcelable) trainingObject);
        }

        startActivityForResult(notFoundLocationIntent, 944343721);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the location not found screen
        if (requestCode == 944343721
                && resultCode == 944343767) {
            if (data != null) {
                FragmentManager fragmentManager = getFragmentManager();
                if (data.hasExtra("training_program")) {
                    // A program returned by that screen replaces mSelectedProgram, so a retry
                    // waits again for the same program.
                    Object extraProgram = data.getExtras().get("training_program");
                    if (extraProgram instanceof Program) {
                        mSelectedProgram = (Program) extraProgram;
                    }
                }

                if (TextUtils.equals(data.getStringExtra("button.cliked"),
                        "retry.location.button.clicked.extra")) {
                    // Retry shows the waiting fragment again when a service is bound or no phone
                    // is connected.
                    if (mTrainingService != null || !ApplicationData.hasPeerConnected()) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, WaitingLocationFragment.getNewInstance(mSelectedProgram), null)
                                .commit();
                    }
                } else {
                    // Any other answer switches to indoor, but only when the training list is the
                    // current fragment.
                    Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
                    if (currentFragment instanceof TrainingListFragment) {
                        switchTrainingFromOutdoorToIndoor(currentFragment, TrainingFragment.class.getSimpleName());

                    }
                }
            }
        } else if (requestCode == 997) {
            // Result of the save training confirmation
            if (resultCode == 1000) {
                // Before saving, a final point is appended: service distance, speed and
                // chronometer time with the last point's position and altitude.
                if (mTrainingService != null) {
                    List<GeoPoint> listGeoPoints = mTrainingService.getGeoPoints();
                    // With no geo points the final point is skipped, but the save still happens.
                    if (!listGeoPoints.isEmpty()) {
                        GeoPoint lastPoint = listGeoPoints.get(listGeoPoints.size() - 1);
                        GeoPoint finalPoint = new GeoPoint(mTrainingService.getDistance(),
                                mTrainingService.getCurrentSpeed(),
                                mTrainingService.getChronometerTime(),
                                new double[]{lastPoint.getLatLong()[0], lastPoint.getLatLong()[1]},
                                lastPoint.getAltitude());
                        Training training = mTrainingService.getTraining();

                        if (training != null) {
                            training.addTrainingGeoPoint(finalPoint);
                            Program program = mTrainingService.getTrainingProgram();
                            // The program's sections are loaded again from storage by the
                            // training's program id.
                            if (program != null) {
                                program.addSections(ProgramData.selectSectionByProgramId(
                                        training.getProgramId()));
                            }
                        }
                    }
                    // Saving is reported back through onTrainingSaved, which finishes or retries.
                    mTrainingService.saveTraining();
                }
            } else {
                // Any other answer ends the training without saving.
                if (mTrainingService != null) {
                    mTrainingService.endTraining();
                }
            }
        } else if (requestCode == 998) {
            // Result of the discard training confirmation
            if (resultCode == 1001) {
                // Accepting the discard ends the training only when a local service runs it, not
                // in extension mode.
                if (!mIsTrainingExtension && mTrainingService != null) {
                    mTrainingService.endTraining();
                }
                finish();
            } else {
                if (mTrainingService != null) {
                    // Dismissing the dialog resumes only if the service reports neither a user
                    // pause nor an auto pause; those stay paused.
                    if (!mTrainingService.isPausedByUser() && !mTrainingService.isAutoPaused()) {
                        mTrainingService.resumeTraining();
                    }
                }
            }
        } else if (requestCode == 1004
                && resultCode == 1000) {
            finish();
        }
    }

    private void playPauseButtonClicked() {
        if (mTrainingService != null) {
            // Status 0 starts the training, 1 pauses it and 2 resumes it; any other value does
            // nothing.
            switch (mTrainingService.getChronometerStatus()) {
                case 0:
                    // The Countdown singleton decides whether starting goes through
                    // CountdownActivity first.
                    if (Countdown.getInstance().isCallCountdownTime()) {
                        startActivity(getCountdownIntent());
                    } else {
                        mTrainingService.startTraining();
                    }
                    break;
                case 1:
                    mTrainingService.pauseTrainingByUser();
                    break;
                case 2:
                    mTrainingService.resumeTraining();
                    break;
            }
        }
    }

    private void stopButtonClicked() {
        stopTraining();
    }

    private void lapButtonClicked() {
        if (mTrainingService != null) {
            // The new count comes back through onNewSectionAvailable, which updates the button.
            mTrainingService.addSection();
        }
    }

    /**
     * Keeps the program of a fragment being removed so that showButtons and the countdown types
     * know a program is selected.
     */
    private void readFragmentArguments(Bundle arguments) {
        if (arguments != null) {
            if (arguments.containsKey("training_program")) {
                Object extraProgram = arguments.get("training_program");
                if (extraProgram instanceof Program) {
                    mSelectedProgram = (Program) extraProgram;
                }
            }
        }
    }

    private void showProgressFragment() {
        // At most one progress fragment is created; replace clears whatever the container held.
        if (mProgressFragment == null && !isFinishing()) {
            mProgressFragment = ProgressTrainingFragment.getNewInstance();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, mProgressFragment, null).commit();
        }
    }

    private void hideProgressFragment() {
        // The fragment is removed only when visible and the activity is not stopped; otherwise the
        // reference stays set.
        if (mProgressFragment != null && mProgressFragment.isVisible()) {
            if (!isFinishing() && !isActivityStopped()) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().remove(mProgressFragment).commit();
                mProgressFragment = null;
            }
        }
    }

    /**
     * Play/pause and stop are always shown; the lap button only for a free training without a
     * program.
     */
    private void showButtons() {
        if (mPlayPauseButton != null && mStopButton != null) {
            mPlayPauseButton.setOnClickListener(this);
            mPlayPauseButton.setVisibility(View.VISIBLE);

            mStopButton.setOnClickListener(this);
            mStopButton.setVisibility(View.VISIBLE);

            if (mSelectedProgram == null && mCheckPointButton != null) {
                mCheckPointButton.setOnClickListener(this);
                mCheckPointButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideButtons() {
        // Buttons are hidden only when all three views were found.
        if (mPlayPauseButton != null && mStopButton != null && mCheckPointButton != null) {
            mPlayPauseButton.setVisibility(View.GONE);
            mStopButton.setVisibility(View.GONE);
            mCheckPointButton.setVisibility(View.GONE);
        }
    }

    private void showProgramSectionCompletedScreen(boolean sectionCompleted) {
        Intent intent = new Intent(this, SectionCompletedActivity.class);
        intent.putExtra("section_status", sectionCompleted);
        // In extension mode the outdoor flag comes from the phone's data; otherwise from the
        // service's static tracked-workout flag.
        if (mIsTrainingExtension) {
            intent.putExtra("section_training_type", mIsOutdoorTraining);
        } else {
            intent.putExtra("section_training_type", BaseTrainingService.isTrackedWorkout());
        }
        startActivity(intent);
    }

    private void showDisconnectionAlertScreen() {
        /**
         * Reset the interface and wait until the peer has come back to restart
         * the training and waiting Fragment.
         */
        hideButtons();
        // Pages, adapter and indicator are dropped, so the later reconnect in the receiver sees
        // mFragments as null.
        if (mFragments != null) {
            mFragments.clear();
            mFragments = null;
        }

        mSingleLineGridAdapter = null;
        mGridPager.setAdapter(null);
        mPageIndicator.setPager(null);

        // The countdown type uses the same four-way choice as getTrainingTypeExtra, but takes the
        // outdoor flag from mCurrentTrainingInfo; without that data the alert gets an empty
        // bundle.
        if (!isFinishing() && !isActivityStopped()) {
            Bundle fragmentArguments = new Bundle();
            if (mCurrentTrainingInfo != null) {
                if (mSelectedProgram != null &&
                        (mCurrentTrainingInfo.isOutdoorTraining() || BaseTrainingService.isTrackedWorkout())) {
                    fragmentArguments.putString("countdown_type",
                            "programmed_outdoor_countdown");
                } else if (mSelectedProgram != null) {
                    fragmentArguments.putString("countdown_type",
                            "programmed_indoor_countdown");
                } else if (!mCurrentTrainingInfo.isOutdoorTraining() && !BaseTrainingService.isTrackedWorkout()) {
                    fragmentArguments.putString("countdown_type",
                            "free_indoor_countdown");
                } else {
                    fragmentArguments.putString("countdown_type",
                            "free_outdoor_countdown");
                }
            }
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = new ConnectionAlertFragment();
            fragment.setArguments(fragmentArguments);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment,
                            ConnectionAlertFragment.class.getSimpleName()).commit();
        }
    }

    /**
     * Chooses the countdown type: a program with outdoor or tracked training gives
     * programmed_outdoor_countdown, a program otherwise gives programmed_indoor_countdown, no
     * program and not outdoor gives free_indoor_countdown, and everything else
     * free_outdoor_countdown.
     */
    private Intent getTrainingTypeExtra(Intent intent) {

        if (mSelectedProgram != null && (mIsOutdoorTraining || BaseTrainingService.isTrackedWorkout())) {
            intent.putExtra("countdown_type", "programmed_outdoor_countdown");
        } else if (mSelectedProgram != null) {
            intent.putExtra("countdown_type", "programmed_indoor_countdown");
        } else if (!mIsOutdoorTraining && !BaseTrainingService.isTrackedWorkout()) {
            intent.putExtra("countdown_type", "free_indoor_countdown");
        } else {
            intent.putExtra("countdown_type", "free_outdoor_countdown");
        }
        return intent;
    }

    private void stopTraining() {
        // Holds the activity's lock while the service is stopped and the dialog is opened, so a
        // notification stop and a button stop do not overlap.
        synchronized (this) {
            if (mTrainingService != null) {
                mTrainingService.stopTraining();

                Intent confirmationActivity = new Intent(this, ConfirmationTrainingDialog.class);
                int requestCode;
                // A training with more than 0 distance opens the save dialog (997); a zero
                // distance or a missing training opens the discard dialog (998).
                if (mTrainingService.getTraining() != null
                        && mTrainingService.getTraining().getTotalDistance() > 0F) {
                    requestCode = 997;
                    confirmationActivity.putExtra("confirmation.training.dialog",
                            "save.training");
                } else {
                    requestCode = 998;
                    confirmationActivity.putExtra("confirmation.training.dialog",
                            "discard.training");
                }
                startActivityForResult(confirmationActivity, requestCode);
            }
        }
    }

    private void doBind() {
        // Flags 0 bind only to a service that is already running and do not create one; the class
        // is chosen by the service's tracked-workout flag.
        if (!mIsServiceBound && BaseTrainingService.isTrainingServiceActive()) {
            if (BaseTrainingService.isTrackedWorkout()) {
                bindService(new Intent(this, OutdoorTrainingService.class), this, 0);
            } else {
                bindService(new Intent(this, IndoorTrainingService.class), this, 0);
            }

            mIsServiceBound = true;
        }
    }

    private void doUnbind() {
        // mIsServiceBound stays set from doBind until this unbinds, so doBind does not bind a
        // second time.
        if (mIsServiceBound) {
            // The listener is removed after unbinding so no more callbacks reach this activity.
            unbindService(this);
            if (mTrainingService != null) {
                mTrainingService.removeListener(this);
                mTrainingService = null;
            }
            mIsServiceBound = false;
        }
    }

    /**
     * Stops and unbinds the current service, stores GPS use as off, and starts the indoor service;
     * the grid is then rebuilt indoor, even when no service was bound.
     */
    public void switchTrainingFromOutdoorToIndoor(Fragment currentFragment, String whatFragment) {
        if (mTrainingService != null) {
            mTrainingService.stopService(this);
            doUnbind();
            SharedPreferencesHelper.savePreferences("use_gps_on_training", Boolean.valueOf(false));
            ApplicationData.getAppContext().startService(new Intent(ApplicationData.getAppContext(),
                    IndoorTrainingService.class));
        }
        onScreenExecutionFinished(currentFragment, whatFragment, false);
    }

    private void updateButtonsState(int currentState) {
        // In extension mode the phone drives the training, so page buttons are not updated here.
        if (!mIsTrainingExtension && mFragments != null) {
            for (Fragment fragment : mFragments) {
                if (fragment instanceof TrainingFragment) {
                    ((TrainingFragment) fragment).updateButtonsState(currentState);
                }
            }
        }
    }

    /**
     * Same teardown as switchTrainingFromOutdoorToIndoor, but no new service is started.
     */
    private void stopTrainingService() {
        if (mTrainingService != null) {
            mTrainingService.stopService(this);
            doUnbind();
            SharedPreferencesHelper.savePreferences("use_gps_on_training", Boolean.valueOf(false));
        }
    }

    private void updateTrainingData(TrainingInformation trainingData) {
        // Null still replaces the stored snapshot, while the pages and the lap button keep their
        // last values.
        mCurrentTrainingInfo = trainingData;
        if (trainingData != null) {
            updateCheckpointButtonData(trainingData.getSectionQuantity());
            mIsOutdoorTraining = trainingData.isOutdoorTraining();

            if (mFragments != null) {
                for (Fragment fragment : mFragments) {
                    if (fragment instanceof TrainingFragment) {
                        ((TrainingFragment) fragment).updateTrainingData(trainingData);
                    }
                }
            }
        }
    }

    private void updateCheckpointButtonData(int sectionQuantity) {
        if (mCheckPointButton != null) {
            // Formatted with the default locale, so 1234 shows as "1,234" in a US locale.
            String sectionNumber = NumberFormat.getInstance().format(sectionQuantity);
            mCheckPointButton.setText(sectionNumber);
        }
    }

    /**
     * Builds page data from a single point: its own speed, the service's status and time, and
     * calories from the distance; gives null when no service is bound.
     */
    private TrainingInformation buildDataFromGeoPoint(GeoPoint point) {
        TrainingInformation trainingInfo = null;
        if (point != null && mTrainingService != null) {
            trainingInfo = new TrainingInformation();
            trainingInfo.setDistance(point.getDistance());
            trainingInfo.setCurrentSpeed(point.getSpeed());
            trainingInfo.setStatus(mTrainingService.getChronometerStatus());
            trainingInfo.setWalkingTime(mTrainingService.getChronometerTime());
            trainingInfo.setBurnedCalories(CalculateData.getCaloriesBurnedString(point.getDistance(),
                    Locale.getDefault(), false));
            trainingInfo.setSectionQuantity(mTrainingService.getSections().size());
            trainingInfo.setIsOutdoorTraining(BaseTrainingService.isTrackedWorkout());
        }

        return trainingInfo;
    }

    /**
     * Like buildDataFromGeoPoint, but uses the average speed and the training's own tracked flag
     * instead of the service's static flag.
     */
    private TrainingInformation buildDataFromTraining(Training training) {
        TrainingInformation info = null;
        if (training != null && mTrainingService != null) {
            info = new TrainingInformation();
            info.setDistance(training.getTotalDistance());
            info.setCurrentSpeed(training.getAverageSpeed());
            info.setStatus(mTrainingService.getChronometerStatus());
            info.setWalkingTime(mTrainingService.getChronometerTime());
            info.setBurnedCalories(CalculateData.getCaloriesBurnedString(training.getTotalDistance(),
                    Locale.getDefault(), false));
            info.setSectionQuantity(mTrainingService.getSections().size());
            info.setIsOutdoorTraining(training.isTrackedWorkout());
        }
        return info;
    }

    private Intent getCountdownIntent() {
        Intent intent = new Intent(this, CountdownActivity.class);
        return getTrainingTypeExtra(intent);
    }

    private void registerLocalReceiver() {
        // The actions must match the cases in mBroadcastReceiver; an action not added here never
        // reaches it.
        IntentFilter localIntentFilter = new IntentFilter();

        localIntentFilter.addAction("on.data.changed.training");
        localIntentFilter.addAction("on.peer.connected");
        localIntentFilter.addAction("on.peer.disconnected");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED");
        localIntentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_PROGRAM_GOAL_STATUS");
        localIntentFilter.addAction("/result/training/end/");
        localIntentFilter.addAction("/phone/gps/disabled");
        localIntentFilter.addAction("/phone/gps/permission/not/granted");
        localIntentFilter.addAction("/phone/gps/waiting/location");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver,
                localIntentFilter);
    }

    private void unregisterLocalReceiver() {
        // A failure is logged and not rethrown, so onStop still completes.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d(TrainingActivity.class.getSimpleName(), "Exception when trying to unregister the receiver:", ex);
        }
    }

    private boolean isTrainingExtension() {
        // True only when a phone is connected, the stored extension flag is set and no local
        // training is running.
        return ApplicationData.hasPeerConnected()
                && SharedPreferencesHelper.getBoolean("extension_training_status", false)
                && !BaseTrainingService.isTrainingRunning();
    }

    public Program getSelectedProgram() {
        return mSelectedProgram;
    }

    public boolean isProgrammedTraining() {
        // A program counts if the service has one, one was selected here, or the phone's data
        // reports one.
        return (mTrainingService != null && mTrainingService.hasTrainingProgram()) || mSelectedProgram != null
                || (mCurrentTrainingInfo != null && mCurrentTrainingInfo.hasTrainingProgram());
    }

    public TrainingInformation getCurrentTrainingInformation() {
        // Live data from the bound service; otherwise the last snapshot, which may be null.
        return (mTrainingService != null) ?
                buildDataFromTraining(mTrainingService.getTraining()) : mCurrentTrainingInfo;
    }

    public int getCurrentTrainingSection() {
        // Gives 0 without a service or training; otherwise the section count, which is also
        // written to the lap button.
        int currentSection = 0;
        if (mTrainingService != null) {
            Training training = mTrainingService.getTraining();
            if (training != null) {
                currentSection = training.getTrainingSections().size();
                updateCheckpointButtonData(currentSection);
            }
        }
        return currentSection;
    }

    @Subscribe
    public void onEvent(OnScreenExecutionFinishedEvent event) {
        // Removes the finished screen and, when its name is TrainingFragment, builds the grid in
        // its place.
        Fragment fragmentToBeRemoved = event.fragment;
        String fragmentToBeRemovedName = event.fragmentName;
        boolean outdoorTraining = event.outdoorTraining;

        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentToBeRemoved != null) {
                // Arguments are read only from a visible fragment, so a program is taken over only
                // from a screen that was actually shown.
                if (fragmentToBeRemoved.isVisible()) {
                    readFragmentArguments(fragmentToBeRemoved.getArguments());
                    fragmentManager.beginTransaction().remove(fragmentToBeRemoved).commit();
                }
            }

            if (!TextUtils.isEmpty(fragmentToBeRemovedName)) {
                if (fragmentToBeRemovedName.equals(TrainingFragment.class.getSimpleName())) {
                    // Four pages with indices 0 to 3 share one outdoor flag; index 0 receives the
                    // training time in onTrainingTimeChanged.
                    mFragments = createList(TrainingFragment.getNewInstance(0, outdoorTraining),
                            TrainingFragment.getNewInstance(1, outdoorTraining),
                            TrainingFragment.getNewInstance(2, outdoorTraining),
                            TrainingFragment.getNewInstance(3, outdoorTraining));

                    // All pages stay alive off screen, so the service callbacks can update every
                    // page.
                    mGridPager.setOffscreenPageCount(mFragments.size());
                    mSingleLineGridAdapter = new SingleLineGridAdapter(fragmentManager, mFragments);
                    setGridAdapter(mGridPager, mSingleLineGridAdapter);
                    mPageIndicator.setPager(mGridPager);

                    // In extension mode the phone controls the training, so the watch buttons stay
                    // hidden.
                    if (!mIsTrainingExtension) {
                        showButtons();
                    } else {
                        hideButtons();
                    }

                    // Binds after the pages exist, so the first onServiceConnected update reaches
                    // them; it does nothing if already bound.
                    doBind();

                    mSingleLineGridAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe
    public void onEvent(OnWaitingLocationEvent event) {
        Fragment fragmentToBeAdded = event.fragment;
        String fragmentToBeAddedName = event.fragmentName;
        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            // Replaces whatever the container shows with the event's fragment under its tag, which
            // may be null.
            fragmentManager.beginTransaction().replace(R.id.container, fragmentToBeAdded, fragmentToBeAddedName)
                    .commit();
        }
    }

    @Subscribe
    public void onEvent(OnUpdateButtonEvent event) {
        // The info icon is shown when the button state is false and hidden when it is true;
        // extension mode is left unchanged.
        if (mFragments != null && !mIsTrainingExtension) {
            for (Fragment f : mFragments) {
                if (f != null && f instanceof TrainingFragment) {
                    ((TrainingFragment) f).toggleInfoIcon(!event.buttonState);
                }
            }
        }
    }
}
