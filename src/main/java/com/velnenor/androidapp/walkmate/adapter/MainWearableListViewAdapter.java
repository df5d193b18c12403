/*
 * Feeds a WearableListView from a list of MainListItemObject entries, each row showing the item's
 * image resource and description. onCreateViewHolder inflates main_list_item and caches its two
 * child views in an ItemViewHolder. onBindViewHolder fills those views from the item at the given
 * position and tags the row view with that position as an Integer, so a click handler can map a
 * row back to its list index.
 */
package com.velnenor.androidapp.walkmate.adapter;

import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MainListItemObject;

import java.util.List;

/**
 * Adapter for the main list items.
 */
public class MainWearableListViewAdapter extends WearableListView.Adapter {

    /**
     * Looks up the circle image and description views once per inflated row, so binding does not
     * search the view tree again.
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
     * Stores the caller's reference as given; a null list yields zero rows, so binding is never
     * asked for a position.
     */
    private List<MainListItemObject> mItems;

    public MainWearableListViewAdapter(List<MainListItemObject> items) {
        mItems = items;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the application context and no parent, so the row is not attached here;
        // the list view attaches it.
        return new ItemViewHolder(View.inflate(ApplicationData.getAppContext(), R.layout.main_list_item, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        // The cast holds because every holder passed in was created by onCreateViewHolder above.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        ImageView circleImage = itemViewHolder.mCircle;
        circleImage.setImageResource(mItems.get(position).getResourceId());
        TextView description = itemViewHolder.mDescription;
        description.setText(mItems.get(position).getDescription());
        ((ItemViewHolder) holder).itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // Null is treated as an empty list instead of failing.
        return mItems != null ? mItems.size() : 0;
    }

}
