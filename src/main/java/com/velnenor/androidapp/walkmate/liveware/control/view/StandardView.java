/*
 * A single watch screen that shows one of four daily figures (steps, distance, CO2 or calories)
 * and a button that starts or stops the pedometer service. updateData reads live figures from the
 * bound PedometerService. While no service is bound, the null service throws, and loadDayData
 * instead reads today's stored totals on a worker thread. handleResume starts two self-reposting
 * Handler loops: mUpdateData refreshes the figures, and mUpdateUI turns pending entries in
 * mFramesToRenderCount into render requests. handlePause stops both loops, saves the current page
 * and unbinds. A swipe runs a Timer task that scrolls mHolder off one side, switches mCurrentView,
 * then scrolls the new page in from the other side. mHolder is the lock that keeps the timer
 * thread and main-thread updates from interleaving.
 */
package com.velnenor.androidapp.walkmate.liveware.control.view;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.liveware.control.BaseExtensionCallback;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.service.PedometerService;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.FontFactory;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class StandardView extends ExtensionViewBase {

    /**
     * Page indices are consecutive from VIEW_STEPS to VIEW_CALORIES. The swipe tasks wrap between
     * these two ends, and getViewsCount returns VIEW_CALORIES + 1, so a new page must extend this
     * sequence.
     */
    public static final int VIEW_STEPS = 0;

    public static final int VIEW_DISTANCE = 1;

    public static final int VIEW_CO2 = 2;

    public static final int VIEW_CALORIES = 3;

    /**
     * Returned by getViewId; nothing else in this class reads it.
     */
    public static final int VIEW_ID = 10;

    private ImageButton mSwitchPedometerButton;

    private RelativeLayout mMainLayout;

    private TextView mValue;

    private TextView mUnit;

    private ImageView mIcon;

    private ViewGroup mHolder;

    /**
     * Screen-space bounds of the start/stop button, captured after manual layout in
     * initializeViews. Touch points are tested against this rectangle instead of being dispatched
     * through the view tree.
     */
    private Rect mButtonArea = new Rect();

    private Handler mHandler = new Handler();

    private int mCurrentView = VIEW_STEPS;

    private Timer mAnimationTimer;

    /**
     * Pixels scrolled per animation tick. initialize sets 60 on SmartWatch 2 and 30 otherwise.
     */
    private int mXSpeed = 30;

    private int mAccentColor;

    /**
     * True while a slide Timer task runs. Touches and swipes are ignored, and render and
     * requestFrameRender leave the frame counter alone, because the timer requests its own
     * renders.
     */
    private volatile boolean mSwipping = false;

    /**
     * Scroll targets for the slide, derived from the holder's on-screen bounds. For a holder
     * spanning x=0 to x=220, mRightBorder is 220 and mLeftBorder is -220.
     */
    private int mRightBorder;

    private int mLeftBorder;

    private String mUnitKm;

    private String mUnitMi;

    private String mUnitCal;

    private String mUnitCo2;

    /**
     * Holds the result of bindService; doUnbindService clears it.
     */
    private volatile boolean mIsBound = false;

    /**
     * Pending render requests. requestFrameRender adds one, each mUpdateUI tick consumes one, and
     * render resets it to zero.
     */
    private volatile int mFramesToRenderCount = 0;

    private AsyncTask<Void, Void, Void> mLoadStepsTask;

    /**
     * 0 shows kilometres; any other value shows miles, in both updateUI and updateIconsAndUnits.
     */
    private int mDistanceUnit = 0;

    private float mDistance = 0;

    private int mSteps = 0;

    /**
     * Calories are kept as the string CalculateData returns and are shown without further
     * formatting.
     */
    private String mCalories = "0.00";

    private float mCo2 = 0;

    private boolean mLastPedometerStatus = false;

    private boolean mReceiverRegistered;

    /**
     * Set in onServiceConnected and cleared in doUnbindService. While it is null, updateData
     * throws NullPointerException and falls back to loadDayData.
     */
    private volatile PedometerService mPedometerService;

    /**
     * Labels are loaded before initialize, because initialize ends in updateData, which puts the
     * unit strings on screen.
     */
    public StandardView(Context context, boolean isSmartWatch2, BaseExtensionCallback extensionCallback) {
        super(context, isSmartWatch2, extensionCallback);
        loadLabels();
        initialize();
    }

    /**
     * SmartWatch 2 gets localized unit labels; the other model gets fixed short Latin labels. The
     * distance unit preference is re-read here as well. mUpdateUI calls this again when the locale
     * changes.
     */
    private void loadLabels() {
        final Context ctx = ApplicationData.getAppContext();
        if (mIsSmartWatch2) {
            mUnitKm = ctx.getString(R.string.WM_UNIT_SHORT_KILOMETERS);
            mUnitMi = ctx.getString(R.string.WM_UNIT_SHORT_MILES);
            mUnitCal = ctx.getString(R.string.WM_UNIT_SHORT_CALORIES);
            mUnitCo2 = ctx.getString(R.string.WM_UNIT_SHORT_GRAMS);
        } else {
            mUnitKm = "km";
            mUnitMi = "mi";
            mUnitCal = "cal";
            mUnitCo2 = "g";
        }
        mDistanceUnit = ApplicationData.getPreferences().getDistanceUnit();
    }

    /**
     * Init Layout
     */
    private void initialize() {
        // Set accent color
        mAccentColor = ThemeUtils.getAccentColor(mContext);

        // Paired with the timer period in handleSwipe: 60 px every 120 ms on SmartWatch 2, 30 px
        // every 60 ms otherwise.
        if (mIsSmartWatch2) {
            mXSpeed = 60;
        } else {
            mXSpeed = 30;
        }

        SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
        // Restores the page that handlePause stored, so the user returns to the same figure.
        mCurrentView = prefsHelper.getSmartWatchStandardLastView();

        // Init views
        initializeViews();

        // Register receiver
        registerForBroadcasts();

        // Update data
        updateData();
    }

    /**
     * Initialize views
     */
    private void initializeViews() {
        // Size comes from the base class. The layout is sized to exactly this area because it is
        // drawn onto a canvas and never attached to a window.
        int width = getWidth();
        int height = getHeight();

        RelativeLayout root = new RelativeLayout(mContext);
        root.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        // Select the xml file resources to load according to SmartWatch 1 or
        // SmartWatch 2
        if (mIsSmartWatch2) {
            // A right-to-left layout variant exists only for SmartWatch 2.
            if (MarketHelper.isRightToLeftLanguage(mCurrentLocale)) {
                mMainLayout = (RelativeLayout)RelativeLayout.inflate(mContext,
                        R.layout.smartwatch2_standard_view_rtl, root);

            } else {
                mMainLayout = (RelativeLayout)RelativeLayout.inflate(mContext,
                        R.layout.smartwatch2_standard_view, root);

            }
        } else {
            mMainLayout = (RelativeLayout)RelativeLayout.inflate(mContext,
                    R.layout.smartwatch_standard_view, root);
        }

        // Each spec is mode ORed with the size, the same value View.MeasureSpec.makeMeasureSpec
        // builds. A manual measure and layout is needed before any view has real bounds for the
        // getGlobalVisibleRect calls below.
        mMainLayout.measure(View.MeasureSpec.EXACTLY | width,
                View.MeasureSpec.EXACTLY | height);
        mMainLayout.layout(0, 0, width, height);

        Rect holderRect = new Rect();
        mHolder = (ViewGroup)mMainLayout.findViewById(R.id.holder);
        mHolder.getGlobalVisibleRect(holderRect);
        // Negative holder width, so scrolling to this value places the content fully off the
        // right-hand side.
        mLeftBorder = holderRect.left - holderRect.right;
        mRightBorder = holderRect.right;
        mIcon = (ImageView)mMainLayout.findViewById(R.id.icon);
        Typeface chronFont = FontFactory.getInstance().getLiquidCrystalBold(mContext);
        mValue = (TextView)mMainLayout.findViewById(R.id.value);
        mValue.setTypeface(chronFont);
        mUnit = (TextView)mMainLayout.findViewById(R.id.unit);
        mUnit.setTypeface(chronFont);

        mSwitchPedometerButton = (ImageButton)mMainLayout.findViewById(R.id.button);
        // Recomputed whenever initializeViews runs again, for example after a locale change, so
        // hit testing follows the new layout.
        mSwitchPedometerButton.getGlobalVisibleRect(mButtonArea);
    }

    private void registerForBroadcasts() {
        // Prevents double registration. handleStop clears the flag so handleStart can register
        // again.
        if (mReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
        filter.addAction("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED");
        // These three actions are the ones mReceiver distinguishes.
        filter.addAction("com.velnenor.androidapp.walkmate.action.are_you_there");

        // Registered on the application context, and handleStop unregisters from the same context.
        ApplicationData.getAppContext().registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    /**
     * Returns the button when the touch point falls inside mButtonArea, otherwise null.
     */
    private View checkButtonClick(ControlTouchEvent event) {
        int x = event.getX();
        int y = event.getY();
        if (mButtonArea.contains(x, y)) {
            return mSwitchPedometerButton;
        }
        return null;
    }

    private void updateActionButtons() {
        // Queries the service state directly, so the icon follows the real state rather than the
        // last touch.
        boolean pedometerStatus = PedometerService.isStandardRunning();
        mLastPedometerStatus = pedometerStatus;

        // A running counter shows an untinted stop icon; a stopped counter shows a play icon
        // multiplied with the theme accent colour.
        if (mLastPedometerStatus) {
            Drawable stopIcon = mContext.getResources().getDrawable(
                    R.drawable.smartwatch_button_icon_stop);
            stopIcon.setColorFilter(null);
            mSwitchPedometerButton.setImageDrawable(stopIcon);
        } else {
            Drawable playIcon = mContext.getResources().getDrawable(
                    R.drawable.smartwatch_button_icon_play);

            // Image color
            playIcon.setColorFilter(mAccentColor, PorterDuff.Mode.MULTIPLY);

            mSwitchPedometerButton.setImageDrawable(playIcon);

        }
    }

    /**
     * Update ui (main thread)
     */
    private void updateUI() {
        // Set text color according to stopped status
        int color;
        // Figures use the accent colour while counting and the disabled training colour while
        // stopped.
        if (PedometerService.isStandardRunning()) {
            color = mAccentColor;
        } else {
            color = com.velnenor.androidapp.walkmate.liveware.control.SmartWatchControl.COLOR_TRAINING_DISABLED;
        }
        mValue.setTextColor(color);
        mUnit.setTextColor(color);

        NumberFormat numberFormat;
        // SmartWatch 1 always formats with US separators, matching its fixed Latin labels;
        // SmartWatch 2 uses the default locale.
        if (!mIsSmartWatch2) {
            numberFormat = NumberFormat.getInstance(Locale.US);
        } else {
            numberFormat = NumberFormat.getInstance();
        }
        numberFormat.setGroupingUsed(true);

        switch (mCurrentView) {
            case VIEW_STEPS: // steps
                numberFormat.setMaximumFractionDigits(0);
                // Whole numbers with grouping; in US format 1234567 steps shows as 1,234,567.
                numberFormat.setMaximumIntegerDigits(9);
                mValue.setText(numberFormat.format(mSteps));
                break;
            case VIEW_DISTANCE: // distance
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setMaximumFractionDigits(2);
                // Always two decimals with at least one integer digit, so 50 m in kilometres shows
                // as 0.05.
                numberFormat.setMinimumIntegerDigits(1);

                // Choose units
                if (mDistanceUnit == 0) {
                    // Metres become kilometres rounded half-even, so 1236 m shows as 1.24.
                    numberFormat.setRoundingMode(RoundingMode.HALF_EVEN);
                    mValue.setText(numberFormat.format(mDistance / 1000f));
                    break;
                } else {
                    // Assume miles unit, truncating the value
                    numberFormat.setRoundingMode(RoundingMode.DOWN);
                    mValue.setText(numberFormat.format(mDistance * Constants.MILES_PER_METER));
                    break;
                }
            case VIEW_CO2: // co2
                // Grams are shown as a whole number with grouping.
                numberFormat.setMaximumFractionDigits(0);
                numberFormat.setMaximumIntegerDigits(9);
                mValue.setText(numberFormat.format(mCo2));
                break;
            case VIEW_CALORIES: // calories
                mValue.setText(mCalories);
                break;
            default:
                break;
        }

        // Re-measures the holder after the text changes, stretching it to full width while keeping
        // its current top and bottom.
        mHolder.measure(View.MeasureSpec.EXACTLY | getWidth(), View.MeasureSpec.AT_MOST | getHeight());
        mHolder.layout(0, mHolder.getTop(), getWidth(), mHolder.getBottom());
    }

    private void updateIconsAndUnits() {
        Resources res = mContext.getResources();
        switch (mCurrentView) {
            case VIEW_STEPS:
                mIcon.setImageDrawable(res.getDrawable(R.drawable.costanza_dashboard_standard));
                mUnit.setText(null);
                break;
            case VIEW_DISTANCE:
                mIcon.setImageDrawable(res.getDrawable(R.drawable.costanza_widget_distance));

                // Choose units
                if (mDistanceUnit == 0) {
                    mUnit.setText(mUnitKm);
                } else {
                    mUnit.setText(mUnitMi);
                }
                break;
            case VIEW_CO2:
                mIcon.setImageDrawable(res.getDrawable(R.drawable.costanza_widget_co2));
                mUnit.setText(mUnitCo2);
                break;
            case VIEW_CALORIES:
                mIcon.setImageDrawable(res.getDrawable(R.drawable.costanza_widget_calories));
                mUnit.setText(mUnitCal);
                break;
            default:
                break;
        }
    }

    @Override
    public void render() {
        // Drawing happens under the canvas lock so the frame is not read while half drawn.
        Canvas theCanvas = getCanvas();
        synchronized (theCanvas) {
            // Clear canvas
            theCanvas.drawColor(Color.BLACK);
            try {
                // mMainLayout is null until initializeViews has run; a render before that only
                // clears the canvas.
                mMainLayout.draw(theCanvas);

            } catch (NullPointerException exc) {
                // Catch exception when view is not initialised
            }
            // Clear frames counter
            if (!mSwipping) {
                mFramesToRenderCount = 0;
            }
        }
    }

    /**
     * Push render requests to animation stack
     */
    private void requestFrameRender() {
        // Push render request, for synchronization
        if (!mSwipping) {
            // Only counted when not sliding; mUpdateUI later turns each count into a render
            // request.
            mFramesToRenderCount++;
        }
    }

    /**
     * Live figures come from the service. Steps are the only change check, because the other
     * figures derive from the same counter.
     */
    private void updateData() {
        boolean shouldUpdate = false;
        // Update data
        try {
            int currStepsCount = mSteps;
            // Throws NullPointerException while no service is bound, which switches to the
            // database path below.
            mSteps = mPedometerService.getCurrentStepsCount();
            mCo2 = CalculateData.getCO2Saved(mContext, mSteps);
            mDistance = mPedometerService.getCurrentDistance();
            if (!mIsSmartWatch2) {
                mCalories = CalculateData.getCaloriesBurnedString(mDistance, Locale.US, true);
            } else {
                mCalories = CalculateData.getCaloriesBurnedString(mDistance, null, true);
            }

            // Only a change in steps asks for a new frame, although the views are refreshed on
            // every call.
            if (mSteps != currStepsCount) {
                shouldUpdate = true;
            } else {
                shouldUpdate = false;
            }
        } catch (NullPointerException exc) {
            // Load data from db
            loadDayData();
        }

        // Run ui update
        if (shouldUpdate) {
            requestFrameRender();
        }

        updateActionButtons();
        // The same lock the slide tasks hold, so mCurrentView and the texts cannot change
        // mid-update from the timer thread.
        synchronized (mHolder) {
            updateIconsAndUnits();
            updateUI();
        }
    }

    /**
     * Create TimerTask for sliding animation, #1
     * @return TimerTask
     */
    private TimerTask getSlideToLeftAnim() {
        // Two phases, tracked by mode. In phase 0 the content scrolls left until scrollX reaches
        // mRightBorder; then the previous page is selected and scrolling jumps to mLeftBorder. In
        // phase 1 the content scrolls back to 0. With mXSpeed 30 and a border of 220, each phase
        // takes 8 ticks: 240 is the first multiple of 30 at or past 220, and -220 + 240 = 20.
        return new TimerTask() {

            int mode = 0;

            @Override
            public void run() {
                synchronized (StandardView.this.mHolder) {
                    mHolder.scrollBy(mXSpeed, 0);
                    if (mHolder.getScrollX() >= mRightBorder && mode == 0) { // initial
                                                                           // state
                        // Show correct view
                        mCurrentView--;
                        // Wraps from VIEW_STEPS back to VIEW_CALORIES.
                        if (mCurrentView < 0) {
                            mCurrentView = VIEW_CALORIES;
                        }
                        mHolder.scrollTo(mLeftBorder, 0);

                        // Fetch data
                        updateIconsAndUnits();
                        updateUI();

                        mode = 1;

                        // Animation, step #2
                    } else if (mHolder.getScrollX() >= 0 && mode == 1) {
                        // Reset
                        mHolder.scrollTo(0, 0);
                        // Renders queued during the slide are dropped, since the final frame is
                        // requested below.
                        mFramesToRenderCount = 0;

                        // Switch mode
                        mode = 0;

                        // Stop animation
                        mAnimationTimer.cancel();
                        mSwipping = false;
                    }
                    // Render animation frame
                    mBaseExtensionCallback.requestRender();
                }
            }
        };
    }

    /**
     * Create TimerTask for sliding animation, #2
     * @return TimerTask
     */
    private TimerTask getSlideToRightAnim() {
        // Mirror of the left slide: it scrolls towards mLeftBorder, advances to the next page,
        // wraps from VIEW_CALORIES to VIEW_STEPS, and re-enters from mRightBorder.
        return new TimerTask() {

            int mode = 0;

            @Override
            public void run() {

                synchronized (StandardView.this.mHolder) {
                    // Animation, step #1
                    mHolder.scrollBy(-mXSpeed, 0);
                    if (mHolder.getScrollX() <= mLeftBorder // Desired view pos
                                                             // reached
                            && mode == 0) { // initial state

                        // Show correct view
                        mCurrentView++;
                        if (mCurrentView > VIEW_CALORIES) {
                            mCurrentView = VIEW_STEPS;
                        }
                        mHolder.scrollTo(mRightBorder, 0);

                        // Fetch data
                        updateIconsAndUnits();
                        updateUI();

                        mode = 1;

                        // Animation, step #2
                    } else if (mHolder.getScrollX() <= 0 && mode == 1) {
                        // Reset
                        mHolder.scrollTo(0, 0);
                        mFramesToRenderCount = 0;

                        // Switch mode
                        mode = 0;

                        // Stop animation
                        mAnimationTimer.cancel();
                        mSwipping = false;

                    }

                    mBaseExtensionCallback.requestRender();
                }
            }
        };
    }

    /**
     * Re-registers the receiver after handleStop; the flag in registerForBroadcasts stops
     * duplicates.
     */
    @Override
    public void handleStart() {
        // Register receiver
        registerForBroadcasts();
    }

    @Override
    public void handleStop() {
        // Unregister receiver
        try {
            // The flag is cleared first, so handleStart registers again even if unregistering
            // throws because the receiver was not registered.
            mReceiverRegistered = false;
            ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException exc) {
            // Already unregistered
        }
    }

    /**
     * Clears the slide flag in case handlePause cancelled the timer mid-animation, which would
     * otherwise leave input blocked.
     */
    @Override
    public void handleResume() {
        // Set slide status to idle
        mSwipping = false;

        // Bind service if running
        if (PedometerService.isStandardRunning()) {
            // With the service running, live figures arrive once the binding connects; otherwise
            // today's totals are read from storage.
            doBindService();

            // Load start data from db
        } else {
            loadDayData();
        }

        // Update ui
        updateUI();

        // Render
        requestFrameRender();

        // Caches the current counter state.
        mLastPedometerStatus = PedometerService.isStandardRunning();

        // Init post
        mHandler.post(mUpdateData); // Fetch data
        // Both runnables repost themselves, mUpdateData every 100 ms and mUpdateUI every 250 ms,
        // until handlePause removes them.
        mHandler.post(mUpdateUI); // Update ui

    }

    @Override
    public void handlePause() {
        SharedPreferencesHelper prefsHelper = ApplicationData.getPreferences();
        // Saved here and read back in initialize.
        prefsHelper.setSmartWatchStandardLastView(mCurrentView);

        // Reset the screen state
        setScreenState(3);

        // Cancel animation
        if (mAnimationTimer != null) {
            // Stops any slide in progress and drops the cancelled task; the next line puts the
            // holder back in place.
            mAnimationTimer.cancel();
            mAnimationTimer.purge();
        }

        // Restore positions
        mHolder.scrollTo(0, 0);

        // Remove post
        mHandler.removeCallbacks(mUpdateUI);
        // Removing both callbacks ends the self-reposting loops started in handleResume.
        mHandler.removeCallbacks(mUpdateData);

        // Unbind service
        doUnbindService();
    }

    @Override
    public void handleTouch(ControlTouchEvent event) {
        // Ignore touch event while in slide animation
        if (!mSwipping) {
            int action = event.getAction();

            // Only touches inside the button area are handled; any other touch point is ignored.
            View v = checkButtonClick(event);
            if (v == mSwitchPedometerButton) {
                // Action 0 shows the pressed state, action 2 toggles the service with a short
                // press effect, and any other action clears the pressed state.
                if (action == 0) {
                    setPressed(mSwitchPedometerButton, true);
                } else if (action == 2) {
                    showPressAnimation(mSwitchPedometerButton);
                    // Toggle service status
                    if (PedometerService.isStandardRunning()) {
                        PedometerService.stopService(mContext);
                    } else {
                        PedometerService.startService(mContext);
                        // Binding after start lets live figures flow. Stopping does not unbind
                        // here; that happens in handlePause or when the receiver finds the service
                        // not running.
                        doBindService();
                    }
                } else {
                    setPressed(mSwitchPedometerButton, false);
                }
                updateActionButtons();
                requestFrameRender();
            }
        }
    }

    @Override
    public void handleSwipe(int direction) {
        // Ignore swipe event while in slide animation
        if (!mSwipping) {
            setPressed(mSwitchPedometerButton, false);

            // A cancelled Timer cannot be scheduled again, so each swipe gets a new one.
            if (mAnimationTimer != null) {
                mAnimationTimer.cancel();
                mAnimationTimer = null;
            }

            mAnimationTimer = new Timer();
            int refreshRate;
            if (mIsSmartWatch2) {
                // Timer period in milliseconds between animation ticks.
                refreshRate = 120;
            } else {
                refreshRate = 60;
            }
            switch (direction) {
                // mSwipping is set before scheduling, so input is blocked from the first tick.
                // Directions other than 2 and 3 start no animation.
                case 2: // go left
                    mSwipping = true;
                    mAnimationTimer.scheduleAtFixedRate(getSlideToLeftAnim(), 0, refreshRate);
                    break;
                case 3: // go right
                    mSwipping = true;
                    mAnimationTimer.scheduleAtFixedRate(getSlideToRightAnim(), 0, refreshRate);
                default:
                    break;
            }
        }
    }

    @Override
    public void handleLocaleChange() {
        // Nothing to do here
    }

    @Override
    public int getViewsCount() {
        // Four pages, VIEW_STEPS through VIEW_CALORIES.
        return VIEW_CALORIES + 1;
    }

    @Override
    protected void checkForUnwantedViews(int increment) {
        // Every view of this class is always shown.
    }

    @Override
    protected void updateHolder() {
        updateIconsAndUnits();
        updateUI();
    }

    private void setPressed(ImageButton button, boolean pressed) {
        button.setPressed(pressed);
    }

    /**
     * Shows the button released again after one UI update period, and renders that frame.
     */
    private void showPressAnimation(final ImageButton button) {
        // The button stays pressed for UPDATE_UI_FREQUENCY ms, then is released and a frame is
        // queued to show it.
        button.setPressed(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setPressed(false);
                requestFrameRender();
            }
        }, UPDATE_UI_FREQUENCY);
    }

    /**
     * Only SmartWatch 1 forwards the requested screen state to the extension callback; on
     * SmartWatch 2 the call does nothing.
     */
    private void setScreenState(int state) {
        if (!mIsSmartWatch2) {
            // Control api seen in SmartWatch 1
            this.mBaseExtensionCallback.requestScreenState(state);
        }
    }

    /**
     * Synchronized because the receiver, touch handling and handleResume can all bind. With flags
     * 0 the call does not create the service; mIsBound records what bindService returned.
     */
    private synchronized void doBindService() {
        if (!isBound()) {
            mIsBound = mContext.bindService(new Intent(mContext.getApplicationContext(),
                    PedometerService.class), mServiceConnection, 0);
        }
    }

    private synchronized void doUnbindService() {
        // Unbinding also nulls the service, so updateData falls back to stored data afterwards.
        if (isBound() && mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mPedometerService = null;
            mIsBound = false;
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Pulls the service from its local binder and refreshes the figures at once, before
            // the next 100 ms tick.
            mPedometerService = ((PedometerService.LocalBinder)binder).getService();
            updateData();
            // Set screen state according to the pedometer status
            int screenState = 2;
            if (!PedometerService.isStandardRunning()) {
                screenState = 1;
            }
            setScreenState(screenState);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Nothing to do here
        }
    };

    private void loadDayData() {
        // An earlier task is cancelled, and a cancelled AsyncTask skips onPostExecute, so stale
        // results cannot overwrite newer ones.
        if (mLoadStepsTask != null) {
            mLoadStepsTask.cancel(true);
            mLoadStepsTask = null;
        }

        mLoadStepsTask = new AsyncTask<Void, Void, Void>() {

            private int mLoadedSteps;

            private float mLoadedCo2;

            private float mLoadedDistance;

            private String mLoadedCalories;

            @Override
            protected Void doInBackground(Void... params) {
                // All reads here run on the worker thread and use today's date.
                int[] today = DateTimeUtils.getDateToday();

                // Results are kept in the task on a worker thread. The fields and views are
                // touched only in onPostExecute on the main thread.
                mLoadedSteps = DailyData.getStepsForToday(today);
                mLoadedCo2 = CalculateData.getCO2Saved(mContext, mLoadedSteps);
                mLoadedDistance = DailyData.getWalkedDistanceForToday(today);
                if (!mIsSmartWatch2) {
                    mLoadedCalories = CalculateData.getCaloriesBurnedString(mLoadedDistance, Locale.US, true);
                } else {
                    mLoadedCalories = CalculateData.getCaloriesBurnedString(mLoadedDistance, null, true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the main thread, so the fields and views are updated only here.
                mSteps = mLoadedSteps;
                mCo2 = mLoadedCo2;
                mDistance = mLoadedDistance;
                mCalories = mLoadedCalories;

                // Update ui
                updateUI();

                // Render
                requestFrameRender();
            }
        };
        // The thread pool executor lets the load run without waiting behind other AsyncTasks
        // queued on the serial executor.
        mLoadStepsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isBound() {
        return mIsBound;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Binds or unbinds according to the current counter state, then refreshes the button
            // icon.
            if ("com.velnenor.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION".equals(action)) {
                if (PedometerService.isStandardRunning()) {
                    doBindService();
                } else {
                    doUnbindService();
                }
                updateActionButtons();
                requestFrameRender();
            } else if ("com.velnenor.androidapp.walkmate.action.are_you_there".equals(action)) {
                // Mark the SmartWatch as connected
                ApplicationData.getPreferences().setSmartWatchConnected(true);
            } else if ("com.velnenor.androidapp.walkmate.action.OPTIONS_CHANGED".equals(action)) {
                // Only the unit is re-read here; the next mUpdateData tick calls updateData, which
                // redraws the unit label and value.
                mDistanceUnit = ApplicationData.getPreferences().getDistanceUnit();
                requestFrameRender();
            }
        }
    };

    @Override
    public int getViewId() {
        return VIEW_ID;
    }

    /**
     * Render loop on the main thread, every 250 ms. On SmartWatch 2 a locale change rebuilds the
     * labels and layout and forces one render.
     */
    private Runnable mUpdateUI = new Runnable() {

        boolean mRequestRender = false;

        @Override
        public void run() {

            // Check if the locale has changed, then update the components on
            // screen
            if (mIsSmartWatch2) {
                Locale currentLocale = Locale.getDefault();
                // Compares by identity, so any different Locale instance counts as a change.
                if (currentLocale != mCurrentLocale) {
                    mCurrentLocale = currentLocale;

                    // Locale change
                    loadLabels();
                    initializeViews();
                    updateActionButtons();
                    updateIconsAndUnits();
                    updateUI();

                    mRequestRender = true;
                }
            }

            // Render
            if ((!mSwipping && mFramesToRenderCount > 0) || mRequestRender) {
                // One pending frame per tick, so a burst of requests is spread over several ticks
                // instead of rendering many times at once.
                mFramesToRenderCount--;
                mBaseExtensionCallback.requestRender();
                mRequestRender = false;
            }

            mHandler.postDelayed(this, 250);
        }
    };

    private Runnable mUpdateData = new Runnable() {

        @Override
        public void run() {
            // Fetch data
            updateData();

            // Polls the figures every 100 ms while resumed.
            mHandler.postDelayed(this, 100);
        }
    };
}
