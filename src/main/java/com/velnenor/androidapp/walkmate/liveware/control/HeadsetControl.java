/*
 * Shows a training chronometer on a headset accessory's control screen and lets its key start,
 * pause or resume a training. A RelativeLayout is inflated once at the supported size, drawn into
 * an RGB_565 bitmap and sent with showBitmap on every draw. On resume it binds to TrainingService
 * if a training is already running. Once connected, a Handler loop redraws every second, and a
 * background task hands the program stored under last_used_program to the service. Broadcasts
 * about training start, end, pause and resume rebind, unbind, stop or restart that loop, and
 * onPause unregisters the receiver and unbinds.
 */
package com.velnenor.androidapp.walkmate.liveware.control;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.TrainingProgram;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.TrainingProgramsData;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.service.TrainingService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.FontFactory;

public class HeadsetControl extends ControlExtension {
    
    private TextView mTimeDisplay;
    
    private ImageView mIcon;
    
    /**
     * used to draw to the Control on the device.
     */
    private Bitmap mBitmap;
    
    /**
     * layout to draw.
     */
    private RelativeLayout mLayout;
    
    private Canvas mCanvas;
    
    private Handler mHandler;
    
    /**
     * True only between onResume and onPause; a key press starts a new training only while it is
     * set.
     */
    private boolean mIsActive = false;
    
    /**
     * Chooses what the key does: toggle the running chronometer, or launch a training.
     * doUnbindService clears it.
     */
    private boolean mTrainingStarted = false;
    
    /**
     * Null until onServiceConnected runs and again after doUnbindService, so every use goes
     * through isBound.
     */
    private volatile TrainingService mTrainingService;

    /**
     * Holds the result of bindService, which can be true before the connection arrives.
     */
    private volatile boolean mIsBound = false;
    
    private AsyncTask<Void, Void, TrainingProgram> mLoadTrainingTask;
    
    /**
     * Status 1 shows the pause icon and anything else shows play; starting at 2 makes an unbound
     * control show play.
     */
    private int mChronometerStatus = 2;

    private int mWidth;
    private int mHeight;
    
    /**
     * Update frequency for the widget, every second.
     */
    public static final int UPDATE_FREQUENCY = 1000;

    public HeadsetControl(Context context, String hostAppPackageName) {
        super(context, hostAppPackageName);
        initialize();
    }
    
    private void initialize() {
        mWidth = getSupportedControlWidth(mContext);
        mHeight = getSupportedControlHeight(mContext);
        
        mHandler = new Handler();
        // The layout and its views are built only once and reused by every draw.
        if (mLayout == null) {
            RelativeLayout root = new RelativeLayout(mContext);
            root.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
            mLayout = (RelativeLayout) RelativeLayout
                    .inflate(mContext, R.layout.headsetpro_control_extension, root);

            /**
             * Pre-measure the layout to set the correct dimensions.
             * UI element position is based on these dimensions.
             */
            mLayout.measure(mWidth, mHeight);
            mLayout.layout(0, 0, mWidth, mHeight);
            
            // Looked up after layout so draw only has to change text and image before redrawing.
            mTimeDisplay = (TextView) mLayout.findViewById(R.id.time_display);
            mTimeDisplay.setTypeface(FontFactory.getInstance()
                    .getLiquidCrystalBold(mContext));
            
            mIcon = (ImageView) mLayout.findViewById(R.id.icon);
        }
    }

    @Override
    public void onResume() {
        mIsActive = true;
        // A running training binds, and the connection then starts the redraw loop; otherwise a
        // single draw shows time 0.
        mTrainingStarted = PedometerService.isTrainingRunning();
        if (mTrainingStarted) {
            doBindService();
        } else {
            draw();
        }

        // onPause unregisters this receiver, so each resume has to register it again.
        registerForBroadcasts();
        super.onResume();
    }

    @Override
    public void onPause() {
        mIsActive = false;
        mContext.unregisterReceiver(mReceiver);
        // The loop is stopped before unbinding so no further redraws are queued.
        mHandler.removeCallbacks(mUpdateData);
        doUnbindService();
        super.onPause();
    }
    
    @Override
    public void onKey(int action, int keyCode, long timeStamp) {
        // Only keyCode 4 is handled, and only for actions other than 1.
        if (action != 1) {
            switch (keyCode) {
            case 4:
                if (mTrainingStarted) {
                    if (isBound()) {
                        final int status = mTrainingService.getChronometerStatus(); 
                        // Status 1 pauses and 2 resumes; any other status is ignored.
                        if (status == 1) {
                            mTrainingService.pauseChronometer();
                        } else if (status == 2) {
                            mTrainingService.resumeChronometer();
                        }
                    }
                } else if (mIsActive) {
                    /* If we haven't started the service yet, launch it and bind to it. */
                    mTrainingStarted = true;
                    Context appContext = mContext.getApplicationContext();
                    Intent launcherIntent = new Intent(appContext, TrainingService.class);
                    // The service is started first because bindService below passes flags 0, which
                    // does not create the service.
                    appContext.startService(launcherIntent);
                    mContext.sendBroadcast(new Intent(
                            "com.velnenor.androidapp.walkmate.action.start_training_no_confirm"));
                    
                    doBindService();
                }
                break;
            }
        }
    }
    
