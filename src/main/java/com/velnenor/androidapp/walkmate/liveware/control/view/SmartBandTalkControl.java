package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MathUtils;
import com.velnenor.androidapp.walkmate.view.components.CircularProgressSbt;
import com.velnenor.smartwear.swr30.Control;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * Watch control that cycles three screens in a fixed loop, STEPS, GRAPHIC, CONSUME, then back to
 * STEPS. While bound to PedometerService it redraws the current screen every UPDATE_FREQUENCY ms.
 */
public class SmartBandTalkControl extends Control {

  /**
   * Screen keys are compared with equals() in the refresh runnable and in onTap; every draw method
   * sets both the current and the next key.
   */
  private static final String SCREEN_01 = "STEPS";
  private static final String SCREEN_02 = "GRAPHIC";
  private static final String SCREEN_03 = "CONSUME";
  /**
   * The screen currently displayed on the device.
   */
  private String mCurrentScreen;
  /**
   * The screen shown on the next tap. Tapping moves through the screens in a fixed, circular
   * order.
   */
  private String mNextScreen;
  /**
   * time to update
   */
  public static final int UPDATE_FREQUENCY = 5 * 1000;
  protected Context mContext;
  private long mMillisToday = 0;
  /**
   * -1 means no goal has been loaded yet.
   */
  private int mDailyGoal = -1;
  private int mSteps = 0;
  private float mDistance = 0.0f;

  private PedometerService mPedometerService;
  private boolean mBound = false;
  private boolean mStarted = false;

  public SmartBandTalkControl(Context context, String hostAppPackageName, Messenger callback) {
    super(context, hostAppPackageName, callback);
  }

  public String getCurrentScreen() {
    return mCurrentScreen;
  }

  public void setCurrentScreen(String currentScreen) {
    this.mCurrentScreen = currentScreen;
  }

  public String getNextScreen() {
    return mNextScreen;
  }

  public void setNextScreen(String nextScreen) {
    this.mNextScreen = nextScreen;
  }

  /**
   * Flags 0 omit BIND_AUTO_CREATE, so onServiceConnected fires only while the service is running.
   * This also sets mContext, which the unbind uses.
   */
  private synchronized void doBindPedometerService() {
    mContext = ApplicationData.getAppContext();
    mContext.bindService(
        new Intent(mContext.getApplicationContext(), PedometerService.class),
        mConnectionPedometer,
        0
        );
    mBound = true;
  }

  /**
   * Removing the pending callback ends the refresh chain, because the runnable reposts itself.
   */
  private synchronized void doUnbindPedometerService() {
    // Detach our existing connection.
    if (mBound) {
      mContext.unbindService(mConnectionPedometer);
      mBound = false;
    }
    mPedometerService = null;
    if (mHandler != null) {
      mHandler.removeCallbacks(mUpdatePedometerService);
    }
  }

  /**
   * Method to render the steps
   */
  private void drawStepsService() {
    setCurrentScreen(SCREEN_01);
    setNextScreen(SCREEN_02);
    showImage(renderView(getSteps(false), true));
  }
  
  /**
   * Get Steps
   * @param isStartImage is a beginning image... {@link #getStartImage()}
   * @return a view with the steps
   */
  @SuppressLint("InflateParams")
  private View getSteps(boolean isStartImage){
    // Null parent: the view is only rendered to a bitmap, never attached.
    View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_smartbandtalk_steps, null);

    TextView txtSteps = (TextView) v.findViewById(R.id.steps);
    // use the live count from the service unless rendering the start image
    if (!isStartImage && mPedometerService != null) {
      // Also refreshes the cached count that the start image and other screens reuse.
      mSteps = mPedometerService.getCurrentStepsCount();
    }
    final NumberFormat nFSteps = NumberFormat.getInstance();
    txtSteps.setText(nFSteps.format(mSteps));

