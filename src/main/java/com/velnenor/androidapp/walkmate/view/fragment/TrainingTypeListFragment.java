/*
 * Lists two training types and starts a workout with the program passed in the "training_program"
 * argument. An indoor tap hands control to the listener, naming TrainingFragment as the next
 * screen. An outdoor tap runs checkConfigurationAndProceed, which shows a GPS-disabled screen,
 * shows a waiting-for-location screen or asks for fine-location permission. The permission result
 * either repeats that check or opens PermissionNotGrantedActivity. Click positions follow the
 * order in which fillList adds items.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.location.LocationHelper;
import com.velnenor.androidapp.walkmate.location.LocationPermissionHandler;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MainListItemObject;

/**
 * Shows the different training types to allow user to select the desired one.
 */
public class TrainingTypeListFragment
        extends BaseListFragment
        implements WearableListView.ClickListener {

    /**
     * Request code used to differential when permission request was made for the Location.
     */
    private static final int REQUEST_CODE_ASK_PERMISSION = 100;

    /**
     * Selected Training Program.
     */
    private Program mSelectedProgram;

    /**
     * Permission handler to handle access fine location.
     */
    private LocationPermissionHandler mLocationPermissionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created here so it already exists when a click or a permission result
        // uses it.
        mLocationPermissionHandler = new LocationPermissionHandler(ApplicationData.getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // If the key is missing or holds a non-Program value, mSelectedProgram stays null and null
        // is passed to startTrainingService.
        if (args != null && args.containsKey("training_program")) {
            Object obj = args.get("training_program");
            if (obj != null && obj instanceof Program) {
                mSelectedProgram = (Program)obj;
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @TargetApi(23)
    @Override
    public void onClick(final WearableListView.ViewHolder viewHolder) {
        // Positions 0 and 1 follow the order of the two items added in fillList, so reordering
        // that list requires changing these cases too.
        switch (viewHolder.getPosition()) {
            case 0:
                // "INDOOR TRAINING" selected
                startTrainingService(false, mSelectedProgram);
                // The listener can be null, and then no screen change is requested.
                if (mListener != null) {
                    mListener.onScreenExecutionFinished(this, TrainingFragment.class.getSimpleName(), false);
                }
                break;
            case 1:
                // "OUTDOOR TRAINING" selected
                startTrainingService(true, mSelectedProgram);
                // The training start above runs before these location checks, whatever they
                // decide.
                checkConfigurationAndProceed();
                break;
            default:
                // default not executed
                break;
        }
    }

    @TargetApi(23)
    private void checkConfigurationAndProceed() {
        // This stays null when permission must be requested, so no screen is swapped and the flow
        // continues in onRequestPermissionsResult.
        Fragment fragmentToReplace = null;

        // The provider is tested first, so with GPS off the disabled screen appears even without
        // permission.
        if (!LocationHelper.getInstance().isProviderEnabled()) {
            fragmentToReplace = new GPSDisabledFragment();
        } else if (mLocationPermissionHandler.hasLocationPermission()) {
            fragmentToReplace = new WaitingLocationFragment();
        } else {
            // If permission has not been granted, request the fine location permission
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_CODE_ASK_PERMISSION);
        }
        if (fragmentToReplace != null) {
            // The same bundle is passed on, so the next screen still finds the "training_program"
            // entry.
            fragmentToReplace.setArguments(getArguments());
            // A fragment transaction committed after the activity has saved its state throws
            // IllegalStateException, so the swap is skipped while the activity is stopped or
            // finishing.
            if (!getActivity().isFinishing() && mIsActivityStopped == false) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, fragmentToReplace, null)
                        .commit();
            }
        }
    }

    // Methods with base behavior and not requiring any specific implementation on TrainingTypeList
    @Override
    public void onTopEmptyRegionClick() {
        // Just skip
    }

    @Override
    protected void fillList() {
        //Indoor training
        mItems.add(new MainListItemObject(R.drawable.menu_indoor,
                ApplicationData.getAppContext().getString(R.string.WM_INDOOR_TRAINING_LIST_ITEM)));

        //Outdoor training
        mItems.add(new MainListItemObject(R.drawable.menu_outdoor,
                ApplicationData.getAppContext().getString(R.string.WM_OUTDOOR_TRAINING_LIST_ITEM)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        //Need to check for the request code before proceeding.
        if (requestCode != REQUEST_CODE_ASK_PERMISSION || permissions.length == 0) {
            return;
        }

        // On a grant the whole check runs again. The provider is re-tested, and with permission
        // held the waiting screen is shown.
        if (mLocationPermissionHandler.handleOnPermissionRequestResult(permissions, grantResults)) {
            checkConfigurationAndProceed();
        } else {
            Activity activity = getActivity();
            // getActivity() returns null once the fragment is detached, so nothing is launched in
            // that case.
            if (activity != null) {
                startActivity(new Intent(activity, PermissionNotGrantedActivity.class));
            }
        }
    }
}
