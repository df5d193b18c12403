/*
 * A vertical scrolling picker that stacks adapter item views in a private LinearLayout and draws
 * them shifted so the selected item sits between two divider lines. onMeasure fills that layout
 * with the items around mSelectedItem and sizes the view from the widest item seen. onDraw
 * rebuilds the needed item range through rebuildItems and getItemsRange, handing surplus views to
 * mPickerRecycle, then translates the canvas by the selection and mScrollingOffset. Touch events
 * go to mScroller, whose callbacks call performScroll; it turns accumulated pixels into whole-item
 * steps and calls setCurrentItem, which notifies every registered listener. mFirstItemIndex
 * records which adapter index the layout's first child shows, and all drawing math depends on it.
 */
package com.velnenor.androidapp.walkmate.view.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.androidapp.walkmate.R;

import java.util.LinkedList;
import java.util.List;

public class PickerView extends View {
    /**
     * Subtracted once per side in setLayoutDimension, so the items layout is 20 pixels narrower
     * than the view.
     */
    private final static int PADDING = 10;

    /** Default count of visible items */
    private static final int DEF_VISIBLE_ITEMS = 3;

    // Selected value
    private int mSelectedItem = 0;

    // First item index
    private int mFirstItemIndex;

    // Count of visible items
    private int mVisibleItems = DEF_VISIBLE_ITEMS;

    /**
     * Cached height of one item. It stays 0 until the first child has a laid-out height, after
     * which getItemHeight stores it and never recomputes it; onDraw reads this field directly for
     * the divider lines.
     */
    private int mItemHeight = 0;

    /**
     * Height given through setHeight; onMeasure uses it whenever the height spec is not EXACTLY,
     * capped by the spec size under AT_MOST.
     */
    private int mHeight = 0;

    // Scrolling
    private PickerScroller mScroller;
    private boolean mScrollingPerformed;
    /**
     * Pixel distance of the drag not yet turned into whole-item steps. drawViews adds it to the
     * canvas translation, and it is reset to 0 when the selection is set directly or a scroll
     * finishes.
     */
    private int mScrollingOffset;

    // Adapter
    private PickerViewAdapter mViewAdapter;

    // Cyclic
    boolean mCyclic = false;

    // Paint for the selection divider lines
    private Paint mDividerPaint;

    // Items layout
    private LinearLayout mItemsLinearLayout;

    /**
     * Supplies the cachedView handed to the adapter in getItemView and receives the children
     * trimmed by recycleItems.
     */
    private PickerRecycle mPickerRecycle;

    // Listeners
    private List<OnPickerChangedListener> mChangingListeners;


    /**
     * Widest item measured so far. It only grows, so the picker does not shrink when narrower
     * items scroll in; calculateLayoutWidth returns it as the measured width.
     */
    private int mBiggestElementWidth = 0;


