/*
 * Shows Training entries in a WearableListView using the main_list_item row layout. Each bound row
 * gets its icon from the training's tracked-workout flag and its text from the training label. The
 * row view is tagged with its position as an Integer, so a selected row maps back to its index in
 * the list. A null list is shown as an empty list.
 */
package com.velnenor.androidapp.walkmate.adapter;

import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Training;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.List;

/**
 * {@link WearableListView.Adapter} for trainings. Shows an outdoor or indoor icon
 * for each item.
 */
public class ShadowWearableListViewAdapter extends WearableListView.Adapter {

    /**
     * Caches the circle image and description views of one row, so they are found once per
     * inflated row and not on every bind.
     */
    public static class ItemViewHolder extends WearableListView.ViewHolder {

        private ImageView mCircle;
        private TextView mDescription;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mCircle = (ImageView) itemView.findViewById(R.id.item_circle_image);
            mDescription = (TextView) itemView.findViewById(R.id.item_description);
        }

    }

    /**
     * Stored by reference; a null value makes getItemCount return 0.
     */
    private List<Training> mItems;

    public ShadowWearableListViewAdapter(List<Training> items) {
        mItems = items;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the list view attaches the row itself.
        return new ItemViewHolder(View.inflate(ApplicationData.getAppContext(), R.layout.main_list_item, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        ImageView circleImage = itemViewHolder.mCircle;
        Training training = mItems.get(position);
        // A tracked workout gets the outdoor icon; any other training gets the indoor icon.
        if (training.isTrackedWorkout()) {
            circleImage.setImageResource(R.drawable.menu_outdoor);
        } else {
            circleImage.setImageResource(R.drawable.menu_indoor);
        }
        TextView description = itemViewHolder.mDescription;
        // The text comes from the training label, not a fixed string.
        description.setText(training.getTrainingLabel());
        ((ItemViewHolder) holder).itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

}
