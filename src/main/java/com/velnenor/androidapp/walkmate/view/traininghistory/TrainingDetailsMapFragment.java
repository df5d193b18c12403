/*
 * Shows one finished training on a map with its totals, and optionally a second ghost training
 * drawn over it for comparison. The arguments read in onCreate decide which layout onCreateView
 * inflates and whether the shadow stat views exist. onActivityCreated then binds the map view from
 * the hosting activity, forwards its onCreate, and calls loadLastUsedData, which draws routes and
 * markers through getMapAsync callbacks. Tapping a section marker swaps the totals for that
 * section's figures, and any other marker brings the totals back; the selected marker, its section
 * number and its training are kept in fields between taps.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoPoint;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.components.CustomMapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrainingDetailsMapFragment extends Fragment {
    /**
     * Width given to every PolylineOptions built with this constant, in screen pixels as the Maps
     * API measures polyline width.
     */
    private static final int DEFAULT_WIDTH_LINE_MAP = 10;
    /**
     * Zoom level the camera jumps to when it centres on the last recorded point of the main route.
     */
    private static final float DEFAULT_ZOOM = 18.0f;
    /**
     * Polylines added to the map for the main route, filled inside the map-ready callback of
     * addGeoPoints.
     */
    private LinkedList<Polyline> mPolyLineList;
    /**
     * One entry per continuous segment of the main route; built by addGeoPoints and read later by
     * its map-ready callback.
     */
    private LinkedList<PolylineOptions> mPolyLineOptionsList;
    private Training mTraining;
    private Training mGhostTraining;
    /**
     * Set whenever the arguments contain the ghost key, even if the parcelable read from it is
     * null, so code that reads ghost data also checks mGhostTraining.
     */
    private boolean mIsGhostTraining = false;
    /**
     * Route colours read in initViews: the first is for a lone training, the third for the main
     * route in ghost mode, and the shadow one for the ghost path.
     */
    private int mPointColorTraining;
    private int mPointColorShadow;
    private int mPointColorTrainingShadow;
    private TextView mValueAverageSpeed;
    private TextView mValueAverageSpeedShadow;
    private TextView mValueTime;
    private TextView mValueTimeShadow;
    private TextView mValueDistance;
    private TextView mValueDistanceShadow;
    private ImageView mIconSpeed;
    private ImageView mIconDistance;
    private ImageView mIconTime;
    private ImageView mIconSpeedShadow;
    private ImageView mIconDistanceShadow;
    private ImageView mIconTimeShadow;
    /**
     * Marker that currently shows the selected icon; mLastSelectedSection holds its section
     * number, counted from 1.
     */
    private Marker mLastSelectedMarker = null;
    private int mLastSelectedSection = 0;
    private ProgressBar mMapLoadingProgressBar;
    private RelativeLayout mRouteDataContainer;
    /**
     * Whether mLastSelectedMarker belongs to the ghost training; null until the first section
     * marker is selected and set at that same moment, which the unboxing in updateMarkersIcon
     * relies on.
     */
    private Boolean mLastMarkerShadow = null;
    /**
     * Task that builds the ghost path off the UI thread once the map is ready.
     */
    private AsyncTask<Void, Void, PolylineOptions> mDrawDashedPolylineAsyncTask;
    private LinearLayout mPanelInformationTraining;
    private RelativeLayout mPanelInformationShadow;
    private RelativeLayout mMapHolder;
    private CustomMapView mMapView;


    /**
     * Reads the trainings from the arguments and records their ids as last used in preferences; it
     * runs before onCreateView, so mIsGhostTraining is already decided when the layout is picked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTraining = args.getParcelable("training");

            if (args.containsKey("training_ghost")) {

                mGhostTraining = args.getParcelable("training_ghost");
                if (mGhostTraining != null) {
                    ApplicationData.getPreferences().setLastUsedGhostId(mGhostTraining.getTrainingId());
                }

                mIsGhostTraining = true;
            }

            // Runs whenever arguments exist, so a training argument is expected with them.
            ApplicationData.getPreferences().setLastUsedTrainingId(mTraining.getTrainingId());
        }

        // Initialises the Maps library so BitmapDescriptorFactory, used for marker icons, can be
        // called before any map is ready.
        MapsInitializer.initialize(getActivity());

        UIUtils.sendGoogleAnalyticsScreenData("Training Details Map History");
    }

    /**
     * Binds the stat text views and icons inside the inflated root and tints each with its stat
     * colour. The shadow views exist only in the ghost layout, so they are looked up only in ghost
     * mode and stay null otherwise; later code touches them only behind mIsGhostTraining.
     */
    private void initViews(View root) {
        Resources res = ApplicationData.getAppContext().getResources();
        mPointColorTraining = res.getColor(R.color.route_map);
        mPointColorShadow = res.getColor(R.color.route_map_shadow);
        mPointColorTrainingShadow = res.getColor(R.color.route_map_training_shadow);

        mValueAverageSpeed = (TextView) root.findViewById(R.id.value_speed);
        mValueAverageSpeed.setTextColor(res.getColor(R.color.color_circle_speed));
        mValueTime = (TextView) root.findViewById(R.id.value_time);
        mValueTime.setTextColor(res.getColor(R.color.color_circle_time));
        mValueDistance = (TextView) root.findViewById(R.id.value_distance);
        mValueDistance.setTextColor(res.getColor(R.color.color_circle_distance));

        mIconSpeed = (ImageView) root.findViewById(R.id.icon_speed);
        Drawable drawable = mIconSpeed.getBackground();
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, and the tinted
        // drawable is then set back as the background.
        drawable.setColorFilter(res.getColor(R.color.color_circle_speed), PorterDuff.Mode.SRC_ATOP);
        UIUtils.setBackgroundDrawable(mIconSpeed, drawable);

        mIconTime = (ImageView) root.findViewById(R.id.icon_time);
        drawable = mIconTime.getBackground();
        drawable.setColorFilter(res.getColor(R.color.color_circle_time), PorterDuff.Mode.SRC_ATOP);
        UIUtils.setBackgroundDrawable(mIconTime, drawable);

        mIconDistance = (ImageView) root.findViewById(R.id.icon_distance);
        drawable = mIconDistance.getBackground();
        drawable.setColorFilter(res.getColor(R.color.color_circle_distance), PorterDuff.Mode.SRC_ATOP);
        UIUtils.setBackgroundDrawable(mIconDistance, drawable);

        if (mIsGhostTraining) {
            mValueAverageSpeedShadow = (TextView) root.findViewById(R.id.value_speed_shadow);
            mValueAverageSpeedShadow.setTextColor(res.getColor(R.color.color_circle_speed));
            mValueTimeShadow = (TextView) root.findViewById(R.id.value_time_shadow);
            mValueTimeShadow.setTextColor(res.getColor(R.color.color_circle_time));
            mValueDistanceShadow = (TextView) root.findViewById(R.id.value_distance_shadow);
            mValueDistanceShadow.setTextColor(res.getColor(R.color.color_circle_distance));

            mIconSpeedShadow = (ImageView) root.findViewById(R.id.icon_speed_shadow);
            drawable = mIconSpeedShadow.getBackground();
            drawable.setColorFilter(res.getColor(R.color.color_circle_speed), PorterDuff.Mode.SRC_ATOP);
            UIUtils.setBackgroundDrawable(mIconSpeedShadow, drawable);

            mIconTimeShadow = (ImageView) root.findViewById(R.id.icon_time_shadow);
            drawable = mIconTimeShadow.getBackground();
            drawable.setColorFilter(res.getColor(R.color.color_circle_time), PorterDuff.Mode.SRC_ATOP);
            UIUtils.setBackgroundDrawable(mIconTimeShadow, drawable);

            mIconDistanceShadow = (ImageView) root.findViewById(R.id.icon_distance_shadow);
            drawable = mIconDistanceShadow.getBackground();
            drawable.setColorFilter(res.getColor(R.color.color_circle_distance), PorterDuff.Mode.SRC_ATOP);
            UIUtils.setBackgroundDrawable(mIconDistanceShadow, drawable);
        }

        // These two are swapped by the ghost path task: the progress bar shows while the path is
        // built, and the route data returns when it is drawn.
        mMapLoadingProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar_map);
        mRouteDataContainer = (RelativeLayout) root.findViewById(R.id.route_data_container);
    }

    /**
     * MapView needs the fragment lifecycle forwarded to it; each forwarder skips the call once
     * mMapView is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    /**
     * The map view writes its state into the same bundle before super runs; onActivityCreated
     * hands the restored bundle back to mMapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMapView != null && outState != null) {
            mMapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up the map and info panels through the activity rather than the fragment root, sizes
     * the map padding, forwards onCreate to the map view and draws everything. loadLastUsedData
     * calls mMapView.getMapAsync without a null check, so the layout must contain sections_map.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        mMapHolder = (RelativeLayout) getActivity().findViewById(R.id.mapHolder);
        // OR-ing EXACTLY with a pixel count builds the same spec as makeMeasureSpec, since the
        // mode takes the top two bits; the holder is measured before any layout pass because
        // getMeasuredHeight returns 0 for views not yet measured.
        mMapHolder.measure(View.MeasureSpec.EXACTLY | metrics.widthPixels,
                View.MeasureSpec.EXACTLY | metrics.heightPixels);

        mMapView = (CustomMapView) getActivity().findViewById(R.id.sections_map);
        mPanelInformationTraining = (LinearLayout) getActivity().findViewById(R.id.panel_general);
        mPanelInformationShadow = (RelativeLayout) getActivity().findViewById(R.id.content_tile);

        // Bottom padding keeps map content clear of whichever info panel is shown, plus 10 pixels:
        // a 240 px panel gives 250 px.
        if(mMapView != null) {
            if (mIsGhostTraining) {
                if(mPanelInformationShadow != null) {
                    mMapView.setBottomPadding(mPanelInformationShadow.getMeasuredHeight() + 10);
                }
            } else {
                if(mPanelInformationTraining != null) {
                    mMapView.setBottomPadding(mPanelInformationTraining.getMeasuredHeight() + 10);
                }
            }
        }

        if(mMapView != null) {
            // MapView requires onCreate to be forwarded before getMapAsync is used, which
            // loadLastUsedData does next.
            mMapView.onCreate(savedInstanceState);
        }
        mPolyLineOptionsList = new LinkedList<>();
        loadLastUsedData();
    }

    /**
     * Chooses the two-row ghost layout or the single-row layout from the flag set in onCreate,
     * then binds its views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (mIsGhostTraining) {
            root = inflater.inflate(R.layout.layout_training_history_shadow_map_details, null);
            initViews(root);
        } else {
            root = inflater.inflate(R.layout.layout_training_history_map_details, null);
            initViews(root);
        }
        return root;
    }


    /**
     * In the fragment lifecycle this runs after onDestroy, so mMapView.onDestroy has already been
     * forwarded before the reference is dropped here.
     */
    @Override
    public void onDetach() {
        mPolyLineList = null;
        mPolyLineOptionsList = null;
        mMapHolder = null;
        mTraining = null;
        mMapView = null;
        mIconSpeed = null;
        mIconTime = null;
        mIconDistance = null;
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

    /**
     * Forwarded after super; mMapView is still set here because onDetach, which clears it, comes
     * later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    /**
     * Lets the map view release caches when the system is low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    /**
     * Pauses the map view after the fragment itself pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }


    /**
     * Builds one polyline by adding each consecutive pair of points, so every inner point appears
     * twice: A, B, C gives A, B, B, C. With 0 or 1 point the loop does not run and the polyline
     * has no points.
     */
    private PolylineOptions crateGhostPath(ArrayList<LatLng> ghostPointsList, int color) {
        PolylineOptions ghostLine = new PolylineOptions().color(color).width(DEFAULT_WIDTH_LINE_MAP);

        for (int i = 0; i < ghostPointsList.size() - 1; i++) {
            ghostLine.add(ghostPointsList.get(i));
            ghostLine.add(ghostPointsList.get(i + 1));
        }
        return ghostLine;
    }


    /**
     * Fills the main stat row with the training totals, then draws the main route with its start,
     * end and section markers, and repeats this for the ghost in ghost mode. The order matters
     * beyond drawing: updateUIMarker turns marker id numbers back into sections and expects the
     * main markers to come first and the ghost markers after them.
     */
    public void loadLastUsedData() {
        // False while drawing the main training and true for the ghost; it picks the icon set in
        // addStartEndMarkers and addSectionsMarkers.
        boolean mGhostMarker = false;

        mValueTime.setText(DateTimeUtils.getWalkingTimeStamp(mTraining.getTrainingDuration()));
        mValueDistance.setText(CalculateData.getFormattedDistance(mTraining.getTotalDistance(), false, false));
        mValueAverageSpeed.setText(CalculateData.getFormattedSpeed(mTraining.getAverageSpeed()));

        // In ghost mode the main route gets its own colour so it stands apart from the ghost path.
        if (mIsGhostTraining) {
            addGeoPoints(mTraining, mPointColorTrainingShadow);
        } else {
            addGeoPoints(mTraining, mPointColorTraining);
        }

        addStartEndMarkers(mTraining, mGhostMarker);
        addSectionsMarkers(mTraining, mGhostMarker);

        mGhostMarker = true;
        if (mIsGhostTraining && mGhostTraining != null) {
            mValueTimeShadow.setText(DateTimeUtils.getWalkingTimeStamp(mGhostTraining.getTrainingDuration()));
            mValueDistanceShadow.setText(CalculateData.getFormattedDistance(mGhostTraining.getTotalDistance(), false, false));
            mValueAverageSpeedShadow.setText(CalculateData.getFormattedSpeed(mGhostTraining.getAverageSpeed()));

            addGeoPointsShadow(mGhostTraining, mPointColorShadow);

            addStartEndMarkers(mGhostTraining, mGhostMarker);
            addSectionsMarkers(mGhostTraining, mGhostMarker);
        }
    }

    /**
     * Splits the training's points into continuous segments, stores them in mPolyLineOptionsList,
     * then adds them to the map and moves the camera to the last real point once the map is ready.
     * Both lists are reset first, so repeated calls do not stack old segments.
     */
    private void addGeoPoints(Training training, int pointColor) {
        LatLng latLng = null;

        if (mPolyLineList != null) {
            mPolyLineList.clear();
        } else {
            mPolyLineList = new LinkedList<>();
        }

        if (mPolyLineOptionsList != null) {
            mPolyLineOptionsList.clear();
        } else {
            mPolyLineOptionsList = new LinkedList<>();
        }

        PolylineOptions currPolyline = new PolylineOptions().color(pointColor).width(DEFAULT_WIDTH_LINE_MAP);

        for (GeoPoint point : training.getTrainingGeoPoints()) {
            // A latitude of -1.0 marks a break: the current segment is closed and a new one begun.
            // Points A, B, break, C, D give the two segments A-B and C-D.
            if (point.getLatLong()[0] == -1.0d) /* new line */ {
                mPolyLineOptionsList.addLast(currPolyline);
                currPolyline = new PolylineOptions().color(pointColor);
            } else {
                latLng = new LatLng(point.getLatLong()[0], point.getLatLong()[1]);
                currPolyline.add(latLng);
            }
        }
        // Closes the last segment; if the points ended on a break, this adds one with no points.
        mPolyLineOptionsList.addLast(currPolyline);
        // latLng ends as the last real point, D in the example above, or null when there is no
        // real point, in which case the camera is not moved.
        final LatLng finalLatLng = latLng;
        // The callback reads mPolyLineOptionsList and mPolyLineList as they are when it runs, and
        // keeps each Polyline the map returns.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                for (PolylineOptions polyOptions : mPolyLineOptionsList) {
                    mPolyLineList.addLast(googleMap.addPolyline(polyOptions));
                }

                if (finalLatLng != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(finalLatLng, DEFAULT_ZOOM));
                }
            }
        });
    }

    /**
     * Converts every ghost point into one list with no -1.0 break check, so the ghost is a single
     * continuous path. Once the map is ready, an AsyncTask builds the polyline on a pool thread
     * and adds it on the UI thread.
     */
    private void addGeoPointsShadow(Training training, final int pathColor) {
        ArrayList<LatLng> latLong = new ArrayList<>();

        for (int i = 0; i < training.getTrainingGeoPoints().size(); i++) {
            GeoPoint geo = training.getTrainingGeoPoints().get(i);
            LatLng lat = new LatLng(geo.getLatLong()[0], geo.getLatLong()[1]);

            latLong.add(lat);
        }
        final ArrayList<LatLng> finalLatLong = latLong;

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // onPreExecute and onPostExecute run on the UI thread, where GoogleMap calls must
                // be made; only crateGhostPath runs in the background.
                mDrawDashedPolylineAsyncTask = new AsyncTask<Void, Void, PolylineOptions>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        changeLoadingProgressBarVisibility(true);
                    }

                    @Override
                    protected PolylineOptions doInBackground(Void... params) {
                        return crateGhostPath(finalLatLong, pathColor);
                    }

                    @Override
                    protected void onPostExecute(PolylineOptions ghostPathPolyLineOptions) {
                        super.onPostExecute(ghostPathPolyLineOptions);

                        googleMap.addPolyline(ghostPathPolyLineOptions);
                        changeLoadingProgressBarVisibility(false);
                    }

                    // Either view may be null if the inflated layout lacks it, and then the
                    // visibility is left unchanged.
                    private void changeLoadingProgressBarVisibility(boolean visible) {
                        if (visible) {
                            if (mMapLoadingProgressBar != null && mRouteDataContainer != null) {
                                mMapLoadingProgressBar.setVisibility(View.VISIBLE);
                                mRouteDataContainer.setVisibility(View.GONE);
                            }
                        } else {
                            if (mMapLoadingProgressBar != null && mRouteDataContainer != null) {
                                mMapLoadingProgressBar.setVisibility(View.GONE);
                                mRouteDataContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };

                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks rather than
                // queuing it behind them on the default serial executor.
                mDrawDashedPolylineAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Places a start marker on the first geo point and an end marker on the last point that is not
     * a -1.0 break, each through its own getMapAsync callback; a training with no points gets
     * neither.
     */
    private void addStartEndMarkers(Training training, boolean mGhostMarker) {
        if (training.getTrainingGeoPoints().size() != 0) {
            final MarkerOptions startMarker = new MarkerOptions();
            MarkerOptions endMarker = new MarkerOptions();
            startMarker.draggable(false);
            endMarker.draggable(false);

            // Ghost training: red start and plain finish; main training in ghost mode: green start
            // and green finish; lone training: user icon and plain finish.
            if (mGhostMarker) {
                startMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_shadow_red));
                endMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_final_map));
            } else if (mIsGhostTraining) {
                startMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_user_green));
                endMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_final_map_green));
            } else {
                startMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_local));
                endMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_final_map));
            }

            // The start icon is centred on its point; the finish icon puts the spot 30% across and
            // 75% down its bitmap on the point.
            startMarker.anchor(0.5f, 0.5f);
            endMarker.anchor(0.3f, 0.75f);
            // The first point is used as it is, without the break check applied to the end marker.
            GeoPoint point = training.getTrainingGeoPoints().get(0);
            LatLng markerPos = new LatLng(point.getLatLong()[0], point.getLatLong()[1]);

            startMarker.position(markerPos);
            final MarkerOptions finalStartMaker = startMarker;
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.addMarker(finalStartMaker);
                }
            });

            // Reversing a copy leaves the training's own list untouched while letting the loop
            // find the last real point from the end: A, B, break reversed is break, B, A, so B
            // gets the end marker.
            List<GeoPoint> copy = new ArrayList<>();
            copy.addAll(training.getTrainingGeoPoints());

            Collections.reverse(copy);

            for (GeoPoint geoPoint : copy) {
                if (geoPoint.getLatLong()[0] != -1.0d) {
                    LatLng markerPos1 = new LatLng(geoPoint.getLatLong()[0], geoPoint.getLatLong()[1]);
                    endMarker.position(markerPos1);
                    final MarkerOptions finalEndMarker = endMarker;
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.addMarker(finalEndMarker);
                        }
                    });

                    // Stops after the first real point, so only one end marker is added.
                    break;
                }
            }

        }
    }

    /**
     * Once the map is ready, adds one numbered marker per section at its stored position,
     * numbering from 1 in list order, then installs the marker click listener.
     */
    private void addSectionsMarkers(final Training training, final boolean mGhostMarker) {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // One MarkerOptions is reused, changing its icon and position before each
                // addMarker call.
                final MarkerOptions mko = new MarkerOptions();
                mko.draggable(false);
                mko.anchor(0.5f, 0.5f);

                int sectionNumber = 1;

                for (Training.Section section : training.getTrainingSections()) {
                    LatLng sectionPosition = new LatLng(section.getLatitude(), section.getLongitude());

                    if (mGhostMarker) {
                        mko.icon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(sectionNumber, R.drawable.ic_circle_lap_map_red)));
                    } else if (mIsGhostTraining) {
                        mko.icon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(sectionNumber, R.drawable.ic_circle_lap_map_green)));
                    } else {
                        mko.icon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(sectionNumber, R.drawable.ic_user_lap)));
                    }
                    mko.position(sectionPosition);
                    googleMap.addMarker(mko);
                    sectionNumber++;
                }
                // A map keeps a single marker click listener, so the ghost call replaces the main
                // one with an identical listener. Returning true consumes the tap, so the map
                // skips its default reaction to a marker click.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        updateUIMarker(marker);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Gives marker the selected icon for sectionNumber and puts the previously selected marker
     * back to its normal numbered icon, chosen by whether that one was a ghost marker;
     * isMarkShadow says whether the new marker is a ghost marker.
     */
    private void updateMarkersIcon(Marker marker, int sectionNumber, boolean isMarkShadow) {
        // A different marker from last time has the old one restored first; on the first selection
        // or a repeat tap on the same marker, only the selected icon is applied.
        if (mLastSelectedMarker != null && !marker.getId().equals(mLastSelectedMarker.getId())) {
            // The unboxing relies on mLastMarkerShadow having been set on the first selection,
            // together with mLastSelectedMarker.
            if (mLastMarkerShadow) {
                mLastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(
                        mLastSelectedSection, R.drawable.ic_circle_lap_map_red)));
                mLastMarkerShadow = isMarkShadow;
            } else {
                if (mIsGhostTraining) {
                    mLastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(
                            mLastSelectedSection, R.drawable.ic_circle_lap_map_green)));
                } else {
                    mLastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(
                            mLastSelectedSection, R.drawable.ic_user_lap)));
                }
                mLastMarkerShadow = isMarkShadow;
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmapSelected(sectionNumber)));
            mLastSelectedMarker = marker;
            mLastSelectedSection = sectionNumber;
        } else {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmapSelected(sectionNumber)));
            mLastSelectedMarker = marker;
            mLastSelectedSection = sectionNumber;
            // Filled only on the first selection; a repeat tap on the same marker keeps the flag
            // it already has.
            if (mLastMarkerShadow == null) {
                mLastMarkerShadow = isMarkShadow;
            }
        }
    }

    /**
     * Puts the last selected marker back to its normal numbered icon without clearing the
     * selection fields, so calling it again changes nothing more.
     */
    private void updateMarkesIcon() {
        if (mLastMarkerShadow != null && mLastSelectedMarker != null) {
            if (mLastMarkerShadow) {
                mLastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(
                        mLastSelectedSection, R.drawable.ic_circle_lap_map_red)));
            } else if (mIsGhostTraining) {
                mLastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(
                        mLastSelectedSection, R.drawable.ic_circle_lap_map_green)));
            } else {
                mLastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(UIUtils.generateSectionMarkerBitmap(
                        mLastSelectedSection, R.drawable.ic_user_lap)));
            }
        }
    }

    /**
     * Maps a tapped marker to a section and shows that section's figures, or shows the full totals
     * again for any marker that is not a section marker.
     */
    private void updateUIMarker(Marker marker) {
        ArrayList<Training.Section> trainingSections = mTraining.getTrainingSections();

        // The section index is taken from the numeric part of the marker id
        Pattern intsOnly = Pattern.compile("\\d+");

        // The first run of digits in the id is parsed; the arithmetic below expects the main
        // training's markers to be numbered 0 for start, 1 for end and 2 onward for its sections
        // in order, as loadLastUsedData adds them.
        Matcher makeMatch = intsOnly.matcher(marker.getId());
        makeMatch.find();
        int inputInt = Integer.parseInt(makeMatch.group());

        int trainingSectionSize = trainingSections.size();
        // With 3 main sections, id 4 passes the 2..4 range, becomes section number 3 for the icon,
        // then list index 2; ids 0 and 1, the start and end markers, go to the else branch.
        if (inputInt > 1 && inputInt <= trainingSections.size() + 1) {
            inputInt--;
            updateMarkersIcon(marker, inputInt, false);
            inputInt--;
            float distance = trainingSections.get(inputInt).getDistance();
            long time = trainingSections.get(inputInt).getTime();
            // Distance per second with time in milliseconds: 500 over 250000 ms gives 2.0. This is
            // float division, so a zero time gives Infinity, or NaN if distance is also zero,
            // instead of throwing.
            float averageSpeed = distance / (time / 1000.0f);

            mValueTime.setText(DateTimeUtils.getWalkingTimeStamp(time));
            mValueDistance.setText(CalculateData.getFormattedDistance(distance, false, false));
            mValueAverageSpeed.setText(CalculateData.getFormattedSpeed(averageSpeed));

            // The shadow row shows the ghost's section at the same index.
            if (mIsGhostTraining) {
                displayInformationsShadow(inputInt);
            }
        } else {
            if(mIsGhostTraining){
                // Ghost markers follow the main ones, and S main sections make S+2 main markers,
                // so subtracting S+2 renumbers the ghost start, end and sections as 0, 1, 2
                // onward. With S=3, ghost id 7 becomes 2, section number 1, index 0.
                inputInt = inputInt - (trainingSectionSize + 2);

                // The bound uses the main training's section count, and the main row gets the main
                // training's section at that index while the shadow row gets the ghost's.
                if (inputInt > 1 && inputInt <= trainingSections.size() + 1) {
                    inputInt--;
                    updateMarkersIcon(marker, inputInt, true);
                    inputInt--;
                    float distance = trainingSections.get(inputInt).getDistance();
                    long time = trainingSections.get(inputInt).getTime();
                    float averageSpeed = distance / (time / 1000.0f);

                    mValueTime.setText(DateTimeUtils.getWalkingTimeStamp(time));
                    mValueDistance.setText(CalculateData.getFormattedDistance(distance, false, false));
                    mValueAverageSpeed.setText(CalculateData.getFormattedSpeed(averageSpeed));

                    if (mIsGhostTraining) {
                        displayInformationsShadow(inputInt);
                    }
                    // Returning here skips the reset to totals below.
                    return;
                }
            }

            // Any other marker, start and end included, brings back the full-training totals and
            // puts the highlighted section marker back to its normal icon.
            mValueTime.setText(DateTimeUtils.getWalkingTimeStamp(mTraining.getTrainingDuration()));
            mValueDistance.setText(CalculateData.getFormattedDistance(mTraining.getTotalDistance(), false, false));
            mValueAverageSpeed.setText(CalculateData.getFormattedSpeed(mTraining.getAverageSpeed()));

            if (mIsGhostTraining && mGhostTraining != null) {
                mValueTimeShadow.setText(DateTimeUtils.getWalkingTimeStamp(mGhostTraining.getTrainingDuration()));
                mValueDistanceShadow.setText(CalculateData.getFormattedDistance(mGhostTraining.getTotalDistance(), false, false));
                mValueAverageSpeedShadow.setText(CalculateData.getFormattedSpeed(mGhostTraining.getAverageSpeed()));
            }

            updateMarkesIcon();
        }
    }


    /**
     * Fills the shadow row with the figures of ghost section inputInt; if the ghost has no section
     * at that index, the row keeps what it showed before.
     */
    private void displayInformationsShadow(int inputInt) {
        if (mGhostTraining != null) {
            ArrayList<Training.Section> trainingSectionsShadow = mGhostTraining.getTrainingSections();
            if (trainingSectionsShadow.size() != 0 && inputInt < trainingSectionsShadow.size()) {
                float distance_shadow = trainingSectionsShadow.get(inputInt).getDistance();
                long time_shadow = trainingSectionsShadow.get(inputInt).getTime();
                float averageSpeed_shadow = distance_shadow / (time_shadow / 1000.0f);

                mValueTimeShadow.setText(DateTimeUtils.getWalkingTimeStamp(time_shadow));
                mValueDistanceShadow.setText(CalculateData.getFormattedDistance(distance_shadow, false, false));
                mValueAverageSpeedShadow.setText(CalculateData.getFormattedSpeed(averageSpeed_shadow));
            }
        }
    }


}