    /**
     * Constructor
     */
    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPickerRecycle = new PickerRecycle();
        mDividerPaint = new Paint();
        mDividerPaint.setStyle(Paint.Style.STROKE);
        mDividerPaint.setStrokeWidth(3);
        mDividerPaint.setColor(getResources().getColor(R.color.color_number_picker_custom));
        // mScrollingListener is a field initializer further down, and initializers run before this
        // constructor body, so the listener already exists here.
        mScroller = new PickerScroller(getContext(), mScrollingListener);
        mChangingListeners = new LinkedList<OnPickerChangedListener>();
    }

    // Setters and getters
    /**
     * Sets view adapter.
     * @param viewAdapter
     *            the view adapter
     */
    public void setViewAdapter(PickerViewAdapter viewAdapter) {
        this.mViewAdapter = viewAdapter;
        // true drops the cached views and every child of the items layout and resets the offset,
        // so no view built by the previous adapter stays attached.
        clearCache(true);
    }

    /**
     * Adds wheel changing listener.
     * @param listener
     *            the listener
     */
    public void addChangingListener(OnPickerChangedListener listener) {
        if (mChangingListeners != null) {
            // Duplicate registrations are ignored, so each listener is called once per change.
            if (!mChangingListeners.contains(listener)) {
                mChangingListeners.add(listener);
            }
        }
    }

    /**
     * Removes wheel changing listener.
     * @param listener
     *            the listener
     */
    public void removeChangingListener(OnPickerChangedListener listener) {
        if (mChangingListeners != null) {
            if (mChangingListeners.contains(listener)) {
                mChangingListeners.remove(listener);
            }
        }
    }

    /**
     * Notifies changing listeners.
     * @param oldDatePickerValue
     *            the old wheel value
     * @param newDatePickerValue
     *            the new wheel value
     */
    private void notifyChangingListeners(int oldDatePickerValue, int newDatePickerValue) {
        // Called from setCurrentItem only after mSelectedItem is updated, so a listener calling
        // getSelectedItem sees the new value.
        if (mChangingListeners != null) {
            int size = mChangingListeners.size();
            for (int i = 0; i < size; i++) {
                OnPickerChangedListener listener = mChangingListeners.get(i);
                if (listener != null) {
                    listener.onChanged(this, oldDatePickerValue, newDatePickerValue);
                }
            }
        }
    }

    /**
     * Gets current value
     * @return the current wheel value
     */
    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Sets the current item. Does nothing when index is wrong.
     * @param index
     *            the item index
     */
    public void setCurrentItem(int index) {
        // With no adapter or no items there is nothing to select, and the modulo below would
        // divide by zero.
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return;
        }
        forceScrollStop();
        int itemCount = mViewAdapter.getItemsCount();
        // Out-of-range indices wrap only in cyclic mode: with 5 items, -1 becomes 4 and 7 becomes
        // 2. A non-cyclic picker ignores them and keeps its selection.
        if (index < 0 || index >= itemCount) {
            if (mCyclic) {
                while (index < 0) {
                    index += itemCount;
                }
                index %= itemCount;
            } else {
               return;
            }
        }
        if (index != mSelectedItem) {
            int oldDatePicker = mSelectedItem;
            mSelectedItem = index;
            // The old drag offset belonged to the previous item; performScroll saves it before
            // this call and restores the remainder afterwards.
            mScrollingOffset = 0;
            notifyChangingListeners(oldDatePicker, mSelectedItem);
            invalidate();
        }
    }

    /**
     * Forcefully stops current scrolling
     */
    public void forceScrollStop() {
        mScroller.forceScrollStop();
    }

    /**
     * Checks whether wheel is cyclic
     * @return true if wheel is cyclic
     */
    protected boolean isCyclic() {
        return mCyclic;
    }

    /**
     * Set wheel cyclic flag
     * @param isCyclic
     *            the flag to set
     */
    public void setCyclic(boolean isCyclic) {
        this.mCyclic = isCyclic;
        // false keeps the cache and only passes the current children to recycleItems against a
        // default-constructed range, so they are rebuilt on the next draw under the new wrap rule.
        clearCache(false);
    }

    /**
     * Invalidates layouts and updates the View.
     */
    private void clearCache(boolean clearCaches) {
        if (clearCaches) {
            mPickerRecycle.clearAllViews();
            if (mItemsLinearLayout != null) {
                mItemsLinearLayout.removeAllViews();
            }
            mScrollingOffset = 0;
        } else if (mItemsLinearLayout != null && mViewAdapter != null) {
            // cache all items
            mPickerRecycle.recycleItems(mItemsLinearLayout, mFirstItemIndex,
                    mViewAdapter.getItemsCount(), new PickerItemsRange());
        }

        invalidate();
    }

    // Layout

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Prefers the cached height, then the first child's laid-out height, which is then cached,
     * then an even share of the view height. Example: a 300-pixel view with 3 visible items and no
     * children gives 100. That fallback is not cached, so a real child height replaces it later.
     */
    private int getItemHeight() {
        if (mItemHeight != 0) {
            return mItemHeight;
        } else if (mItemsLinearLayout != null && mItemsLinearLayout.getChildAt(0) != null) {
            mItemHeight = mItemsLinearLayout.getChildAt(0).getHeight();
            return mItemHeight;
        } else if (mVisibleItems != 0) {
            return getHeight() / mVisibleItems;
        }

        return 0;
    }

    /**
     * Calculates control width and creates text layouts
     * 
     * @param widthSize
     *            the input layout width
     * @param mode
     *            the layout mode
     * @return the calculated control width
     */
    private int calculateLayoutWidth(int widthSize, int mode) {

        // First measures the items unconstrained to learn their natural width, then applies the
        // spec mode: EXACTLY takes the given size and AT_MOST caps the natural width at it.
        // Example: natural width 120 under AT_MOST 100 gives 100.
        if (mItemsLinearLayout != null) {

            mItemsLinearLayout.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = mItemsLinearLayout.getMeasuredWidth();

            if (mode == MeasureSpec.EXACTLY) {
                width = widthSize;
            } else {
                width = Math.max(width, getSuggestedMinimumWidth());

                if (mode == MeasureSpec.AT_MOST && widthSize < width) {
                    width = widthSize;
                }
            }

            // The widest result so far wins, and the layout is measured again at exactly that
            // width so every row shares it. Example: if 140 was seen before, the 100 above still
            // returns 140.
            if (width > mBiggestElementWidth) {
                mBiggestElementWidth = width;
            }
            mItemsLinearLayout.measure(
                    MeasureSpec.makeMeasureSpec(mBiggestElementWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return mBiggestElementWidth;
    }

    /*
     * Creates the item views around the selected item to find the maximum
     * width of an item.
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // With 3 visible items and selection 10, items 11 down to 9 are each prepended, so the
        // layout holds 9, 10, 11 from top to bottom and mFirstItemIndex ends at 9. Indices a
        // non-cyclic adapter cannot supply are skipped.
        int addItems = mVisibleItems / 2;
        int initialPosition = mSelectedItem + addItems;
        int finalPosition = mSelectedItem - addItems;

        // The first measure creates the layout. Later measures pass the existing children to
        // mPickerRecycle before the items are added again.
        if (mItemsLinearLayout == null || mViewAdapter == null) {
            initializePickerLayout();
        } else {
            mPickerRecycle.recycleItems(mItemsLinearLayout, mFirstItemIndex,
                    mViewAdapter.getItemsCount(), new PickerItemsRange());
        }

        for (int i = initialPosition; i >= finalPosition; i--) {
            if (addViewItem(i, true)) {
                mFirstItemIndex = i;
            }
        }

        int width = calculateLayoutWidth(widthSize, widthMode);

        int height;
        // Unless the parent fixes the height, the value from setHeight is used. Under UNSPECIFIED
        // with no setHeight call the height is 0.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = mHeight;
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        setLayoutDimension(width, height);
    }

    private void setLayoutDimension(int width, int height) {
        // Example: a 200-pixel-wide view lays its items out 180 pixels wide from the left edge at
        // full height.
        int itemsWidth = width - PADDING * 2;

        mItemsLinearLayout.layout(0, 0, itemsWidth, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Items are rebuilt and drawn only when the adapter has data; the divider lines below are
        // drawn regardless.
        if (mViewAdapter != null && mViewAdapter.getItemsCount() > 0) {
            updatePickerView();
            drawViews(canvas);
        }

        // draw lines
        int topPosition = getHeight() / 2 - mItemHeight / 2;
        int bottomPosition = getHeight() / 2 + mItemHeight / 2;

        // The dividers use the cached mItemHeight, so before getItemHeight has read a laid-out
        // child both lines sit at the vertical centre.
        canvas.drawLine(0, topPosition, getWidth(), topPosition, mDividerPaint);
        canvas.drawLine(0, bottomPosition, getWidth(), bottomPosition, mDividerPaint);

    }

    /**
     * Draws items
     * 
     * @param canvas
     *            the canvas for drawing
     */
    private void drawViews(Canvas canvas) {

        canvas.save();
        // Pixel distance from the layout's first child down to the selected child.
        int index = getItemHeight() * (mSelectedItem - mFirstItemIndex);
        // Shifts the layout so the selected child is centred. Example: item height 100, view
        // height 300, selection 10, first index 9 gives index 100 and top -((100-300)/2 + 100) =
        // 0, putting item 9 at the top and item 10 in the middle.
        int top = ((getItemHeight() - getHeight()) / 2 + index) * -1;
        // The uncommitted drag offset moves the items with the finger between whole-item steps.
        canvas.translate(0, top + mScrollingOffset);
        mItemsLinearLayout.draw(canvas);

        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is still reported as handled when disabled or without an adapter, so the
        // gesture is claimed but ignored.
        if (!isEnabled() || mViewAdapter == null) {
            return true;
        }

        return mScroller.onTouchEvent(event);
    }

    /**
     * Scrolls the wheel
     * @param scrollingValue
     *            value for scrolling
     */
    private void performScroll(int scrollingValue) {
        if (mViewAdapter != null) {
            mScrollingOffset += scrollingValue;

            int itemHeight = getItemHeight();

            if (itemHeight <= 0) {
                itemHeight = 1;
            }

            // Whole items covered by the offset; a positive offset moves the selection toward
            // lower indices.
            int count = mScrollingOffset / itemHeight;
            int position = mSelectedItem - count;
            int itemCount = mViewAdapter.getItemsCount();

            // A remainder over half an item counts as one more step. Example: item height 100,
            // offset 160 gives count 1 and remainder 60 > 50, so the selection moves back two
            // items and 200 pixels are consumed, leaving -40.
            int fixPosition = mScrollingOffset % itemHeight;
            if (Math.abs(fixPosition) <= itemHeight / 2) {
                fixPosition = 0;
            }

            // Cyclic pickers wrap the target: 12 items at selection 0 with a 100-pixel downward
            // drag at item height 100 reach 11.
            if (mCyclic && itemCount > 0) {
                if (fixPosition > 0) {
                    position--;
                    count++;
                } else if (fixPosition < 0) {
                    position++;
                    count--;
                }

                // fix position by rotating
                while (position < 0) {
                    position += itemCount;
                }
                position %= itemCount;

            } else if (position < 0) {
                // Non-cyclic pickers clamp at the ends and set count to the steps actually taken,
                // so the excess drag stays in the offset.
                count = mSelectedItem;
                position = 0;
            } else if (position >= itemCount) {
                count = mSelectedItem - itemCount + 1;
                position = itemCount - 1;
            } else if (position > 0 && fixPosition > 0) {
                position--;
                count++;
            } else if (position < (itemCount - 1) && fixPosition < 0) {
                position++;
                count--;
            }

            // Saved because setCurrentItem resets mScrollingOffset to 0; the pixels of the steps
            // taken are then subtracted from this saved value.
            int offset = mScrollingOffset;
            if (position != mSelectedItem) {
                setCurrentItem(position);
            } else {
                invalidate();
            }

            // updating offset
            mScrollingOffset = offset - count * itemHeight;
            int height = getHeight();
            // Folds an offset beyond one view height back into the range from one to two heights:
            // with height 300, 700 becomes 400.
            if (mScrollingOffset > height) {
                mScrollingOffset = mScrollingOffset % height + height;
            }
        }
    }

    // Listeners

    /**
     * Scrolling listener
     */
    PickerScroller.ScrollingListener mScrollingListener =
            new PickerScroller.ScrollingListener() {

                public void onScrollStarted() {
                    mScrollingPerformed = true;
                }

                public void onScrollFinished() {
                    if (mScrollingPerformed) {
                        mScrollingPerformed = false;
                    }

                    // Any leftover offset is dropped when scrolling ends, snapping the drawing
                    // onto the selected item.
                    mScrollingOffset = 0;
                    invalidate();
                }

                public void onScroll(int distance) {
                    performScroll(distance);

                    int height = getHeight();

                    // After each step the offset is clamped to one view height either way and the
                    // scroller is stopped, so a drag cannot run further ahead of the selection.
                    if (mScrollingOffset > height) {
                        mScrollingOffset = height;
                        mScroller.stopScrolling();
                    } else if (mScrollingOffset < -height) {
                        mScrollingOffset = -height;
                        mScroller.stopScrolling();
                    }
                }

                @Override
                public void onJustify() {
                    // Passes the remaining offset to the scroller so the items settle on an item
                    // boundary; offsets of one pixel or less are left alone.
                    if (Math.abs(mScrollingOffset) > 1) {
                        mScroller.performScroll(mScrollingOffset);
                    }
                }
            };



    /**
     * Returns the first index and count of items needed to cover the view around the selection, or
     * null when the item height is not positive.
     */
    private PickerItemsRange getItemsRange() {
        int index = mSelectedItem;

        int first = index;
        int count = 1;

        int height = getHeight();
        int itemHeight = getItemHeight();

        if (itemHeight <= 0) {
            return null;
        }

        // Grows by one item on each side per round until the items cover the height. Example:
        // height 300 and item height 100 stop after one round with first = selection - 1 and count
        // 3.
        do {
            first--;
            count += 2;
        } while ((count) * itemHeight < height);

        // A nonzero offset adds one item, placed above when the offset is positive, plus one per
        // whole item of offset. Example: offset 150 at item height 100 gives first = selection - 3
        // and count 5.
        if (mScrollingOffset != 0) {

            if (mScrollingOffset > 0) {
                first--;
            }

            count++;

            // processing scrolling
            int emptyItems = mScrollingOffset / itemHeight;

            first -= emptyItems;

            count += Math.abs(emptyItems);
        }

        return new PickerItemsRange(first, count);
    }

    /**
     * Rebuilds wheel items if necessary. Caches all unused items.
     * 
     * @return true if items are rebuilt
     */
    private boolean rebuildItems() {
        // Returns true when the layout was created, when recycling moved the first index, or when
        // the attached children no longer match the range's first index or size; the caller then
        // re-measures and lays out.
        boolean updated;
        PickerItemsRange range = getItemsRange();

        // if there are no layout or adapter rebuild all items
        if (mItemsLinearLayout == null || mViewAdapter == null) {

            initializePickerLayout();
            updated = true;
        } else {
            // recycle items
            int first = mPickerRecycle.recycleItems(mItemsLinearLayout, mFirstItemIndex,
                    mViewAdapter.getItemsCount(), range);
            updated = mFirstItemIndex != first;
            mFirstItemIndex = first;
        }

        // check whether first or last index changed
        if (!updated) {

            updated = mFirstItemIndex != range.getFirstIndex()
                    || mItemsLinearLayout.getChildCount() != range.getCount();

        }

        // If the range starts above the first child but still overlaps it, missing items are
        // prepended upward until the adapter cannot supply one; otherwise the first index jumps to
        // the range start.
        if (mFirstItemIndex > range.getFirstIndex()
                && mFirstItemIndex <= range.getLastIndex()) {

            for (int i = mFirstItemIndex - 1; i >= range.getFirstIndex(); i--) {
                if (addViewItem(i, true)) {
                    mFirstItemIndex = i;
                } else {
                    break;
                }
            }
        } else {
            mFirstItemIndex = range.getFirstIndex();
        }

        int first = mFirstItemIndex;
        // Appends items after the attached ones until the range count is reached. While nothing
        // could be added and the layout is empty, first moves down by one per failed index, so
        // mFirstItemIndex skips indices that do not exist.
        for (int i = mItemsLinearLayout.getChildCount(); i < range.getCount(); i++) {
            boolean added = addViewItem(mFirstItemIndex + i, false);

            if (!added && mItemsLinearLayout.getChildCount() == 0) {
                first++;
            }

        }
        mFirstItemIndex = first;
        return updated;
    }

    /**
     * Rebuilds picker items and updates the layout when necessary
     */
    private void updatePickerView() {
        // Check Layout Request
        if (rebuildItems()) {
            // Views added during drawing have had no layout pass, so the items are re-measured at
            // the current width as EXACTLY and laid out again.
            calculateLayoutWidth(getWidth(), MeasureSpec.EXACTLY);
            setLayoutDimension(getWidth(), getHeight());
        } 

    }

    private void initializePickerLayout() {
        if (mItemsLinearLayout == null) {
            mItemsLinearLayout = new LinearLayout(getContext());
            mItemsLinearLayout.setOrientation(LinearLayout.VERTICAL);
            mItemsLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Adds view item to layout
     * @param index
     *            the item index to add
     * @param first
     *            the flag indicates if view should be first
     * @return true if corresponding item exists and is added
     */
    private boolean addViewItem(int index, boolean first) {
        // Prepending is used when extending upward and keeps the children in index order.
        View view = getItemView(index);
        if (view != null) {
            if (first) {
                mItemsLinearLayout.addView(view, 0);
            } else {
                mItemsLinearLayout.addView(view);
            }

            return true;
        }

        return false;
    }

    /**
     * Adds view for item to items cache
     * @param index
     *            the item index
     * @return the item view or null if index is out of bounds
     */
    private View getItemView(int index) {
        // Non-cyclic pickers reject indices outside the adapter range; cyclic ones wrap them, so
        // -2 with 24 items becomes 22.
        if (mViewAdapter == null
                || (!mCyclic && (index < 0 || index >= mViewAdapter.getItemsCount()))) {

            return null;
        } else {

            if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {

                return null;
            }

            int count = mViewAdapter.getItemsCount();
            while (index < 0) {

                index += count;
            }
            index %= count;

            View view = mViewAdapter.getItem(index, mPickerRecycle.getItem(),
                    mItemsLinearLayout);

            // measure(0, 0) is UNSPECIFIED in both directions and gives the view's natural width;
            // a wider item raises mBiggestElementWidth and requests a new layout pass.
            if (view != null) {
                // Recalculate width to biggest element of list
                view.measure(0, 0);
                if (mBiggestElementWidth < view.getMeasuredWidth()) {
                    mBiggestElementWidth = view.getMeasuredWidth();
                    requestLayout();
                }
            }

            return view;
        }

    }
}
