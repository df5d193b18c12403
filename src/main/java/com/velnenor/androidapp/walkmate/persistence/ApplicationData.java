package com.velnenor.androidapp.walkmate.persistence;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.wearable.receiver.PreferencesChangeListener;
import com.velnenor.androidapp.walkmate.communicator.CheckConnectionTask;
import com.velnenor.androidapp.walkmate.facebook.FacebookUtils;
import com.velnenor.androidapp.walkmate.heartbeat.HeartSensorHelper;
import com.velnenor.androidapp.walkmate.heartbeat.SensorConnHelper;
import com.velnenor.androidapp.walkmate.listener.WearableConnectionListener;
import com.velnenor.androidapp.walkmate.liveware.wearable.utils.ConnectionApi;
import com.velnenor.androidapp.walkmate.receiver.SettingsChangedReceiver;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.tts.SpeakFeedback;
import com.velnenor.androidapp.walkmate.utils.NetworkUtils;
import com.velnenor.androidapp.walkmate.view.drinkwater.NotifyDrinkWater;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.widget.WidgetUtils;
import com.velnenor.androidapp.walkmate.view.widget.classic.WaterWidgetProvider;

public class ApplicationData extends MultiDexApplication {

    /**
     * To store data related to application.
     */
    private static Context sApplicationContext = null;

    private static boolean sPreferencesChanged = false;
    /**
     * To store shared preferences related data.
     */
    private static SharedPreferencesHelper sSharedPreferencesHelper;

    /**
     * This value shows whether the application is built in debug mode.
     */
    private static boolean sDebuggable = false;

    /**
     * This class handles the speech synthesizer.
     */
    private static SpeakFeedback sSpeakFeedback;

    /**
     * Helper for the heart rate sensor.
     */
    private static HeartSensorHelper sHeartSensorHelper;

    /**
     * Reference to the database helper.
     */
    private DataBaseHelper mDatabaseHelper;

    /**
     * Helper for the Bluetooth heart rate sensor used by TrainingService and the settings screen.
     */
    private SensorConnHelper mBTHelper;

    /**
     * The package of the default text-to-speech engine, as reported by the speech synthesizer.
     */
    private String mDefaultEngineSpeak;

    /**
     * Whether the settings screen found the default text-to-speech engine usable.
     */
    private boolean mEngineSpeakEnabled;

    /**
     * Preference key (the watch's) of whether the phone has a Vivo SIM card.
     */
    private static final String KEY_VIVO_CHIP_CONNECTED = "vivo_chip_connected";

    /**
     * Checks the Wearable Data Layer for the other device (phone or watch).
     */
    private static ConnectionApi sConnectionApi;

    /**
     * Whether the other device is connected. The local broadcasts "on.peer.connected" and
     * "on.peer.disconnected" of the wearable services keep it.
     */
    private static volatile boolean sHasPeerConnected = false;
    private static boolean sPeerConnectionChecked = false;

