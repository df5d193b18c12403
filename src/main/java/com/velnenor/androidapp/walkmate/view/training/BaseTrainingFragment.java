/*
 * Base screen for a running workout: a map, a GPS status area, heart-rate tiles, a lap counter and
 * a bottom panel whose contents subclasses supply. onCreate restores the full-screen flag and
 * initializes Maps, and onViewCreated binds the map view and starts its lifecycle.
 * onActivityCreated binds the shared views through initBaseViews and then the subclass views
 * through initViews, and waits for the second pre-draw pass to measure the overlays and apply the
 * full-screen state. From then on, a tap on the small map and the back key switch between the
 * small and full-screen map by sliding the overlays and recomputing map padding and gestures. A
 * receiver, active between onResume and onPause, restyles the heart-rate tiles when the heart
 * sensor connects or disconnects.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;
import com.velnenor.androidapp.walkmate.service.OutdoorTrainingService;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.CustomMapView;
import com.velnenor.androidapp.walkmate.view.components.TrainingBar;
import com.velnenor.androidapp.walkmate.view.help.EllisHelpFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * Abstract class of a {@link TrainingFlowFragments} containing the functionality and fields
 * common to the concrete training fragment types. The concrete views are initialized by the
 * children classes through {@link #initViews()}.
 */
