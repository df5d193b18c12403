/*
 * Main watch menu that lists three entries (training without goals, training with goals, shadow)
 * in a WearableListView and routes a click by its position. Position 0 swaps in
 * TrainingTypeListFragment when the device has GPS; without GPS it starts the training service
 * directly and reports completion to the listener under TrainingFragment's name. Position 1 swaps
 * in ProgrammedTrainingListFragment, and position 2 launches ShadowInitialActivity and closes the
 * host.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.MainWearableListViewAdapter;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MainListItemObject;
import com.velnenor.androidapp.walkmate.view.ShadowInitialActivity;

import java.util.ArrayList;
import java.util.List;

public class TrainingListFragment extends BaseListFragment implements WearableListView.ClickListener {

    /**
     * Item order must match the positions handled in onClick.
     */
    private List<MainListItemObject> mItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fillList();
        // The adapter and click listener are attached only after the stub has inflated its round
        // or square layout.
        final WatchViewStub view = (WatchViewStub) View.inflate(ApplicationData.getAppContext(), R.layout.main_list_stub, null);
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                WearableListView listView = (WearableListView) view.findViewById(R.id.wearable_list);
                listView.setAdapter(new MainWearableListViewAdapter(mItems));
                listView.setClickListener(TrainingListFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        switch (viewHolder.getLayoutPosition()) {
            case 0://Main list position 0
                if (isActivityAvailable()) {
                    if (ApplicationData.hasGPS()) {
                        // Replacing the container lets the next menu take over this screen.
                        getFragmentManager().beginTransaction().replace(R.id.container, new TrainingTypeListFragment()).commit();
                    } else {
                        // Without GPS, an indoor training starts immediately with no type choice,
                        // and the listener is told to move to the training screen.
                        startTrainingService(false, null);
                        if (mListener != null) {
                            mListener.onScreenExecutionFinished(this, TrainingFragment.class.getSimpleName(), false);
                        }
                    }
                }
                break;
            case 1://Main list position 1
                if (isActivityAvailable()) {
                    getFragmentManager().beginTransaction().replace(R.id.container, new ProgrammedTrainingListFragment()).commit();
                }
                break;
            case 2://Main list position 2
                // Finishing the host activity after the launch means returning from the shadow
                // screen does not come back to this menu.
                startActivity(new Intent(ApplicationData.getAppContext(), ShadowInitialActivity.class));
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void fillList() {
        mItems.add(new MainListItemObject(R.drawable.menu_training_without_goals, ApplicationData.getAppContext().getString(R.string.WM_TRAINING_WITHOUT_GOALS_LIST_ITEM)));
        mItems.add(new MainListItemObject(R.drawable.menu_training_with_goals, ApplicationData.getAppContext().getString(R.string.WM_GOALS_LIST_ITEM)));
        mItems.add(new MainListItemObject(R.drawable.menu_shadow, ApplicationData.getAppContext().getString(R.string.WM_SHADOW_LIST_ITEM)));
    }

    @Override
    public void onTopEmptyRegionClick() {
        // do nothing
    }
}
