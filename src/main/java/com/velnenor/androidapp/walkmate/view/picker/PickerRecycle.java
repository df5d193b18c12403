package com.velnenor.androidapp.walkmate.view.picker;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Cached views.
 */
public class PickerRecycle {

    /**
     * Cached items.
     */
    private List<View> mItems;

    /**
     * Removes views that are outside of the given range and adds them to the cache.
     * @param parent The parent view that contains views to cache.
     * @param firstItem The first item number in the adapter.
     * @param itemCount The items count in the adapter.
     * @param range The range of views to keep.
     * @return The new value of <code>firstItem</code> if the first view was removed, or the original
     * <code>firstItem</code> value otherwise.
     */
    public int recycleItems(final LinearLayout parent, final int firstItem, final int itemCount, final PickerItemsRange range) {
        // index is the adapter item number of child i; child 0 holds firstItem.
        int index = firstItem;
        int first = firstItem;

        if (parent != null) {
            int cc = parent.getChildCount();
            int i = 0;
            while (i < cc) {
                // A removed child lets the next one shift into slot i, so i stays put while index
                // still advances.
                boolean toRecycle = !range.contains(index);
                if (toRecycle) {
                    recycleView(parent.getChildAt(i), index, itemCount);
                    parent.removeViewAt(i);
                    // Only removals at the head move the first item. For example, firstItem 5 with
                    // children 5..8 and range 6..8 returns 6.
                    if (i == 0) {
                        first++;
                    }
                } else {
                    i++;
                }
                // The count is re-read because every removal shrinks it.
                cc = parent.getChildCount();
                index++;
            }
        }

        return first;
    }

    /**
     * Gets the first available cached view.
     * @return The first available cached view or <code>null</code>.
     */
    public View getItem() {
        View result = null;

        // Views are reused in the order they were cached. This returns null when the cache is
        // empty, so the caller must inflate a new view.
        if ((mItems != null) && (mItems.size() > 0)) {
            result = mItems.get(0);
            mItems.remove(0);
        }

        return result;
    }

    /**
     * Removes all the cached views and clears the cache.
     */
    public void clearAllViews() {
        // This only drops the cached references; the views have already been removed from their
        // parent.
        if (mItems != null) {
            mItems.clear();
        }
    }

    /**
     * Adds a view to the cache.
     * @param view The view to cache.
     * @param index The index of the based on the fixed set of the items.
     * @param itemCount The item count in fixed set of the adapter items.
     */
    private void recycleView(final View view, final int index, final int itemCount) {
        // Translate the view index to absolute index in the range [0, itemCount)
        int idx = index;
        while (idx < 0) {
            idx += itemCount;
        }

        // The cache is created lazily on the first recycle, which is why getItem and clearAllViews
        // check for null.
        if (mItems == null) {
            mItems = new LinkedList<View>();
        }
        mItems.add(view);
    }

}
