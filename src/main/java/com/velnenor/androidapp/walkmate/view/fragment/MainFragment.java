/*
 * Builds the watch's main menu and starts the matching screen when an item is tapped. fillList
 * appends step counter, training and, only when a chip is detected, drink water, in that order.
 * onClick maps the tapped layout position straight to an activity, so the switch cases depend on
 * that insertion order. updateMainFragment rebuilds the items, for example after the chip state
 * changes, and keeps the list's scroll position.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.content.Intent;
import android.support.wearable.view.WearableListView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.communicator.WearableSender;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MainListItemObject;
import com.velnenor.androidapp.walkmate.view.DrinkWaterBaseActivity;
import com.velnenor.androidapp.walkmate.view.StepCounterBaseActivity;
import com.velnenor.androidapp.walkmate.view.TrainingActivity;

/**
 * A class that represents a fragment with the main menu list
 */
public class MainFragment extends BaseListFragment implements WearableListView.ClickListener {

    @Override
    protected void fillList() {
        // The insertion order sets the positions 0, 1 and 2 that onClick switches on.
        mItems.add(new MainListItemObject(R.drawable.menu_step_counter,
                ApplicationData.getAppContext().getString(R.string.WM_STEP_COUNTER_LIST_ITEM)));
        mItems.add(new MainListItemObject(R.drawable.menu_training_without_goals,
                ApplicationData.getAppContext().getString(R.string.WM_TRAINING_LIST_ITEM)));

        // Without the chip the list holds only two items, positions 0 and 1.
        if (ApplicationData.hasVivoChipInserted()) {
            mItems.add(new MainListItemObject(R.drawable.menu_drink_water,
                    ApplicationData.getAppContext().getString(R.string.DRINK_WATER_LIST_ITEM)));
        }
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The layout position equals the index into mItems, because fillList appends the items in
        // order.
        int selectedItem = viewHolder.getLayoutPosition();
        switch (selectedItem) {
            case 0:
                startActivity(new Intent(ApplicationData.getAppContext(), StepCounterBaseActivity.class));
                break;
            case 1:
                // Asks the phone for training data before opening the training screen.
                WearableSender.sendRequestMessageToPhone("/request/training/data");
                startActivity(new Intent(ApplicationData.getAppContext(), TrainingActivity.class));
                break;
            case 2:
                startActivity(new Intent(ApplicationData.getAppContext(), DrinkWaterBaseActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onTopEmptyRegionClick() {
        /* Intentionally left empty */
    }

    /**
     * Reads the central view's top first, then clears and refills the items and applies that value
     * as the initial offset, so the list keeps its position across the rebuild.
     */
    public void updateMainFragment() {
        WearableListView list = getListView();
        int centerY = list.getCentralViewTop();
        mItems.clear();
        fillList();
        list.setInitialOffset(centerY);
    }
}
