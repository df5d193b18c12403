package com.velnenor.androidapp.walkmate.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;
import com.velnenor.androidapp.walkmate.service.GhostTrainingListener;
import com.velnenor.androidapp.walkmate.listener.ScreenInteractionListener;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.model.TrainingInformation;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.Countdown;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.fragment.ConnectionAlertFragment;
import com.velnenor.androidapp.walkmate.view.fragment.WaitingLocationFragment;
import com.velnenor.androidapp.walkmate.view.interactor.OnAmbientChangeListener;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The ShadowTrainingActivity is the corresponding activity of the ShadowTraining screen, which is the smartwatch
 * interface for training against a selected targeted training.
 * It will be responsible for updating the USER and the ShadowTraining information all the time.
 */
public class ShadowTrainingActivity extends WearableActivity implements View.OnClickListener,
        GhostTrainingListener, ServiceConnection, ScreenInteractionListener {

    /**
     * Milliseconds the buttons stay visible before they fade out.
     */
    private static final int HANDLER_DURATION = 3000;
    /**
     * Length of the fade in or out, in milliseconds.
     */
    private static final int BUTTON_FADE_DURATION = 500;

    /**
     * Interval time between the ambient mode updates.
     */
    public static final long TIME_BETWEEN_UPDATES_ON_AMBIENT_MODE = TimeUnit.SECONDS.toMillis(10);

    /**
     * Layout items.
     */
    private WatchViewStub mDistanceInformationLayout;
    private WatchViewStub mSpeedInformationLayout;
    private WatchViewStub mTimeInformationLayout;
    private ScrollView mScrollView;
    private Program mTrainingProgram;

    /**
     * Background image.
     */
    private ImageView mBgTraining;

    /**
     * Buttons.
     */
    private CircularButton mPlayPauseButton;
    private CircularButton mStopButton;

    /**
     * TextViews.
     */
    private TextView mCurrentDistanceView;
    private TextView mCurrentSpeedView;
    private TextView mCurrentTimeView;
    private TextView mShadowDistanceView;
    private TextView mShadowSpeedView;
    private TextView mShadowTimeView;
    private TextView mDifferenceTimeView;

    /**
     * Distance mark.
     */
    private View mFirstDivider;

    /**
     * Shadow information layout which contains shadow informations.
     */
    private View mShadowInfoHolder;

    /**
     * Container ImageView from which depends which icon is visible -transparent or watch-.
     */
    private ImageView mConnectionIcon;

    /**
     * Training data.
     */
    private long mTime;
    private float mDistance;
    private float mSpeed;

    /**
     * Training data in this phone.
     */
    private TrainingInformation mCurrentTrainingInfo;

    /**
     * Training variables.
     */
    private Training mGhostTraining;
    private boolean mIsOutdoorTraining;
    private int mServiceStatus = 0;
    private int mLastUpdatedServiceStatus = mServiceStatus;
    private BaseTrainingService mTrainingService;
    private boolean mIsServiceBound;
    private boolean mIsActivityStopped;
    private boolean mGhostHasFinished = false;

    /**
     * Handler for hiding the buttons, and the time of the last update during ambient mode.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mLastUpdateTimeDuringAmbient = 0;
    private boolean mForceAmbientUpdate = false;

    private Runnable mAnimatorRunnable = new Runnable() {
        @Override
        public void run() {
            hideButtonAnimated(mPlayPauseButton);
            hideButtonAnimated(mStopButton);
        }
    };

    private InflationState viewInflationState;

    public enum  InflationState{
        INITIAL {
            InflationState next() {
                System.out.println("INITIAL state and jumping to NEXT_STEP ");
                return NEXT_STEP;
            }
        },
        NEXT_STEP {
            InflationState next() {
                System.out.println("NEXT_STEP and jumping into FINAL ");
                return FINAL;
            }
        },
        FINAL {
            InflationState next() {
                System.out.println("I am in FINAL state");
                return this;
            }
        };
        /**
         * Return the next Structural State
         * @return the next state
         */
        abstract InflationState next();
    }
    /**
     * Listener that receives events from the training service, NotificationService, etc.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "on.peer.connected":
                        // Fragment transactions are skipped once the activity is stopping or
                        // finishing. Committing after the state is saved throws
                        // IllegalStateException.
                        if (!isFinishing() && !isActivityStopped()) {
                            // Close the connection alert fragment once the peer is connected again.
                            if (mScrollView != null) {
                                mScrollView.fullScroll(View.FOCUS_UP);
                            }
                            FragmentManager manager = getFragmentManager();
                            Fragment fragment = manager
                                    .findFragmentByTag(ConnectionAlertFragment.class.getSimpleName());
                            onScreenExecutionFinished(fragment, null, mIsOutdoorTraining);

                            // Forces the next ambient change to redraw the training screen instead
                            // of handing the event to the connection alert fragment.
                            mForceAmbientUpdate = true;
                            // Runs the matching ambient handler now, so the screen is redrawn for
                            // the current mode as soon as the peer is back.
                            if (isAmbient()) {
                                onEnterAmbient(null);
                            } else {
                                onExitAmbient();
                            }
                        }
                        if (mConnectionIcon != null) {
                            mConnectionIcon.setVisibility(View.GONE);
                        }
                        break;
                    case "on.data.changed.training":
                        // Phone data is taken only while no training runs in this watch's service.
                        // While one runs, the bound service already holds the live values.
                        if (!BaseTrainingService.isTrainingRunning()) {
                            // We update the training info received from the phone device but in case
                            // that the service was bound we have all the info in mTrainingService and
                            // no need for updating again.
                            if (intent.hasExtra("training.info")) {
                                // Without the extra, the last stored info is kept and redrawn.
                                mCurrentTrainingInfo = intent.getParcelableExtra("training.info");
                            }
                            // Outdoor training.
                            if (mCurrentTrainingInfo != null) {
                                mIsOutdoorTraining = mCurrentTrainingInfo.isOutdoorTraining();
                            }
                            updateCurrentData(mCurrentTrainingInfo);
                            updateGhostData(mCurrentTrainingInfo);
                            updateBackgroundTraining();
                            if (mCurrentTrainingInfo != null) {
                                mServiceStatus = mCurrentTrainingInfo.getStatus();
                                updateButtonsState(false);
                                updateDiffTime(mCurrentTrainingInfo.getGhostDifferenceTime(), false);
                            }
                        }
                        break;
                    case "com.velnenor.androidapp.walkmate.action.TRAINING_STARTED":
                        // A training extension does not bind to the watch service.
                        if (mTrainingService == null && !isTrainingExtension()) {
                            doBind();
                        }
                        break;
                    case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED":
                    case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED":
                    case "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED":
                    case "com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED":
                        /**
                         * Update buttons state.
                         */
                        if (mTrainingService != null) {
                            mServiceStatus = mTrainingService.getChronometerStatus();
                            updateButtonsState(false);
                        }
                        break;
                    case "on.peer.disconnected":
                        showDisconnectionAlertScreen();
                        /**
                         * Shows the unpaired icon while the peer is disconnected.
                         */
                        if (mConnectionIcon != null) {
                            mConnectionIcon.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "/result/training/end/":
                        /**
                         * The training has been ended, so the extension training screen is closed.
                         */
                        if (isTrainingExtension()) {
                            finish();
                        }
                        break;
                    case "/phone/gps/waiting/location":
                        /**
                         * Shows the waiting location screen while the phone searches for the location.
                         */
                        hideButtons();
                        // The content stays unclickable while the waiting fragment covers it, so
                        // taps do not show the hidden buttons.
                        if (mScrollView != null && mScrollView.getChildAt(0) != null) {
                            mScrollView.getChildAt(0).setClickable(false);
                        }
                        if (!isFinishing() && !isActivityStopped()) {
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.shadow_training_container, new WaitingLocationFragment(), null)
                                    .commit();
                        }
                        // After the waiting screen, the next ambient change redraws the whole
                        // screen.
                        mForceAmbientUpdate = true;
                        break;
                    case "/phone/gps/disabled":
                    case "/phone/gps/permission/not/granted":
                        /**
                         * The phone gps is disabled or the permission has not been granted.
                         */
                        Intent intentPhoneGPSDisabled = new Intent(ShadowTrainingActivity.this,
                                PhoneActionActivity.class);
                        intentPhoneGPSDisabled.putExtra("phone.action.activity",
                                "phone.gps.disabled");
                        startActivity(intentPhoneGPSDisabled);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shadow_training_stub);

        setAmbientEnabled();

        mIsOutdoorTraining = getIntent().getBooleanExtra("is.outdoor.training", false);

        WatchViewStub stub = (WatchViewStub) findViewById(R.id.shadow_training_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mConnectionIcon = (ImageView) stub.findViewById(R.id.unpaired_shadow_icon);
                // The ghost is loaded locally only while the phone is connected. A missing extra
                // gives id -1.
                if (ApplicationData.hasPeerConnected()) {
                    mConnectionIcon.setVisibility(View.GONE);
                    long selectedTrainingId = getIntent()
                            .getLongExtra("training_program", -1);
                    mGhostTraining = TrainingData.select(selectedTrainingId);
                } else {
                    mConnectionIcon.setVisibility(View.VISIBLE);
                }

                mBgTraining = (ImageView) stub.findViewById(R.id.shadow_bg_view);

                mScrollView = (ScrollView) stub.findViewById(R.id.shadow_scroll_layout);
                // For setting the same id as the scrollview.
                mScrollView.getChildAt(0).setId(R.id.shadow_scroll_layout);
                mScrollView.getChildAt(0).setOnClickListener(ShadowTrainingActivity.this);
                mShadowInfoHolder = mScrollView.findViewById(R.id.shadow_info_holder);
                mDifferenceTimeView = (TextView) mScrollView.findViewById(R.id.shadow_difference_time);
                // Must be set before the section listeners below are registered, because each
                // section callback calls next() on this field.
                viewInflationState = InflationState.INITIAL;
                updateBackgroundTraining();
                initLayouts();
                initDistanceInformation();
                initSpeedInformation();
                initTimeInformation();
                initButtons(stub);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shadow_play_pause:
                playPauseButtonClicked();
                break;

            case R.id.shadow_stop:
                stopButtonClicked();
                break;

            case R.id.shadow_scroll_layout:
                if (!isTrainingExtension()) {
                    showButton(mPlayPauseButton);
                    showButton(mStopButton);
                    // Drops any pending fade, so the buttons stay visible for the full
                    // HANDLER_DURATION after the latest tap.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(mAnimatorRunnable, HANDLER_DURATION);
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, and the bound flag keeps it from binding twice.
        doBind();
        /**
         * To turns on the buttons as they were when the activity was paused.
         */
        if (isTrainingExtension() && mCurrentTrainingInfo != null) {
            // In a training extension the status comes from the phone's last info. Otherwise it
            // comes from the bound service, if already connected.
            mServiceStatus = mCurrentTrainingInfo.getStatus();
        } else if (mTrainingService != null) {
            mServiceStatus = mTrainingService.getChronometerStatus();
        }
        updateButtonsState(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityStopped = false;
        // Buttons will dissapear after HANDLER_DURATION milliseconds when they are in active mode.
        mHandler.postDelayed(mAnimatorRunnable, HANDLER_DURATION);
        registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsActivityStopped = true;
        // Removes any pending calls for the mAnimatorRunnable.
        mHandler.removeCallbacksAndMessages(null);
        unregisterLocalReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service when no training is running.
        if (mTrainingService != null && !BaseTrainingService.isTrainingRunning()) {
            mTrainingService.stopService(this);
        }
        doUnbind();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 997 comes back from the save dialog, 998 from the discard dialog and 999 from the
        // surrender dialog, all started below.
        if (requestCode == 997) {
            if (resultCode == 1000) {
                // Force a new GeoPoint to be added so we can save the total distance and speed.
                if (mTrainingService != null) {
                    List<GeoPoint> listGeoPoints = mTrainingService.getGeoPoints();
                    if (!listGeoPoints.isEmpty()) {
                        // The final point reuses the position and altitude of the last recorded
                        // point but carries the current totals. It is added only when at least one
                        // point exists, so get(size - 1) always has an element.
                        GeoPoint lastPoint = listGeoPoints.get(listGeoPoints.size() - 1);
                        GeoPoint geoPoint = new GeoPoint(mTrainingService.getDistance(), mTrainingService
                                .getCurrentSpeed(), mTrainingService.getChronometerTime(),
                                new double[]{
                                        lastPoint.getLatLong()[0], lastPoint.getLatLong()[1]},
                                lastPoint.getAltitude());
                        mTrainingService.getTraining().addTrainingGeoPoint(geoPoint);
                    }
                    // The training is saved here whether or not a final point could be added.
                    mTrainingService.saveTraining();
                }
            } else {
                if (mTrainingService != null) {
                    mTrainingService.endTraining();
                    finish();
                }
            }
        } else if (requestCode == 998) {
            if (resultCode == 1001) {
                if (!isTrainingExtension() && mTrainingService != null) {
                    mTrainingService.endTraining();
                }
                finish();
            } else {
                // stopTraining already stopped the service before this dialog, so a cancelled
                // discard resumes. It does not resume when the user or auto-pause had paused the
                // training.
                if (mTrainingService != null) {
                    if (!mTrainingService.isPausedByUser() && !mTrainingService.isAutoPaused()) {
                        mTrainingService.resumeTraining();
                    }
                }
            }
        } else if (requestCode == 999) {
            // A confirmed surrender goes on to the save or no-distance dialog. On cancel, the
            // training resumes unless the user had paused it.
            if (resultCode == 1003) {
                if (!isTrainingExtension()) {
                    checkWatchDialogShow();
                }
            } else if (!isTrainingExtension()) {
                if (mTrainingService != null && !mTrainingService.isPausedByUser()) {
                    mTrainingService.resumeTraining();
                }
            }
        } else if (requestCode == 1004) {
            if (resultCode == 1000) {
                finish();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (BaseTrainingService.isTrackedWorkout()) {
            BaseTrainingService.LocalBinder binder = (BaseTrainingService.LocalBinder) service;
            mTrainingService = binder.getService();
        } else {
            BaseTrainingService.LocalBinder binder = (BaseTrainingService.LocalBinder) service;
            mTrainingService = binder.getService();
        }
        mTrainingService.addListener(this);
        mGhostTraining = mTrainingService.getGhostTraining();
        mTrainingProgram = mTrainingService.getTrainingProgram();
        mServiceStatus = mTrainingService.getChronometerStatus();
        updateCurrentData(null);
        updateGhostData(null);
        updateDiffTime(0, false);
        updateButtonsState(false);
        mGhostHasFinished = mTrainingService.isGhostTrainingFinished();
        // A ghost that finished before this binding pauses the training at once and shows the
        // result dialog.
        if (mGhostHasFinished) {
            mTrainingService.pauseTraining();
            checkWatchDialogShow();
        } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_SERVICE".equals(getIntent().getAction())) {
            // If user has pressed the stop button on notification before opening the app, then we
            // should immediately stop the training.
            stopTraining();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Clearing the flag lets the next doBind, for example from onResume, bind again.
        mTrainingService = null;
        mIsServiceBound = false;
    }

    @Override
    public void onNewPointAvailable(GeoPoint newPoint) {
        updateCurrentData(null);
    }

    @Override
    public void onTrainingStatusChanged(int newStatus) {
        mServiceStatus = newStatus;
        updateButtonsState(false);
    }

    @Override
    public void onTrainingTimeChanged(long newTimeInMillis) {
        // If the ghost has already finished then the information is fixed on the screen.
        if (!mGhostHasFinished) {
            mTime = newTimeInMillis;
            mCurrentTimeView.setText(DateTimeUtils.getWalkingTimeStamp(mTime));
            if (mTrainingService != null) {
                GeoPoint userGeopoint = new GeoPoint(mDistance, 0, 0, new double[]{}, 0);
                GeoPoint lastShadowPosition = mTrainingService.getLastGhostPosition(userGeopoint);
                if (lastShadowPosition != null) {
                    // The user point carries only the walked distance, so the service can look up
                    // where the ghost was at that distance. For example, the user at 600000 ms and
                    // the ghost at 570000 ms gives +30000, so the user is 30 s behind.
                    long diffTime = mTime - lastShadowPosition.getTime();
                    updateDiffTime(diffTime, false);
                }
                // Once the ghost has finished, the training is paused and the result dialog is
                // shown. The flag then freezes the screen, because the outer check skips every
                // later time update.
                mGhostHasFinished = mTrainingService.isGhostTrainingFinished();
                if (mGhostHasFinished) {
                    mTrainingService.pauseTraining();
                    checkWatchDialogShow();
                }
            }
        }
    }

    @Override
    public void onNewSectionAvailable(Training.Section lap) {
        // nothing to do.
    }

    @Override
    public void onTrainingSaved(boolean saved, long id) {
        // The last used training and ghost ids are stored before the service ends the training and
        // this screen closes.
        showFeedbackSaveTraining();
        SharedPreferencesHelper
                .savePreferences("last_used_training", Long.valueOf(id));
        sendBroadcast(new Intent("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_DATA_INSERTION")
                .setPackage(getPackageName()).putExtra("saved.training.id", id));
        SharedPreferencesHelper
                .savePreferences("last_used_ghost",
                        mGhostTraining.getId());

        if (mTrainingService != null) {
            mTrainingService.endTraining();
        }

        finish();
    }

    @Override
    public void onProgramSectionStarted(ProgramSection currSection) {
        // nothing to do.
    }

    @Override
    public void onProgramSectionComplete(ProgramSection currSection) {
        // nothing to do.
    }

    @Override
    public void onTrainingFinished() {
        resetUI();
    }

    @Override
    public void onAccuracySignalChanged(float newAccuracyState) {
        // nothing to do.
    }

    @Override
    public void onGhostTrainingFinished() {
        // nothing to do.
    }

    @Override
    public void onGhostTrainingLoaded(Training ghost) {
        mGhostTraining = ghost;
        // The play button is enabled once the ghost has loaded.
        updateGhostData(null);
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setEnabled(true);
        }
    }


    @Override
    public void onScreenExecutionFinished(Fragment fragment, String resultMessage, boolean outdoorTraining) {
        // The outdoor flag is overwritten by every caller, including the reconnect path, which
        // passes the current flag.
        mIsOutdoorTraining = outdoorTraining;
        // Enables the clicks on the scroll content again.
        if (mScrollView != null && mScrollView.getChildAt(0) != null) {
            mScrollView.getChildAt(0).setClickable(true);
        }

        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            /**
             * Only a visible fragment is removed, so a fragment that is not attached is never removed.
             */
            if (fragment != null && fragment.isVisible()) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    @Override
    public void onProgramSelected(Program selectedProgram) {
        // nothing to do.
    }

    @Override
    public void onGpsNotEnabled(Fragment fragment) {
        // nothing to do.
    }

    @Override
    public void onGpsSignalFound(Fragment fragment, boolean phoneActivity) {
        onScreenExecutionFinished(fragment, null, true);
    }

    @Override
    public void onWaitingLocationTimerSelected(Fragment fragment) {
        /**
         * If the user is waiting for the location and he wants to start with the indoor training.
         */
        WearableSender.sendRequestMessageToPhone("/cancel/search/location");
        startActivity(new Intent(ShadowTrainingActivity.this, ShadowInitialActivity.class));
        finish();
    }

    @Override
    public void onWaitingLocationTimerFinished(Fragment fragment, Object data) {
        hideButtons();
        onScreenExecutionFinished(fragment, null, true);
        /**
         * If the user does not want to wait because the location signal is not catched.
         */
        startActivityForResult(
                new Intent(ShadowTrainingActivity.this, LocationNotFoundActivity.class),
                944343721);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // The fade-out timer is stopped in ambient mode. onExitAmbient restarts it.
        mHandler.removeCallbacks(mAnimatorRunnable);
        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager manager = getFragmentManager();
            Fragment fragment = manager
                    .findFragmentByTag(ConnectionAlertFragment.class.getSimpleName());
            // While the connection alert fragment is shown and no redraw is forced, only the
            // fragment reacts to the ambient change. A forced redraw clears the flag, so it
            // applies to one change only.
            if (fragment != null && fragment instanceof ConnectionAlertFragment && !mForceAmbientUpdate) {
                ((OnAmbientChangeListener) fragment).onEnterAmbient();
            } else {
                mForceAmbientUpdate = false;
                if (mScrollView != null) {
                    mScrollView.fullScroll(View.FOCUS_UP);
                }
                updateButtonsState(true);
                updateBackgroundTraining();
                setAmbientModeOnSections();
                if (mCurrentTrainingInfo != null) {
                    updateCurrentData(mCurrentTrainingInfo);
                    updateGhostData(mCurrentTrainingInfo);
                    updateDiffTime(mCurrentTrainingInfo.getGhostDifferenceTime(), true);
                }
                /**
                 * To set the visibility of the buttons depending on the activity where we come from.
                 */
                if (mPlayPauseButton != null) {
                    // A training extension keeps both buttons fully transparent. Otherwise they
                    // are shown in full again, because an earlier fade may have left them at 0.
                    if (isTrainingExtension()) {
                        mPlayPauseButton.setAlpha(0f);
                    } else {
                        mPlayPauseButton.setAlpha(1f);
                    }
                }
                if (mStopButton != null) {
                    if (isTrainingExtension()) {
                        mStopButton.setAlpha(0f);
                    } else {
                        mStopButton.setAlpha(1f);
                    }
                }
                if (mShadowInfoHolder != null) {
                    mShadowInfoHolder.setBackgroundColor(Color.BLACK);
                }
                if (mFirstDivider != null) {
                    mFirstDivider.setBackgroundColor(Color.BLACK);
                }
            }
        }
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager manager = getFragmentManager();
            Fragment fragment = manager
                    .findFragmentByTag(ConnectionAlertFragment.class.getSimpleName());
            if (fragment != null && fragment instanceof ConnectionAlertFragment && !mForceAmbientUpdate) {
                ((OnAmbientChangeListener) fragment).onExitAmbient();
            } else {
                mForceAmbientUpdate = false;
                updateButtonsState(true);
                updateBackgroundTraining();
                setAmbientModeOnSections();
                if (mCurrentTrainingInfo != null) {
                    updateCurrentData(mCurrentTrainingInfo);
                    updateGhostData(mCurrentTrainingInfo);
                    updateDiffTime(mCurrentTrainingInfo.getGhostDifferenceTime(), true);
                }
                /**
                 * To set the visibility of the buttons depending on the activity where we come from.
                 */
                if (mPlayPauseButton != null) {
                    if (isTrainingExtension()) {
                        mPlayPauseButton.setAlpha(0f);
                    } else {
                        mPlayPauseButton.setAlpha(1f);
                    }
                }
                if (mStopButton != null) {
                    if (isTrainingExtension()) {
                        mStopButton.setAlpha(0f);
                    } else {
                        mStopButton.setAlpha(1f);
                    }
                }
                if (mShadowInfoHolder != null) {
                    mShadowInfoHolder.setBackgroundColor(Color.WHITE);
                }
                if (mFirstDivider != null) {
                    mFirstDivider.setBackgroundColor(Color.DKGRAY);
                }
                // Back in interactive mode, the buttons fade out again after HANDLER_DURATION.
                mHandler.postDelayed(mAnimatorRunnable, HANDLER_DURATION);

            }
        }
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        // updateCurrentData and updateGhostData do nothing while ambient, so here only the
        // buttons, the background and the forced difference time change.
        updateButtonsState(true);
        updateBackgroundTraining();
        if (mCurrentTrainingInfo != null) {
            updateCurrentData(mCurrentTrainingInfo);
            updateGhostData(mCurrentTrainingInfo);
            updateDiffTime(mCurrentTrainingInfo.getGhostDifferenceTime(), true);
        }
    }

    /**
     * Initializes the play/stop buttons with their listeners for the click events.
     *
     * @param rootView The root view of the inflated watch view.
     */
    private void initButtons(View rootView) {

        if (rootView != null) {
            mPlayPauseButton = (CircularButton) rootView.findViewById(R.id.shadow_play_pause);
            mPlayPauseButton.setOnClickListener(this);

            mStopButton = (CircularButton) rootView.findViewById(R.id.shadow_stop);
            mStopButton.setOnClickListener(this);

            // Sets the starting stop-button look before any status update. Statuses 0 and 3
            // disable it.
            if (mServiceStatus == 0 || mServiceStatus == 3) {
                mStopButton.setColor(Color.GRAY);
                mStopButton.setEnabled(false);
            } else {
                mStopButton.setColor(Color.GREEN);
                mStopButton.setEnabled(true);
            }
        }
    }

    /**
     * Initializes the layouts.
     */
    private void initLayouts() {
        mDistanceInformationLayout = (WatchViewStub) mScrollView
                .findViewById(R.id.shadow_information_distance_layout);
        mTimeInformationLayout = (WatchViewStub) mScrollView.findViewById(R.id.shadow_information_time_layout);
        mSpeedInformationLayout = (WatchViewStub) mScrollView.findViewById(R.id.shadow_information_speed_layout);
    }

    /**
     * Initializes the distance section of the view, setting the distance icon on the shadow and the user
     * information.
     */
    private void initDistanceInformation() {
        if (mDistanceInformationLayout != null) {
            mDistanceInformationLayout.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

                @Override
                public void onLayoutInflated(WatchViewStub watchViewStub) {

                    // Section divider.
                    mFirstDivider = watchViewStub.findViewById(R.id.divider);
                    // Shadow section.
                    mShadowDistanceView = (TextView) watchViewStub
                            .findViewById(R.id.shadow_information_data);
                    mShadowDistanceView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_distance,
                            0, 0, 0);
                    // User section.
                    mCurrentDistanceView = (TextView) watchViewStub
                            .findViewById(R.id.user_information_data);
                    mCurrentDistanceView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_distance,
                            0, 0, 0);
                    // Each of the three section stubs advances the state once, so FINAL is reached
                    // on the second callback and stays there. The ghost and user data are
                    // therefore filled on the second and on every later section callback, and only
                    // then can all needed TextViews be present.
                    viewInflationState = viewInflationState.next();
                    if (viewInflationState.equals(InflationState.FINAL)) {
                        updateGhostData(null);
                        updateCurrentData(null);
                    }
                }
            });
        }
    }

    /**
     * Initializes the speed section of the view, setting the speed icon on the shadow and the user
     * information.
     */
    private void initSpeedInformation() {
        if (mSpeedInformationLayout != null) {
            mSpeedInformationLayout.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

                @Override
                public void onLayoutInflated(WatchViewStub watchViewStub) {
                    // Shadow section.
                    mShadowSpeedView = (TextView) watchViewStub
                            .findViewById(R.id.shadow_information_data);
                    mShadowSpeedView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_speed, 0, 0, 0);
                    // User section.
                    mCurrentSpeedView = (TextView) watchViewStub
                            .findViewById(R.id.user_information_data);
                    mCurrentSpeedView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_speed, 0, 0, 0);
                    viewInflationState = viewInflationState.next();
                    if (viewInflationState.equals(InflationState.FINAL)) {
                        updateGhostData(null);
                        updateCurrentData(null);
                    }
                }
            });
        }
    }

    /**
     * Initializes the time section of the view, setting the time icon on the shadow and the user
     * information.
     */
    private void initTimeInformation() {
        if (mTimeInformationLayout != null) {
            mTimeInformationLayout.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

                @Override
                public void onLayoutInflated(WatchViewStub watchViewStub) {
                    // Shadow section.
                    mShadowTimeView = (TextView) watchViewStub
                            .findViewById(R.id.shadow_information_data);
                    mShadowTimeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
                    // User section.
                    mCurrentTimeView = (TextView) mTimeInformationLayout
                            .findViewById(R.id.user_information_data);
                    mCurrentTimeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
                    viewInflationState = viewInflationState.next();
                    if (viewInflationState.equals(InflationState.FINAL)) {
                        updateGhostData(null);
                        updateCurrentData(null);
                    }
                }


            });
        }
    }

    /**
     * Starts or pause the training depending on the status.
     */
    private void playPauseButtonClicked() {
        if (mTrainingService != null) {
            // Status 0 starts the training, through the countdown screen when Countdown asks for
            // one, 1 pauses it by user request, and 2 resumes it. Other values do nothing.
            switch (mTrainingService.getChronometerStatus()) {
                case 0:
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
                default:
                    break;
            }
        }
    }

    /**
     * Stops the training service.
     */
    private void stopButtonClicked() {
        stopTraining();
    }

    /**
     * Updates the user average distance and speed.
     *
     * @param trainingInfo The object with the training information.
     */
    private void updateCurrentData(TrainingInformation trainingInfo) {
        // Values come from the bound service first, then from the phone's info. With neither, the
        // last values stay on screen. Nothing is drawn in ambient mode.
        if (!isAmbient()) {
            // We try to get real time information of the training from mTrainingService. In case this object
            // is null, we try to get information from the TrainingInformation object that was received coming
            // from the phone.
            if (mTrainingService != null) {
                mDistance = mTrainingService.getDistance();
                mSpeed = mTrainingService.getCurrentSpeed();
                mTime = mTrainingService.getChronometerTime();
                mTrainingProgram = mTrainingService.getTrainingProgram();
                mServiceStatus = mTrainingService.getChronometerStatus();
            } else if (trainingInfo != null) {
                mDistance = trainingInfo.getDistance();
                mSpeed = trainingInfo.getCurrentSpeed();
                mTime = trainingInfo.getWalkingTime();
                mServiceStatus = trainingInfo.getStatus();
            }
            if (mCurrentDistanceView != null) {
                mCurrentDistanceView.setText(
                        CalculateData.getFormattedDistance(mDistance, false, Locale.getDefault()));
            }
            if (mCurrentSpeedView != null) {
                mCurrentSpeedView.setText(
                        CalculateData.getFormattedSpeed(mSpeed, Locale.getDefault(), false));
            }
            if (mCurrentTimeView != null) {
                mCurrentTimeView.setText(DateTimeUtils.getWalkingTimeStamp(mTime));
            }
            // The program is updated with the same distance and time that are shown.
            if (mTrainingProgram != null) {
                mTrainingProgram.update(mDistance, mTime);
            }
        }
    }

    /**
     * Updates the ghost average distance and speed.
     *
     * @param trainingInfo The object with the training information.
     */
    private void updateGhostData(TrainingInformation trainingInfo) {
        if (!isAmbient()) {
            float ghostDistance = 0;
            float ghostSpeed = 0;
            long ghostTime = 0;
            // The local ghost training takes priority over the phone's info. With neither, the
            // shadow fields show zeros.
            if (mGhostTraining != null) {
                ghostDistance = mGhostTraining.getTotalDistance();
                ghostSpeed = mGhostTraining.getAverageSpeed();
                ghostTime = mGhostTraining.getTrainingDuration();
            } else if (trainingInfo != null) {
                ghostDistance = trainingInfo.getGhostTotalDistance();
                ghostSpeed = trainingInfo.getGhostAverageSpeed();
                ghostTime = trainingInfo.getGhostDuration();
            }
            if (mShadowDistanceView != null) {
                mShadowDistanceView.setText(
                        CalculateData.getFormattedDistance(ghostDistance, false, Locale.getDefault()));
            }
            if (mShadowSpeedView != null) {
                mShadowSpeedView.setText(
                        CalculateData.getFormattedSpeed(ghostSpeed, Locale.getDefault(), false));
            }
            if (mShadowTimeView != null) {
                mShadowTimeView.setText(DateTimeUtils.getWalkingTimeStamp(ghostTime));
            }
        }
    }

    /**
     * Updates the ghost difference time.
     * <p/>
     *
     * @param diffTime                the difference time to show.
     * @param updateDuringAmbientMode if we should update the information even if we are in the ambient mode
     *                                (this value is only received as true when the activity called the
     *                                method from onEnterAmbient() and onExitAmbient()).
     */
    private void updateDiffTime(long diffTime, boolean updateDuringAmbientMode) {
        // Outside ambient mode this always updates. In ambient mode an unforced call runs only if
        // at least TIME_BETWEEN_UPDATES_ON_AMBIENT_MODE has passed since the last update. A forced
        // call always runs and restarts that interval.
        if ((canUpdateDuringAmbientMode() || updateDuringAmbientMode)
                && mDifferenceTimeView != null) {
            // Status 0 always shows a zero difference, whatever value was passed.
            if (mServiceStatus != 0) {
                mDifferenceTimeView.setText(DateTimeUtils.getChronometerTimeStamp(diffTime, true));
            } else {
                mDifferenceTimeView.setText(DateTimeUtils.getChronometerTimeStamp(0, true));
            }
            // Anti-aliasing is switched off in ambient mode and on again in interactive mode.
            mDifferenceTimeView.getPaint().setAntiAlias(!isAmbient());
            mDifferenceTimeView.setTextColor(isAmbient() ? Color.WHITE :
                    getResources().getColor(R.color.training_time_color));
            mLastUpdateTimeDuringAmbient = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Updates the CircularButton for the play pause command.
     */
    public void updateButtonsState(boolean updateFromAmbientMode) {
        // Check for the status instead as some times when the watch goes from interactive mode to
        // ambient, the handler postDelayed is in execution and the statuses of the buttons were
        // wrong.
        if (mLastUpdatedServiceStatus != mServiceStatus || updateFromAmbientMode) {
            mLastUpdatedServiceStatus = mServiceStatus;
            int buttonsColor = getResources().getColor(R.color.training_buttons_color);
            if (mPlayPauseButton != null) {
                // Image of the button depending on the state.
                if (mServiceStatus != 1) {
                    // PAUSE mode.
                    mPlayPauseButton.setImageResource(R.drawable.bt_play);
                } else {
                    // PLAY mode.
                    mPlayPauseButton.setImageResource(R.drawable.bt_pause);
                }

                // To remove the click action on the button while in ambient mode so the first click it does performs
                // the action onClick(View v) of the whole scrollview so the active and ambient mode are the same.
                mPlayPauseButton.setEnabled(!isAmbient());

                // Color of the round button depending on if we are on ambient mode or not.
                mPlayPauseButton.setColor(isAmbient() ? Color.TRANSPARENT : buttonsColor);
            }
            if (mStopButton != null) {
                // Color of the round button depending on the state and ambient.
                if (isAmbient()) {
                    // Set transparent color as we do not want to paint the button stroke.
                    mStopButton.setColor(Color.TRANSPARENT);
                    mStopButton.setEnabled(false);
                } else {
                    // The stop button can be used only when the status is neither 0 nor 3.
                    if (mServiceStatus == 0
                            || mServiceStatus == 3) {
                        mStopButton.setColor(Color.GRAY);
                        mStopButton.setEnabled(false);
                    } else {
                        mStopButton.setColor(buttonsColor);
                        mStopButton.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Ambient mode uses a plain black background. Interactive mode uses the outdoor or indoor
     * picture on white.
     */
    private void updateBackgroundTraining() {
        if (mBgTraining != null) {
            // It's important to remove the background that we have in xml (UI) and assign the ambient mode one
            if (isAmbient()) {
                mBgTraining.setImageResource(-1);
                mBgTraining.setBackgroundColor(Color.BLACK);
            } else {
                if (mIsOutdoorTraining) {
                    mBgTraining.setImageResource(R.drawable.bg_sh_out_training);
                    mBgTraining.setBackgroundColor(Color.WHITE);
                } else {
                    mBgTraining.setImageResource(R.drawable.bg_sh_in_training);
                    mBgTraining.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * The three sections are black in ambient mode and white otherwise, to match the background.
     */
    private void setAmbientModeOnSections() {
        int backgroundColor = Color.WHITE;
        if (isAmbient()) {
            backgroundColor = Color.BLACK;
        }
        if (mDistanceInformationLayout != null) {
            mDistanceInformationLayout.setBackgroundColor(backgroundColor);
        }
        if (mSpeedInformationLayout != null) {
            mSpeedInformationLayout.setBackgroundColor(backgroundColor);
        }
        if (mTimeInformationLayout != null) {
            mTimeInformationLayout.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Resets the values when a training is finished.
     */
    private void resetUI() {
        // Restart variables.
        mDistance = 0;
        mTime = 0;
        mSpeed = 0;
        // The ghost flag is cleared so that time updates reach the screen again on the next
        // training.
        mGhostHasFinished = false;
        mServiceStatus = 0;

        // Update UI and backgrounds.
        updateButtonsState(false);
        updateGhostData(null);
        // Forced, so the zeroed difference is shown even in ambient mode.
        updateDiffTime(0, true);

        if (mCurrentDistanceView != null) {
            mCurrentDistanceView.setText(
                    CalculateData.getFormattedDistance(mDistance, false, Locale.getDefault()));
        }
        if (mCurrentSpeedView != null) {
            mCurrentSpeedView.setText(
                    CalculateData.getFormattedSpeed(mSpeed, Locale.getDefault(), false));
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(DateTimeUtils.getWalkingTimeStamp(mTime));
        }
    }

    /**
     * Shows the confirmation activity for the training saved.
     */
    private void showFeedbackSaveTraining() {
        Intent saveTrainingIntent = new Intent(this, TrainingSavedActivity.class);
        if (BaseTrainingService.isTrackedWorkout()) {
            saveTrainingIntent.putExtra("countdown_type",
                    "shadow_outdoor_countdown");
        } else {
            saveTrainingIntent.putExtra("countdown_type",
                    "shadow_indoor_countdown");
        }
        startActivity(saveTrainingIntent);
    }

    /**
     * Function to show a button from opaque to visible.
     */
    private void showButton(CircularButton button) {
        // Clickable doubles as the shown or hidden flag, so calling this again on a shown button
        // does not restart the animation.
        if (button != null && !button.isClickable()) {
            button.animate()
                    .alpha(1f)
                    .setDuration(BUTTON_FADE_DURATION);

            button.setClickable(true);
        }
    }

    /**
     * Function to make a button visible to opaque.
     */
    private void hideButtonAnimated(CircularButton button) {
        // Only a shown, clickable button is faded out, and it stays in the layout at alpha 0.
        if (button != null && button.isClickable()) {
            button.animate()
                    .alpha(0f)
                    .setDuration(BUTTON_FADE_DURATION);
            button.setClickable(false);
        }
    }

    private void hideButtons() {
        // Nothing is hidden unless both buttons exist.
        if (mPlayPauseButton != null && mStopButton != null) {
            // Make the buttons invisible.
            mPlayPauseButton.setAlpha(0f);
            mPlayPauseButton.setClickable(false);
            mStopButton.setAlpha(0f);
            mStopButton.setClickable(false);
        }
    }

    private void checkWatchDialogShow() {
        // Reads the training from mTrainingService, so the service must be connected. A training
        // needs both a distance and a duration above 0 to be offered for saving. Otherwise the
        // no-distance dialog is shown and this screen closes.
        Training userTraining = mTrainingService.getTraining();
        if (userTraining != null && userTraining.getTotalDistance() > 0 &&
                userTraining.getTrainingDuration() > 0) {
            showSaveTrainingDialog(userTraining);
        } else {
            showNoDistanceWalkedDialog();
            finish();
        }
    }

    /**
     * Shows the dialog when the user tries to save the training.
     */
    private void showSaveTrainingDialog(Training userTraining) {
        if (mTrainingService != null && userTraining != null) {
            Intent saveTraining = new Intent(this, ConfirmationTrainingScrollDialog.class);
            float differenceInDistance = 0f;
            long differenceInTime = 0L;
            Training ghostTraining = mTrainingService.getGhostTraining();

            long ghostTime = 0L;
            if (ghostTraining != null) {
                ghostTime = ghostTraining.getTrainingDuration();
                differenceInDistance = mDistance - ghostTraining.getTotalDistance();
                differenceInTime = userTraining.getTrainingDuration() - ghostTraining.getTrainingDuration();
            }
            /**
             * Determine the dialog that will be displayed to the watch depending on what's the result
             * of the training.
             */
            if (differenceInTime < 0 && differenceInDistance >= 0) {
                // Win the shadow.
                saveTraining.putExtra("confirmation.training.dialog",
                        "save.training.win");
            } else if (differenceInTime == 0 && differenceInDistance >= 0) {
                // Draw with the shadow.
                saveTraining.putExtra("confirmation.training.dialog",
                        "save.training.tie");
            } else {
                // Lost with the shadow.
                saveTraining.putExtra("confirmation.training.dialog",
                        "save.training.lose");
            }
            /**
             * We add the information about the user's new training to make it visible in the dialog.
             */
            saveTraining.putExtra("shadow.training.distance",
                    CalculateData.getFormattedDistance(mDistance, false, Locale.getDefault()));
            saveTraining.putExtra("shadow.training.speed",
                    CalculateData.getFormattedSpeed((mDistance) / (mTime / 1000.0f), Locale.getDefault(), false));
            saveTraining.putExtra("shadow.training.time",
                    DateTimeUtils.getWalkingTimeStamp(mTime));
            /**
             * Difference of time between the user and the ghost training.
             */
            saveTraining.putExtra("shadow.training.difference",
                    DateTimeUtils.getChronometerDiffTimeStamp(
                            userTraining.getTrainingDuration(), ghostTime, true));
            // The outdoor look is used when this screen marked the training as outdoor or when the
            // service reports a tracked workout.
            if (mIsOutdoorTraining || BaseTrainingService.isTrackedWorkout()) {
                saveTraining.putExtra("countdown_type",
                        "shadow_outdoor_countdown");
            } else {
                saveTraining.putExtra("countdown_type",
                        "shadow_indoor_countdown");
            }
            startActivityForResult(saveTraining, 997);
        }
    }

    /**
     * Shows the dialog when the user has walked no distance in the training.
     */
    private void showNoDistanceWalkedDialog() {
        Intent discardTraining = new Intent(this, ConfirmationTrainingScrollDialog.class);
        discardTraining.putExtra("confirmation.training.dialog",
                "no.walked.training");
        if (mIsOutdoorTraining || BaseTrainingService.isTrackedWorkout()) {
            discardTraining.putExtra("countdown_type",
                    "shadow_outdoor_countdown");
        } else {
            discardTraining.putExtra("countdown_type",
                    "shadow_indoor_countdown");
        }
        // The training is ended right after its discard dialog is started, so the dialog's answer
        // does not decide whether the training ends.
        startActivity(discardTraining);
        // Ends the training on the service.
        if (mTrainingService != null) {
            mTrainingService.endTraining();
        }
    }

    /**
     * Shows the connection alert fragment in the training container when the wearable gets disconnected.
     */
    private void showDisconnectionAlertScreen() {
        // Disables the clicks on the scroll content while disconnected.
        if (mScrollView != null && mScrollView.getChildAt(0) != null) {
            mScrollView.getChildAt(0).setClickable(false);
        }
        hideButtons();
        if (!isFinishing() && !isActivityStopped()) {
            Bundle connectionAlertData = new Bundle();
            // The phone's info decides outdoor or indoor first, then the service's tracked workout
            // flag.
            if ((mCurrentTrainingInfo != null && mCurrentTrainingInfo.isOutdoorTraining()) ||
                    (BaseTrainingService.isTrackedWorkout())) {
                connectionAlertData.putString("countdown_type",
                        "shadow_outdoor_countdown");
            } else {
                connectionAlertData.putString("countdown_type",
                        "shadow_indoor_countdown");
            }
            ConnectionAlertFragment connectionAlertFragment = new ConnectionAlertFragment();
            connectionAlertFragment.setArguments(connectionAlertData);
            // Uses the class name as the tag, and onEnterAmbient, onExitAmbient and the reconnect
            // handler look the fragment up by that tag.
            getFragmentManager().beginTransaction()
                    .replace(R.id.shadow_training_container, connectionAlertFragment,
                            ConnectionAlertFragment.class.getSimpleName())
                    .commit();
        }
    }

    /**
     * Stops the training. It stops the training service and shows the confirmation dialog.
     */
    private synchronized void stopTraining() {
        if (mTrainingService != null) {
            // The service is stopped before the dialog opens. The result handler for 998 or 999
            // decides whether to end or resume. Anything walked gives a surrender (999), and
            // nothing walked gives a discard (998).
            mTrainingService.stopTraining();
            Intent discardTraining = new Intent(this, ConfirmationTrainingDialog.class);
            int requestCode;
            if (mTrainingService.getTraining() != null && mTrainingService.getTraining().getTotalDistance() > 0 &&
                    mTrainingService.getTraining().getTrainingDuration() > 0) {
                discardTraining.putExtra("confirmation.training.dialog",
                        "surrender.training");
                requestCode = 999;
            } else {
                discardTraining.putExtra("confirmation.training.dialog",
                        "discard.training");
                requestCode = 998;
            }
            startActivityForResult(discardTraining, requestCode);
        }
    }


    /**
     * Bind to a service (IndoorTrainingService or OutdoorTrainingService).
     */
    private void doBind() {
        // Binds only while a training service is running, and never twice. The flag is set right
        // after bindService, before onServiceConnected arrives. The connection is set up with
        // flags 0, so binding never creates the service.
        if (!mIsServiceBound && BaseTrainingService.isTrainingServiceActive()) {
            if (BaseTrainingService.isTrackedWorkout()) {
                bindService(new Intent(this, OutdoorTrainingService.class), this, 0);
            } else {
                bindService(new Intent(this, IndoorTrainingService.class), this, 0);
            }
            mIsServiceBound = true;
        }
    }

    /**
     * Unbind and remove the listener.
     */
    private void doUnbind() {
        // Unbinds whenever bindService was called, even before the service object has arrived.
        // The listener is removed so that the service stops calling back into this activity.
        if (mIsServiceBound) {
            unbindService(this);
            if (mTrainingService != null) {
                mTrainingService.removeListener(this);
            }
            mTrainingService = null;
            mIsServiceBound = false;
        }
    }

    /**
     * Listen for local broadcasts.
     */
    private void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("on.data.changed.training");
        intentFilter.addAction("on.peer.disconnected");
        intentFilter.addAction("on.peer.connected");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_STOPPED");
        intentFilter.addAction("com.velnenor.androidapp.walkmate.action.TRAINING_FINISHED");
        intentFilter.addAction("/result/training/end/");
        intentFilter.addAction("/phone/gps/waiting/location");
        intentFilter.addAction("/phone/gps/disabled");
        intentFilter.addAction("/phone/gps/permission/not/granted");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterLocalReceiver() {
        // Keeps onStop from failing if unregistering throws IllegalArgumentException.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TrainingActivity.class.getSimpleName(),
                    "Exception when trying to unregister the receiver:", e);
        }
    }

    /**
     * To check if we came from an extension training or not.
     *
     * @return true if we came from a training extension, false otherwise.
     */
    public boolean isTrainingExtension() {
        // We came from a TrainingExtension.
        return ApplicationData.hasPeerConnected() &&
                SharedPreferencesHelper.getBoolean("extension_training_status", false);
    }

    public boolean isActivityStopped() {
        return mIsActivityStopped;
    }

    /**
     * Returns an Intent which contains information on starting a countdown of shadow training.
     *
     * @return The Intent.
     */
    private Intent getCountdownIntent() {
        Intent countdownIntent = new Intent(this, CountdownActivity.class);
        if (mIsOutdoorTraining || BaseTrainingService.isTrackedWorkout()) {
            countdownIntent.putExtra("countdown_type", "shadow_outdoor_countdown");
        } else {
            countdownIntent.putExtra("countdown_type", "shadow_indoor_countdown");
        }
        return countdownIntent;
    }

    /**
     * Returns true if we are not on Ambient mode or if we are but the difference between the last update
     * is greater than the time between updates during Ambient mode.
     *
     * @return true if it's time for an update of the info.
     */
    private boolean canUpdateDuringAmbientMode() {
        // For example, with the last update at 100000 ms elapsed, a call at 108000 gives 8000 <
        // 10000, so false, and a call at 110000 gives true. elapsedRealtime keeps counting during
        // deep sleep, so the interval holds across it.
        return !isAmbient() || SystemClock.elapsedRealtime() - mLastUpdateTimeDuringAmbient
                >= TIME_BETWEEN_UPDATES_ON_AMBIENT_MODE;
    }
}