    private static final BroadcastReceiver sPeerConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sHasPeerConnected = "on.peer.connected".equals(intent.getAction());
        }
    };

    /*
     * the google analytics object to be used for the application
     */
    private static GoogleAnalytics gAnalytics;

    private static SettingsChangedReceiver mSettingsReceiver = new SettingsChangedReceiver();
    private static final PreferencesChangeListener sPreferencesChangeListener = new PreferencesChangeListener();
    private static boolean sRecreatingFromChangedConfigurations = false;
    // flag used to share data between activity and Fragments
    private static boolean mIsDBUpdating;
    //flag to tell if the settings has been changed and needs to be updated
    private static boolean mSettingshanged;
    // flag to track cancel dialog dismiss from fragment
    private static boolean mCancelDialogDismiss;

    /*
     * The Tracker represents one property or profile in Google Analytics and may be reused across multiple
     * activities.
     */
    private static Tracker gTracker;

    /*
     * Queue for all the requests to be sent over the network
     */
    private static RequestQueue sRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered on the application, so it lives for the whole process and its
        // lifetime is not tied to any activity.
        registerReceiver(mSettingsReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        //Initialise the google analytics tracker
        getTracker(this);
        // Tests the FLAG_DEBUGGABLE bit of the manifest flags. Any non-zero result of the mask
        // means a debuggable build.
        setsDebuggable((0 != (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));

        // StrictMode detection is enabled only in debuggable builds.
        if (true == sDebuggable) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().build());
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().build());
        }

        // The context and preferences must be stored before the next steps. loadPreferences() uses
        // sSharedPreferencesHelper, and enableDisableWaterWidget() uses getAppContext().
        final Context context = getApplicationContext();
        setAppContext(context);
        IntentFilter peerFilter = new IntentFilter("on.peer.connected");
        peerFilter.addAction("on.peer.disconnected");
        LocalBroadcastManager.getInstance(context).registerReceiver(sPeerConnectionReceiver, peerFilter);
        setPreferences(new SharedPreferencesHelper(context));
        // Changed preferences are pushed to the watch; the helper holds the listener only weakly.
        SharedPreferencesHelper.addPreferencesChangedListener(sPreferencesChangeListener);
        loadPreferences();
        enableDisableWaterWidget();
        makeHeartSensorHelper(context);

        makeSpeakFeedback(context);
    }

    /**
     * Initialize the google analytics tracker
     *
     * @param context Application context
     */
    private static void getTracker(Context context) {
        // Takes the application itself as context, so this works before setAppContext() has run.
        gAnalytics = GoogleAnalytics.getInstance(context);
        gTracker = gAnalytics.newTracker(R.xml.app_tracker);
    }

    private static void makeSpeakFeedback(Context context) {
        sSpeakFeedback = new SpeakFeedback(context);
    }

    private static void makeHeartSensorHelper(Context context) {
        sHeartSensorHelper = new HeartSensorHelper(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Spoken feedback is cut off only while a training session runs. The recreation flag stays
        // set until setIsRecreatingFromConfigChange(false) is called elsewhere.
        if (BaseTrainingService.isTrainingRunning()) {
            sSpeakFeedback.stopVoiceFeedback();
        }
        sRecreatingFromChangedConfigurations = true;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets whether the application is built in debug mode.
     *
     * @param debug If the value is true, the application is built in debug mode.
     */
    private static void setsDebuggable(final boolean debug) {
        sDebuggable = debug;
    }

    /**
     * Load shared preferences.
     */
    private void loadPreferences() {
        // Preferences are read on a pool thread so the disk read stays off the main thread.
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the serial executor.
        new AsyncTask<Void, Void, Void>() {
            boolean vivoSimCard;

            @Override
            protected Void doInBackground(final Void... params) {
                // Also sends NOTIFY_PREFERENCES_LOADED, which MainActivity waits for.
                sSharedPreferencesHelper.loadPreferences();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                // Runs on the main thread once loadPreferences() on the helper has returned, so
                // the values read below are the loaded ones.
                final SharedPreferencesHelper prefs = getPreferences();

                // This replaces the SpeakFeedback instance made in onCreate. Callers of
                // getSpeakFeedback() after this point get the new one.
                sSpeakFeedback = new SpeakFeedback(getApplicationContext());

                if (sSharedPreferencesHelper.getFacebookSessionToken() != null) {
                    FacebookUtils.restoreSessionFromToken();
                }

                vivoSimCard = NetworkUtils.isVivoSimCard();
                // With a Vivo SIM, reminders are initialized only when the stored notification
                // list is empty. Without one, any reminders are cancelled.
                if (vivoSimCard) {
                    if (prefs.isNotificationListEmpty()) {
                        (new NotifyDrinkWater()).initialize();
                    }
                } else {
                    (new NotifyDrinkWater()).cancel();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get database helper object.
     *
     * @return database helper object
     */
    public synchronized DataBaseHelper getDataBaseHelper() {
        // Lazily created. Because this is synchronized on the instance, concurrent first calls
        // prepare only one helper.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = DataBaseHelper.prepare(getApplicationContext());
        }
        return mDatabaseHelper;
    }

    /**
     * Get object reference to the helper class for speech synthesis.
     *
     * @return object of hand class to the speech synthesis class.
     */
    public static SpeakFeedback getSpeakFeedback() {
        return sSpeakFeedback;
    }

    /**
     * Get whether the application is built in debug mode.
     *
     * @return Returns true if the application is built in debug mode.
     */
    public static boolean isDebuggable() {
        return sDebuggable;
    }

    public static HeartSensorHelper getHeartSensorHelper() {
        return sHeartSensorHelper;
    }

    /**
     * Get the helper for the Bluetooth heart rate sensor, made on first use.
     *
     * @return the Bluetooth heart rate sensor helper.
     */
    public synchronized SensorConnHelper getBTHelper() {
        if (mBTHelper == null) {
            mBTHelper = new SensorConnHelper(this);
        }
        return mBTHelper;
    }

    public String getDefaulEngineSpeak() {
        return mDefaultEngineSpeak;
    }

    public void setDefaulEngineSpeak(String enginePackage) {
        mDefaultEngineSpeak = enginePackage;
    }

    public void setEngineSpeakEnable(boolean enabled) {
        mEngineSpeakEnabled = enabled;
    }

    /**
     * Tells whether the other device (phone or watch) is connected. The first call starts a check
     * of the connection; when it finds the device, "on.peer.connected" is sent as the wearable
     * services do.
     *
     * @return true if the other device is connected.
     */
    public static boolean hasPeerConnected() {
        if (!sPeerConnectionChecked) {
            sPeerConnectionChecked = true;
            new CheckConnectionTask(new WearableConnectionListener() {
                @Override
                public void isWearableConnected(boolean connected) {
                    if (connected && !sHasPeerConnected) {
                        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(
                                new Intent("on.peer.connected"));
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return sHasPeerConnected;
    }

    /**
     * Get the connection helper of the Wearable Data Layer, made on first use.
     *
     * @return the connection helper.
     */
    public static synchronized ConnectionApi getConnectionApi() {
        if (sConnectionApi == null) {
            sConnectionApi = new ConnectionApi(getAppContext());
        }
        return sConnectionApi;
    }

    /**
     * Tells whether the device has a GPS receiver.
     *
     * @return true if the device has the GPS feature.
     */
    public static boolean hasGPS() {
        return getAppContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Tells whether the phone has a Vivo SIM card, as the phone last reported.
     *
     * @return true if the phone has a Vivo SIM card.
     */
    public static boolean hasVivoChipInserted() {
        return SharedPreferencesHelper.getBoolean(KEY_VIVO_CHIP_CONNECTED, false);
    }

    public static void setHasVivoChipInserted(boolean inserted) {
        SharedPreferencesHelper.savePreferences(KEY_VIVO_CHIP_CONNECTED, inserted);
    }

    //Util method(s)

    /**
     * Start WalkMate APP.
     *
     * @param context The Context used to start the main activity.
     */
    public static void startWalkMate(final Context context) {
        // The component is built from the application context, and the reorder flag brings an
        // existing MainActivity to the front instead of stacking a new one.
        final Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);

    }

    public static void setAppContext(final Context context) {
        sApplicationContext = context;
    }

    public static void setPreferences(final SharedPreferencesHelper preferences) {
        sSharedPreferencesHelper = preferences;
    }

    public static Context getAppContext() {
        return sApplicationContext;
    }

    public static SharedPreferencesHelper getPreferences() {
        return sSharedPreferencesHelper;
    }

    /**
     * Tells whether the device is connected to the web.
     *
     * @return true if the device is connected to the web, false otherwise.
     */
    public static boolean isOnline() {
        // Requires setAppContext() to have run, which onCreate does.
        final ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo means there is no active network. A network that is still connecting
        // also counts as online.
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    public static void setPreferencesChanged(boolean changed) {
        sPreferencesChanged = changed;
    }

    /**
     * Reading the flag also clears it, so only the first caller after setPreferencesChanged(true)
     * sees true.
     */
    public static boolean isPreferencesChanged() {
        if (sPreferencesChanged) {
            setPreferencesChanged(false);
            return true;
        } else {
            return sPreferencesChanged;
        }
    }

    public static void enableDisableWaterWidget() {
        boolean isVivoSimCard = NetworkUtils.isVivoSimCard();
        // A Vivo SIM always enables the widget provider. Otherwise the provider is disabled only
        // when WidgetUtils reports it as not enabled; a provider reported enabled is left as is.
        // DONT_KILL_APP keeps the process running across the change.
        if (isVivoSimCard) {
            ComponentName provider = new ComponentName(getAppContext(), WaterWidgetProvider.class);
            PackageManager pm = getAppContext().getPackageManager();
            pm.setComponentEnabledSetting(provider,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            boolean enabled = WidgetUtils.isWidgetEnabled(getAppContext(), WaterWidgetProvider.class);
            if (!enabled) {
                ComponentName provider = new ComponentName(getAppContext(), WaterWidgetProvider.class);
                PackageManager pm = getAppContext().getPackageManager();
                pm.setComponentEnabledSetting(provider,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    public synchronized void setDatabaseHelper(final DataBaseHelper helper) {
        mDatabaseHelper = helper;
    }

    /**
     * Refreshes the DB object by re-creating the DB connection.
     *
     * @return DataBaseHelper object.
     */
    public synchronized DataBaseHelper refreshDBConnection() {

        ((ApplicationData) ApplicationData.getAppContext()).setDatabaseHelper(DataBaseHelper
                .refreshDB(ApplicationData.getAppContext()));
        // getAppContext() holds the Application object set in onCreate, so the cast holds and the
        // refreshed helper is stored through setDatabaseHelper under the same instance lock.
        return mDatabaseHelper;
    }

    /**
     * Returns the tracker instance for the current application
     */
    public static Tracker getAppGoogleAnalyticsTracker() {
        return gTracker;
    }

    /**
     * get an instance of the application request queue, creating and starting it if needed
     *
     * @return instance of this application's request queue
     */
    public static synchronized RequestQueue getRequestQueue() {
        // Created and started on first use. This is static synchronized and shares the class lock
        // with closeAndRestartQueue, so creation and teardown cannot interleave.
        if (null == sRequestQueue) {
            // 3 MB disk cache
            Cache cache = new DiskBasedCache(getAppContext().getCacheDir(), 3145728);

            Network network = new BasicNetwork(new HurlStack());
            sRequestQueue = new RequestQueue(cache, network);

            // The dispatcher threads start here. A queue from this method is always already
            // running.
            sRequestQueue.start();
        }

        return sRequestQueue;
    }

    /**
     * Stops the request queue and drops it, so the next call to getRequestQueue creates a new one
     */
    public synchronized static void closeAndRestartQueue() {

        // Calling this with no queue does nothing. After a stop, the next getRequestQueue() builds
        // and starts a fresh queue.
        if (sRequestQueue != null) {

            sRequestQueue.stop();
            sRequestQueue = null;
        }
    }

    /**
     * Whether a background database operation is running
     */
    public static boolean isDBUpdating() {
        return mIsDBUpdating;
    }

    /**
     * Set flag as to DB is running a request from background or not
     *
     * @param isDBUpdating The flag representing the state of database
     */
    public static void setIsDBUpdating(boolean isDBUpdating) {
        ApplicationData.mIsDBUpdating = isDBUpdating;
    }

    public static boolean isRecreatingFromConfigChange() {
        return sRecreatingFromChangedConfigurations;
    }

    public static void setIsRecreatingFromConfigChange(boolean changed) {
        sRecreatingFromChangedConfigurations = changed;
    }

    /**
     * Tells whether the settings have been changed
     *
     * @return true if the settings have been changed
     */
    public static boolean isSettingsChanged() {
        return mSettingshanged;
    }

    /**
     * Provide an indication of the user's action of dismiss the cancel dialog
     *
     * @return true if the cancel dialog was dismissed
     */
    public static boolean isCancelDialogDismiss() {
        return mCancelDialogDismiss;
    }

    /**
     * Sets whether the settings have been changed
     *
     * @param mSettingshanged : indication of changed settings or not
     */
    public static void setSettingsChanged(boolean mSettingshanged) {
        ApplicationData.mSettingshanged = mSettingshanged;
    }

    /**
     * Sets the indication that the user has dismissed the cancel dialog.
     */
    public static void setCancelDialogDismiss(boolean mCancelDIalogDismiss) {
        ApplicationData.mCancelDialogDismiss = mCancelDIalogDismiss;
    }
}
