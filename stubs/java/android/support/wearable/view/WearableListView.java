/*
 * Stand-in for android.support.wearable.view.WearableListView of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * A vertical RecyclerView for a watch: the first and last items can scroll to the middle, the
 * list snaps the item nearest the middle (the central item) to the middle when a scroll ends,
 * item views implementing OnCenterProximityListener are told when they become or stop being
 * central, taps on items go to the ClickListener (while the list is clickable) and a tap above
 * the first item to its onTopEmptyRegionClick. OnScrollListeners get every scroll, the total
 * scroll from the top, the scroll state and the central position.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class WearableListView extends RecyclerView {

    /** Told about taps on the list. */
    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    /** Told about the list's scrolling. */
    public interface OnScrollListener {
        /** A scroll by {@code scroll} pixels. */
        void onScroll(int scroll);

        /** The total scroll, in pixels, from the list's top position. */
        void onAbsoluteScrollChange(int scroll);

        /** A RecyclerView scroll state (SCROLL_STATE_IDLE, _DRAGGING, _SETTLING). */
        void onScrollStateChanged(int scrollState);

        /** The adapter position of the new central item. */
        void onCentralPositionChanged(int centralPosition);
    }

    /** Implemented by item views that change when they are or stop being the central item. */
    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    /** The adapter of a WearableListView. */
    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    /** The view holder of a WearableListView item. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final WeakHashMap<View, Boolean> mToldCentral = new WeakHashMap<>();
    private final GestureDetector mGestureDetector;
    private ClickListener mClickListener;
    private int mAbsoluteScroll;
    private int mCentralPosition = NO_POSITION;

    private final View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mClickListener != null && isClickable()) {
                RecyclerView.ViewHolder holder = getChildViewHolder(view);
                if (holder instanceof ViewHolder) {
                    mClickListener.onClick((ViewHolder) holder);
                }
            }
        }
    };

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setClickable(true);
        addItemDecoration(new EdgeItemsToMiddle());
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onEmptyRegionTap(e.getY());
                return false;
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        if (listener != null && !mScrollListeners.contains(listener)) {
            mScrollListeners.add(listener);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        mAbsoluteScroll = 0;
        mCentralPosition = NO_POSITION;
        mToldCentral.clear();
    }

    /** The top of the central item, in this view's coordinates (the middle when empty). */
    public int getCentralViewTop() {
        View central = findCentralChild();
        return central != null ? central.getTop() : getHeight() / 2;
    }

    /**
     * Lays the list out again from its adapter, keeping the central item and putting its top at
     * {@code offset} pixels from this view's top.
     */
    public void setInitialOffset(int offset) {
        View central = findCentralChild();
        int position = mCentralPosition != NO_POSITION ? mCentralPosition : 0;
        int decoration = central != null ? central.getTop() - getLayoutManager().getDecoratedTop(central) : 0;
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
            if (position < getAdapter().getItemCount()) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position,
                        offset - decoration - getPaddingTop());
            }
        }
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        child.setOnClickListener(mItemClick);
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        mToldCentral.remove(child);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only touches that no item took come here.
        mGestureDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

    private void onEmptyRegionTap(float y) {
        if (mClickListener == null || !isClickable() || findChildViewUnder(getWidth() / 2f, y) != null) {
            return;
        }
        View first = getLayoutManager().findViewByPosition(0);
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        if (empty || (first != null && y < first.getTop())) {
            mClickListener.onTopEmptyRegionClick();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy != 0) {
            mAbsoluteScroll += dy;
            for (OnScrollListener listener : new ArrayList<>(mScrollListeners)) {
                listener.onScroll(dy);
                listener.onAbsoluteScrollChange(mAbsoluteScroll);
            }
        }
        updateCentralItem(true);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        for (OnScrollListener listener : new ArrayList<>(mScrollListeners)) {
            listener.onScrollStateChanged(state);
        }
        if (state == SCROLL_STATE_IDLE) {
            snapCentralItem();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCentralItem(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The space before the first and after the last item depends on the height.
        invalidateItemDecorations();
    }

    private View findCentralChild() {
        int middle = getHeight() / 2;
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - middle);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    private void updateCentralItem(boolean animate) {
        View central = findCentralChild();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                boolean isCentral = child == central;
                Boolean told = mToldCentral.get(child);
                if (told == null || told != isCentral) {
                    mToldCentral.put(child, isCentral);
                    if (isCentral) {
                        ((OnCenterProximityListener) child).onCenterPosition(animate);
                    } else {
                        ((OnCenterProximityListener) child).onNonCenterPosition(animate);
                    }
                }
            }
        }
        int position = central != null ? getChildAdapterPosition(central) : NO_POSITION;
        if (position != NO_POSITION && position != mCentralPosition) {
            mCentralPosition = position;
            for (OnScrollListener listener : new ArrayList<>(mScrollListeners)) {
                listener.onCentralPositionChanged(position);
            }
        }
    }

    private void snapCentralItem() {
        View central = findCentralChild();
        if (central != null) {
            int distance = (central.getTop() + central.getBottom()) / 2 - getHeight() / 2;
            if (distance != 0) {
                smoothScrollBy(0, distance);
            }
        }
    }

    /** Room before the first and after the last item, so that each can reach the middle. */
    private static final class EdgeItemsToMiddle extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = state.getItemCount();
            if (parent.getHeight() <= 0 || position == NO_POSITION) {
                return;
            }
            int itemHeight = view.getMeasuredHeight();
            if (itemHeight == 0) {
                // Not measured yet: measure it as the list will.
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int width = Math.max(0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
                view.measure(ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0,
                                lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT),
                        ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
                                lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
                itemHeight = view.getMeasuredHeight();
            }
            int space = Math.max(0, (parent.getHeight() - itemHeight) / 2);
            if (position == 0) {
                outRect.top = space;
            }
            if (position == count - 1) {
                outRect.bottom = space;
            }
        }
    }
}
