package com.velnenor.androidapp.walkmate.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.MapLocationHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog indicating the quality of the GPS signal.
 * It listens for changes in the location and it shows a UI indicating if is good or bad.
 */
public class GpsSignalDialog extends BasicDialogFragment {

    /**
     * Value for the button Configure GPS.
     */
    public final static int BUTTON_CONFIGURE_GPS = 0;

    /**
     * Value for the button Start Training.
     */
    public final static int BUTTON_START_TRAINING = 1;

    /**
     * Called with BUTTON_START_TRAINING or BUTTON_CONFIGURE_GPS as the "which" value, not with the
     * platform button ids. From resume() the dialog argument is null.
     */
    private DialogInterface.OnClickListener mPositiveClickListener;

    /**
     * Called with a null dialog and BUTTON_CONFIGURE_GPS when GPS is turned off or the dialog is
     * cancelled. It is also the Cancel button listener.
     */
    private DialogInterface.OnClickListener mNegativeClickListener;

    private TextView mMessage;

    private TextView mSignalStrength;

    /** The accuracy of the current location provider. */
    private float mAccuracy = 0f;

    /**
     * Time used for updating the GPS signal if no one coming.
     */
    private static final int NO_GPS_SIGNAL_UPDATE = 10000;

    /** Task used for checking GPS signal periodically. */
    protected TimerTask mNosignalGPSUpdateTask;

    /** Timer used for checking GPS signal. */
    private Timer mTimer;

    /** When GPSstatus is fine, and this flag is set, then user can move forward to the next step. */
    private boolean mDismissByGoodAccuracy = false;

    /**
     * Maximum time for a location to be considered as up to date. Default value is 5 minutes.
     */
    public final static long LOCATION_OUTDATE_TIME = 1000L * 60 * 5; // 5 minutes

    /**
     * Sets the listener for the positive button.
     * @param clickListener The DialogInterface.OnClickListener.
     */
    public void setPositiveClickListener(DialogInterface.OnClickListener clickListener) {
        mPositiveClickListener = clickListener;
    }

    /**
     * Sets the listener for the negative button.
     * @param clickListener The DialogInterface.OnClickListener.
     */
    public void setNegativeClickListener(DialogInterface.OnClickListener clickListener) {
        mNegativeClickListener = clickListener;
    }

    /**
     * Bound to the looper of the thread that creates the fragment. Timer callbacks post here so
     * that view changes never run on the Timer thread.
     */
    private final Handler handler = new Handler();

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Stored before the UI update so that the no-signal task reads the latest accuracy. A
            // reported accuracy of 0 keeps the "checking" state.
            mAccuracy = location.getAccuracy();
            // getResources() and getString() throw IllegalStateException once the fragment is
            // detached.
            try {
                updateAccuracy(mAccuracy);
            } catch (IllegalStateException e) {
                // Dismissed but not yet close, ignore
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // If the user has disabled the GPS in background, close the dialog and cancel
            if (provider.equals(LocationManager.GPS_PROVIDER) && mNegativeClickListener != null) {
                // The null dialog argument means the listener must not dereference it.
                mNegativeClickListener.onClick(null, BUTTON_CONFIGURE_GPS);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Register the GPS listener to get the location information.
     */
    private void registerForLocationUpdates() {
        // Only the GPS provider is requested. Intervals of 0 ms and 0 m deliver every fix. Nothing
        // is registered while GPS is off.
        LocationManager locMan = (LocationManager) getActivity().
                getSystemService(Context.LOCATION_SERVICE);
        if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f,
                    mLocationListener);
        }
    }

