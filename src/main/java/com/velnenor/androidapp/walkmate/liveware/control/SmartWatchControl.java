/*
 * Drives a watch control screen for a walking training by inflating an Android layout off-screen,
 * drawing it into a bitmap and sending it with showBitmap, showing one of four values (distance,
 * speed, time or heart rate). Broadcasts about training start, end, pause and resume, together
 * with onResume, decide when it binds to TrainingService. Once bound, the mUpdateData runnable
 * polls the service every second and redraws. Touches on the left button start, pause or resume
 * the training, and the right button sends a lap broadcast. Swipes run a Timer-driven slide
 * animation that changes mCurrentView, and the drawing and data methods synchronize on this
 * instance because the handler, the receiver and Timer threads all touch the same fields.
 */
package com.velnenor.androidapp.walkmate.liveware.control;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.service.TrainingService;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.FontFactory;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extension for the smart watch application.
 */
public class SmartWatchControl extends ControlExtension {

    /**
     * Horizontal scroll applied to the holder on each animation tick when the host is not the
     * second watch model; that model uses a third of the screen width instead.
     */
    public static final int PIXELS_PER_STEP = 15;

    /**
     * Delay in milliseconds between runs of the polling runnable.
     */
    public static final int UPDATE_FREQUENCY = 1000;

    /**
     * View indexes stored in mCurrentView and saved to preferences; swipes step through 0 to 3 and
     * wrap at both ends, and VIEW_BPM is skipped while no heartbeat information is available.
     */
    public static final int VIEW_DISTANCE = 0;

    public static final int VIEW_SPEED = 1;

    public static final int VIEW_TIME = 2;

    public static final int VIEW_BPM = 3;

    /**
     * Period in milliseconds of the slide animation TimerTasks, so with 15 pixels per tick the
     * holder moves 15 pixels every 30 ms.
     */
    public static final int ANIM_REFRESH_RATE = 30;

    /**
     * Current view sliding out
     */
    public static final int MODE_SLIDE_OUT = 0;

    /**
     * New view sliding in
     */
    public static final int MODE_SLIDE_IN = 1;

    /**
     * Text color for the value and unit while no training runs; mAccentColor is used while one
     * runs.
     */
    public static final int COLOR_TRAINING_DISABLED = Color.parseColor("#969696");

    /**
     * Screen rectangles of the two buttons, read once after the manual layout; the watch delivers
     * raw touch coordinates, so checkButtonClick hit-tests them against these instead of relying
     * on view click handling.
     */
    private Rect mLeftButtonArea;

    private Rect mRightButtonArea;

    /**
     * Recreated on each render over the same mBitmap.
     */
    private Canvas mCanvas;

    private Bitmap mBitmap;

    /**
     * Snapshot of the current training, replaced from the service in updateUI and reset to a new
     * empty Training by eraseData.
     */
    private Training mTraining;

    /**
     * Created with the constructing thread's looper; it runs the mUpdateData polling loop.
     */
    private Handler mHandler = new Handler();

    private TextView mValue;

    private TextView mUnit;

    private ImageView mIcon;

    private ImageButton mLeftButton;

    private ImageButton mRightButton;

    private ViewGroup mHolder;

    private NumberFormat mNumberFormat;

    private RelativeLayout mMainLayout;

    /**
     * Scroll limits for the slide animation, computed in initialize from the holder's visible
     * rectangle; for a holder spanning x 10 to 210, mLeftBorder is 10 - 210 = -200 and
     * mRightBorder is 210.
     */
    private int mRightBorder;

    private int mLeftBorder;

    private Timer mAnimationTimer;

    /**
     * Pixels scrolled per animation tick; reassigned in initialize according to the watch model.
     */
    private int mXSpeed = PIXELS_PER_STEP;

    /**
     * True while a training runs; it selects the button icons and the value color, is set in
     * onServiceConnected and onResume, and is cleared by eraseData and doUnbindService.
     */
    private boolean mTrainingStarted = false;

    /**
     * Copied from the service in updateUI; while false, the swipe animations skip VIEW_BPM.
     */
    private boolean mShowHeartBeat = false;

    private int mCurrentView = VIEW_DISTANCE;

