/*
 * Lists Program objects in a WearableListView, one main_list_item row per program. Each row shows
 * the program name and the fixed menu_training_with_goals icon. onBindViewHolder reads the program
 * at the given position once and tags the row view with that position as an Integer, so a selected
 * row can be traced back to its list index.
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
 * Adapter for list view
 */
public class ProgramsWearableListViewAdapter extends WearableListView.Adapter {

    /**
     * Holds the row's image and text views, found once when the row is inflated.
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
     * Stored as passed; a null list gives zero rows.
     */
    private List<Program> mItems;

    public ProgramsWearableListViewAdapter(List<Program> items) {
        mItems = items;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the list view attaches the row; the application context is
        // used rather than the parent's.
        return new ItemViewHolder(View.inflate(ApplicationData.getAppContext(), R.layout.main_list_item, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        ImageView circleImage = itemViewHolder.mCircle;
        // Read once and reused, so both views come from the same list entry.
        Program program = mItems.get(position);
        circleImage.setImageResource(R.drawable.menu_training_with_goals);
        TextView description = itemViewHolder.mDescription;
        description.setText(program.getName());
        ((ItemViewHolder) holder).itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // Null counts as empty, so binding never runs against a missing list.
        return mItems != null ? mItems.size() : 0;
    }

}
