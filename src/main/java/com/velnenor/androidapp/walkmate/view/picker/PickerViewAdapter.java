package com.velnenor.androidapp.walkmate.view.picker;

import android.view.View;
import android.view.ViewGroup;

/**
 * Picker view adapter
 */
public interface PickerViewAdapter {
    /**
     * Gets view for specified position
     * 
     * @param positionInList
     *            the item position
     * @param cachedView
     *            the old view for reusing if possible or null
     * @param parent
     *            the parent that this view will eventually be attached to
     * @return the wheel item view
     */
    View getItem(int positionInList, View cachedView, ViewGroup parent);

    /**
     * Gets count of items
     * @return the count of wheel items
     */
    int getItemsCount();
}