    /**
     * Set in onServiceConnected and cleared in doUnbindService; code reaches it only after isBound
     * confirms it is non-null.
     */
    private volatile TrainingService mTrainingService;

    /**
     * Keeps onSwipe from starting a second animation while one runs; cleared when the slide-in
     * finishes and in onResume.
     */
    private volatile boolean mSwipping = false;

    /**
     * Result of bindService, so true means the binding was accepted, not that the service has
     * connected yet.
     */
    private volatile boolean mIsBound = false;

    /**
     * Latest speed and heartbeat read from the service; eraseData sets them back to zero.
     */
    private float mCurrentSpeed = 0f;

    private int mCurrentHeartbeat = 0;

    private int mAccentColor;

    private int mWidth;

    private int mHeight;

    /**
     * Chooses dimensions, layout resource, bitmap format and scroll step.
     */
    private boolean isSmartWatch2;

    /**
     * Polling loop started by onServiceConnected; it reposts itself every second even when not
     * bound, so it keeps redrawing until onPause removes it, and while the training is paused it
     * redraws without refreshing the data.
     */
    private Runnable mUpdateData = new Runnable() {

        @Override
        public void run() {
            if (isBound()) {
                if (!mTrainingService.isPaused()) {
                    updateUI();
                }
            }
            render();
            mHandler.postDelayed(this, UPDATE_FREQUENCY);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Only binds here; onServiceConnected then marks the training started and starts
            // polling.
            if ("com.velnenor.androidapp.walkmate.action.LIVEWARE_TRAINING_STARTED".equals(action)) {
                doBindService();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_ENDED".equals(action)) {
                // eraseData clears mTrainingStarted first, so the buttons and data field switch to
                // the idle icons and grey-out color before the service is unbound.
                eraseData();
                updateActionButtons();
                updateDataField();
                doUnbindService();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED".equals(action)) {
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED".equals(action)) {
                updateActionButtons();
            } else if ("com.velnenor.androidapp.walkmate.action.are_you_there".equals(action)) {
                // Answers a presence query by recording in preferences that the watch is
                // connected.
                ApplicationData.getPreferences().setSmartWatchConnected(true);
            }
            // Each received broadcast ends with a redraw, including actions that changed nothing.
            render();
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The cast relies on TrainingService returning its LocalBinder, which holds only
            // because binding uses the explicit TrainingService class.
            mTrainingService = ((TrainingService.LocalBinder) service).getService();

            // Set before the first updateUI, so that call already draws with training started.
            mTrainingStarted = true;

            updateUI();

            // Starts the one-second polling loop now that mTrainingService is set.
            mHandler.post(mUpdateData);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Do nothing
        }
    };