    final NumberFormat nFDailyGoal = NumberFormat.getInstance();
    // Reads the goal from preferences, replacing any per-date goal loaded from DailyData.
    mDailyGoal = ApplicationData.getPreferences().getDailyGoalValue();
    TextView txtDailyGoal = (TextView) v.findViewById(R.id.dailyGoal);
    txtDailyGoal.setText(String.valueOf(nFDailyGoal.format(mDailyGoal)));
    return v;
  }

  /**
   * Method to render a Graphic with the Progress steps
   */
  @SuppressLint("InflateParams")
  private void drawGraphicView() {

    final View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_smartbandtalk_graphic, null);

    final TextView txtProgress = (TextView) v.findViewById(R.id.percentualProgress);

    // inspect if we are running. If we are get the current step count
    int percentage = 0;
    if (mPedometerService != null) {
      percentage = MathUtils.getPercentage(mDailyGoal, mPedometerService.getCurrentStepsCount());
    } else if ((mSteps >= 0) && (mDailyGoal > 0)) {
      percentage = MathUtils.getPercentage(mDailyGoal, mSteps);
    }

    final CircularProgressSbt mCircularProgress = (CircularProgressSbt) v.findViewById(R.id.pedometerClassic);
    // Matches the 0 to 100 percentage scale passed to setProgress.
    mCircularProgress.setIntervalLevel(100);
    mCircularProgress.setProgress(percentage);

    // The percentage is already an int, so this prints it as a whole number, e.g. 42 as "42".
    DecimalFormat nF = new DecimalFormat("0");
    nF.setRoundingMode(RoundingMode.HALF_DOWN);
    final String mMessage = MessageFormat.format(getContext().getResources()
        .getString(R.string.WM_SMARTBANDTALK_PERCENTUAL), nF.format(percentage));

    txtProgress.setText(mMessage);
    showImage(renderView(v, true));
    setCurrentScreen(SCREEN_02);
    setNextScreen(SCREEN_03);
  }

  /**
   * Method to render the consume screen
   */
  @SuppressLint("InflateParams")
  private void drawConsumeView() {

    final View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_smartbandtalk_consume, null);

    final TextView txtDistance = (TextView) v.findViewById(R.id.txtDistance);
    final TextView txtCaloriesBurned = (TextView) v.findViewById(R.id.txtCaloriesBurned);
    final TextView txtCo2 = (TextView) v.findViewById(R.id.txtCo2);

    if (mPedometerService != null) {
      mSteps = mPedometerService.getCurrentStepsCount();
      mDistance = mPedometerService.getCurrentDistance();
    }

    final String distanceS = CalculateData.getFormattedDistance(mDistance, false, true);
    txtDistance.setText(distanceS);

    // Calories
    final String calories = CalculateData.getCaloriesBurnedString(mDistance, null, false, true);
    txtCaloriesBurned.setText(calories);

    // CO2
    final String co2 = CalculateData.getCO2(mSteps, true);
    txtCo2.setText(co2);

    showImage(renderView(v, true));
    setCurrentScreen(SCREEN_03);
    setNextScreen(SCREEN_01);
  }

  /**
   * Connection to the pedometer service; starts the periodic screen updates once bound.
   */
  private ServiceConnection mConnectionPedometer = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder service) {
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service. The service runs in our own process,
      // so we can cast its IBinder to a concrete class and directly access it.
      mPedometerService = ((PedometerService.LocalBinder) service).getService();
      // Created on first connect and reused on reconnect. onServiceConnected runs on the main
      // thread, so refreshes run there too.
      if (mHandler == null) {
        mHandler = new Handler();
      }
      // Draws at once; the runnable then reposts itself.
      mHandler.removeCallbacks(mUpdatePedometerService);
      mHandler.post(mUpdatePedometerService);
    }

    public void onServiceDisconnected(ComponentName name) {
      // The connection was lost unexpectedly; bind again.
      doBindPedometerService();
    }
  };

  private Handler mHandler;
  private Runnable mUpdatePedometerService = new Runnable() {

    // Reloads today's data and redraws the current screen without advancing. The current screen is
    // set in onPostExecute before binding, so it is non-null here.
    public void run() {
      mMillisToday = DateTimeUtils.getMillisToday();
      mDailyGoal = DailyData.findDailyGoalByDate(mMillisToday);
      // -1 means no goal is stored for today; fall back to the preference value.
      if (mDailyGoal == -1) {
        mDailyGoal = ApplicationData.getPreferences().getDailyGoalValue();
      }

      mSteps = DailyData.getStepsForToday();
      mDistance = DailyData.getWalkedDistanceForToday();

      if (getCurrentScreen().equals(SCREEN_01)) {
        drawStepsService();
      } else if (getCurrentScreen().equals(SCREEN_02)) {
        drawGraphicView();
      } else if (getCurrentScreen().equals(SCREEN_03)) {
        drawConsumeView();
      }

      // Scheduling Task
      mHandler.postDelayed(this, UPDATE_FREQUENCY);
    }
  };

  @Override
  public void onTap(long timeStamp) {
    super.onTap(timeStamp);
    // Shows the next screen; the draw method then moves both markers one step along the loop.
    if (getNextScreen() == null) {
      return;
    }
    if(getNextScreen().equals(SCREEN_01)){
      drawStepsService();
    } else if(getNextScreen().equals(SCREEN_02)){
      drawGraphicView();
    } else if(getNextScreen().equals(SCREEN_03)){
      drawConsumeView();
    }
  }
  
  @Override
  public void onStart() {
    super.onStart();
    mStarted = true;
    loadAttributes();
  }

  /**
   * Load all the necessary attributes
   */
  private void loadAttributes() {
    // Database reads run off the main thread. Binding waits for onPostExecute so the first refresh
    // finds a current screen set.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        mMillisToday = DateTimeUtils.getMillisToday();
        mDailyGoal = DailyData.findDailyGoalByDate(mMillisToday);
        if (mDailyGoal == -1) {
          mDailyGoal = ApplicationData.getPreferences().getDailyGoalValue();
        }

        mSteps = DailyData.getStepsForToday();
        mDistance = DailyData.getWalkedDistanceForToday();
        return null;
      }

      // after loading, set the initial screens and bind to the service
      protected void onPostExecute(Void result) {
        setCurrentScreen(SCREEN_01);
        setNextScreen(SCREEN_02);
        if (mStarted) {
          doBindPedometerService();
        }
      }
    }.execute();
  }

  /**
   * return the start image ... should be a image with the details of number ov steps
   * @return the rendered steps screen
   */
  @Override
  public Bitmap getStartImage() {
    // true keeps the cached count instead of querying the service.
    return renderView(getSteps(true), true);
  }
  
  @Override
  public void onStop() {
    super.onStop();
    mStarted = false;
    // Unbinds first so the periodic refresh stops before the control is stopped.
    doUnbindPedometerService();
    requestStop();
  }

}
