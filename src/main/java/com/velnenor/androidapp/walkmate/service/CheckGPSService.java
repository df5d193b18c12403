package com.velnenor.androidapp.walkmate.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Waits up to NO_GPS_SIGNAL_UPDATE ms for a GPS fix, reports the outcome by broadcast and by the
 * location-not-found preference, then stops itself.
 */
public class CheckGPSService extends Service implements LocationHelperListener {
    /*
     * GPS signal was found
     */
    public static final String CHECK_GPS_SIGNAL_FOUND = "check_gps_signal_found";

    /*
     * GPS signal was not found
     */
    public static final String CHECK_GPS_SIGNAL_NOT_FOUND = "check_gps_signal_not_found";

    /*
     * GPS provider is disabled
     */
    public static final String CHECK_GPS_DISABLED = "check_gps_disabled";

    /*
     * CheckGPS service started
     */
    public static final String CHECK_GPS_STARTED = "check_gps_started";

    /*
     * Stop service
     */
    public static final String INTENT_STOP = "CheckGPSService_stop";

    /**
     * CheckGPSService status
     */
    public enum ServiceStatus {
        STOPPED, RUNNING
    }

    /**
     * Time without GPS signal before this service is stopped [msec]
     */
    public static final int NO_GPS_SIGNAL_UPDATE = 10000;

    /**
     * Current CheckGPSService status
     */
    private static ServiceStatus sStatus = ServiceStatus.STOPPED;

    /**
     * Created with the service on the main thread, so timeout work posted here runs there and not
     * on the Timer thread.
     */
    private final Handler mHandler = new Handler();

    private Timer mTimer;

    private TimerTask mNosignalGPSUpdateTask;

    private float mAccuracy = 0;

    /**
     * Return CheckGPSService status
     */
    public static boolean isCheckGPSRunning() {
        // The status is static, so it reflects the last instance that was created or stopped.
        return sStatus == ServiceStatus.RUNNING;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTimer = new Timer();
        // change the status
        sStatus = ServiceStatus.RUNNING;
        // Cleared on every creation. Only the no-signal timeout sets it back to true.
        ApplicationData.getPreferences().setLocationNotFound(false);
        registerReceiver(mStopReceiver, new IntentFilter(INTENT_STOP));
    }

    /**
     * Stops the check when the receiver or the GPS screen broadcasts INTENT_STOP.
     */
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopGPSService();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mStopReceiver);

        unregisterLocationUpdates();
        resetTimerTask();

        // change the status
        sStatus = ServiceStatus.STOPPED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If mock location then stop this service
        if (MapLocationHandler.isMockLocationOn()) {
            // With mock location on, the fix counts as found at once, without waiting for a real
            // update.
            ApplicationData.getAppContext().sendBroadcast(new Intent(CHECK_GPS_SIGNAL_FOUND));
            // the watch's waiting screen listens through LocalBroadcastManager
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                    .sendBroadcast(new Intent(CHECK_GPS_SIGNAL_FOUND));
            ApplicationData.getPreferences().setLocationNotFound(false);
            stopGPSService();
        }
        // Else if GPS is not enable. Stop this service
        else if (!LocationHelper.getInstance().isProviderEnabled()) {
            ApplicationData.getAppContext().sendBroadcast(new Intent(CHECK_GPS_DISABLED));
            stopGPSService();
        }
        // Else start to check GPS
        else {
            ApplicationData.getAppContext().sendBroadcast(new Intent(CHECK_GPS_STARTED));

            registerForLocationUpdates();// Start register for GPS signal update
            WidgetUtils.setWidgetsDisable(ApplicationData.getAppContext(),
                    BaseTrainingService.getTrainingType());
        }

        // Unlike CountDownTimeService, no START_STICKY is requested here.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Initialize location tracking
     */
    private void registerForLocationUpdates() {
        // The listener is added before the helper starts, so the first update is not missed.
        LocationHelper.getInstance().addListener(this);
        LocationHelper.getInstance().startLocationHelper();
        scheduleSignalGPSUpdateTask();
    }

    private void stopGPSService() {
        unregisterLocationUpdates();
        resetTimerTask();
        // Change status to Stopped. Stop this service
        sStatus = ServiceStatus.STOPPED;
        stopSelf();
    }

    /**
     * Stop receiving location updates.
     */
    private void unregisterLocationUpdates() {
        LocationHelper.getInstance().removeListener(this);
    }

    /**
     * If no timertask is scheduled yet, create one to stop this
     * service sometime later
     */
    protected void scheduleSignalGPSUpdateTask() {
        // Only one timeout is pending at a time. Later start commands keep the first deadline
        // rather than extending it.
        if (mNosignalGPSUpdateTask == null) {
            mNosignalGPSUpdateTask = getNoSignalGPSUpdateTimerTask();
            mTimer.schedule(mNosignalGPSUpdateTask, NO_GPS_SIGNAL_UPDATE);
        }
    }

    /**
     * This {@link TimerTask} will be executed after 10s, sends a broadcast to
     * tell the GPS signal was not found, stops the location helper and stops
     * this service
     *
     * @return TimerTask - the TimerTask
     */
    private TimerTask getNoSignalGPSUpdateTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread. Posting moves the broadcast and
                // the service stop onto the handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationData.getAppContext().sendBroadcast(
                                new Intent(CHECK_GPS_SIGNAL_NOT_FOUND));
                        ApplicationData.getPreferences().setLocationNotFound(true);
                        WidgetUtils
                                .updateAllNoTrainingWidgets(ApplicationData.getAppContext());

                        // Only the timeout path stops the shared LocationHelper. Other stops only
                        // remove this listener.
                        LocationHelper.getInstance().stopLocationHelper();
                        stopGPSService();
                    }
                });

            }
        };
    }

    /**
     * An accuracy of 50 m or less is a found signal and ends the check. After a worse fix the
     * check goes on, until a better one or the timeout.
     */
    private void updateAccuracy(Location location) {
        mAccuracy = location.getAccuracy();

        // If the accuracy is less than or equal 50. We found GPS signal
        if (mAccuracy <= 50) {
            // Send broadcast to tell we found GPS signal
            ApplicationData.getAppContext()
                    .sendBroadcast(new Intent(CHECK_GPS_SIGNAL_FOUND));
            // the watch's waiting screen listens through LocalBroadcastManager
            LocalBroadcastManager.getInstance(ApplicationData.getAppContext())
                    .sendBroadcast(new Intent(CHECK_GPS_SIGNAL_FOUND));
            ApplicationData.getPreferences().setLocationNotFound(false);
            stopGPSService();
        }
    }


    /**
     * Stop and cancel all timers and reset all timerTasks to null
     */
    private void resetTimerTask() {
        // Both fields are nulled, so the second call (stopGPSService, then onDestroy through
        // stopSelf) does nothing.
        if (mNosignalGPSUpdateTask != null) {
            mNosignalGPSUpdateTask.cancel();
            mNosignalGPSUpdateTask = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }

    @Override
    public void onLocationChanged(Location location) {
        updateAccuracy(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }


}