    /**
     * Synchronized with doUnbindService so mIsBound is not read and written at the same time.
     */
    private synchronized void doBindService() {
        mIsBound = mContext.bindService(new Intent(mContext.getApplicationContext(), TrainingService.class), mServiceConnection, 0); 
    }
    
    private void draw() {
        // Bitmap for the control canvas.
        if (mBitmap == null) {
            // The bitmap and canvas are created on the first draw and then reused.
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
            mBitmap.setDensity(0);
            mCanvas = new Canvas(mBitmap); 
        }
        // When not bound, time stays 0 and the icon keeps the last status seen.
        long time = 0;
        if (isBound()) {
            time = mTrainingService.getChronometerTime();
            mChronometerStatus = mTrainingService.getChronometerStatus();
        } 
        
        Drawable icon = mContext.getResources().getDrawable(
                (mChronometerStatus == 1 ? R.drawable.lance_icon_round_pause
                        : R.drawable.lance_icon_round_play));
        
        mIcon.setImageDrawable(icon);
        mTimeDisplay.setText(DateTimeUtils.formatHoursMinSec(time));
        
        // Filling with black clears the previous frame before the layout is drawn over it.
        mCanvas.drawColor(Color.BLACK);
        mLayout.draw(mCanvas);
        showBitmap(mBitmap);
    }
    
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        
        // Nothing is reset here, so mTrainingService keeps its reference until doUnbindService
        // runs.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // do nothing
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder s) {
            mTrainingService = ((TrainingService.LocalBinder) s).getService();
            // Posting starts the redraw loop at once rather than waiting a second.
            mHandler.post(mUpdateData);
            mTrainingStarted = true;
            
            // Cancels a load from an earlier connection so only the latest task sets the program.
            if (mLoadTrainingTask != null) {
                mLoadTrainingTask.cancel(true);
                mLoadTrainingTask = null;
            }
            mLoadTrainingTask = new AsyncTask<Void, Void, TrainingProgram>() {
                @Override
                protected TrainingProgram doInBackground(Void... params) {
                    // Falls back to -1 when no id is stored, and that value is passed to select
                    // unchanged.
                    long programId = ApplicationData.getPreferences().getLong(
                            "last_used_program", -1);
                    return TrainingProgramsData.select(programId);
                }

                @Override
                protected void onPostExecute(TrainingProgram result) {
                    super.onPostExecute(result);
                    // A null result leaves the service untouched. The caught exception covers the
                    // field having been set to null by an unbind before the task finished.
                    if (result != null) {
                        try {
                            mTrainingService.setTrainingProgram(result);
                        } catch (NullPointerException e) {
                            
                        }
                        
                    }
                }
            };
            
            // Runs on the thread pool, so it does not wait behind other AsyncTasks queued on the
            // serial executor.
            mLoadTrainingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    private Runnable mUpdateData = new Runnable() {
        @Override
        public void run() {
            draw();
            // Reschedules itself every UPDATE_FREQUENCY milliseconds until removeCallbacks is
            // called.
            mHandler.postDelayed(this, UPDATE_FREQUENCY);
        }
    };
    
   private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnenor.androidapp.walkmate.action.LIVEWARE_TRAINING_STARTED".equals(action)) {
               // Binding leads to onServiceConnected, which starts the loop.
               doBindService();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_ENDED".equals(action)) {
                // Unbinding before draw makes the final frame show time 0 with the last status
                // icon.
                doUnbindService();
                mHandler.removeCallbacks(mUpdateData);
                draw();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED".equals(action)) {
                // Stops the loop, then draws once so the frame shows the paused time and the play
                // icon.
                mHandler.removeCallbacks(mUpdateData);
                draw();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED".equals(action)) {
                // Restarts the loop that the pause broadcast stopped.
                mHandler.post(mUpdateData);
            }
        }
    };

    private void registerForBroadcasts() {
        IntentFilter filter = new IntentFilter("com.velnenor.androidapp.walkmate.action.LIVEWARE_TRAINING_STARTED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_ENDED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED");
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED");
        mContext.registerReceiver(mReceiver, filter);
    }

    private synchronized void doUnbindService() {
        // Does nothing unless bindService succeeded. Clearing mTrainingStarted makes the next key
        // press launch a new training.
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            mTrainingService = null;
            mIsBound = false;
            mTrainingStarted = false;
        }
    }
    
    private boolean isBound() {
        // Both checks are needed because mIsBound becomes true before the service reference
        // arrives.
        return mIsBound && mTrainingService != null;
    }
    
    /*
     * Utility methods to get the correct sizes for the different devices.
     */
    
    public static int getSupportedControlWidth(Context context) {
        // Width and height come from dimension resources in pixels; initialize uses them for the
        // layout and the bitmap.
        return context.getResources().getDimensionPixelSize(
                R.dimen.headset_pro_control_width);
    }

    public static int getSupportedControlHeight(Context context) {
        return context.getResources().getDimensionPixelSize(
                R.dimen.headset_pro_control_height);
    }

}
