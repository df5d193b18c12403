package com.velnenor.androidapp.walkmate.view.picker;

/**
 * Items range description.
 */
public class PickerItemsRange {

    /**
     * The first item number.
     */
    private int  mFirstIndex;

    /**
     * The items count.
     */
    private int mCount;

    /**
     * Default constructor. The range is empty.
     */
    public PickerItemsRange() {
        // An empty range has a last index of first - 1, so contains is false for every index.
        this(0, 0);
    }

    /**
     * Constructor.
     * @param first The number of the first item.
     * @param count The items count.
     */
    public PickerItemsRange(final int first, final int count) {
        mFirstIndex = first;
        mCount = count;
    }

    /**
     * Get the first item number.
     * @return The first item number.
     */
    public int getFirstIndex() {
        return mFirstIndex;
    }

    /**
     * Get the last item number.
     * @return The last item number.
     */
    public int getLastIndex() {
        // Bounds are inclusive: first 3 with count 4 gives last index 6.
        return mFirstIndex + mCount - 1;
    }

    /**
     * Get the items count.
     * @return The items count.
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Checks whether the range contains item number.
     * @param index The item number.
     * @return TRUE if item belongs to the range, FALSE otherwise.
     */
    public boolean contains(final int index) {
        // Both ends are inclusive, so the check compares against first and last directly.
        return (index >= mFirstIndex) && (index <= getLastIndex());
    }

}