    /**
     * Unregister the GPS listener.
     */
    private void unregisterLocationUpdates() {
        // The application context is used here, so unregistering does not need the fragment to
        // still be attached to an activity.
        LocationManager locMan = (LocationManager) ApplicationData.getAppContext().
                getSystemService(Context.LOCATION_SERVICE);
        locMan.removeUpdates(mLocationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerForLocationUpdates();
    }

    /**
     * Acts only when onCreateDialog found a recent valid last location. The flag is cleared before
     * dismissing, so the listener fires at most once per flag set.
     */
    public void resume() {
        if (mDismissByGoodAccuracy) {
            // With a recent last location, continue and dismiss automatically.
            if (mPositiveClickListener != null) {
                mPositiveClickListener.onClick(null, BUTTON_START_TRAINING);
            }
            mDismissByGoodAccuracy = false;
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new Timer is needed on every creation because resetTimerTask() cancels and nulls it,
        // and a cancelled java.util.Timer cannot schedule again.
        mTimer = new Timer();
        LocationManager locMan = (LocationManager) getActivity().
                getSystemService(Context.LOCATION_SERVICE);

        View gpsDialogView = View.inflate(getActivity(),
                R.layout.layout_gps_signal_dialog, null);
        int title;
        String message;
        boolean isGpsEnabled;

        mMessage = (TextView) gpsDialogView.findViewById(R.id.message);
        mSignalStrength = (TextView) gpsDialogView.findViewById(R.id.gps_signal);
        final TextView strengthTitle = (TextView) gpsDialogView.findViewById(R.id.title);

        Location lastKnownLocationGPS = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location lastKnownLocationNtw = locMan.
                getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Uses the newer of the two last-known fixes, and either may be null. Example: a GPS fix
        // at time 1000 and a network fix at 2000 select the network fix. Equal times also select
        // the network fix.
        Location lastKnownLocation = lastKnownLocationGPS;
        if (lastKnownLocationGPS == null) {
            lastKnownLocation = lastKnownLocationNtw;
        } else {
            if (lastKnownLocationNtw != null) {
                if (lastKnownLocationGPS.getTime() > lastKnownLocationNtw.getTime()) {
                    lastKnownLocation = lastKnownLocationGPS;
                } else {
                    lastKnownLocation = lastKnownLocationNtw;
                }
            }
        }

        // With GPS off the strength views are hidden, and Continue stays enabled so the user can
        // go and configure GPS.
        if (!locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            isGpsEnabled = false;

            //If GPS disabled launch alert
            title = R.string.WM_DIALOG_TITLE_GPS_DISABLED;
            message = getString(R.string.WM_DIALOG_MESSAGE_GPS_DISABLED);
            mSignalStrength.setVisibility(View.GONE);
            strengthTitle.setVisibility(View.GONE);
        } else {
            isGpsEnabled = true;

            mSignalStrength.setVisibility(View.VISIBLE);
            strengthTitle.setVisibility(View.VISIBLE);

            // A null last location leaves isLocationOutdated true. Example: a 4-minute-old fix
            // with 10 m accuracy is valid, while a 6-minute-old fix (over 300000 ms) or one
            // reporting 0.5 m or less is not.
            boolean isLocationOutdated = true;
            boolean hasValidLastLocation = false;
            if (lastKnownLocation != null) {
                // check that our last location is a valid location
                hasValidLastLocation = (System.currentTimeMillis() - lastKnownLocation.getTime()
                        < LOCATION_OUTDATE_TIME) && !(lastKnownLocation.getAccuracy() <= 0.5f);
                // check if we have an outdated location
                isLocationOutdated = !hasValidLastLocation;
            }
            title = R.string.WM_DIALOG_TITLE_GPS_CHECKING_SIGNAL;
            message = getString(R.string.WM_DIALOG_MESSAGE_GPS_CHECKING_SIGNAL);
            if (!isLocationOutdated) {
                // Read and cleared by resume().
                mDismissByGoodAccuracy = true;
            }
        }

        if (isGpsEnabled) {
            registerForLocationUpdates();
        }

        // Initial state of the signal strength UI
        updateAccuracy(mAccuracy);

        // Must run after updateAccuracy(), which disables the button unless a mock location is on.
        if (!isGpsEnabled) {
            enableContinueButton(true);
        }

        setCustomTitle(title);
        setContent(gpsDialogView);

        mMessage.setText(message);

        // Without GPS, Continue asks the caller to configure GPS; otherwise it starts training.
        setPositiveButton(R.string.WM_BUTTON_CONTINUE,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isGpsEnabled) {
                            mPositiveClickListener.onClick(dialog, BUTTON_CONFIGURE_GPS);
                        } else if (mPositiveClickListener != null) {
                            mPositiveClickListener.onClick(dialog, BUTTON_START_TRAINING);
                        }
                    }
                });

