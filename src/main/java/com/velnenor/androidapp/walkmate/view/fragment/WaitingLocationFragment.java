package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.WatchViewStub;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.listener.ScreenInteractionListener;
import com.velnenor.androidapp.walkmate.location.LocationHelper;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.Countdown;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.concurrent.TimeUnit;

/**
 * Screen showed up when a location has not been reported. Starts a CheckGPSService and listens for
 * GPS signal found events either from the Phone or from the Watch.
 */
public class WaitingLocationFragment
        extends Fragment
        implements DelayedConfirmationView.DelayedConfirmationListener {

    /**
     * Stores how much time to wait until a GPS signal found notification is received.
     */
    private static final long PROGRESS_WAIT_LOCATION = CheckGPSService.NO_GPS_SIGNAL_UPDATE + TimeUnit.SECONDS.toMillis(1);

    /**
     * Listener used to notify about events from this Fragment.
     */
    private ScreenInteractionListener mListener;

    /**
     * Object representing the user selection and used to execute the user selection once either
     * GPS signal found event is received or the CONTINUE button is selected.
     */
    private Object mObjectSelected;

    /**
     * Show the progress to the user, and continue selection on timer end.
     */
    private DelayedConfirmationView mProgressButton;

    /**
     * Local Broadcast Receiver listening to events.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws NullPointerException, so intents without an action
            // are dropped here.
            if (TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "check_gps_signal_found":
                    // GPS signal has been found from the watch
                    if (mListener != null) {
                        // false means the signal was found on the watch.
                        mListener.onGpsSignalFound(WaitingLocationFragment.this, false);
                    }
                    break;
                case "/phone/gps/signal/found":
                    // GPS signal has found on the phone
                    if (mListener != null) {
                        // true means the signal was found on the phone.
                        mListener.onGpsSignalFound(WaitingLocationFragment.this, true);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        int layout = R.layout.waiting_location_stub;
        WatchViewStub stub = (WatchViewStub)inflater.inflate(layout, null);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                // The total wait is CheckGPSService.NO_GPS_SIGNAL_UPDATE plus one second, e.g.
                // 30000 ms gives 31000 ms. That lets the service's own no-signal period pass
                // before onTimerFinished fires.
                mProgressButton = (DelayedConfirmationView) watchViewStub.findViewById(R.id.progress_cancel_button);
                // Set the total time to wait for a location
                mProgressButton.setTotalTimeMs(PROGRESS_WAIT_LOCATION);
                // Timer starts once start is called.
                mProgressButton.start();
                // Timer end and tap events reach this fragment only through this listener.
                mProgressButton.setListener(WaitingLocationFragment.this);
            }
        });
        // mObjectSelected stays null without the argument and is passed as-is to
        // onWaitingLocationTimerFinished.
        Bundle args = getArguments();
        if (args != null && args.containsKey("training_program")) {
            mObjectSelected = args.get("training_program");
        }
        return stub;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Signal-found events are received only between onStart and onStop; any broadcast sent
        // while the fragment is stopped is missed.
        registerLocalReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterLocalReceiver();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        if (activity instanceof ScreenInteractionListener) {
            mListener = (ScreenInteractionListener) activity;
        } else {
            throw new RuntimeException("Activity must implement WaitLocationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All five conditions must hold. isCheckGPSRunning keeps repeated resumes from starting a
        // second service. With a peer connected nothing is started here, but the receiver still
        // listens for the phone action.
        if (!ApplicationData.hasPeerConnected() && LocationHelper.getInstance().isProviderEnabled()
                && BaseTrainingService.isTrackedWorkout() && !CheckGPSService.isCheckGPSRunning()
                && !Countdown.isCountdownActive()) {
            // Start the check GPS service if it is not running.
            Context ctx = ApplicationData.getAppContext();
            ctx.startService(new Intent(ctx, CheckGPSService.class));
        }
    }

    @Override
    public void onTimerFinished(View view) {
        // Timer has come to an end. Inform the listener with the user's selection.
        if (mListener != null) {
            // When the timer ends, the selection goes ahead even though no signal-found event
            // arrived.
            mListener.onWaitingLocationTimerFinished(this, mObjectSelected);
        }
    }

    @Override
    public void onTimerSelected(View view) {
        // Tapping to the button on the screen cancels the execution. Request Check GPS Service to finish as well.
        ApplicationData.getAppContext().sendBroadcast(
                new Intent("com.velnenor.androidapp.walkmate.action.STOP_CHECK_GPS"));
        // When the timer is selected, GPS has not been found. Inform the listener about the selection.
        if (mListener != null) {
            // The stop broadcast is sent even when no listener is attached.
            mListener.onWaitingLocationTimerSelected(this);
        }
    }

    /**
     * Registers the LBR.
     */
    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("check_gps_signal_found");
        filter.addAction("/phone/gps/signal/found");
        LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).
                registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Method for unregistering the broadcast receiver.
     */
    private void unregisterLocalReceiver() {
        // An IllegalArgumentException from unregistering is logged and swallowed, so onStop never
        // fails on it.
        try {
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext()).
                    unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(WaitingLocationFragment.class.getSimpleName(), "Exception when trying to unregister the receiver:",
                    e);
        }
    }

    /**
     * Creates a new instance of this Fragment, and sets the user's training program selection to be
     * executed when a Fragment's function is called to continue the user's workout selection.
     */
    public static WaitingLocationFragment getNewInstance(Program arg) {
        WaitingLocationFragment fragment = new WaitingLocationFragment();
        Bundle args = new Bundle();
        // Stored under "training_program", the key read by onCreateView here and by
        // TrainingTypeListFragment. A null Program is stored as-is.
        args.putParcelable("training_program", arg);
        fragment.setArguments(args);
        return fragment;
    }
}
