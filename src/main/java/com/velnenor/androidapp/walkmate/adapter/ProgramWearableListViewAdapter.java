/*
 * Shows each Program by its name in a WearableListView row built from main_list_item. Every row
 * gets the same fixed icon, menu_training_with_goals, whatever the program is. Each bound row view
 * is also tagged with its position as an Integer, so a selected row can be mapped back to its
 * index in the list. The view holder is declared at the end of the class.
 */
package com.velnenor.androidapp.walkmate.adapter;

import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.List;

/**
 * Adapter for showing programs.
 */
public class ProgramWearableListViewAdapter extends WearableListView.Adapter {

    /**
     * Stores the caller's reference; a null list shows as zero rows.
     */
    private List<Program> mItems;

    public ProgramWearableListViewAdapter(List<Program> items) {
        mItems = items;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the application context with no parent view; the list view attaches the row itself.
        return new ItemViewHolder(View.inflate(ApplicationData.getAppContext(), R.layout.main_list_item, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // The icon does not depend on the program at this position.
        itemViewHolder.mCircle.setImageResource(R.drawable.menu_training_with_goals);
        TextView description = itemViewHolder.mDescription;
        description.setText(mItems.get(position).getName());
        ((ItemViewHolder) holder).itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so onBindViewHolder never indexes into it.
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Caches the image and text views found once in the inflated row, so each bind reuses them.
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

}