public abstract class BaseTrainingFragment extends TrainingFlowFragments implements
        OnBackPressedListener {

    /**
     * Minimum interval between two taps on a clickable element, in milliseconds.
     */
    protected static final int CLICK_DELAY = 500;

    /**
     * Default value for map zoom.
     */
    private static final float DEFAULT_ZOOM = 16;

    /**
     * Static, so the value is shared by every instance of this class and its subclasses and
     * outlives a single fragment within the same process; it is read and written only through
     * getAccuracy and setAccuracy.
     */
    private static float sAccuracy = 0;

    /**
     * Significant amount of time for an animation effect. At the moment, it is used for the
     * open/closed map (full-screen) setup.
     */
    private static final int ANIMATION_DELAY = 400;

    /**
     * Bundle key under which onSaveInstanceState stores mIsFullScreen and onCreate reads it back,
     * so a recreated fragment reopens in the same map mode.
     */
    private static final String EXTRA_ANIMATION_FULL = "fullscreen_animation";

    /**
     * Passed to ImageView.setAlpha(int), which takes a value from 0 to 255, so 70 leaves the
     * heart-rate icons roughly 27% opaque while the sensor is disconnected.
     */
    private static final int OPACITY_MEDIUM = 70;

    /**
     * Value to determine the opacity of the status bar: fully opaque.
     */
    private static final float OPACITY_BACKGROUND_INDOUTDOOR = 1f;

    /**
     * Value to determine the opacity of the status bar for outdoor workouts: opacity at 70%.
     */
    private static final float OPACITY_BACKGROUND_OUTDOOR = 0.7f;

    /**
     * Map view by Google maps.
     */
    protected CustomMapView mMapView;

    /**
     * Container of the GPS status indicators.
     */
    protected LinearLayout mGpsStatus;

    /**
     * View containing a message for the user, used to warn that no GPS signal is being detected.
     */
    private RelativeLayout mNoGpsSignalLayer;

    /** On icon for the GPS status on the interface. */
    protected ImageView mGpsOn;

    /** Placeholder for GPS signal strength. */
    protected ImageView mGpsSignalView;

    /** Off icon for the GPS status on the interface. */
    protected ImageView mGpsOff;
    
    /**
     * Top status bar overlay; it is tinted by workout type in initBaseViews, and its height sets
     * the map's top padding in both map modes.
     */
    protected RelativeLayout mStatusBarView;

    /**
     * Spacer whose height is added to the map's bottom padding, once normally and twice when the
     * training bar is fully extended; the training bar listener also adds or removes it as the bar
     * extends or retracts.
     */
    private Space mSpace;

    /**
     * Container that subclasses fill through addBottomContent; it slides off screen in full-screen
     * mode.
     */
    private RelativeLayout mContentBottomView;

    /**
     * The Start and End Y pairs are captured once by positionViews and are the targets
     * translateView animates between: Start is the on-screen layout position, End is the hidden
     * position. Because positionViews never moves the status bar, mStatusEnd equals mStatusStart.
     */
    private float mStatusStart = 0;

    private float mStatusEnd = 0;

    private float mContentBottomStart = 0;

    private float mContentBottomEnd = 0;

    /**
     * The average and maximum heart-rate tiles are always shown; toggleHeartRateTilesVisibility
     * only changes their icons and colours to match the workout type and sensor state.
     */
    protected LinearLayout mHeartBeatTile;

    protected ImageView mHeartBeatImg;

    protected TextView mHeartBeatValue;
    
    /**
     * Recoloured together with the heart-rate values for indoor or outdoor workouts, but not
     * dimmed when the sensor disconnects.
     */
    private TextView mTrainingName;

    protected LinearLayout mMaxHeartBeatTile;

    protected ImageView mMaxHeartBeatImg;

    protected TextView mMaxHeartBeatValue;

    /** The start location marker options. */
    protected MarkerOptions mStartMarkerOptions;

    /** The current location marker options. */
    protected MarkerOptions mCurrentLocMarkerOptions;

    /** The sections location marker options. */
    protected MarkerOptions mSectionsMarkerOptions;

    /** The self location marker options. */
    protected MarkerOptions mSelfMarkerOptions;

    /** The ghost marker options. */
    protected MarkerOptions mGhostMarkerOptions;

    /**
     * Marker for the current location on the map.
     */
    protected Marker mCurrentLocationMarker;

    /**
     * Bottom training bar. Its extend and retract callbacks keep the map's bottom padding in step
     * with its size, and it slides together with the bottom content.
     */
    protected TrainingBar mTrainingBar;

    /**
     * Lap counter views; they are shown only when the workout does not use GPS, and they may be
     * absent from the layout, which toggleLapVisibility tolerates.
     */
    protected LinearLayout mLapStatus;

    protected TextView mLapText;

    /**
     * True while the map fills the screen. This decides map padding, gestures and click handling,
     * and whether a back press closes the map or leaves the screen.
     */
    private boolean mIsFullScreen = false;

    private Handler mHandler = new Handler();

    /**
     * Elapsed-realtime timestamp of the last accepted map tap; the map click listener ignores taps
     * that arrive within CLICK_DELAY of it.
     */
    protected long mLastClickTime = 0;

    /**
     * Restyles the heart-rate tiles as the heart sensor connects (enabled look) or disconnects
     * (dimmed look). It is registered for exactly these two actions in onResume and unregistered
     * in onPause.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED"
                    .equals(intentAction)) {
                toggleHeartRateTilesVisibility(true);
            } else if ("com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED"
                    .equals(intentAction)) {
                toggleHeartRateTilesVisibility(false);
            }
        }
    };

    /**
     * Y of the training bar in its on-screen and hidden positions, captured by positionViews like
     * the other Start/End pairs.
     */
    private float mContainerStart;

    private float mContainerEnd;

    protected static float getAccuracy() {
        return sAccuracy;
    }

    protected static void setAccuracy(float accuracy) {
        BaseTrainingFragment.sAccuracy = accuracy;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from the fragment container;
        // all views are later found through the activity in initBaseViews.
        return inflater.inflate(R.layout.layout_base_training, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The music item is added only when a music player is available. Its group and item id use
        // the same constant, and onOptionsItemSelected matches on that id.
        if (MarketHelper.hasMusicPlayer()) {
            MenuItem music = menu.add(Constants.MENU_ITEM_PLAYER, Constants.MENU_ITEM_PLAYER, 0,
                    getString(R.string.WM_TOAST_MUSIC));
            music.setIcon(R.drawable.ic_music).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // The help item has no icon or show-as-action flag, so it goes to the overflow menu.
        menu.add(Constants.MENU_GROUP_TRAINING, Constants.MENU_ITEM_ELLIS, 0,
                getString(R.string.WM_MENU_SMARTBAND));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so every handled case reports consumption; only unknown ids fall to the
        // default and return false.
        boolean isItemSelected = true;
        switch (item.getItemId()) {
            case Constants.MENU_ITEM_PLAYER:
                // Opens the system music player in its own task, clearing and resetting that task
                // so an existing player instance comes to the front instead of stacking.
                Intent i = new Intent(android.provider.MediaStore.INTENT_ACTION_MUSIC_PLAYER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(i);
                break;
            case Constants.MENU_ITEM_ELLIS:
                EllisHelpFragment ellisHelpFragment = new EllisHelpFragment();
                // The help screen is pushed only when hosted by MainActivity; under any other
                // activity the tap does nothing but is still reported as handled.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity())
                            .replaceFragment(getFragmentManager(), ellisHelpFragment, true);
                }
               
                break;
            default:
                isItemSelected = false;
        }
      
        
        return isItemSelected;
    }
    

    /**
     * Decides for every type of workout when that's started, what service class should be
     * instantiated to handle all the behavior related with the workout itself.
     * 
     * @return the Class of the service to be called.
     */
    protected final Class<? extends BaseTrainingService> getServiceClass() {

        // Tracked workouts (the same test isUsingGPS uses) run in OutdoorTrainingService;
        // everything else runs in IndoorTrainingService.
        Class<? extends BaseTrainingService> activeClass = null;

        if (BaseTrainingService.isTrackedWorkout()) {
            activeClass = OutdoorTrainingService.class;
        } else {
            activeClass = IndoorTrainingService.class;
        }

        return activeClass;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds views before the pre-draw listener is added, so positionViews and animateMapOpen
        // see the bound fields.
        setViewsVisibility();
        Window window = getActivity().getWindow();
        if (window != null) {
            window.getDecorView().getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        // Counts pre-draw passes. The first pass is skipped and its drawing
                        // cancelled by returning false, so the overlays are not drawn before they
                        // have been measured and positioned.
                        private int mCount = 0;

                        @Override
                        public boolean onPreDraw() {
                            boolean drawMoment = false;
                            // On the second pass the layout has measured heights, so the slide
                            // offsets can be computed. The overlays are then either animated back
                            // on screen (normal mode, delay 0) or left hidden (restored
                            // full-screen mode).
                            if (mCount > 0) {

                                Window w = null;
                                if (getActivity() != null) {
                                    w = getActivity().getWindow();
                                }
                                if (mTrainingBar != null) {
                                    positionViews();
                                }
                                animateMapOpen(mIsFullScreen, 0);

                                // Removing the listener makes this set-up run only once; without
                                // it the overlays would be shifted again on every draw.
                                if (w != null) {
                                    w.getDecorView().getViewTreeObserver()
                                            .removeOnPreDrawListener(this);
                                }
                                drawMoment = true;
                            } else {
                                mCount++;
                            }
                            return drawMoment;
                        }
                    });
        }
    }

    /**
     * Initializes the base components of the training fragment and lets the children classes
     * initialize their own views.
     */
    protected void setViewsVisibility() {
        // Any failure during view binding, including one from a subclass's initViews, is only
        // logged. A failure partway through leaves the later fields unset.
        try {
            initBaseViews();
            initViews();
        } catch (Throwable e) {
            Logger.LOGD(e + " setViewsVisibility()");
        }
    }

    /**
     * Forwards the low memory event to the map view.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView requires the host to forward lifecycle and memory events to it.
        mMapView.onLowMemory();
    }

    /**
     * Records each overlay's laid-out Y, then moves the bottom content and the training bar down
     * by the combined height of both, and records those hidden positions. For example, with a
     * 200px bottom panel and a 100px bar, both move 300px lower. Only the status bar is left in
     * place.
     */
    private void positionViews() {

        mStatusStart = mStatusBarView.getY();
        mContentBottomStart = mContentBottomView.getY();
        mContainerStart = mTrainingBar.getY();

        mContentBottomView.setY(mContentBottomView.getY() + mContentBottomView.getMeasuredHeight()
                + mTrainingBar.getMeasuredHeight());
        mTrainingBar.setY(mTrainingBar.getY() + mContentBottomView.getMeasuredHeight()
                + mTrainingBar.getMeasuredHeight());

        mStatusEnd = mStatusBarView.getY();
        mContentBottomEnd = mContentBottomView.getY();
        mContainerEnd = mTrainingBar.getY();

    }

    private void initBaseViews() {
        // Binding is skipped while the fragment is being removed or the activity is finishing,
        // leaving the fields unset.
        if (!isRemoving()) {
            Activity activity = getActivity();
            if ((activity != null) && (!activity.isFinishing()) && getView() != null) {
                // Lookups go through the activity's hierarchy rather than getView(), so ids from
                // this fragment's layout and from the activity's own layout are both found.
                mGpsSignalView = (ImageView) activity.findViewById(R.id.gps_signal_img);
                mGpsOn = (ImageView) activity.findViewById(R.id.gpsOn);
                mGpsOff = (ImageView) activity.findViewById(R.id.gpsOff);

                mGpsStatus = (LinearLayout) activity.findViewById(R.id.gps_status);
                mNoGpsSignalLayer = (RelativeLayout) activity.findViewById(R.id.no_gps_layer);

                mStatusBarView = (RelativeLayout) activity.findViewById(R.id.status_bar);

                mContentBottomView = (RelativeLayout) activity
                        .findViewById(R.id.content_overlay_bottom);

                mSpace = (Space) activity.findViewById(R.id.space);
                mTrainingBar = (TrainingBar) activity.findViewById(R.id.training_bar);
                // The bar may be missing from the layout; without it, padding never tracks its
                // extend and retract, and the pre-draw step skips positionViews.
                if (mTrainingBar != null) {
                    mTrainingBar.setTrainingBarListener(new TrainingBar.TrainingBarListener() {

                        @Override
                        public void onTrainingBarExtend(boolean animationCorrectlyCompleted) {
                            // Padding changes only when the animation actually finished, so an
                            // interrupted extend or retract does not add or subtract the spacer
                            // height twice.
                            if (animationCorrectlyCompleted) {
                                mMapView.setBottomPadding(mMapView.getBottomPadding()
                                        + mSpace.getHeight());
                            }
                        }

                        @Override
                        public void onTrainingBarRetract(boolean animationCorrectlyCompleted) {
                            if (animationCorrectlyCompleted) {
                                mMapView.setBottomPadding(mMapView.getBottomPadding()
                                        - mSpace.getHeight());
                            }
                        }
                    });
                }
                mStartMarkerOptions = new MarkerOptions();
                mStartMarkerOptions.draggable(false);
                // Anchor (0.5, 0.5) centres these icons on their coordinate.
                mStartMarkerOptions.anchor(0.5f, 0.5f);

                mCurrentLocMarkerOptions = new MarkerOptions();
                mCurrentLocMarkerOptions.draggable(false);
                mCurrentLocMarkerOptions.anchor(0.5f, 0.5f);

                mSectionsMarkerOptions = new MarkerOptions();
                mSectionsMarkerOptions.draggable(false);
                mSectionsMarkerOptions.anchor(0.5f, 0.5f);

                mSelfMarkerOptions = new MarkerOptions();
                mSelfMarkerOptions.draggable(false);
                // Anchor (0.5, 0.9) puts the coordinate near the bottom centre of the icon, so the
                // lower tip of the self and ghost icons marks the position.
                mSelfMarkerOptions.anchor(0.5f, 0.9f);

                mGhostMarkerOptions = new MarkerOptions();
                mGhostMarkerOptions.draggable(false);
                mGhostMarkerOptions.anchor(0.5f, 0.9f);

                // BitmapDescriptorFactory throws NullPointerException when Maps has not been
                // initialized. The catch leaves the options without icons instead of failing,
                // which relies on onCreate having called MapsInitializer.
                try {
                    mCurrentLocMarkerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_user_local));
                    mSectionsMarkerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_user_lap));
                    mStartMarkerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_user_local));
                    mSelfMarkerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_location_map_green));
                    mGhostMarkerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_location_map_red));
                } catch (NullPointerException e) {
                    Logger.LOGD("BitmapDescriptorFactor not ready");
                }

                mHeartBeatTile = (LinearLayout) activity.findViewById(R.id.heartbeat_layout_tile);
                mHeartBeatImg = (ImageView) activity.findViewById(R.id.heartbeat_image);
                mHeartBeatValue = (TextView) activity.findViewById(R.id.heartbeat_value);
                mTrainingName = (TextView) activity.findViewById(R.id.training_name_value);        

                mMaxHeartBeatTile = (LinearLayout)activity.findViewById(R.id.max_heartbeat_layout_tile);
                mMaxHeartBeatImg = (ImageView) activity.findViewById(R.id.max_heartbeat_image);
                mMaxHeartBeatValue = (TextView) activity.findViewById(R.id.max_heartbeat_value);

                mLapStatus = (LinearLayout) activity.findViewById(R.id.lap_status);
                mLapText = (TextView) activity.findViewById(R.id.laps_text);

                // Outdoor (GPS) workouts get a 70%-opaque status bar so the map shows through;
                // indoor workouts get an opaque bar in the indoor colour.
                if (mStatusBarView != null) {
                    if (isUsingGPS()) {
                        mStatusBarView.setBackgroundColor(getResources().getColor(
                                R.color.color_background_status_bar_outdoor));
                        mStatusBarView.setAlpha(OPACITY_BACKGROUND_OUTDOOR);
                    } else {
                        mStatusBarView.setBackgroundColor(getResources().getColor(
                                R.color.color_background_status_bar_indoor));
                        mStatusBarView.setAlpha(OPACITY_BACKGROUND_INDOUTDOOR);
                    }
                }

                // Initial tile style comes from the sensor helper's current connection state;
                // later changes arrive through mReceiver.
                toggleHeartRateTilesVisibility(ApplicationData.getHeartSensorHelper()
                        .isConnectedToDevice());

                // GPS visibility follows the workout type, so GPS views appear only for tracked
                // workouts.
                toggleGPSVisibility(isUsingGPS());
            }
        }
    }

    /**
     * Based on the parameters passed, it adjusts the UI elements to show or hide information about
     * the heart rate and update it if it is available.
     * 
     * @param b False if the Polar heart rate sensor is not currently connected.
     */
    private void toggleHeartRateTilesVisibility(boolean b) {
        // The tiles are made visible regardless of sensor state; connection only changes their
        // look.
        if (!isRemoving()) {
            mHeartBeatTile.setVisibility(View.VISIBLE);
            mHeartBeatValue.setVisibility(View.VISIBLE);
            mMaxHeartBeatTile.setVisibility(View.VISIBLE);
            mMaxHeartBeatValue.setVisibility(View.VISIBLE);
            
            // Dark icons and the outdoor text colour are used over the map; light icons and the
            // indoor colour are used on the indoor background.
            if(isUsingGPS()){
                mHeartBeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_hr_small_average_dark));
                mMaxHeartBeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_hr_small_max_dark));
                mHeartBeatValue.setTextColor(getResources().getColor(R.color.color_heartbeat_outdoor_text_enable));
                mMaxHeartBeatValue.setTextColor(getResources().getColor(R.color.color_heartbeat_outdoor_text_enable));
                mTrainingName.setTextColor(getResources().getColor(R.color.color_heartbeat_outdoor_text_enable));
            }else{
                mHeartBeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_hr_small_average_light));
                mMaxHeartBeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_hr_small_max_light));
                mHeartBeatValue.setTextColor(getResources().getColor(R.color.color_heartbeat_indoor_text_enable));
                mMaxHeartBeatValue.setTextColor(getResources().getColor(R.color.color_heartbeat_indoor_text_enable));
                mTrainingName.setTextColor(getResources().getColor(R.color.color_heartbeat_indoor_text_enable));
                
            }

            // When disconnected, the workout-type colours just set are overridden: icons are
            // dimmed to OPACITY_MEDIUM and the values greyed. The training name keeps its colour.
            if (!b && mHeartBeatImg != null && mMaxHeartBeatImg != null) {
                mHeartBeatImg.setAlpha(OPACITY_MEDIUM);
                mMaxHeartBeatImg.setAlpha(OPACITY_MEDIUM);
                mHeartBeatValue.setTextColor(getResources().getColor(
                        R.color.color_heartbeat_text_disable));
                mMaxHeartBeatValue.setTextColor(getResources().getColor(
                        R.color.color_heartbeat_text_disable));
            }
        }
    }

    private void toggleGPSVisibility(boolean gpsEnabled) {
        if (!isRemoving()) {
            // With GPS, the map and GPS status are shown starting from the off icon, and laps are
            // hidden. Without GPS, the no-signal layer replaces the map and laps are shown.
            // INVISIBLE keeps the map's layout space, while GONE removes the status row.
            if (gpsEnabled) {
                mMapView.setVisibility(View.VISIBLE);
                mNoGpsSignalLayer.setVisibility(View.INVISIBLE);
                mGpsStatus.setVisibility(View.VISIBLE);

                mGpsOn.setVisibility(View.GONE);
                mGpsSignalView.setVisibility(View.GONE);
                mGpsOff.setVisibility(View.VISIBLE);

                toggleLapVisibility(false);
            } else {
                mNoGpsSignalLayer.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.INVISIBLE);
                mGpsStatus.setVisibility(View.GONE);
                toggleLapVisibility(true);
            }
        }

    }

    protected void toggleLapVisibility(boolean show) {

        // Does nothing if either lap view is missing from the layout or the fragment is being
        // removed.
        if (!isRemoving() && mLapStatus != null && mLapText != null) {
            if (show) {
                mLapStatus.setVisibility(View.VISIBLE);
                mLapText.setVisibility(View.VISIBLE);
            } else {
                mLapStatus.setVisibility(View.GONE);
                mLapText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Called by setViewsVisibility right after initBaseViews, so subclasses can rely on the base
     * fields already being bound.
     */
    protected abstract void initViews();

    protected abstract void updateUIAccordingToState(int state);

    protected abstract void redirectVivoHistory();

    /**
     * Sets the text label for the number of laps being done during a training session.
     * 
     * @param laps Number of Laps - Sections of the workout done by the user.
     */
    protected void setMarkedLapsString(int laps) {
        // Skipped while the fragment is not visible.
        if (isVisible()) {
            // The count is formatted for the default locale. Counts of 0 and 1 take the singular
            // label and anything above 1 the plural; for example 3 gives the number 3 with the
            // plural label.
            NumberFormat formatter = NumberFormat.getInstance();
            String lapsNumber = formatter.format(laps);
            String lapsText;
            if (Integer.parseInt(lapsNumber) > 1) {
                lapsText = getResources().getString(R.string.WM_LAPS_TILE);
            } else {
                lapsText = getResources().getString(R.string.WM_LAP_TILE);
            }
            // The resource pattern receives the number as argument 0 and the label as argument 1.
            // The first occurrence of the number in the result is then coloured, so only the
            // digits take the laps colour.
            String lapString = MessageFormat.format(
                    getResources().getString(R.string.WM_LAP_CONCATENATION), lapsNumber, lapsText);
            int startIndex = lapString.indexOf(lapsNumber);
            int endIndex = lapsNumber.length() + startIndex;
            Spannable lapLabel = new SpannableString(lapString);
            lapLabel.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.color_laps_text)),
                    startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mLapText.setText(lapLabel);
        }
    }

    /**
     * Updates the GUI with how many laps the user has completed.
     * 
     * @param service The {@link BaseTrainingService} currently working.
     */
    protected void updateMarkedLaps(BaseTrainingService service) {
        // Programmed trainings do not show laps. A service without a training counts as 0 laps,
        // and each training section counts as one lap.
        if (BaseTrainingService.getTrainingType() != BaseTrainingService.TrainingType.PROGRAMMED
                && service != null) {
            int markedSections = 0;
            Training training = service.getTraining();
            if (training != null) {
                markedSections = training.getTrainingSections().size();
            }
            setMarkedLapsString(markedSections);
        }
    }

    /**
     * Resets the GUI components to their default status.
     */
    protected void resetUIState() {
        // The marker is removed and nulled before the map is cleared, so later code does not read
        // a marker that clear() has already removed.
        if (mCurrentLocationMarker != null) {
            mCurrentLocationMarker.remove();
            mCurrentLocationMarker = null;
        }
        
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.clear();
                // Latitude and longitude 0 at zoom 1 is a near whole-world view, used as the
                // neutral camera state.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 1));
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMapView = null;
        // The map view comes from this fragment's own view. onCreate receives null, so no saved
        // map state is restored.
        mMapView = (CustomMapView) getView().findViewById(R.id.map_view);
        if (mMapView != null) {
            mMapView.onCreate(null);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If no training service is running, the activity's back handling runs immediately, since
        // there is no workout to show.
        if(!BaseTrainingService.isTrainingServiceActive()){
            getActivity().onBackPressed();
        }

        if (savedInstanceState != null) {
            mIsFullScreen = savedInstanceState.getBoolean(EXTRA_ANIMATION_FULL);
        }

        setHasOptionsMenu(true);
        // Must run before initBaseViews builds marker icons with BitmapDescriptorFactory.
        MapsInitializer.initialize(getActivity().getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_ANIMATION_FULL, mIsFullScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two must stay balanced.
        getActivity().unregisterReceiver(mReceiver);
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mMapView.resume();
        super.onResume();

        IntentFilter mFilter = new IntentFilter(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_CONNECTED");
        mFilter.addAction(
                "com.velnenor.androidapp.walkmate.action.NOTIFY_POLAR_HEART_SENSOR_DISCONNECTED");
        // Registered after super.onResume with a filter for exactly the two heart-sensor actions
        // that mReceiver handles.
        getActivity().registerReceiver(mReceiver, mFilter);
    }

    @Override
    public void onDestroy() {

        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }
    
    /**
     * Checks whether the workout should be established using GPS or not, depending on the type of
     * workout.
     * 
     * @return true if GPS should be used
     */
    protected boolean isUsingGPS() {
        return BaseTrainingService.isTrackedWorkout();
    }

    /**
     * Defines the map zoom as a constant for all workouts.
     * 
     * @return the zoom value
     */
    protected float getZoom() {
        // Every subclass uses the same zoom unless it overrides this; onBackPressed uses it when
        // re-centering on the current location.
        return DEFAULT_ZOOM;
    }

    /**
     * Inflates the given layout inside the bottom content container and refreshes the map
     * padding.
     * 
     * @param layout the layout to be inflated and included inside the bottom container
     */
    protected void addBottomContent(int layout) {
        // Two-argument inflate attaches the new layout to the bottom container. Padding is then
        // recomputed from the container's current height.
        getActivity().getLayoutInflater().inflate(layout, mContentBottomView);
        refreshMapPadding();
    }

    private void refreshMapPadding() {
        // Can run before the views are bound; it returns without changing padding until the map,
        // bar and bottom content exist.
        if (mMapView == null || mTrainingBar == null || mContentBottomView == null)
            return;
        if (mIsFullScreen) {
            mMapView.setBottomPadding(0);
            mMapView.setTopPadding(mStatusBarView.getHeight());
        } else {
            // In normal mode the map's visible area ends above the bottom panel. For example, a
            // 150px panel and a 40px spacer give 190px of padding, or 230px with the bar fully
            // extended. Full-screen mode drops the bottom padding to 0, and both modes keep the
            // status bar height at the top.
            mMapView.setBottomPadding(mTrainingBar == null || !mTrainingBar
                    .isTrainingBarFullyExtended() ? mContentBottomView.getHeight()
                    + mSpace.getHeight() : mContentBottomView.getHeight() + mSpace.getHeight() * 2);
            mMapView.setTopPadding(mStatusBarView.getHeight());
        }
    }

    private void refreshMapGestures() {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Full screen enables every gesture and drops the tap listener. The small map
                // disables gestures and instead treats a tap as the request to go full screen.
                if (mIsFullScreen) {
                    googleMap.setOnMapClickListener(null);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                } else {
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    googleMap.setOnMapClickListener(mMapClickListener);
                }
            }
        });
    }

    /**
     * Animate the change from the map being full screen or not. This method delegates to
     * {@link #refreshMapPadding()} and {@link #refreshMapGestures()}.
     * 
     * @param fullScreen If the map should be full screen.
     * @param delay How long to delay the animation
     */
    private void animateMapOpen(boolean fullScreen, long delay) {
        // The flag is set first because refreshMapPadding and refreshMapGestures read it. Only the
        // leave-full-screen direction slides the overlays back to their Start positions, after the
        // given delay.
        mIsFullScreen = fullScreen;
        if (!mIsFullScreen) {
            translateView(mStatusBarView, mStatusStart, delay);
            translateView(mContentBottomView, mContentBottomStart, delay);
            translateView(mTrainingBar, mContainerStart, delay);
        }
        refreshMapPadding();
        refreshMapGestures();
    }

    /**
     * Entering full screen slides the overlays to their End positions at once, then flips the flag
     * with no slide back. Leaving full screen skips that step, and animateMapOpen slides them back
     * after ANIMATION_DELAY.
     */
    private void animateMapCloseOpen() {
        if (!mIsFullScreen) {
            translateView(mStatusBarView, mStatusEnd, 0);
            translateView(mContentBottomView, mContentBottomEnd, 0);
            translateView(mTrainingBar, mContainerEnd, 0);
        }
        animateMapOpen(!mIsFullScreen, ANIMATION_DELAY);
    }

    private void translateView(View v, float end, long startDelay) {
        if (v != null) {
            // Animates to an absolute Y, not an offset, so repeated calls always land on the
            // recorded Start or End values. Each slide lasts ANIMATION_DELAY ms with deceleration;
            // null views are skipped.
            v.animate().y(end).setStartDelay(startDelay)
                    .setInterpolator(new DecelerateInterpolator()).setDuration(ANIMATION_DELAY)
                    .start();
        }
    }

    /**
     * Installed only while the map is small, so a tap enters full screen.
     */
    private GoogleMap.OnMapClickListener mMapClickListener = new GoogleMap.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng arg0) {
            long currentTime = SystemClock.elapsedRealtime();
            // Taps within CLICK_DELAY (500 ms) of the last accepted one are ignored, so a quick
            // double tap does not start two opposite transitions.
            if ((currentTime - mLastClickTime) > CLICK_DELAY) {
                mLastClickTime = SystemClock.elapsedRealtime();
                animateMapCloseOpen();
            }

        }

    };

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    protected void setBackgroundDrawable(View v,int drawableId){
        // setBackground was added in API 16 (Jelly Bean); older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(getResources().getDrawable(drawableId));
        } else {
            v.setBackground(getResources().getDrawable(drawableId));
        }
    }
    
    /**
     * Changes the height of the content view that is added to the bottom on demand.
     * @param dpSize The new height.
     */
    protected void setBottomContentHeight(int dpSize){
        // Only the height of the existing RelativeLayout params is changed, keeping the
        // container's layout rules; setLayoutParams then requests a new layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mContentBottomView.getLayoutParams();
        params.height = dpSize;
        mContentBottomView.setLayoutParams(params);
    }
    
    @Override
    public Fragment onBackPressed() {
        Fragment fragment = null;
        // In full screen, back only closes the map and returns null. If a current location marker
        // exists, the camera is re-centered on it at the default zoom. In the small-map mode it
        // returns a new SelectTrainingFragment instead.
        if (mIsFullScreen) {
            animateMapCloseOpen();
            if (mCurrentLocationMarker != null && mCurrentLocationMarker.getPosition() != null) {
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                mCurrentLocationMarker.getPosition(), getZoom()));
                    }
                });
            }
        } else {
            fragment = new SelectTrainingFragment();
        }
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // UIUtils.removeFragmentChild runs after super.onDetach, once the fragment is no longer
        // attached to the activity.
        UIUtils.removeFragmentChild(this);
    }

}
