package com.velnenor.androidapp.walkmate.view.training.ghost;

import android.annotation.SuppressLint;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.CountDownTimeService;
import com.velnenor.androidapp.walkmate.service.GhostTrainingListener;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.SettingsUtils;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.components.TrainingBar;
import com.velnenor.androidapp.walkmate.view.dialog.BasicDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.ChoiceDialogFragment;
import com.velnenor.androidapp.walkmate.view.dialog.DiscardTrainingDialog;
import com.velnenor.androidapp.walkmate.view.dialog.SupportProgressDialog;
import com.velnenor.androidapp.walkmate.view.ghosthistory.BaseGhostHistory;
import com.velnenor.androidapp.walkmate.view.ghosthistory.GhostHistoryBaseFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.training.BaseTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.CountDownTimeFragment;
import com.velnenor.androidapp.walkmate.view.training.GpsSignalCheckFragment;
import com.velnenor.androidapp.walkmate.view.training.SaveTrainingDialog;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.NavigableSet;

/**
 * Fragment that manages a running ghost training.
 */
@SuppressLint("NewApi")
public final class GhostTrainingFragment extends BaseTrainingFragment {

    /**
     * Action names of the local broadcasts that mControlButtonClickListener sends and
     * mLocalReceiver handles; the buttons never call the service directly, so every start, pause
     * and stop request goes through the same receiver code.
     */
    public static final String START_BUTTON_CLICK = "start_button_click";
    public static final String STOP_BUTTON_CLICK = "stop_button_click";
    /**
     * Keys under which onSaveInstanceState stores the program and the ghost training; within this
     * class only that method uses them.
     */
    public static final String EXTRA_TRAINING_PROGRAM = "training_program";
    public static final String EXTRA_GHOST = "ghost";
    public static final String EXTRA_CANCEL_BTN = "cancel_btn";
    /**
     * Tag of the discard dialog; canAddDialog uses it to keep a single copy, and the discard click
     * listener looks the dialog up by it before acting.
     */
    public static final String DIALOG_DISCARD_TRAINING = "discard_training_dialog";

    /**
     * Defined key for progress save training dialog
     */
    private static final String DIALOG_PROGRESS_SAVE_TRAINING = "progress_save_training";
    /**
     * Tags of the dialogs in the fragment manager; canAddDialog uses them to refuse duplicates,
     * updateUIAccordingToState dismisses the first three when the training runs again, and
     * restoreListeners finds the dialogs by them to reattach click listeners after recreation.
     */
    private static final String DIALOG_SURRENDER = "surrender_dialog";
    private static final String DIALOG_SAVE_TRAINING = "save_training_dialog";
    private static final String DIALOG_SET_TRAINING_NAME = "set_training_name_dialog";
    /**
     * Tag of the countdown choice dialog; onOptionsItemSelected shows the dialog with the same
     * literal text, which is what lets restoreListeners find it again.
     */
    private static final String DIALOG_START_TRAINING_COUNTDOWN = "dialog_start_training_countdown";

    /**
     * Program of the running training, copied from the service on connection and re-read in each
     * updateDataTiles; it is also passed on when the user switches to indoor training.
     */
    private Program mTrainingProgram;
    /**
     * Countdown overlay; a new instance is created every time one is added to the countdown
     * container, and onResume dismisses it once the countdown is over.
     */
    private CountDownTimeFragment mCountDownTimeFragment;
    private ImageButton mTrainingStartButton;
    private ImageButton mTrainingStopButton;
    private TextView mTimeDifference;
    private ImageButton mTrainingPauseButton;
    private boolean mRequestEnableGPS = false;
    private int mAccentColor;
    /**
     * Bound training service; it stays null until onServiceConnected and returns to null on
     * disconnection or unbinding, so code that can run while unbound checks it first.
     */
    private BaseTrainingService mTrainingService;
    private BigDataTile mGhostDistanceTile;
    private BigDataTile mGhostSpeedTile;
    private BigDataTile mGhostTimeTile;
    private BigDataTile mDistanceTile;
    private BigDataTile mSpeedTile;
    private BigDataTile mTimeTile;
    /**
     * Time difference against the ghost in milliseconds, computed on each tick as the user's
     * chronometer time minus the time of the ghost point the service returns for the user's
     * current distance.
     */
    private long mTimeDiff;
    /**
     * Last values read from the service; updateDataTiles and the tick callback refresh them,
     * resetUIState zeroes them, and mDistance and mTime are also what the result dialog shows.
     */
    private long mTime;
    private float mDistance;
    private float mSpeed;
    private int mHeartRate;
    private int mMaxHeartRate;
    /**
     * True while a countdown overlay is being recalled in onResume; while it is set, onPause keeps
     * the service bound even with the screen off, and onResume dismisses the overlay once it is
     * over.
     */
    private boolean mIsCountingDown = false;
    /**
     * Map marker of the ghost, created on the first ghost position and moved afterwards;
     * resetUIState and doUnbindTrainingService drop it so a new one is added on the cleared map.
     */
    private Marker mGhostLocationMarker;
    private Training mGhostTraining;
    /**
     * Training loaded in redirectVivoHistory from the last used ghost id; it only decides whether
     * the history screen is opened.
     */
    private Training mLastGhostTraining;
    private TextView mGhostTrainingName;
    private Handler mHandler;
    /**
     * Set to true as soon as bindService is called, before the connection arrives, and back to
     * false on unbinding or disconnection; it is volatile because onServiceDisconnected writes it
     * outside the syncObj lock that bind and unbind hold.
     */
    private volatile boolean mServiceBound;
    /**
     * Becomes true when the service reports that the ghost finished; from then on ticks are
     * ignored, and the name and discard dialogs take their finished-ghost branches until
     * resetUIState clears it.
     */
    private boolean mGhostHasFinished = false;
    /**
     * When set, the next onPause opens the ghost history and clears the flag.
     */
    private boolean mDoShareResults = false;
    private RelativeLayout mContentInfoTraining;
    /**
     * Read by onPrepareOptionsMenu to enable or disable both menu groups; enableOptionsMenu
     * changes it and invalidates the menu so the change is applied.
     */
    private boolean mIsMenuEnabled = true;
    /**
     * Elapsed-realtime of the last accepted tap on the stop button, used for its one-second
     * debounce.
     */
    private long mClickTime = 0;
    private boolean mChangeIcon = false;
    /**
     * Lock shared by binding, unbinding and the polyline update so that mServiceBound and
     * mTrainingService change together.
     */
    private final Object syncObj = new Object();