        // The listener is passed by value now, so calling setNegativeClickListener after creation
        // does not change this button.
        setNegativeButton(R.string.WM_BUTTON_CANCEL, mNegativeClickListener);

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * It updates the accuracy UI showing a UI indicating good or bad quality.
     * @param accuracy the accuracy value
     * @throws IllegalStateException if called while this {@link DialogFragment} is not attached
     * to an {@link Activity} or if called after the {@link Activity} saved its state.
     */
    private void updateAccuracy(float accuracy) throws IllegalStateException {
        // Null until onCreateDialog has inflated the view, so early location callbacks do nothing.
        if (mSignalStrength != null) {
            int color;
            String text;

            // Disabled on every update and re-enabled only for accuracy of 50 m or less. Example:
            // 30 m shows "good" and enables Continue; 80 m shows "bad" and leaves it disabled.
            if (!MapLocationHandler.isMockLocationOn()) {
                enableContinueButton(false);
            }

            // 0 is the initial value, meaning no fix has arrived yet, and starts the 10 s
            // no-signal check.
            if (accuracy == 0.f) {
                color = getResources().getColor(R.color.general_text);
                text = getString(R.string.WM_GPS_SIGNAL_CHECKING);
                scheduleSignalGPSUpdateTask();
            } else if (accuracy <= 25.0f) {
                color = getResources().getColor(R.color.good_green);
                text = getString(R.string.WM_GPS_SIGNAL_EXCELLENT);
                // Any real fix stops the no-signal check and cancels the Timer itself.
                resetTimerTask();
                mButtonPositive.setEnabled(true);
                mButtonPositive.setTextColor(getResources().
                        getColor(R.color.primary_accent_color));
            } else if (accuracy <= 50.0f) {
                color = getResources().getColor(R.color.good_green);
                text = getString(R.string.WM_GPS_SIGNAL_GOOD);
                resetTimerTask();
                mButtonPositive.setEnabled(true);
                mButtonPositive.setTextColor(getResources().
                        getColor(R.color.primary_accent_color));
            } else {
                color = getResources().getColor(R.color.bad_red);
                text = getString(R.string.WM_GPS_SIGNAL_BAD);
                resetTimerTask();
            }
            mSignalStrength.setTextColor(color);
            mSignalStrength.setText(text);
        }
    }

    /**
     * Submits a new {@link TimerTask} to schedule the GPS update.
     */
    protected void scheduleSignalGPSUpdateTask() {
        // At most one task runs at a time. It first fires after 10000 ms and then every 10000 ms.
        if (mNosignalGPSUpdateTask == null) {
            if (mTimer == null) {
                mTimer = new Timer();
            }
            mNosignalGPSUpdateTask = getNoSignalGPSUpdateTimerTask();
            mTimer.scheduleAtFixedRate(mNosignalGPSUpdateTask, NO_GPS_SIGNAL_UPDATE,
                    NO_GPS_SIGNAL_UPDATE);
        }
    }

    /**
     * Get a new {@link TimerTask} to check if the GPS signal is not updated.
     * @return The new TimerTask
     */
    private TimerTask getNoSignalGPSUpdateTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's background thread, so the view update is
                // handed to the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Overrides the text only while no fix has been received, so a fix
                        // arriving meanwhile keeps its own text.
                        if (mAccuracy == 0f) {
                            // Still no location received, show that there is no GPS signal
                            mSignalStrength.setText(R.string.WM_TXT_NO_GPS);
                            mSignalStrength.setTextColor(getResources().
                                    getColor(R.color.bad_red));
                        }
                    }
                });
            }
        };
    }


    /**
     * Cancels all scheduled task in the timer.
     */
    private void resetTimerTask() {
        // Also cancels and nulls the Timer; scheduleSignalGPSUpdateTask() creates a new one when
        // needed.
        if (mNosignalGPSUpdateTask != null) {
            mNosignalGPSUpdateTask.cancel();
            mNosignalGPSUpdateTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The timer is stopped and updates are removed so that no callback touches the views after
        // dismissal.
        resetTimerTask();
        super.onDismiss(dialog);
        unregisterLocationUpdates();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or outside-touch cancellation is reported like a disabled provider:
        // BUTTON_CONFIGURE_GPS with a null dialog.
        if (mNegativeClickListener != null) {
            mNegativeClickListener.onClick(null, BUTTON_CONFIGURE_GPS);
        }
    }

    /**
     * Enables the Continue Button.
     * @param enable True if should be enabled. Otherwise false
     */
    private void enableContinueButton(boolean enable) {
        // The text colour signals the state: light gray when disabled, accent colour when enabled.
        mButtonPositive.setEnabled(enable);
        if (!enable) {
            mButtonPositive.setTextColor(getResources().getColor(R.color.light_gray));
        } else {
            mButtonPositive.
                    setTextColor(getResources().getColor(R.color.primary_accent_color));
        }
    }
}
