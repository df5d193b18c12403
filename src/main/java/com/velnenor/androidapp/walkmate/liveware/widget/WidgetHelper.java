/*
 * A process-wide singleton that feeds pedometer figures to DaaWidgets. Widgets register through
 * addWidget and read the values through the getters when their updateView runs. A Timer calls
 * updateWidgetData every 20 s. If the pedometer service runs in standard mode, the helper binds to
 * it and reads live counts. Otherwise it loads today's totals from DailyData on a background task
 * once per calendar day, and between loads it only asks the widgets to redraw. stopRefresh cancels
 * the load, stops the timer and unbinds.
 */
package com.velnenor.androidapp.walkmate.liveware.widget;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class WidgetHelper {

    private static final long WIDGET_UPDATE_INTERVAL = 20 * 1000; // 20 seconds

    private static WidgetHelper sInstance = null;

    /**
     * Set when binding is requested, before the connection exists; isBound also checks
     * mPedometerService.
     */
    private boolean mIsBound;

    private PedometerService mPedometerService;

    /**
     * One Timer lives as long as the instance; only its tasks are cancelled.
     */
    private Timer mTimer = new Timer();

    private TimerTask mTimerReference;

    /**
     * Date of the last database load as year, month and day; it starts all zero, so the first
     * check always loads.
     */
    private int[] mCurrentDate = new int[3];

    private AsyncTask<Void, Void, Void> mDBLoaderTask;

    private int mStepsCount;

    private float mWalkedDistance;

    private String mCaloriesBurned;

    private String mCo2Saved;

    /**
     * Copy-on-write, so the timer thread can iterate while the main thread adds or removes
     * widgets.
     */
    private List<DaaWidget> mWidgetsToUpdate = new CopyOnWriteArrayList<>();

    /**
     * Private constructor.
     */
    private WidgetHelper() {

    }

    /**
     * Use this method to get this class instance.
     */
    public static synchronized WidgetHelper getInstance() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (sInstance == null) {
            sInstance = new WidgetHelper();
        }
        return sInstance;
    }

    /**
     * Adds a widget to the list in order to receive updates.
     * 
     * @param daa Widget to be added.
     */
    public void addWidget(DaaWidget daa) {
        synchronized (mWidgetsToUpdate) {
            // A duplicate add is ignored; a new widget triggers an immediate refresh rather than
            // waiting for the next timer tick.
            if (!mWidgetsToUpdate.contains(daa)) {
                mWidgetsToUpdate.add(daa);
                updateWidgetData();
            }
        }
    }

    /**
     * Removes a widget from the list in order to stop receiving updates.
     * 
     * @param daa Widget to be removed.
     */
    public void removeWidget(DaaWidget daa) {
        synchronized (mWidgetsToUpdate) {
            // Removing a widget does not stop the timer; stopRefresh does that.
            mWidgetsToUpdate.remove(daa);
        }
    }

    // PEDOMETER SERVICE CONNECTION
    private synchronized void doBindService() {
        // Flags of 0 omit BIND_AUTO_CREATE, so the connection arrives only if the service is
        // already running.
        ApplicationData.getAppContext().bindService(
                new Intent(ApplicationData.getAppContext().getApplicationContext(), PedometerService.class),
                mServiceConnection, 0);
        mIsBound = true;
    }

    private synchronized void doUnbindService() {

        if (mIsBound) {
            if (mServiceConnection != null) {
                ApplicationData.getAppContext().unbindService(mServiceConnection);
                mPedometerService = null;
                mIsBound = false;
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the in-process LocalBinder. Data is fetched as soon as the
            // connection arrives, instead of waiting up to 20 s for the next tick.
            mPedometerService = ((PedometerService.LocalBinder)service).getService();
            mIsBound = true;
            getInfoFromPedometer();
        }

        /**
         * {@inheritDoc}
         */
        public void onServiceDisconnected(ComponentName className) {
            mPedometerService = null;
            mIsBound = false;
        }
    };

    private boolean isBound() {
        return mIsBound && mPedometerService != null;
    }

    // TIMER
    private TimerTask getTimerTask() {
        return new TimerTask() {

            @Override
            public void run() {
                updateWidgetData();
            }
        };
    }

    /**
     * Synchronized because it runs both on the timer thread and from addWidget.
     */
    private synchronized void updateWidgetData() {
        if (PedometerService.isStandardRunning()) {
            // On the first tick only the bind is requested, and data arrives through
            // onServiceConnected. Once bound, mCurrentDate is zeroed, so the next tick without the
            // pedometer reloads from the database.
            if (!isBound()) {
                // service not yet bound
                doBindService();
            } else {
                // Reset the day
                mCurrentDate = new int[3];
                // update data if service is running
                getInfoFromPedometer();
                updateViews();
            }

        } else {

            Calendar timeNow = GregorianCalendar.getInstance();
            int[] now = {timeNow.get(Calendar.YEAR), timeNow.get(Calendar.MONTH), timeNow.get(Calendar.DAY_OF_MONTH)};

            // The same day as the last load means the values are only redrawn; a new day or the
            // zeroed start starts a new database load.
            if (now[0] != mCurrentDate[0] || now[1] != mCurrentDate[1] || now[2] != mCurrentDate[2]) {
                mCurrentDate[0] = now[0];
                mCurrentDate[1] = now[1];
                mCurrentDate[2] = now[2];
                // day changed, fetch info from db
                getInfoFromDB(now);
            } else {
                // nothing has changed, just update the views
                updateViews();
            }
        }
    }

    /**
     * mPedometerService must be non-null; the method is reached only after isBound() or from
     * onServiceConnected.
     */
    private void getInfoFromPedometer() {
        mStepsCount = mPedometerService.getCurrentStepsCount();
        mWalkedDistance = mPedometerService.getCurrentDistance();
        mCaloriesBurned = CalculateData.getCaloriesBurnedString(mWalkedDistance, null, false, false);
        mCo2Saved = CalculateData.getCO2(mStepsCount, true);

        for (DaaWidget element : mWidgetsToUpdate) {
            element.updateView();
        }
    }

    private void getInfoFromDB(int[] date) {
        // A second load is not started while one is still running; that tick simply passes.
        if (mDBLoaderTask == null || mDBLoaderTask.getStatus() != AsyncTask.Status.RUNNING) {

            mDBLoaderTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // The fields are written on a worker thread; widgets redraw only in
                    // onPostExecute, after all four are set.
                    mStepsCount = DailyData.getStepsForToday();
                    mWalkedDistance = DailyData.getWalkedDistanceForToday();
                    mCaloriesBurned = CalculateData.getCaloriesBurnedString(mWalkedDistance, null, false, false);
                    mCo2Saved = CalculateData.getCO2(mStepsCount, true);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    updateViews();
                }
            };
            // The thread-pool executor keeps this load from queuing behind other AsyncTasks on the
            // default serial executor.
            mDBLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void updateViews() {
        // Iterates over a snapshot, so widgets added or removed during the loop do not affect this
        // pass.
        List<DaaWidget> copy = new ArrayList<>(mWidgetsToUpdate);
        for (DaaWidget element : copy) {
            element.updateView();
        }
    }

    /**
     * Schedules a refresh every 20 seconds to receive data from pedometer or
     * the database.
     */
    public void startRefresh() {
        // Schedules only once; further calls are no-ops until stopRefresh clears the reference.
        if (mTimerReference == null) {
            mTimerReference = getTimerTask();
            // A delay of 0 runs the first update immediately, then every WIDGET_UPDATE_INTERVAL.
            mTimer.scheduleAtFixedRate(mTimerReference, 0, WIDGET_UPDATE_INTERVAL);
        }
    }

    /**
     * Stops receiving data from pedometer or the database.
     */
    public void stopRefresh() {
        if (mDBLoaderTask != null) {
            // A cancelled AsyncTask does not call onPostExecute, so no redraw follows from this
            // load.
            mDBLoaderTask.cancel(true);
            mDBLoaderTask = null;
        }
        if (mTimerReference != null) {
            mTimerReference.cancel();
            // purge drops the cancelled task from the Timer's queue.
            mTimer.purge();
            mTimerReference = null;
        }
        // Unbinds only if mIsBound is set, so calling stopRefresh twice is harmless.
        doUnbindService();
    }

    /**
     * The getters return the values from the last load: 0 or null before any load has finished.
     */
    public int getStepsCount() {
        return mStepsCount;
    }

    public float getWalkedDistance() {
        return mWalkedDistance;
    }

    public String getCaloriesBurnt() {
        return mCaloriesBurned;
    }

    public String getCo2Saved() {
        return mCo2Saved;
    }
}