    /**
     * Shared callback that removes every marker and polyline from the map once it is ready; after
     * using it the callers drop or rebuild their marker and polyline references, because the
     * objects they point to are gone from the map.
     */
    final OnMapReadyCallback mClearMapCallBack = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            googleMap.clear();
        }
    };

    /**
     * Receives the START and STOP local broadcasts; it is registered in onCreate and unregistered
     * in onDestroy, so it outlives view recreation and checks isAdded before acting.
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                String action = intent.getAction();

                // Button events from notification or widgets are ignored while no training service is bound
                if (mTrainingService != null) {
                    // Ignore button clicks less than the time interval specified
                    if (action.equals(START_BUTTON_CLICK) &&
                            (SystemClock.elapsedRealtime() - mLastClickTime) > 500L) {
                        mLastClickTime = SystemClock.elapsedRealtime();
                        startButtonClick();
                    } else if (action.equals(STOP_BUTTON_CLICK)) {
                        stopTraining();
                    }
                }
            }
        }
    };

    /**
     * Receives the app-wide broadcasts registered in registerBroadcast: training start binds the
     * service, countdown start adds the countdown overlay, the GPS check actions animate the bar
     * and show the GPS overlay, and a found signal dismisses that overlay.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED")) {
                // Binding is only attempted while no service is held, and doBindTrainingService
                // itself also returns early when a bind is pending.
                if (mTrainingService == null) {
                    doBindTrainingService();
                }
            } else if (action.equals("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED")) {
                mCountDownTimeFragment = new CountDownTimeFragment();
                // When the bar is already in state 2 no fill animation runs, so the fill listener
                // below would not fire; the overlay is added straight away instead.
                if (mTrainingBar.getState() == 2) {
                    // The transaction is posted so it runs after the broadcast dispatch on the
                    // main thread, and commitAllowingStateLoss lets it commit even if the activity
                    // state was already saved.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.gps_countdown_container, mCountDownTimeFragment)
                                    .commitAllowingStateLoss();
                        }
                    });
                } else {
                    // The overlay waits until the bar finishes its fill animation to state 2;
                    // isAdded is checked again because the fragment may have been detached while
                    // the animation ran.
                    mTrainingBar.setTrainingBarFillReadyListener(new TrainingBar.TrainingBarReadyListener() {
                        @Override
                        public void onTrainingBarFillReady() {
                            if (isAdded()) {
                                ((MainActivity) getActivity()).setDrawerLockMoode();
                                // Both menu groups were disabled below for the duration of the
                                // fill animation and come back here, just before the countdown
                                // overlay appears.
                                enableOptionsMenu(true);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getFragmentManager()
                                                .beginTransaction()
                                                .add(R.id.gps_countdown_container, mCountDownTimeFragment)
                                                .commitAllowingStateLoss();

                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrainingBarPlayReady() {

                        }
                    });
                    ((MainActivity) getActivity()).setDrawerLockMoode();
                    enableOptionsMenu(false);
                    mTrainingBar.animateToState(2);
                }
            } else if (action.equals("check_gps_started")) {
                // Animates the bar to state 2 and only then shows the GPS overlay; false means the
                // overlay checks the signal, while the disabled-GPS branch below passes true so it
                // asks the user to configure GPS.
                mTrainingBar.setTrainingBarFillReadyListener(new TrainingBar.TrainingBarReadyListener() {
                    @Override
                    public void onTrainingBarFillReady() {
                        showCheckGpsSignalFragment(false);
                    }

                    @Override
                    public void onTrainingBarPlayReady() {

                    }
                });
                mTrainingBar.animateToState(2);
            } else if (action.equals("check_gps_disabled")) {
                mTrainingBar.setTrainingBarFillReadyListener(new TrainingBar.TrainingBarReadyListener() {
                    @Override
                    public void onTrainingBarFillReady() {
                        showCheckGpsSignalFragment(true);
                    }

                    @Override
                    public void onTrainingBarPlayReady() {

                    }
                });
                mTrainingBar.animateToState(2);
            } else if (action.equals("check_gps_signal_found")) {
                // Only a GPS check overlay is dismissed; a countdown overlay in the same container
                // is left alone.
                Fragment frag = getActivity().getFragmentManager()
                        .findFragmentById(R.id.gps_countdown_container);
                if (frag != null && frag instanceof GpsSignalCheckFragment) {
                    mRequestEnableGPS = false;
                    ((GpsSignalCheckFragment) frag).dismissGPScreen();
                }
            }
        }
    };

    /**
     * Turns taps on the three control buttons into local broadcasts, so on-screen taps and
     * external START/STOP actions share mLocalReceiver; start and pause both send the start
     * action, and startButtonClick decides from the chronometer status what it means.
     */
    private View.OnClickListener mControlButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent buttonIntent = new Intent();
            if (v == mTrainingStartButton) {
                buttonIntent.setAction(GhostTrainingFragment.START_BUTTON_CLICK);
            } else if (v == mTrainingStopButton) {
                // Ignore stop clicks within one second of the previous one
                if (SystemClock.elapsedRealtime() - mClickTime < 1000L) {
                    return;
                }

                mClickTime = SystemClock.elapsedRealtime();
                buttonIntent.setAction(GhostTrainingFragment.STOP_BUTTON_CLICK);
            } else if (v == mTrainingPauseButton) {
                buttonIntent.setAction(GhostTrainingFragment.START_BUTTON_CLICK);
            }
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(buttonIntent);
        }
    };

    /**
     * Receives the service binder, copies the service's ghost, program and time into the fragment,
     * redraws the map and tiles, and catches a ghost that finished while the fragment was not
     * bound.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag as well lets the next onResume bind again.
            mTrainingService = null;
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // An outdoor binder is taken only for a tracked workout; otherwise only an indoor
            // binder is accepted, and any other binder leaves mTrainingService unset so the rest
            // of this method skips the service.
            if (BaseTrainingService.isTrackedWorkout() && service instanceof OutdoorTrainingService.LocalBinder) {
                OutdoorTrainingService.LocalBinder binder = (OutdoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            } else if (service instanceof IndoorTrainingService.LocalBinder) {
                IndoorTrainingService.LocalBinder binder = (IndoorTrainingService.LocalBinder) service;
                mTrainingService = binder.getService();
            }

            if (mTrainingService != null) {
                // With the service not paused, any GPS check still running is stopped and the
                // widgets are told no location search is in progress.
                if (!mTrainingService.isPaused()) {
                    interruptCheckGpsService();
                }
                mGhostTraining = mTrainingService.getGhostTraining();
                mTrainingProgram = mTrainingService.getTrainingProgram();
                mTime = mTrainingService.getChronometerTime();
            }

            if (mGhostTraining != null) {
                mGhostTrainingName.setText(mGhostTraining.getTrainingLabel());
                mGhostTrainingName.setVisibility(View.VISIBLE);
            }

            // From here on the service pushes points, ticks and status changes through
            // mTrainingListener; doUnbindTrainingService removes it again.
            if (mTrainingService != null && mTrainingListener != null) {
                mTrainingService.addListener(mTrainingListener);
            }

            // The map was cleared on unbinding, so the user's track, position marker and section
            // markers are rebuilt from the service's state.
            buildMap();

            if (mTrainingService != null) {
                updateUIAccordingToState(mTrainingService.getChronometerStatus());
            }

            if (mTrainingProgram != null) {
                setMarkedLapsString(mTrainingProgram.getSections().size());
            }

            // The difference shows zero until the next tick computes it.
            mTimeDifference.setText(DateTimeUtils.getChronometerTimeStamp(0L, true, false));
            updateDataTiles();
            updateHeartBeat();

            // Calling the listener directly fills the ghost tiles, places the ghost marker, draws
            // the ghost course and enables the start button, the same work done when the service
            // reports a loaded ghost.
            if (mGhostTraining != null && mTrainingListener != null) {
                mTrainingListener.onGhostTrainingLoaded(mGhostTraining);
            }

            if (mTrainingService != null) {
                // A ghost that finished while the fragment was unbound, for example with the
                // screen off, is caught on reconnection: the training is paused and the result
                // dialog is shown.
                mGhostHasFinished = mTrainingService.isGhostTrainingFinished();
            }
            if (mGhostHasFinished) {
                pauseTraining();
                showSaveTrainingDialog();
            }
        }
    };

    /**
     * Do create training fragment. Also register broadcast
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
            throws IllegalArgumentException {
        // Both receivers are registered here and released in onDestroy, so they stay active across
        // view recreation.
        setHasOptionsMenu(true);
        registerBroadcast();
        registerLocalReceiver();
        UIUtils.sendGoogleAnalyticsScreenData("Ghost Tranining");
        super.onCreate(savedInstanceState);
    }

    /**
     * Service callbacks; the UI changes they make are posted through mHandler or a view's post so
     * that they run on the main thread.
     */
    private GhostTrainingListener mTrainingListener = new GhostTrainingListener() {
        @Override
        public void onNewPointAvailable(GeoPoint point) {
            // getLatLong holds latitude at index 0 and longitude at index 1.
            double latitude = point.getLatLong()[0];
            double longitude = point.getLatLong()[1];

            // A point with invalid coordinates, or any point in a training without GPS, still
            // refreshes the tiles but leaves the map untouched.
            if (isUsingGPS() && !GeoPoint.isInvalidCoordiante(latitude, longitude)) {
                final LatLng latLng = new LatLng(latitude, longitude);
                // Update polyline and move camera
                updateMapPolyLine(latLng);
            }
            updateDataTiles();
        }

        // The polyline is kept by the outdoor service through getPolyLine and setPolyline, so it
        // outlives the fragment's views; when none exists it is built from all of the training's
        // points, otherwise the new point is appended.
        private synchronized void updateMapPolyLine(final LatLng latLng) {
            synchronized (syncObj) {
                if (mTrainingService instanceof OutdoorTrainingService) {
                    final OutdoorTrainingService outdoorTrainingService =
                            (OutdoorTrainingService) mTrainingService;

                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (outdoorTrainingService == null
                                    || outdoorTrainingService.getTraining() == null) {
                                return;
                            }

                            final List<LatLng> trainingLatLngPoints =
                                    outdoorTrainingService.getTraining().getLatLngPoints();

                            OutdoorTrainingService service =
                                    (OutdoorTrainingService) mTrainingService;

                            Polyline currPolyline = null;
                            if (service != null) {
                                currPolyline = service.getPolyLine();
                            }

                            PolylineOptions polyOptions =
                                    new PolylineOptions().color(mAccentColor);

                            // First point after a reset or a fresh map: a polyline is built from
                            // the training's whole point list and handed to the service, so later
                            // points only need appending.
                            if (currPolyline == null && service != null) {
                                polyOptions.addAll(trainingLatLngPoints);
                                currPolyline = googleMap.addPolyline(polyOptions);
                                service.setPolyline(currPolyline);
                            } else if (currPolyline != null) {
                                // The point list is written back with setPoints so the appended
                                // point reaches the drawn line.
                                List<LatLng> points = currPolyline.getPoints();
                                points.add(latLng);
                                currPolyline.setPoints(points);
                            }

                            // The camera follows each new point at the zoom returned by getZoom.
                            googleMap.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(latLng, getZoom()));

                            // The user's marker is created on the first point and only moved
                            // afterwards; code that clears the map sets it back to null so a new
                            // one is added here.
                            if (mCurrentLocationMarker == null) {
                                mSelfMarkerOptions.position(latLng);
                                mCurrentLocationMarker = googleMap.addMarker(mSelfMarkerOptions);
                            }

                            mCurrentLocationMarker.setPosition(latLng);
                        }
                    });

                }
            }
        }

        @Override
        public void onTrainingStatusChanged(int status) {
            // A status change arriving while the fragment is hidden is not drawn;
            // onServiceConnected applies the current status the next time the service is bound.
            if (isVisible()) {
                updateUIAccordingToState(status);
            }
        }

        @Override
        public void onTrainingTimeChanged(final long milliseconds) {
            // Posting to the view's queue runs the tick's UI work on the main thread.
            mTimeDifference.post(new Runnable() {
                @Override
                public void run() {
                    // Once the ghost has finished, further ticks are ignored, so the chronometer
                    // and the difference keep the values they had when the ghost finished.
                    if (!mGhostHasFinished) {
                        mTime = milliseconds;
                        updateChronometerTime(milliseconds);
                        if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
                            updateHeartBeat();
                        }
                        updateGhostPosition(milliseconds);

                        if (mTrainingService != null) {
                            // A GeoPoint carrying only the user's distance serves as the lookup
                            // key; when the service returns no ghost point for it, the difference
                            // keeps its previous text.
                            GeoPoint distancePoint = new GeoPoint(mDistance, 0f, 0L, new double[0], 0.0);
                            GeoPoint lastPoint = mTrainingService.getLastGhostPosition(distancePoint);
                            if (lastPoint != null) {
                                // For example, a user at 900,000 ms whose ghost point for the same
                                // distance has time 930,000 ms gives a difference of -30,000 ms.
                                mTimeDiff = mTime - lastPoint.getTime();
                                mTimeDifference.setText(DateTimeUtils.getChronometerTimeStamp(mTimeDiff, true, false));
                            }

                            // Checked on every tick; the first tick that sees the ghost finished
                            // pauses the training and opens the result dialog.
                            mGhostHasFinished = mTrainingService.isGhostTrainingFinished();
                            if (mGhostHasFinished) {
                                pauseTraining();
                                showSaveTrainingDialog();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onNewSectionAvailable(Training.Section section) {
            // Section markers are only drawn for GPS trainings; the 0.5 anchor centres the
            // numbered bitmap on the section's position.
            if (isUsingGPS()) {
                final LatLng latLng =
                        new LatLng(section.getLatitude(), section.getLongitude());
                final MarkerOptions mko = new MarkerOptions();
                mko.draggable(false);
                mko.anchor(0.5f, 0.5f);
                mko.position(latLng);
                mko.icon(BitmapDescriptorFactory.fromBitmap(
                        UIUtils.generateSectionMarkerBitmap(
                                section.getSectionNumber(), R.drawable.ic_user_lap)));

                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.addMarker(mko);
                    }
                });
            }
        }

        @Override
        public void onProgramSectionStarted(ProgramSection currSection) {

        }

        @Override
        public void onProgramSectionComplete(ProgramSection currSection) {

        }

        @Override
        public void onTrainingFinished() {
            // The UI is only reset while the fragment is visible.
            if (isVisible()) {
                resetUIState();
            }
        }

        @Override
        public void onTrainingSaved(boolean saved, long idTrainingSaved) {
            // The saved training's id and the ghost's id are stored before anything else, and
            // redirectVivoHistory later reads the ghost id back to decide whether to open the
            // history.
            if (getActivity() != null) {
                DialogFragment progressDialog = (DialogFragment)
                        getActivity().getFragmentManager().findFragmentByTag(DIALOG_PROGRESS_SAVE_TRAINING);

                // Setting the last used training id in shared preferences
                ApplicationData.getPreferences().setLastUsedTrainingId(idTrainingSaved);
                // Setting last used GHOST id
                ApplicationData.getPreferences().setLastUsedGhostId(mGhostTraining.getTrainingId());

                // Closes the progress dialog opened by showSavingTrainingDialog, whatever the
                // outcome of the save.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A failed save reopens the name dialog with the already-exists message. The
                // service stop and history redirect run only after a successful save.
                if (saved) {
                    // The session is ended and the bar reset before the service is asked to stop
                    // and the history screen replaces this fragment.
                    finishCurrentTrainingSession();
                    mTrainingService.requestStopService(this);
                    redirectVivoHistory();
                } else {
                    showSetNameDialog(true, R.string.WM_TOAST_TRAINING_ALREADY_EXISTS_00);
                }
            }
        }

        @Override
        public void onAccuracySignalChanged(float newAccuracyState) {
            // The accuracy is stored through setAccuracy so that updateUIAccordingToState, which
            // reads getAccuracy, can redraw the same signal icon later.
            if (isUsingGPS()) {
                UIUtils.updateSatelliteSignalIcon(newAccuracyState, mGpsSignalView, mGpsStatus);
                GhostTrainingFragment.setAccuracy(newAccuracyState);
            }
        }

        @Override
        public void onGhostTrainingLoaded(Training ghost) {
            // The start button is enabled here, once the ghost is known, together with its tiles,
            // position and course.
            mGhostTraining = ghost;
            updateGhostTiles(mGhostTraining);
            updateGhostPosition(mTime);
            drawGhostCourse();
            mTrainingStartButton.setEnabled(true);
        }

        @Override
        public void onGhostTrainingFinished() {

        }
    };

    /**
     * Applies a chronometer status to the UI: status 1 closes the stop-related dialogs and moves
     * the bar to state 1 even when detached; then, while added, status 1 shows the pause icon and
     * status 2 the start icon.
     */
    @Override
    protected void updateUIAccordingToState(int status) {
        if (status == 1) {

            // These dialogs belong to a stopped or paused session, so they are closed once the
            // training runs again.
            UIUtils.dismissIfAdded(DIALOG_SURRENDER, getFragmentManager());
            UIUtils.dismissIfAdded(DIALOG_SAVE_TRAINING, getFragmentManager());
            UIUtils.dismissIfAdded(DIALOG_SET_TRAINING_NAME, getFragmentManager());

            mTrainingBar.animateToState(1);
        }
        if (isAdded()) {
            switch (status) {
                case 0:
                    // For trainings without GPS the signal view keeps whatever visibility it has;
                    // with GPS it is hidden in status 0 and shown in statuses 1 and 2.
                    mGpsSignalView.setVisibility(!isUsingGPS() ? mGpsSignalView.getVisibility() : View.INVISIBLE);
                    break;
                case 1:
                    mGpsSignalView.setVisibility(!isUsingGPS() ? mGpsSignalView.getVisibility() : View.VISIBLE);
                    UIUtils.updateSatelliteSignalIcon(getAccuracy(), mGpsSignalView, mGpsStatus);
                    setPauseIcon();
                    break;
                case 2:
                    mGpsSignalView.setVisibility(!isUsingGPS() ? mGpsSignalView.getVisibility() : View.VISIBLE);
                    UIUtils.updateSatelliteSignalIcon(getAccuracy(), mGpsSignalView, mGpsStatus);
                    setStartIcon();
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isAdded()) {
            // The two items sit in separate groups so onPrepareOptionsMenu can enable or disable
            // each group with mIsMenuEnabled.
            menu.add(Constants.MENU_GROUP_TRAINING, Constants.MENU_ITEM_TRAINING_COUNTDOWN, 0,
                    getString(R.string.WM_MENU_TRAINING_COUNTDOWN));
            menu.add(Constants.MENU_GROUP_GHOST, Constants.MENU_ITEM_SHADOW_HISTORY, 0,
                    getString(R.string.WM_MENU_SHADOW_HISTORY));
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.setGroupEnabled(Constants.MENU_GROUP_TRAINING, mIsMenuEnabled);
        menu.setGroupEnabled(Constants.MENU_GROUP_GHOST, mIsMenuEnabled);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_SHADOW_HISTORY:
                // The history fragment receives this class's name under "control_back_press" and
                // is only shown when the host is MainActivity.
                BaseGhostHistory ghostHistory = new BaseGhostHistory();
                Bundle args = new Bundle();
                // Tell the history fragment which fragment controls the back press
                if (getActivity() instanceof MainActivity) {
                    args.putString("control_back_press",
                            getClass().getName());
                    ghostHistory.setArguments(args);
                    ((MainActivity) getActivity()).replaceFragment(getFragmentManager(),
                            ghostHistory, true);
                }
                break;
            case Constants.MENU_ITEM_TRAINING_COUNTDOWN:
                // getCountDownDialog may return null, and then no dialog is shown.
                ChoiceDialogFragment dialog = SettingsUtils.getCountDownDialog(getFragmentManager(), getCountDownListener());
                if (dialog != null) {
                    dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_COUNTDOWN);
                    dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_COUNTDOWN);
                    // This tag text equals DIALOG_START_TRAINING_COUNTDOWN, which restoreListeners
                    // relies on to find the dialog again.
                    dialog.show(getFragmentManager(), "dialog_start_training_countdown");
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregister broadcast
     */
    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreate.
        unregisterLocalReceiver();
        unregisterBroadcast();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Unbinding here ends the binding with the view even when onPause kept it.
        super.onDestroyView();
        ((MainActivity) getActivity()).setIconDrawerNormal();

        // The binding ends with the view; onPause keeps it while the screen is on.
        doUnbindTrainingService();
    }

    /**
     * Get the listener from count down dialog selected duration.
     */
    private DialogInterface.OnClickListener getCountDownListener() {
        // The index of the chosen entry is stored directly as the countdown setting.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationData.getPreferences().setTrainingStartCount(which);
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mHandler is created here on the main thread, so the runnables posted through it run on
        // the main thread.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).changeIconDrawerToArrow();
        mHandler = new Handler();
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_ACTIONBAR_SUBTITLE_GHOST_TRAINING);
        // Anonymous listeners are lost when dialogs and overlays are recreated, so they are
        // attached again here.
        restoreListeners();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The ghost and the program are saved with the instance state under the public extra keys.
        outState.putSerializable(EXTRA_GHOST, mGhostTraining);
        outState.putSerializable(EXTRA_TRAINING_PROGRAM, mTrainingProgram);
        super.onSaveInstanceState(outState);
    }

    /**
     * Unregister heart sensor broadcasts and unbind the training service when appropriate.
     */
    @Override
    public void onPause() {
        // Heart sensor broadcasts stop with the pause; the binding is only released when no
        // countdown is running and the screen is off, so switching to another app with the screen
        // on keeps the service bound until onDestroyView.
        ApplicationData.getHeartSensorHelper().unregisterForBroadcasts();
        if (!mIsCountingDown && !isScreenOn()) {
            doUnbindTrainingService();
        }

        // A pending share request opens the ghost history once and is then cleared.
        if (mDoShareResults) {
            redirectVivoHistory();
            mDoShareResults = false;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume; it returns without binding when a bind is pending or no training
        // service is active.
        doBindTrainingService();

        ((MainActivity) getActivity()).toolbarIconToArrow();
        setupTrainingBar();

        // While the countdown is being recalled, the bar is put into state 2 without animation and
        // the countdown overlay is added unless one is already in the container.
        if (CountDownTimeFragment.isRecallCountDownTime()) {
            // Show the training bar as loading while the countdown runs
            if (mTrainingBar != null) {
                mTrainingBar.setTrainingBarState(2);
            }
            Fragment frag = getFragmentManager().findFragmentById(R.id.gps_countdown_container);
            if (!(frag instanceof CountDownTimeFragment)) {
                mCountDownTimeFragment = new CountDownTimeFragment();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager()
                                .beginTransaction()
                                .add(R.id.gps_countdown_container, mCountDownTimeFragment)
                                .commitAllowingStateLoss();
                    }
                });
            }
            mIsCountingDown = true;

        } else if (mIsCountingDown && mTrainingService != null) {
            if (mCountDownTimeFragment != null) {
                mCountDownTimeFragment.dismissCountDownScreen();
            }
            mIsCountingDown = false;
        }

        // After a configuration change the restored GPS check overlay is removed; the removal is
        // posted so it happens after the current resume.
        if (ApplicationData.isRecreatingFromConfigChange()) {
            final FragmentManager fragMan = getFragmentManager();
            if (fragMan != null) {
                final GpsSignalCheckFragment GPSFragment =
                        (GpsSignalCheckFragment) fragMan
                                .findFragmentByTag(GpsSignalCheckFragment.class.getSimpleName());
                if (GPSFragment != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragMan
                                    .beginTransaction()
                                    .remove(GPSFragment)
                                    .commitAllowingStateLoss();
                        }
                    });
                }
            }
        }

    }

    @Override
    protected void initViews() {
        // The ghost content is added to the bottom area, and the views below are found through the
        // activity.
        addBottomContent(R.layout.layout_ghost_content);

        mContentInfoTraining = (RelativeLayout) getActivity().findViewById(R.id.data_tiles);
        mGhostDistanceTile = (BigDataTile) getActivity().findViewById(R.id.ghostDistanceTile);
        mGhostSpeedTile = (BigDataTile) getActivity().findViewById(R.id.ghostSpeedTile);
        mGhostTimeTile = (BigDataTile) getActivity().findViewById(R.id.ghostTimeTile);
        // The ghost tiles are disabled; updateGhostTiles fills them with the ghost's totals.
        mGhostDistanceTile.setEnabled(false);
        mGhostSpeedTile.setEnabled(false);
        mGhostTimeTile.setEnabled(false);

        mGhostTrainingName = (TextView) getActivity().findViewById(R.id.training_name_value);
        mDistanceTile = (BigDataTile) getActivity().findViewById(R.id.distanceTile);
        mSpeedTile = (BigDataTile) getActivity().findViewById(R.id.speedTile);
        mTimeTile = (BigDataTile) getActivity().findViewById(R.id.timeTile);
        mTimeDifference = (TextView) getActivity().findViewById(R.id.value_ghost_diff);
        mTrainingStartButton = (ImageButton) getActivity().findViewById(R.id.training_start);
        mTrainingStopButton = (ImageButton) getActivity().findViewById(R.id.training_stop);
        mTrainingPauseButton = (ImageButton) getActivity().findViewById(R.id.training_pause);
        mAccentColor = ThemeUtils.getAccentColor();

        // Heart values are only written when a heart sensor device is connected.
        if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
            mHeartBeatValue.setText(CalculateData.getFormattedHeartRate(mHeartRate));
            mMaxHeartBeatValue.setText(CalculateData.getFormattedHeartRate(mMaxHeartRate));
        }
        mTimeDifference.setText(DateTimeUtils.getChronometerTimeStamp(0L, true, false));
        mTrainingStartButton.setOnClickListener(mControlButtonClickListener);
        mTrainingStopButton.setOnClickListener(mControlButtonClickListener);
        mTrainingPauseButton.setOnClickListener(mControlButtonClickListener);
        // Moving to state 2 fades the tiles; leaving state 2 restores them. For example 0 to 2
        // fades, 2 to 1 restores, and 0 to 1 changes nothing.
        mTrainingBar.setTrainingBarAnimationStartListener(
                new TrainingBar.TrainingBarStateChangeListener() {
                    @Override
                    public void onTrainingBarStateChange(int currState, int toState, boolean animating) {
                        switch (toState) {
                            case 2:
                                obscureContentInfo(true, animating);
                                break;
                            default:
                                if (currState == 2) {
                                    obscureContentInfo(false, animating);
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Registered in onCreate through the activity's LocalBroadcastManager instance.
     */
    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(STOP_BUTTON_CLICK);
        filter.addAction(START_BUTTON_CLICK);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalReceiver, filter);
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
    }

    /**
     * Start, pause or resume the training depending on the chronometer status.
     */
    private void startButtonClick() {
        // The chronometer status chooses the action: 0 starts a GPS training, 1 pauses and 2
        // resumes; other values do nothing.
        int chronStatus = mTrainingService.getChronometerStatus();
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
     * Register receiver for training and GPS check broadcasts.
     */
    private void registerBroadcast() {
        // Registered on the activity, so these actions reach the fragment from anywhere in the app
        // while it exists; the action names must match the senders' text exactly.
        IntentFilter filter = new IntentFilter("com.velnenor.androidapp.walkmate.action.TRAINING_STARTED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.COUNTDOWN_STARTED");
        filter.addAction("check_gps_started");
        filter.addAction("check_gps_disabled");
        filter.addAction("check_gps_signal_found");
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Unregister training broadcast receiver.
     */
    private void unregisterBroadcast() {
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Show pause icon.
     */
    private void setPauseIcon() {
        // Records that the pause icon is showing; setStartIcon sets it for the start icon.
        mChangeIcon = false;
        mTrainingPauseButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_pause));
    }

    /**
     * Show start icon.
     */
    private void setStartIcon() {
        mChangeIcon = true;
        mTrainingPauseButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_play_small));
    }

    /**
     * Pause the training.
     */
    private synchronized void pauseTraining() {
        // Locking on the service instance orders this call with the other blocks that lock the
        // same instance, such as updateDataTiles and updateGhostPosition.
        synchronized (mTrainingService) {
            mTrainingService.pauseTraining();
        }
    }

    /**
     * Stop the training and show the surrender or discard dialog.
     */
    private synchronized void stopTraining() {
        // After the service stops, a training with positive distance and positive duration leads
        // to the surrender dialog, anything else to the discard dialog; for example stopping after
        // 0 m opens the discard dialog.
        synchronized (mTrainingService) {
            if (mTrainingService != null) {
                mTrainingService.stopTraining();

                if (mTrainingService.getTraining() != null && mTrainingService.getTraining().getTotalDistance() > 0f
                        && mTrainingService.getTraining().getTrainingDuration() > 0) {
                    showSurrenderDialog();
                } else {
                    showDiscardTraining();
                }
            }
        }
    }

    /**
     * Continue with training.
     */
    private synchronized void resumeTraining() {
        synchronized (mTrainingService) {
            // The bar is animated to state 1 before the service resumes.
            mTrainingBar.animateToState(1);
            mTrainingService.resumeTraining();
        }
    }

    /**
     * Reset the UI when the training finishes.
     */
    @Override
    protected void resetUIState() {
        // Zeroes the cached values, drops the service's polyline and both markers, clears the map
        // and redraws the ghost's tiles, position and course from the ghost training still held.
        mDistance = 0f;
        mTime = 0L;
        mSpeed = 0f;
        mHeartRate = 0;
        mMaxHeartRate = 0;
        mGhostHasFinished = false;
        // The polyline's points are cleared and the service's reference dropped, so the next point
        // builds a new polyline from the training's points.
        if (mTrainingService != null && mTrainingService instanceof OutdoorTrainingService) {
            OutdoorTrainingService outServ = (OutdoorTrainingService) mTrainingService;
            Polyline poly = outServ.getPolyLine();
            if (poly != null) {
                poly.getPoints().clear();
            }
            outServ.setPolyline(null);
        }

        if (mCurrentLocationMarker != null) {
            mCurrentLocationMarker.remove();
            mCurrentLocationMarker = null;
        }

        if (mGhostLocationMarker != null) {
            mGhostLocationMarker.remove();
            mGhostLocationMarker = null;
        }

        if (ApplicationData.getHeartSensorHelper().isConnectedToDevice()) {
            mHeartBeatValue.setText(CalculateData.getFormattedHeartRate(mHeartRate));
            mMaxHeartBeatValue.setText(CalculateData.getFormattedHeartRate(mMaxHeartRate));
        }

        // Clearing the map also removes the ghost course, which drawGhostCourse at the end draws
        // again.
        mMapView.getMapAsync(mClearMapCallBack);

        updateDataTiles();
        if (isVisible()) {
            updateUIAccordingToState(0);
        }
        updateChronometerTime(0L);
        mTimeDifference.setText(DateTimeUtils.getChronometerTimeStamp(0L, true, false));

        // With mTime just reset to 0 the ghost marker is placed at its earliest position.
        updateGhostTiles(mGhostTraining);
        updateGhostPosition(mTime);
        drawGhostCourse();
    }

    /**
     * Update data tiles.
     */
    private void updateDataTiles() {
        // Runs when the fragment is findable by its class's simple name or added, not detached,
        // and bound; the values are read under the service lock and the tiles are written on the
        // main thread.
        FragmentManager fragMan = getActivity() != null ? getActivity().getFragmentManager() : null;
        if (((fragMan != null && fragMan.findFragmentByTag(getClass().getSimpleName()) != null) || isAdded())
                && !isDetached() && mTrainingService != null) {
            synchronized (mTrainingService) {
                mDistance = mTrainingService.getDistance();
                mSpeed = mTrainingService.getCurrentSpeed();
                mTime = mTrainingService.getChronometerTime();
                mTrainingProgram = mTrainingService.getTrainingProgram();
            }
            final String distance = CalculateData.getFormattedDistance(mDistance, false, false);
            final String speed = CalculateData.getFormattedSpeed(mSpeed);
            final String time = DateTimeUtils.getWalkingTimeStamp(mTime);

            if (mTrainingProgram != null) {
                // The program receives the same distance and time the tiles show.
                mTrainingProgram.update(mDistance, mTime);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDistanceTile.setValue(distance);
                    mSpeedTile.setValue(speed);
                    mTimeTile.setValue(time);
                }
            });
        }
    }

    /**
     * Update ghost data tiles
     *
     * @param ghostTraining - the training data to present
     */
    private void updateGhostTiles(Training ghostTraining) {
        // Callers pass mGhostTraining; the tiles show the ghost's totals (distance, average speed,
        // duration), not its progress.
        if (mGhostTraining != null) {
            String ghostDistance = CalculateData.getFormattedDistance(
                    ghostTraining.getTotalDistance(), false, false);
            mGhostDistanceTile.setValue(ghostDistance);
            String ghostSpeed = CalculateData.getFormattedSpeed(ghostTraining.getAverageSpeed());
            mGhostSpeedTile.setValue(ghostSpeed);
            String ghostTime = DateTimeUtils.getWalkingTimeStamp(ghostTraining.getTrainingDuration());
            mGhostTimeTile.setValue(ghostTime);
        }
    }

    /**
     * Update the ghost position in the map depending on the current training time
     *
     * @param milliseconds actual running time in milliseconds
     */
    private void updateGhostPosition(long milliseconds) {
        // Only for GPS trainings with a bound service; the ghost's positions are searched with a
        // key that carries only the current time.
        if (mTrainingService != null && isUsingGPS()) {
            synchronized (mTrainingService) {
                if (mTrainingService.getGhostPositionsByTime() != null) {
                    GeoPoint timePoint = new GeoPoint(0f, 0f, milliseconds, new double[0], 0.0);
                    // Get the latest running position point from the tail, and draw in the map
                    NavigableSet<GeoPoint> subList =
                            mTrainingService.getGhostPositionsByTime().headSet(timePoint, true);

                    if (subList.size() != 0) {
                        GeoPoint point = subList.last();
                        final double latitude = point.getLatLong()[0];
                        final double longitude = point.getLatLong()[1];
                        if (!GeoPoint.isInvalidCoordiante(latitude, longitude)) {
                            mMapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    final LatLng latLng = new LatLng(latitude, longitude);

                                    // The options carry the position so the marker is created at
                                    // the right place; after that only setPosition moves it.
                                    mGhostMarkerOptions.position(latLng);

                                    if (mGhostLocationMarker == null) {
                                        mGhostLocationMarker = googleMap.addMarker(mGhostMarkerOptions);
                                    }
                                    mGhostLocationMarker.setPosition(latLng);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Update chronometer value.
     */
    private void updateChronometerTime(final long millis) {
        // Writes the tile directly, so it is only called from the main thread: the posted tick
        // runnable and resetUIState.
        mTimeTile.setValue(DateTimeUtils.getWalkingTimeStamp(millis));
    }

    /**
     * Connect to service.
     */
    private void doBindTrainingService() {
        // bindService is called with flags 0, so it does not create the service; binding is only
        // attempted when a training service is already active, and the flag is set at once so a
        // second call before the connection arrives does nothing.
        synchronized (syncObj) {
            if (!mServiceBound && BaseTrainingService.isTrainingServiceActive()) {
                getActivity().bindService(
                        new Intent(getActivity(), getServiceClass()),
                        mServiceConnection, 0);
                mServiceBound = true;
            }
        }
    }

    /**
     * Disconnect from service. It will not stop service, so training will go on work.
     */
    private void doUnbindTrainingService() {
        synchronized (syncObj) {
            // Unbinding needs only the flag, so a bind whose connection has not arrived yet is
            // released too.
            if (mServiceBound) {
                // Removing the listener and clearing the map and markers here means that a later
                // bind starts from an empty map that onServiceConnected redraws.
                getActivity().unbindService(mServiceConnection);
                if (mTrainingService != null) {
                    mTrainingService.removeListener(mTrainingListener);
                    mTrainingService = null;
                    mMapView.getMapAsync(mClearMapCallBack);
                    mCurrentLocationMarker = null;
                    mGhostLocationMarker = null;
                }
                mServiceBound = false;
            }
        }
    }

    /**
     * Build map dialog depending on what kind of training it is.
     */
    private void buildMap() {
        // Only outdoor trainings draw on the map: it is cleared, then the polyline, the camera,
        // the user's marker and the section markers are rebuilt from the service.
        if (mTrainingService instanceof OutdoorTrainingService) {
            mMapView.clearAnimation();
            mMapView.getMapAsync(mClearMapCallBack);

            // Local copy, because mTrainingService may be set to null before the map callback runs.
            final OutdoorTrainingService outDoorSvc = (OutdoorTrainingService) mTrainingService;

            /*
             * Drawing the current polyline again.
             */
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The old polyline's points are copied into a new polyline on the cleared map,
                    // and the service keeps the new one.
                    if (outDoorSvc != null) {
                        Polyline poly = outDoorSvc.getPolyLine();
                        PolylineOptions polyOpt = new PolylineOptions();
                        polyOpt.color(mAccentColor);
                        if (poly != null) {
                            // Adding previously added lat/long points.
                            polyOpt.addAll(poly.getPoints());
                        }
                        poly = googleMap.addPolyline(polyOpt);
                        outDoorSvc.setPolyline(poly);

                        if (outDoorSvc.getTraining() != null) {
                            List<LatLng> listGeoPoints = outDoorSvc.getTraining().getLatLngPoints();

                            // If there is a point, then move camera to last known point.
                            if (!listGeoPoints.isEmpty()) {
                                // The camera moves to the last recorded point, and section markers
                                // are added only when the training has at least one point.
                                LatLng latLng = listGeoPoints.get(listGeoPoints.size() - 1);
                                googleMap.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(latLng, getZoom()));

                                if (mCurrentLocationMarker == null) {
                                    mSelfMarkerOptions.position(latLng);
                                    mCurrentLocationMarker = googleMap.addMarker(mSelfMarkerOptions);
                                }
                                mCurrentLocationMarker.setPosition(latLng);

                                // ---------------------------------------------------------------
                                // Adding markers for sections marked by user
                                // ---------------------------------------------------------------
                                MarkerOptions mko = new MarkerOptions();
                                mko.draggable(false);
                                mko.anchor(0.5f, 0.5f);

                                for (Training.Section section :
                                        outDoorSvc.getTraining().getTrainingSections()) {
                                    LatLng latLng1 = new LatLng(section.getLatitude(), section.getLongitude());
                                    mko.position(latLng1);
                                    mko.icon(BitmapDescriptorFactory.fromBitmap(
                                            UIUtils.generateSectionMarkerBitmap(
                                                    section.getSectionNumber(), R.drawable.ic_user_lap)));
                                    googleMap.addMarker(mko);
                                }
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * End the current training session and reset the training bar.
     */
    private void finishCurrentTrainingSession() {
        // Ends the training in the service and moves the bar to state 0; the marker reference is
        // dropped so the next session adds a new one.
        if (mTrainingService != null) {
            synchronized (mTrainingService) {
                mTrainingService.endTraining();
                mTrainingBar.animateToState(0);
                mCurrentLocationMarker = null;
            }
        }
    }

    /**
     * Update heart beat values
     */
    private void updateHeartBeat() {
        // Reads and shows the current and maximum heart rate on the main thread, only while a
        // service is bound.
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

        // Load the last used ghost training
        mLastGhostTraining = TrainingData.getTrainingById(
                ApplicationData.getPreferences().getLastUsedGhostId(), true);

        if (mLastGhostTraining != null) {
            Calendar mCalendar = GregorianCalendar.getInstance();
            Bundle args = new Bundle();
            args.putInt("year", mCalendar.get(Calendar.YEAR));
            args.putInt("month", mCalendar.get(Calendar.MONTH));
            args.putParcelable("training_ghost", mGhostTraining);
            args.putBoolean("training_finish", true);
            args.putBoolean("dialog_vivo_service", true);

            FragmentManager fragMan = getActivity().getFragmentManager();
            GhostHistoryBaseFragment fragment =
                    (GhostHistoryBaseFragment) fragMan.findFragmentByTag(
                            GhostHistoryBaseFragment.class.getSimpleName());
            GhostHistoryBaseFragment detailsDialog = new GhostHistoryBaseFragment();
            detailsDialog.setArguments(args);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).replaceFragment(fragMan, detailsDialog, true);
            }
        }
    }

    /**
     * Draw the training course the user must run. Ignore if not using GPS.
     */
    private void drawGhostCourse() {
        // Draws the ghost's route in the disabled accent colour; a point whose latitude is -1 ends
        // the current segment and starts a new one, so points A, B, separator, C, D give two
        // lines, A-B and C-D.
        if (isUsingGPS() && mGhostTraining != null && mGhostTraining.getTrainingGeoPoints() != null) {
            final int disabledAccentColor = ThemeUtils.getDisabledAccentColor();
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    PolylineOptions courseLine = new PolylineOptions();
                    courseLine.color(disabledAccentColor);

                    for (GeoPoint p : mGhostTraining.getTrainingGeoPoints()) {
                        if (p.getLatLong()[0] == -1) {
                            googleMap.addPolyline(courseLine);
                            courseLine = new PolylineOptions().color(disabledAccentColor);
                        } else {
                            courseLine.add(new LatLng(p.getLatLong()[0], p.getLatLong()[1]));
                        }
                    }
                    googleMap.addPolyline(courseLine);

                    // The camera moves to the ghost's first stored point.
                    if (mGhostTraining.getTrainingGeoPoints().size() > 0) {
                        GeoPoint point = mGhostTraining.getTrainingGeoPoints().get(0);
                        LatLng initialPoint = new LatLng(point.getLatLong()[0], point.getLatLong()[1]);
                        googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(initialPoint, getZoom()));
                    }
                }
            });
        }
    }

    @Override
    public Fragment onBackPressed() {
        Fragment fragment = null;
        // Returns the fragment to navigate to, or null to stay; nothing happens while the bar
        // animates, a countdown overlay swallows the press, and a GPS check overlay is dismissed
        // with its service stopped.
        if (mTrainingBar.hasAnimationEnded()) {
            if (super.onBackPressed() != null) {
                FragmentManager fm = getFragmentManager();
                Fragment currentFrag = null;
                if (fm != null) {
                    Fragment countdown = getFragmentManager().findFragmentById(R.id.gps_countdown_container);
                    if (countdown != null) {
                        if (countdown instanceof CountDownTimeFragment) {
                            return null;
                        } else if (countdown instanceof GpsSignalCheckFragment) {
                            mRequestEnableGPS = false;
                            mTrainingBar.animateToState(0);
                            ((GpsSignalCheckFragment) countdown).dismissGPScreen();
                            interruptCheckGpsService();
                            return null;
                        }
                    } else if (CheckGPSService.isCheckGPSRunning()) {
                        interruptCheckGpsService();
                    }
                    currentFrag = fm.findFragmentById(R.id.content);
                }
                if (isAdded() && currentFrag != null) {
                    // With the training not yet started (status 0), the service is asked to stop
                    // and the ghost list opens; otherwise the classic screen opens.
                    if (mTrainingService != null
                            && mTrainingService.getChronometerStatus() == 0) {
                        mTrainingService.requestStopService(mTrainingListener);
                        fragment = new GhostTrainingList();
                    } else {
                        fragment = new ClassicFragment();
                    }
                }
            }
        }
        return fragment;
    }

    /**
     * Show the check gps signal fragment which will verify if can access the GPS
     *
     * @param disabledGPS flag indicate if the GPS is disabled or if it verified it
     */
    private void showCheckGpsSignalFragment(boolean disabledGPS) {
        // Not shown while the countdown service is active; the overlay replaces whatever the
        // container holds and is tagged with its class's simple name, which onResume and
        // restoreListeners use to find it.
        if (isAdded() && !CountDownTimeService.isCountDownServiceActive()) {
            final GpsSignalCheckFragment frag = new GpsSignalCheckFragment();
            frag.setIndoorTrainingButtonListener(getIndoorTrainingBtnListener());
            frag.setGPSResultFoundListener(getGPSListener());

            Bundle bundle = new Bundle();
            bundle.putBoolean("extra_configure_gps", disabledGPS);
            frag.setArguments(bundle);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getFragmentManager().beginTransaction().replace(R.id.gps_countdown_container, frag,
                            GpsSignalCheckFragment.class.getSimpleName()).commitAllowingStateLoss();
                }
            });
        }
    }

    private GpsSignalCheckFragment.GPSResultFoundListener getGPSListener() {
        return new GpsSignalCheckFragment.GPSResultFoundListener() {
            @Override
            public void onGPSResultFound(int result) {
                // Result 0 opens the system location settings and resets the bar; result 3 only
                // resets the bar; other results are ignored.
                switch (result) {
                    case 0:
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                        mRequestEnableGPS = false;
                        mTrainingBar.animateToState(0);
                        break;
                    case 3:
                        mRequestEnableGPS = false;
                        mTrainingBar.animateToState(0);
                        break;
                }
            }
        };
    }

    private View.OnClickListener getIndoorTrainingBtnListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the current service and relaunches MainActivity on the training selection
                // screen with GPS off, passing the program and the ghost's id for the next
                // training.
                mTrainingService.requestStopService(mTrainingListener);
                Intent launcherIntent = new Intent(ApplicationData.getAppContext(), MainActivity.class);
                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launcherIntent.putExtra("pending_fragment",
                        SelectTrainingFragment.class.getName());
                launcherIntent.putExtra("START_TRAINING_USING_GPS_EXTRA", false);
                // Setting the program as extra
                if (mTrainingProgram != null) {
                    launcherIntent.putExtra("START_TRAINING_PROGRAM_EXTRA", (java.io.Serializable) mTrainingProgram);
                }
                launcherIntent.putExtra("START_TRAINING_PROGRAM_EXTRA", (java.io.Serializable) mTrainingProgram);
                // Setting the shadow id for the upcoming training
                launcherIntent.putExtra("START_TRAINING_SHADOW_ID_EXTRA",
                        mGhostTraining.getTrainingId());

                launcherIntent.putExtra(
                        "com.velnenor.androidapp.walkmate.action.START_TRAINING",
                        "com.velnenor.androidapp.walkmate.action.START_TRAINING");

                ApplicationData.getAppContext().startActivity(launcherIntent);
            }
        };
    }

    /**
     * Create and show surrender dialog.
     */
    private void showSurrenderDialog() {
        // The dialog cannot be cancelled, so the user must choose Yes, which opens the result
        // dialog, or No, which resumes the training.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_SURRENDER)) {
            BasicDialogFragment dialog = new BasicDialogFragment();
            dialog.setCustomTitle(R.string.WM_DIALOG_TITLE_GHOST_SURRENDER);
            dialog.setCustomMessage(R.string.WM_DIALOG_MSG_GHOST_SURRENDER);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.WM_BUTTON_YES,
                    getPositiveSurrenderListener());
            dialog.setNegativeButton(R.string.WM_BUTTON_NO,
                    getNegativeSurrenderListener());
            dialog.show(getFragmentManager(), DIALOG_SURRENDER);
        }
    }

    /**
     * Dialog click listener. Click yes, show save training dialog.
     */
    private DialogInterface.OnClickListener getPositiveSurrenderListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSaveTrainingDialog();
            }
        };
    }

    /**
     * Dialog click listener. Click no, resume training.
     */
    private DialogInterface.OnClickListener getNegativeSurrenderListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resumeTraining();
            }
        };
    }

    /**
     * Create and show save training dialog.
     */
    private void showSaveTrainingDialog() {
        // Shows the result with a win, draw or lose header chosen from the time and distance
        // differences against the ghost.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_SAVE_TRAINING)
                && !isRemoving()) {
            ResultDialog dialog = new ResultDialog();
            long timeDiff = 0;
            float distanceDifference = 0f;

            // Format the result values shown in the dialog
            String distanceStr = CalculateData.getFormattedDistance(mDistance, false, false);
            // Average speed is distance over seconds: 1,500 m in 600,000 ms gives 1,500 / 600 =
            // 2.5 passed to the formatter.
            String avgSpeedStr = CalculateData.getFormattedSpeed(mDistance / (mTime / 1000f));
            String timeStr = DateTimeUtils.getChronometerTimeStamp(mTime, false, false);
            String timeDiffStr = DateTimeUtils.getChronometerTimeStamp(0L, true, false);

            if (mTrainingService != null) {
                Training training = mTrainingService.getTraining();
                Training ghostTraining = mTrainingService.getGhostTraining();
                if (training != null && ghostTraining != null) {
                    distanceDifference = mDistance - ghostTraining.getTotalDistance();
                    timeDiff = training.getTrainingDuration() - ghostTraining.getTrainingDuration();
                    timeDiffStr = DateTimeUtils.getChronometerDiffTimeStamp(
                            training.getTrainingDuration(), ghostTraining.getTrainingDuration(),
                            true, false);
                }
            }
            // For example, 1,800,000 ms against the ghost's 1,830,000 ms at 3,000 m each gives
            // -30,000 ms and 0 m, a win; when the service or either training is missing both
            // values stay 0 and the draw header is chosen.
            if (timeDiff < 0L && distanceDifference >= 0f) {
                dialog.setImgResID(R.drawable.header_image_dialog_shadow_win);
                dialog.setMessageResID(R.string.WM_DIALOG_SHADOW_MESSAGE_WIN);
            } else if (timeDiff == 0L && distanceDifference >= 0f) {
                dialog.setImgResID(R.drawable.header_image_dialog_shadow_draw);
                dialog.setMessageResID(R.string.WM_DIALOG_SHADOW_MESSAGE_DRAW);
            } else {
                dialog.setImgResID(R.drawable.header_image_dialog_shadow_lose);
                dialog.setMessageResID(R.string.WM_DIALOG_SHADOW_MESSAGE_LOSE);
            }
            dialog.setTimeStr(timeStr);
            dialog.setDistance(distanceStr);
            dialog.setTimeDiffStr(timeDiffStr);
            dialog.setAvgSpeedStr(avgSpeedStr);
            dialog.setPositiveButton(R.string.WM_BUTTON_SAVE, getPositiveSaveTraining());
            dialog.setNegativeButton(R.string.WM_DIALOG_OPTION_DISCARD, getNegativeSaveTraining());
            dialog.show(getFragmentManager(), DIALOG_SAVE_TRAINING);
        }
    }

    /**
     * Dialog click listener. Click save, set name dialog.
     */
    private DialogInterface.OnClickListener getPositiveSaveTraining() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A session with zero distance goes to the discard dialog instead of the name
                // dialog.
                if (mTrainingService != null) {
                    synchronized (mTrainingService) {
                        // No point of saving a walking session without distance run
                        if (mDistance != 0f) {
                            showSetNameDialog(false, 0);
                        } else {
                            showDiscardTraining();
                        }
                    }
                }
            }
        };
    }

    /**
     * Dialog click listener. Click discard.
     */
    private DialogInterface.OnClickListener getNegativeSaveTraining() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discarding from the result dialog ends the session without saving.
                finishCurrentTrainingSession();
            }
        };
    }

    /**
     * Dialog click listener. Click back, return to previous dialog.
     */
    private DialogInterface.OnClickListener getNeutralSaveTraining() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mGhostHasFinished) {
                    showSaveTrainingDialog();
                } else {
                    showSurrenderDialog();
                }
            }
        };
    }

    /**
     * Create and show set name dialog.
     *
     * @param hasConflict true if EditText should get conflict icon
     * @param errorMsgId  conflict text id
     */
    private void showSetNameDialog(boolean hasConflict, int errorMsgId) {
        // Normally only one name dialog exists, but a non-zero error message shows a new one even
        // if one is already present, which is how an empty name or a failed save reopens it with
        // the message; the field is prefilled with the service's current name.
        if (BasicDialogFragment.canAddDialog(
                getFragmentManager(), DIALOG_SET_TRAINING_NAME) || errorMsgId != 0) {
            SaveTrainingDialog dialog = new SaveTrainingDialog();
            dialog.setCancelable(false);
            dialog.setHasConflict(hasConflict);
            dialog.setErrorMsgId(errorMsgId);

            if (mTrainingService != null) {
                synchronized (mTrainingService) {
                    dialog.setTrainingName(mTrainingService.getTrainingName());
                }
            }
            dialog.setPositiveButton(getPositiveSetName());
            dialog.setNegativeButton(getNegativeSetName());
            dialog.show(getFragmentManager(), DIALOG_SET_TRAINING_NAME);
        }
    }

    /**
     * Dialog click listener. Click save, save name and train.
     */
    private DialogInterface.OnClickListener getPositiveSetName() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is read from the dialog found by tag and trimmed; an empty name reopens
                // the dialog with an error, otherwise the service gets the name, the progress
                // dialog appears and the save starts, and onTrainingSaved continues the flow.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    SaveTrainingDialog saveTrainingDialog =
                            (SaveTrainingDialog) fm.findFragmentByTag(DIALOG_SET_TRAINING_NAME);
                    if (saveTrainingDialog != null) {
                        String trainingName = saveTrainingDialog.getTrainingName().trim();
                        if (trainingName.isEmpty()) {
                            showSetNameDialog(true, R.string.WM_TOAST_PROVIDE_NAME);
                        } else if (mTrainingService != null) {
                            synchronized (mTrainingService) {
                                mTrainingService.setTrainingName(trainingName);
                                // Showing the "Saving in progress..." dialog
                                showSavingTrainingDialog();
                                // Finally, telling the TrainingService to save the Training
                                mTrainingService.saveTraining();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Dialog click listener. Click back.
     */
    private DialogInterface.OnClickListener getNegativeSetName() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the ghost finished, going back ends the session; otherwise it returns to
                // the result dialog.
                if (mGhostHasFinished) {
                    finishCurrentTrainingSession();
                } else {
                    showSaveTrainingDialog();
                }
            }
        };
    }

    /**
     * Create and show progress dialog.
     */
    private void showSavingTrainingDialog() {
        // onTrainingSaved dismisses this dialog by its tag.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_PROGRESS_SAVE_TRAINING)) {
            SupportProgressDialog dialog = new SupportProgressDialog();
            dialog.setCustomMessage(R.string.WM_DIALOG_MESSAGE_SAVING_TRAINING_00);
            dialog.show(getFragmentManager(), DIALOG_PROGRESS_SAVE_TRAINING);
        }
    }

    /**
     * Create and show discard training dialog.
     */
    private void showDiscardTraining() {
        // The positive button always gets the listener; the negative one only while the ghost has
        // not finished, so a finished race gets no resume action.
        if (BasicDialogFragment.canAddDialog(getFragmentManager(), DIALOG_DISCARD_TRAINING)) {
            DiscardTrainingDialog dialog = new DiscardTrainingDialog();
            DialogInterface.OnClickListener discardDialogClickListener = getClickListenerDiscardTraining();
            dialog.setPostiveOnClickListener(discardDialogClickListener);

            if (!mGhostHasFinished) {
                dialog.setNegativeOnClickListener(discardDialogClickListener);
            }
            dialog.show(getFragmentManager(), DIALOG_DISCARD_TRAINING);
        }
    }

    /**
     * Dialog click listener. Click discard or resume.
     */
    private DialogInterface.OnClickListener getClickListenerDiscardTraining() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DiscardTrainingDialog dialog =
                        (DiscardTrainingDialog) getFragmentManager().findFragmentByTag(
                                DIALOG_DISCARD_TRAINING);

                // The click is only acted on while the dialog is still registered under its tag;
                // positive ends the session and negative resumes.
                if (dialog != null) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Positive button discards the training stored in the service so we
                            // finish the training.
                            finishCurrentTrainingSession();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            resumeTraining();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }


    /**
     * Restore listeners after screen rotation.
     */
    private void restoreListeners() {
        // The surrender, result and name dialogs are checked in turn and only the first one found
        // gets its listeners back, while the countdown dialog and the GPS overlay are checked on
        // their own.
        FragmentManager fragMan = getFragmentManager();
        ChoiceDialogFragment countDownDialog =
                (ChoiceDialogFragment) fragMan.findFragmentByTag(DIALOG_START_TRAINING_COUNTDOWN);
        if (countDownDialog != null) {
            countDownDialog.setArrayValues(SettingsUtils.valuesWithUnit());
            countDownDialog.setPositiveButton(R.string.WM_BUTTON_OK, getCountDownListener());
        }
        GpsSignalCheckFragment GPSFragment =
                (GpsSignalCheckFragment) fragMan.findFragmentByTag(GpsSignalCheckFragment.class.getSimpleName());
        if (GPSFragment != null) {
            GPSFragment.setIndoorTrainingButtonListener(getIndoorTrainingBtnListener());
            GPSFragment.setGPSResultFoundListener(getGPSListener());
        }
        BasicDialogFragment basicDialog =
                (BasicDialogFragment) fragMan.findFragmentByTag(DIALOG_SURRENDER);
        if (basicDialog != null) {
            basicDialog.setPositiveButton(R.string.WM_BUTTON_YES, getPositiveSurrenderListener());
            basicDialog.setNegativeButton(R.string.WM_BUTTON_NO, getNegativeSurrenderListener());
        } else {
            ResultDialog resultDialog =
                    (ResultDialog) fragMan.findFragmentByTag(DIALOG_SAVE_TRAINING);
            if (resultDialog != null) {
                resultDialog.setPositiveButton(R.string.WM_BUTTON_SAVE, getPositiveSaveTraining());
                resultDialog.setNegativeButton(R.string.WM_DIALOG_OPTION_DISCARD, getNegativeSaveTraining());
            } else {
                SaveTrainingDialog saveTrainingDialog =
                        (SaveTrainingDialog) fragMan.findFragmentByTag(DIALOG_SET_TRAINING_NAME);
                if (saveTrainingDialog != null) {
                    saveTrainingDialog.setPositiveButton(getPositiveSetName());
                    saveTrainingDialog.setNegativeButton(getNegativeSetName());
                }
            }
        }
    }

    /**
     * Modify the current state of the training bar depending on the current training status
     */
    private void setupTrainingBar() {
        if (mTrainingBar != null) {
            mTrainingBar.setCompleteBar(false);
            // A running training puts the bar straight into state 1 without animation.
            if (BaseTrainingService.isTrainingRunning()) {
                mTrainingBar.setTrainingBarState(1);
            }
        }
    }

    /**
     * Pushing the content back and fading the text of the data tiles
     *
     * @param isObscure     true to fade the content, false to restore it
     * @param shouldAnimate true to animate the change
     */
    private void obscureContentInfo(boolean isObscure, boolean shouldAnimate) {
        // The tiles fade to 0.6 opacity when obscured and return to full opacity otherwise, over
        // 200 ms when animated, and the bar's bottom background follows the same change.
        float obscuredAlpha = 0.6f;
        if (shouldAnimate) {
            mContentInfoTraining.animate().alpha(!isObscure ? 1f : obscuredAlpha).setDuration(200L);
        } else {
            mContentInfoTraining.setAlpha(!isObscure ? 1f : obscuredAlpha);
        }

        if (mTrainingBar != null) {
            mTrainingBar.obscureBottomBackground(isObscure, shouldAnimate);
        }
    }

    /**
     * Enable/disable menu items during startup
     *
     * @param enable true/false
     */
    private void enableOptionsMenu(boolean enable) {
        // Invalidating the menu makes onPrepareOptionsMenu run again with the new flag.
        mIsMenuEnabled = enable;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Get the state of the main screen
     *
     * @return true if the screen is on, false otherwise.
     */
    private boolean isScreenOn() {
        boolean screenOn = false;
        // From KitKat Watch on, any display not in the off state counts as on, so a dozing display
        // also counts; older versions ask PowerManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getActivity()
                    .getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) getActivity().getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Stop the CheckGPSService if running.
     */
    private void interruptCheckGpsService() {
        // Stops a running GPS check by broadcast, clears the location-not-found flag and refreshes
        // the widgets shown when no training runs.
        Context appContext = ApplicationData.getAppContext();
        Intent intentStop = new Intent("com.velnenor.androidapp.walkmate.action.STOP_CHECK_GPS");
        appContext.sendBroadcast(intentStop);
        // Update the widgets states
        ApplicationData.getPreferences().setLocationNotFound(false);
        WidgetUtils.updateAllNoTrainingWidgets(appContext);
    }
}
