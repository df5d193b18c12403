/*
 * Shows a watch dialog that asks the user to turn location on, and moves on to the
 * location-waiting screen once location can be used. The positive button opens location settings
 * through LocationPermissionHandler, and the negative button reports onGpsNotEnabled to the host.
 * Every onResume runs checkConfigurationAndProceed. If location is enabled and the global
 * training, check-service and countdown states allow it, the method either starts CheckGPSService
 * and swaps in WaitingLocationFragment, or asks for fine location permission. The permission
 * answer arrives in onRequestPermissionsResult. A grant reruns the same check, and a refusal shows
 * PermissionNotGrantedActivity and notifies the host.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.listener.ScreenInteractionListener;
import com.velnenor.androidapp.walkmate.location.LocationHelper;
import com.velnenor.androidapp.walkmate.location.LocationPermissionHandler;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.CheckGPSService;
import com.velnenor.androidapp.walkmate.service.Countdown;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.view.ShadowInitialActivity;

public class GPSDisabledFragment extends Fragment implements View.OnClickListener {
    /**
     * True from onStop until the next onStart. checkConfigurationAndProceed reads it so that no
     * fragment transaction is committed while the fragment is stopped.
     */
    protected boolean mIsActivityStopped;

    /**
     * Host activity, set in onAttach and cleared in onDetach. While it is null the configuration
     * check does nothing, and the negative button reports nothing.
     */
    private ScreenInteractionListener mListener;

    private LocationPermissionHandler mLocationPermissionHandler;

    /**
     * Matched in onRequestPermissionsResult, which ignores results that carry any other request
     * code.
     */
    private static final int REQUEST_CODE_ASK_PERMISSION = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationPermissionHandler = new LocationPermissionHandler(ApplicationData.getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The stub's real child views exist only after its inflation
        // callback runs, so every view lookup happens inside the listeners below.
        WatchViewStub watchViewStub = (WatchViewStub)inflater.inflate(R.layout.gps_disabled_dialog_stub, null);

        watchViewStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                WatchViewStub buttonStub = (WatchViewStub)stub.findViewById(R.id.buttons);
                // The button row is a second, nested WatchViewStub, so the buttons can only be
                // found after that stub inflates as well.
                buttonStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                    @Override
                    public void onLayoutInflated(WatchViewStub stub) {
                        CircularButton positive = (CircularButton) stub.findViewById(R.id.positive_button);
                        // Both buttons are made VISIBLE here whatever their layout default is, and
                        // both route clicks to onClick.
                        positive.setVisibility(View.VISIBLE);
                        positive.setOnClickListener(GPSDisabledFragment.this);
                        CircularButton negative = (CircularButton) stub.findViewById(R.id.negative_button);
                        negative.setVisibility(View.VISIBLE);
                        negative.setOnClickListener(GPSDisabledFragment.this);
                    }
                });
            }
        });

        return watchViewStub;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on every return to the screen, including coming back from the settings screen
        // opened by the positive button.
        checkConfigurationAndProceed();
    }

    /**
     * Fragment.requestPermissions exists only from API 23 (M), and the annotation marks this
     * method as relying on it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkConfigurationAndProceed() {
        // Every condition must hold, or the method returns and the dialog stays. For example,
        // location enabled while a countdown is active does nothing.
        if (LocationHelper.getInstance().isProviderEnabled()
                && BaseTrainingService.isTrackedWorkout()
                && !CheckGPSService.isCheckGPSRunning()
                && !Countdown.isCountdownActive()
                && !getActivity().isFinishing()
                && !mIsActivityStopped
                && mListener != null) {

            if (mLocationPermissionHandler.hasLocationPermission()) {
                // The service is started before this fragment is replaced by the waiting screen.
                ApplicationData.getAppContext().startService(new Intent(ApplicationData.getAppContext(),
                        CheckGPSService.class));
                WaitingLocationFragment waitFragment = new WaitingLocationFragment();
                // The waiting fragment gets this fragment's own arguments unchanged.
                waitFragment.setArguments(getArguments());
                int containerId;
                // The target container depends on the host type: a ShadowInitialActivity host uses
                // shadow_container, and any other host uses container.
                if (mListener instanceof ShadowInitialActivity) {
                    containerId = R.id.shadow_container;
                } else {
                    containerId = R.id.container;
                }
                getFragmentManager()
                        .beginTransaction()
                        .replace(containerId, waitFragment, null)
                        .commit();

            } else {
                // The answer comes back to onRequestPermissionsResult with code 100.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSION);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mIsActivityStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        mIsActivityStopped = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ScreenInteractionListener, or attaching fails with a
        // RuntimeException.
        if (activity instanceof ScreenInteractionListener) {
            mListener = (ScreenInteractionListener) activity;
        } else {
            throw new RuntimeException("Activity must implement WaitLocationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive_button:
                // When the user returns from settings, onResume runs the configuration check
                // again.
                mLocationPermissionHandler.startLocationSettingsActivity(getActivity());
                break;
            case R.id.negative_button:
                if (mListener != null) {
                    mListener.onGpsNotEnabled(this);
                }
                break;
        }
    }

    /**
     * This method handles the app's permission result
     *
     * @param requestCode  int, The request code passed to requestPermissions
     * @param permissions  String[], The requested permissions.
     * @param grantResults int[], The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty permissions array means the request was interrupted, so nothing is decided.
        if ((requestCode == REQUEST_CODE_ASK_PERMISSION) && permissions.length != 0) {
            // After a grant the whole check runs again, so the service still starts only if the
            // other conditions still hold.
            if (mLocationPermissionHandler.handleOnPermissionRequestResult(permissions, grantResults)) {
                checkConfigurationAndProceed();
            } else {
                // Notify user that some functionalities do not work without location permission
                Activity activity = getActivity();
                // The activity can be gone by the time the result arrives, and then the
                // explanation screen is skipped.
                if (activity != null) {
                    Intent intent = new Intent(activity, PermissionNotGrantedActivity.class);
                    startActivity(intent);
                }
                // After a refusal the host is notified just as if the user had pressed the
                // negative button.
                if (mListener != null) {
                    mListener.onGpsNotEnabled(this);
                }
            }
        }
    }
}