    /**
     * These four getters read pixel sizes from dimension resources; the Constanza pair is used
     * when isSmartWatch2 is true and the NewMan pair otherwise.
     */
    public static int getNewManWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_control_width);
    }

    public static int getNewManHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_control_height);
    }

    public static int getConstanzaWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
    }

    public static int getConstanzaHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
    }

    /**
     * Creates the SmartWatch control extension object.
     *
     * @param context The context.
     * @param hostAppPackageName Package name of host application.
     * @param isSmartWatch2 Whether the host is a SmartWatch 2.
     */
    public SmartWatchControl(Context context, String hostAppPackageName, boolean isSmartWatch2) {
        // The superclass stores the context in mContext, which the size lookups below already use.
        super(context, hostAppPackageName);

        if (isSmartWatch2) {
            mWidth = getConstanzaWidth(mContext);
            mHeight = getConstanzaHeight(context);
        } else {
            mWidth = getNewManWidth(mContext);
            mHeight = getNewManHeight(context);
        }

        this.isSmartWatch2 = isSmartWatch2;

        // initialize needs mWidth, mHeight and isSmartWatch2 to be set first.
        initialize();
    }

    private void initialize() {
        mAccentColor = ThemeUtils.getAccentColor(mContext);

        mTraining = new Training();

        // Whole numbers only and no grouping separators; each view sets its own minimum integer
        // digits, which pads with leading zeros.
        mNumberFormat = NumberFormat.getInstance();
        mNumberFormat.setMaximumFractionDigits(0);
        mNumberFormat.setGroupingUsed(false);

        if (isSmartWatch2) {
            // On the second watch model each tick moves a third of the width, so a 220 pixel wide
            // screen scrolls 73 pixels per tick and a slide-out takes about three ticks.
            mXSpeed = mWidth / 3;
        } else {
            mXSpeed = PIXELS_PER_STEP;
        }

        SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();

        // Restores the view that onPause saved.
        mCurrentView = prefsHelper.getSmartWatchLastView();

        if (mMainLayout == null) {
            RelativeLayout root = new RelativeLayout(mContext);
            root.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));

            if (isSmartWatch2) {
                mMainLayout = (RelativeLayout)RelativeLayout.inflate(mContext,
                        R.layout.smartwatch2_control_extension, root);
            } else {
                mMainLayout = (RelativeLayout)RelativeLayout.inflate(mContext,
                        R.layout.smartwatch_control_extension, root);
            }

            // The layout is never attached to a window, so it is measured and laid out by hand
            // here; the rectangles read below depend on this.
            mMainLayout.measure(mWidth, mHeight);

            mMainLayout.layout(0, 0, mWidth, mHeight);

            Rect holderRect = new Rect();
            mHolder = (ViewGroup)mMainLayout.findViewById(R.id.holder);
            mHolder.getGlobalVisibleRect(holderRect);
            // Negative holder width, so a slide-in from the left starts one full holder width
            // off-screen.
            mLeftBorder = holderRect.left - holderRect.right;
            mRightBorder = holderRect.right;

            mIcon = (ImageView)mMainLayout.findViewById(R.id.icon);
            mValue = (TextView)mMainLayout.findViewById(R.id.value);
            mValue.setTypeface(FontFactory.getInstance().getLiquidCrystalBold(mContext));
            mUnit = (TextView)mMainLayout.findViewById(R.id.unit);
            mLeftButton = (ImageButton)mMainLayout.findViewById(R.id.button_left);
            mLeftButtonArea = new Rect();
            // Both button areas are read in the coordinate space of this manual layout, which is
            // also the space of the bitmap the watch shows.
            mLeftButton.getGlobalVisibleRect(mLeftButtonArea);
            mRightButton = (ImageButton)mMainLayout.findViewById(R.id.button_right);
            mRightButtonArea = new Rect();
            mRightButton.getGlobalVisibleRect(mRightButtonArea);

        }

        // One receiver is registered for each of the five actions handled in mReceiver.
        registerForBroadcasts();

        // Draws the initial screen from the state restored above.
        updateActionButtons();
        updateDataField();
        render();
    }

    private void registerForBroadcasts() {
        mContext.registerReceiver(mReceiver, new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.LIVEWARE_TRAINING_STARTED"));
        mContext.registerReceiver(mReceiver, new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_ENDED"));
        mContext.registerReceiver(mReceiver, new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_RESUMED"));
        mContext.registerReceiver(mReceiver, new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_PAUSED"));
        mContext
                .registerReceiver(mReceiver, new IntentFilter(
                        "com.velnenor.androidapp.walkmate.action.are_you_there"));
    }

    @Override
    public void onResume() {
        // The running state comes from PedometerService; if a training runs, binding leads to
        // onServiceConnected updating the screen, and otherwise the data is reset and the idle
        // screen is drawn at once.
        mTrainingStarted = PedometerService.isTrainingRunning();
        // Clears a swipe flag that an animation cancelled in onPause may have left set.
        mSwipping = false;
        if (mTrainingStarted) {
            doBindService();
        } else {
            eraseData();
            updateActionButtons();
            updateDataField();
            render();
        }
        registerForBroadcasts();

        super.onResume();
    }

    @Override
    public void onPause() {
        SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
        // Saves the view, stops any running animation and resets the scroll so the next screen is
        // not drawn half-slid, then unregisters the receiver, stops polling and unbinds.
        prefsHelper.setSmartWatchLastView(mCurrentView);
        if (mAnimationTimer != null) {
            mAnimationTimer.cancel();
            mHolder.scrollTo(0, 0);
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
        mHandler.removeCallbacks(mUpdateData);
        doUnbindService();
        super.onPause();
    }

    @Override
    public void onTouch(ControlTouchEvent event) {
        int action = event.getAction();

        // Touch released
        if (action == 2) {

            if (checkButtonClick(event) == mLeftButton) {
                // Icons are redrawn from the current state before the service call; pause and
                // resume broadcasts and the next poll redraw them again afterwards.
                updateActionButtons();

                if (mTrainingStarted) {
                    if (isBound()) {
                        // Status 1 leads to pause and 2 to resume, matching updateActionButtons,
                        // which treats 2 as paused; any other status does nothing.
                        final int status = mTrainingService.getChronometerStatus();
                        if (status == 1) {
                            mTrainingService.pauseChronometer();
                        } else if (status == 2) {
                            mTrainingService.resumeChronometer();
                        }
                    }
                } else {
                    // Starts TrainingService through the application context, asks for the
                    // training to start without confirmation, and binds; mTrainingStarted only
                    // becomes true in onServiceConnected.
                    final Context context = mContext.getApplicationContext();
                    context.startService(new Intent(context, TrainingService.class));
                    mContext.sendBroadcast(new Intent(
                            "com.velnenor.androidapp.walkmate.action.start_training_no_confirm"));
                    doBindService();
                }

            } else if (checkButtonClick(event) == mRightButton) {

                // A lap is sent only while a training runs, the service is bound and the
                // chronometer is not in status 2.
                if (mTrainingStarted && isBound() && mTrainingService.getChronometerStatus() != 2) {
                    mContext.sendBroadcast(new Intent(
                            "com.velnenor.androidapp.walkmate.action.NOTIFY_TRAINING_LAP"));
                }
            }

        }
    }

    /**
     * Returns the button whose area contains the touch point, or null; the left area is tested
     * first, so a point inside both counts as the left button.
     */
    private View checkButtonClick(ControlTouchEvent event) {
        int x = event.getX();
        int y = event.getY();

        if (mLeftButtonArea.contains(x, y)) {
            return mLeftButton;
        } else if (mRightButtonArea.contains(x, y)) {
            return mRightButton;
        } else {
            return null;
        }
    }

    /**
     * When unbound, the training counts as not paused, so the condition below reduces to showing
     * play and a disabled lap icon when no training runs or it is paused, and pause with a tinted
     * lap icon otherwise.
     */
    private void updateActionButtons() {
        boolean isPaused = false;

        if (isBound()) {
            if (mTrainingService.getChronometerStatus() != 2) {
                isPaused = false;
            } else {
                isPaused = true;
            }
        }

        if (!mTrainingStarted || mTrainingStarted && isPaused) {
            Drawable playIcon = mContext.getResources().getDrawable(
                    R.drawable.smartwatch_button_icon_play);
            // MULTIPLY tints the drawable with the theme's accent color.
            playIcon.setColorFilter(mAccentColor, PorterDuff.Mode.MULTIPLY);
            mLeftButton.setImageDrawable(playIcon);
            mRightButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smartwatch_button_icon_lap_disabled));
        } else {
            mLeftButton.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.smartwatch_button_icon_pause));
            Drawable lapIcon = mContext.getResources().getDrawable(
                    R.drawable.smartwatch_button_icon_lap);
            lapIcon.setColorFilter(mAccentColor, PorterDuff.Mode.MULTIPLY);
            mRightButton.setImageDrawable(lapIcon);
        }
        render();
    }

    /**
     * Fills the icon, value and unit for mCurrentView; callers must follow with render for the
     * change to reach the watch.
     */
    private synchronized void updateDataField() {

        int color;

        if (mTrainingStarted) {
            color = mAccentColor;
        } else {
            color = COLOR_TRAINING_DISABLED;
        }

        mValue.setTextColor(color);
        mUnit.setTextColor(color);

        Resources res = mContext.getResources();
        switch (mCurrentView) {
            case VIEW_DISTANCE:
                float totalDistance = 0f;
                if (mTraining != null) {
                    totalDistance = mTraining.getTotalDistance();
                }
                mIcon.setImageDrawable(res.getDrawable(R.drawable.smartwatch_icon_distance));
                mNumberFormat.setMinimumIntegerDigits(5);
                // mNumberFormat is shared by all views; minimum digits are set again for each view
                // and the speed view restores the default rounding mode after this truncation.
                // Example: 1234.9 m shows as "01234".
                mNumberFormat.setRoundingMode(RoundingMode.DOWN);
                mValue.setText(mNumberFormat.format(totalDistance));
                mUnit.setText(res.getString(R.string.WM_UNIT_SHORT_METERS));
                break;

            case VIEW_SPEED:
                mIcon.setImageDrawable(res.getDrawable(R.drawable.smartwatch_icon_speed));
                mNumberFormat.setMinimumIntegerDigits(3);
                // Restores NumberFormat's default rounding after the distance view's truncation;
                // with zero fraction digits, 2.5 m/s shows as "002" and 3.5 m/s as "004".
                mNumberFormat.setRoundingMode(RoundingMode.HALF_EVEN);
                mValue.setText(mNumberFormat.format(mCurrentSpeed));
                mUnit.setText(res.getString(R.string.WM_UNIT_SHORT_METERS_PER_SECOND));
                break;

            case VIEW_TIME:
                long totalTime = 0;
                if (mTraining != null) {
                    totalTime = mTraining.getTrainingDuration();
                }
                mIcon.setImageDrawable(res.getDrawable(R.drawable.smartwatch_icon_time));
                // The first two fields become the clock value and the third becomes the seconds
                // shown in the unit field; modulo 60 keeps it in 0 to 59, and 7 seconds shows as
                // "07".
                int[] timeFields = DateTimeUtils.getHoursMinSec(totalTime);
                mValue.setText(DateTimeUtils.formatClockTime(timeFields[0], timeFields[1]));
                timeFields[2] = timeFields[2] % 60;
                mUnit.setText(timeFields[2] < 10 ? "0" + timeFields[2] : String.valueOf(timeFields[2]));
                break;

            case VIEW_BPM:
                mIcon.setImageDrawable(res.getDrawable(R.drawable.smartwatch_icon_heartbeat));
                // The heartbeat is an integer, so the rounding mode left by a previous view does
                // not matter; 72 shows as "072".
                mNumberFormat.setMinimumIntegerDigits(3);
                mValue.setText(mNumberFormat.format(mCurrentHeartbeat));
                mUnit.setText(res.getString(R.string.WM_UNIT_SHORT_BEATS_PER_MINUTE));
                break;

            default:
                break;
        }
    }

    private synchronized void render() {
        if (mBitmap == null) {
            // Created once, with ARGB_8888 on the second watch model and RGB_565 otherwise; the
            // default density keeps drawing from being rescaled.
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, isSmartWatch2 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            mBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        }
        try {
            mCanvas = new Canvas(mBitmap);

            mCanvas.drawColor(Color.BLACK);

            // The whole view tree is laid out and drawn over a black background on each call, so
            // scroll changes from the animation also show up; a NullPointerException while drawing
            // skips this frame.
            mMainLayout.measure(mWidth, mHeight);
            mMainLayout.layout(0, 0, mWidth, mHeight);
            mMainLayout.draw(mCanvas);

            showBitmap(mBitmap);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Only resets state; callers follow with updateActionButtons, updateDataField and render to
     * show it.
     */
    private void eraseData() {
        mTrainingStarted = false;
        mTraining = new Training();
        mCurrentHeartbeat = 0;
        mCurrentSpeed = 0;
    }

    /**
     * Requires mTrainingService to be set; callers check isBound or run from onServiceConnected.
     */
    private synchronized void updateUI() {
        mTraining = mTrainingService.getTraining();
        mCurrentHeartbeat = mTrainingService.getCurrentHearbeat();
        mCurrentSpeed = mTrainingService.getCurrentSpeed();
        mShowHeartBeat = mTrainingService.isHeartbeatInfoAvailable();
        if (mShowHeartBeat) {
            mCurrentHeartbeat = mTrainingService.getCurrentHearbeat();
        }
        updateActionButtons();
        updateDataField();
    }

    @Override
    public void onSwipe(int direction) {
        super.onSwipe(direction);

        // Swipes are ignored while an animation runs; otherwise any old timer is cancelled and a
        // new one is created, though for other directions nothing is scheduled and mSwipping stays
        // false.
        if (!mSwipping) {
            if (mAnimationTimer != null) {
                mAnimationTimer.cancel();
                mAnimationTimer = null;
            }
            mAnimationTimer = new Timer();
            switch (direction) {
                // Swipe to the left
                case 2:
                    mSwipping = true;
                    mAnimationTimer.scheduleAtFixedRate(getSlideToLeftAnim(), 0, ANIM_REFRESH_RATE);
                    break;

                // Swipe to the right
                case 3:
                    mSwipping = true;
                    mAnimationTimer.scheduleAtFixedRate(getSlideToRightAnim(), 0, ANIM_REFRESH_RATE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Scrolls the holder right by mXSpeed per tick until scrollX reaches mRightBorder, then
     * switches to the previous view, jumps to mLeftBorder and slides in until scrollX reaches 0;
     * with a step of 15 and borders -200 and 210, the slide-out takes 14 ticks and the slide-in 14
     * ticks, ending at 10 and snapping to 0.
     */
    private TimerTask getSlideToLeftAnim() {
        return new TimerTask() {
            int mode = MODE_SLIDE_OUT;

            @Override
            public void run() {
                synchronized (SmartWatchControl.this) {

                    mHolder.scrollBy(mXSpeed, 0);

                    if (mHolder.getScrollX() >= mRightBorder
                            && mode == MODE_SLIDE_OUT) {

                        // Wraps from VIEW_DISTANCE to VIEW_BPM, which falls back to VIEW_TIME when
                        // no heartbeat is shown.
                        mCurrentView--;
                        if (mCurrentView < 0) {
                            mCurrentView = VIEW_BPM;
                        }

                        if (mCurrentView == VIEW_BPM && !mShowHeartBeat) {
                            mCurrentView = VIEW_TIME;
                        }

                        mHolder.scrollTo(mLeftBorder, 0);

                        updateDataField();

                        mode = MODE_SLIDE_IN;
                    } else if (mHolder.getScrollX() >= 0 && mode == MODE_SLIDE_IN) {

                        mHolder.scrollTo(0, 0);
                        mSwipping = false;

                        mode = MODE_SLIDE_OUT;
                        // The task cancels its own timer once the new view is centered.
                        mAnimationTimer.cancel();
                    }

                    render();
                }
            }
        };
    }

    /**
     * Mirror of the left slide: it scrolls left, moves to the next view, wraps from VIEW_BPM to
     * VIEW_DISTANCE, and goes to VIEW_DISTANCE instead of VIEW_BPM when no heartbeat is shown.
     */
    private TimerTask getSlideToRightAnim() {
        return new TimerTask() {
            int mode = MODE_SLIDE_OUT;

            @Override
            public void run() {
                synchronized (SmartWatchControl.this) {

                    mHolder.scrollBy(-mXSpeed, 0);

                    if (mHolder.getScrollX() <= mLeftBorder
                            && mode == MODE_SLIDE_OUT) {

                        mCurrentView++;
                        if (mCurrentView > VIEW_BPM) {
                            mCurrentView = VIEW_DISTANCE;
                        }

                        if (mCurrentView == VIEW_BPM && !mShowHeartBeat) {
                            mCurrentView = VIEW_DISTANCE;
                        }

                        mHolder.scrollTo(mRightBorder, 0);

                        updateDataField();

                        mode = MODE_SLIDE_IN;
                    } else if (mHolder.getScrollX() <= 0 && mode == MODE_SLIDE_IN) {

                        mHolder.scrollTo(0, 0);
                        mSwipping = false;

                        mode = MODE_SLIDE_OUT;
                        mAnimationTimer.cancel();
                    }

                    render();
                }
            }
        };
    }

    /**
     * Flags of 0 do not create the service, so onServiceConnected fires only once TrainingService
     * has been started, as onTouch does with startService.
     */
    private synchronized void doBindService() {
        // Establish a connection with the service using an explicit
        // class name.
        mIsBound = mContext.bindService(
                new Intent(mContext.getApplicationContext(), TrainingService.class),
                mServiceConnection, 0);
    }

    private synchronized void doUnbindService() {

        // Unbinds only when bound and connected, and also marks the training as not started.
        if (isBound() && mServiceConnection != null) {
            // Detach our existing connection.
            mContext.unbindService(mServiceConnection);
            mTrainingService = null;

            mIsBound = false;
            mTrainingStarted = false;
        }
    }

    private boolean isBound() {
        // Both the accepted binding and a connected service are required before mTrainingService
        // is used.
        return mIsBound && mTrainingService != null;
    }
}
