package com.velnenor.androidapp.walkmate.view.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * EndlessGallery is a container to implement a carousel menu. The items inside the carousel are placed using the
 * passed adapter and it is possible to move them either by flinging/scrolling with the finger or by automatic
 * scroll.<br/><br/>
 * EndlessGallery implements an AdapterView to easily implement the adapter logic and lazy loading. So, it
 * recycles views using the passed adapter to optimize CPU usage/memory overhead.
 * <br/><br/>
 * To use EndlessGallery:
 * <ul>
 * <li>Initialize with a BaseAdapter using {@link EndlessGallery#setAdapter(BaseAdapter)}.</li>
 * <li>Use {@link EndlessGallery#setScrollListener(ScrollListener) the ScrollListener} if need to receive changes
 * about which item is in the center of the gallery.</li>
 * <li>Enable item click using {@link EndlessGallery#setOnItemClickListener(OnItemClickListener)
 * setOnItemClickListener()}.</li>
 * </ul>
 * <p/>Note: If want to change the data from outside the gallery (e.g. from a fragment), then invoke
 * {@link BaseAdapter#notifyDataSetChanged()} to let the gallery handle properly the changes.
 */
@SuppressLint("ClickableViewAccessibility")
public class EndlessGallery extends AdapterView<BaseAdapter> implements GestureDetector.OnGestureListener {
  /**
   * A listener to notify that the item in the center has been changed.
   */
  public interface ScrollListener {
    /**
     * Invoked when the item in the center of the gallery has changed.
     * @param position The position of the item in the adapter.
     */
    public abstract void onSelectedItemChanged(int position);
  }

  /** Offscreen widths to be rendered (on both sides of the gallery). */
  public static final long OFFSCREENS_TO_RENDER = 2;

  /** Automatic scroll delay. */
  public static final long AUTO_SCROLL_PERIOD = 3000;
  /** Automatic scroll delay for the Sony apps. */
  public static final long AUTO_SCROLL_PERIOD_SONY_APPS = 6000;

  /** Multiplies the platform's scroll friction within {@link Scroller}; 1 keeps it as it is.*/
  public static final long MULTIPLIER_FRICTION = 1;

  /** Duration of the automatic scroll. */
  public static final short AUTO_SCROLL_DURATION = 1000;

  /**
   * The direction of the scrolling.
   */
  private enum ScrollDirection {
    /** Determines the nearest item from the center of the gallery then scroll to center the item. */
    NEAREST_TO_CENTER,
    /** Scroll to left. */
    LEFT,
    /** Scroll to right. */
    RIGHT
  }

  private static final float DEFAULT_SPACING_IN_DP = 0;

  private static final int ALIGNMENT_CENTER = 0;
  private static final int ALIGNMENT_LEFT = 1;
  private static final int ALIGNMENT_RIGHT = 2;

  private Scroller mScroller;

  // helper
  private GestureDetector mGestureDetector;
  private BaseAdapter mAdapter;
  private ScrollListener mScrollListener;

  // Positioning
  private int mAlignment;
  private int mSpacing;

  // position
  private int mFirstChild = 0;
  private int mLastChild = -1; // no children initially

  /**
   * This becomes negative as the content moves left. onScroll subtracts the finger's distance from
   * it.
   */
  private int mScrollX = 0; // How much have we scrolled so far to the left
  /**
   * This is the world offset of child 0. It shrinks as children are added on the left and grows as
   * they are recycled.
   */
  private int mOrigin = 0;
  private int mScrollVelocity = 250;
  private ScrollDirection mScrollDirection = ScrollDirection.LEFT;

  // Recycled Child
  private LinkedList<View> mRecycledChilds = new LinkedList<View>();

  /**
   * This is an index among the children, not an adapter position.
   */
  private volatile int mSelectedIndex = 0;

  // if true, request layout is disabled
  private boolean mBlockLayoutRequests = false;

  // children
  private boolean mCircular;
  private boolean mHasDepth = false;

  private boolean isAutomaticScroll;

  /**
   * This is the last adapter position reported to mScrollListener.
   */
  private int mRealSelectedIndex;

  /**
   *  Simulates the flinged scroll.
   *  <p/>
   * It is posted step by step instead of being run directly.
   */
  private Runnable mScrollerRunnable = new Runnable() {
    @Override
    public void run() {
      // Each step requests a full layout rather than only repositioning, so onLayout can add and
      // recycle children as the fling moves. The fling always ends by snapping the nearest item
      // into its slot.
      boolean more = mScroller.computeScrollOffset();

      if (more) {
        mScrollX = mScroller.getCurrX();
        requestLayout();
        post(this); // Keep on drawing until the animation has finished.
      } else {
        scrollIntoSlots();
      }
    }
  };

  /**
   *  Simulates the scroll used to snap the items into their slots.
   *  <p/>
   * It is posted step by step instead of being run directly.
   */
  private Runnable mScrollToSlotsRunnable = new Runnable() {
    @Override
    public void run() {
      boolean more = mScroller.computeScrollOffset();

      // During the snap only existing children are moved. The layout request at the end lets
      // onLayout refill the sides, and automatic scroll is rescheduled because scrollIntoSlots
      // cancelled it through stopCallbacks.
      if (more) {
        mScrollX = mScroller.getCurrX();
        positionChilds();
        post(this); // Keep on drawing until the animation has finished.
      } else {
        requestLayout();
        if (isAutomaticScroll) {
          startAutoScroll();
        }
      }
    }
  };

  /**
   * Executes the automatic scroll.
   * <br/>
   * Call {@link EndlessGallery#startAutoScroll()} to activate it.
   */
  private Runnable mAutoScroll = new Runnable() {
    @Override
    public void run() {
      // Each tick starts a fixed-duration scroll through mScrollerRunnable, which ends in
      // scrollIntoSlots. The tick reposts itself even when there are no children.
      if (getChildCount() != 0) {
        int distanceToScroll = getScrollAmount(mScrollDirection, true);

        mScroller.forceFinished(true);
        mScroller.startScroll(mScrollX, 0, distanceToScroll, 0, AUTO_SCROLL_DURATION);
        post(mScrollerRunnable);
      }

      // schedule the next automatic scroll
      postDelayed(this, AUTO_SCROLL_PERIOD);
    }
  };

  /**
   * ChangeObservers receives notification when the datasource has been changed.
   */
  private DataSetObserver mDataObserver = new DataSetObserver() {
    // Java's % keeps the sign, so a negative world index stays negative but within (-count, 0].
    // For example, -7 with 5 items becomes -2.
    @Override
    public void onChanged() {
      // Keep the current position inside the adapter range and rebuild the children from the new data.
      mFirstChild = mAdapter.getCount() != 0 ? mFirstChild % mAdapter.getCount() : 0;
      // One less than mFirstChild means an empty child range, so the next fillToRight starts at
      // mFirstChild again.
      mLastChild = mFirstChild - 1;

      removeAllViewsInLayout();
      scrollIntoSlots();
      requestLayout();
    }
  };

  public EndlessGallery(Context context) {
    super(context);
    init();
  }

  public EndlessGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public EndlessGallery(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Invoked when the focus of the window is changed.
   * @param hasWindowFocus Whether the window has focus.
   */
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // Focus loss stops all animation, and regaining focus restarts automatic scroll if it is
    // enabled.
    if (hasWindowFocus) {
      if (isAutomaticScroll) {
        startAutoScroll();
      }
      requestLayout();
    } else {
      stopCallbacks();
    }
    super.onWindowFocusChanged(hasWindowFocus);
  }

  /**
   * Initialize the control.
   */
  private void init() {
    mAlignment = ALIGNMENT_CENTER;
    mCircular = false;
    isAutomaticScroll = false;

    // A spacing of 0 dp makes mSpacing 0 px on any density.
    float densityAdjustedSpacingInPixels = DEFAULT_SPACING_IN_DP
        * getResources().getDisplayMetrics().density;
    mSpacing = (int) densityAdjustedSpacingInPixels;

    mGestureDetector = new GestureDetector(getContext(), this);
    mScroller = new Scroller(getContext(), new DecelerateInterpolator());
    mScroller.setFriction(MULTIPLIER_FRICTION * ViewConfiguration.getScrollFriction());

    setLayerType(LAYER_TYPE_HARDWARE, null);
    setDrawingCacheEnabled(true);

    // mHasDepth is false here, so depth transformation and custom drawing order start disabled.
    setStaticTransformationsEnabled(mHasDepth);
    setChildrenDrawingOrderEnabled(mHasDepth);

    if (isAutomaticScroll) {
      startAutoScroll();
    }
  }

  @Override
  public BaseAdapter getAdapter() {
    return mAdapter;
  }

  @Override
  public View getSelectedView() {
    return null;
  }

  @Override
  public void setAdapter(BaseAdapter adapter) {
    if (mAdapter != null) {
      mAdapter.unregisterDataSetObserver(mDataObserver);
    }
    // The old views are not recycled, so the new adapter never receives views built by the old
    // one. The positions and scroll start again from the beginning.
    removeAllViewsInLayout();
    mRecycledChilds.clear();
    mFirstChild = 0;
    mLastChild = -1;
    mScrollX = 0;
    mOrigin = 0;
    mAdapter = adapter;
    mAdapter.registerDataSetObserver(mDataObserver);
    requestLayout();
  }

  @Override
  public void setSelection(int position) {
    removeAllViewsInLayout();
    mFirstChild = position;
    mLastChild = mFirstChild - 1;
    requestLayout();
  }

  /**
   * Calculates the dimensions which this layout will take.
   * If the height is AT_MOST, the height used is the height of the first child, limited to the given size.
   * If the height is UNSPECIFIED, the height is 0.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightHint = MeasureSpec.getSize(heightMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthHint = MeasureSpec.getSize(widthMeasureSpec);

    int height = 0;
    int width = widthHint;

    // Calculate exactly the size for the items
    switch (widthMode) {
      case MeasureSpec.EXACTLY:
        // Alone
        width = MeasureSpec.getSize(widthMeasureSpec);
        break;
      case MeasureSpec.UNSPECIFIED:
      case MeasureSpec.AT_MOST:
      default:
        break;
    }

    switch (heightMode) {
      // With an unspecified mode the height stays 0.
      case MeasureSpec.UNSPECIFIED:
        // No height hint, the height stays 0.
        break;
      case MeasureSpec.EXACTLY:
        // Alone
        height = heightHint;
        break;
      case MeasureSpec.AT_MOST:
        // Take its size, but can't be bigger than value of heightSize.
        height = heightHint;
        if (mAdapter != null && mAdapter.getCount() != 0) {
          // The first item decides the height. A fresh view is built on each such measure, and it
          // is re-measured at the gallery's width when wider, so the height reflects that width.
          View child = mAdapter.getView(0, null, this);
          child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
          int childWidth = child.getMeasuredWidth();
          int childHeight = child.getMeasuredHeight();

          if (childWidth > width) {
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            childHeight = child.getMeasuredHeight();
          }

          if (childHeight < height) {
            height = childHeight;
          }
        }
        break;
    }

    setMeasuredDimension(width, height);
  }

  /**
   * Layout the views inside the world using the given coordinates (left, top, right, bottom).
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (mAdapter != null && mAdapter.getCount() != 0) {
      // Disable request layout.
      mBlockLayoutRequests = true;

      // Updates the index notifying to the listeners.
      int selectedIndex = getCurrentIndexAdapter();

      // Evaluates if listener has been set and the index has been changed (otherwise not needed to notify to the
      // listener).
      if (mScrollListener != null && mRealSelectedIndex != selectedIndex) {
        mRealSelectedIndex = selectedIndex;
        mScrollListener.onSelectedItemChanged(mRealSelectedIndex);
      }

      // This is the first pass after the children were cleared. It fills from the current scroll
      // and then snaps, because the fill alone does not align an item to the slot.
      if (getChildCount() == 0) {
        // Case there is no views inside this layout, all the views will be added.
        fillToRight(mScrollX + mOrigin);
        positionChilds();
        scrollIntoSlots();
      } else {
        // Case there are some views inside this layout, only the views placed inside the visible rect.
        int offset = mScrollX + mOrigin;

        removeOutBoundsChilds();
        fill(offset);
        positionChilds();
      }

      mBlockLayoutRequests = false;
    }
  }

  @Override
  public void requestLayout() {
    if (!mBlockLayoutRequests) {
      super.requestLayout();
    }
  }

  /**
   * Cleans offscreen views from the World.
   * <p/>
   * Used after scrolling to free memory.
   */
  private void removeOutBoundsChilds() {
    removeFromLeft();
    removeFromRight();
  }

  /**
   * Discards the invisible leftside views.
   */
  private void removeFromLeft() {
    int width = getWidth();

    // At least one child is always kept, because fill() needs a first and a last child to measure
    // from.
    if (getChildCount() > 1) {
      View child = getChildAt(0);

      // A child is dropped once its right edge is two gallery widths or more left of the view.
      // Example: a width of 1080 removes children whose right edge is at -2160 or less.
      int leftBorder = (int) (mScrollX + mOrigin + -width * OFFSCREENS_TO_RENDER);
      while (child != null && ((mScrollX + mOrigin + child.getRight() <= leftBorder))) {
        removeViewInLayout(child);
        mRecycledChilds.addLast(child);

        // Update world's origin and the index of the first child added
        mOrigin += child.getMeasuredWidth() + mSpacing;
        mFirstChild++;

        if (getChildCount() > 1) {
          child = getChildAt(0);
        } else {
          child = null;
        }
      }
    }
  }

  /**
   * Discards the invisible rightside views.
   */
  private void removeFromRight() {
    int width = getWidth();

    if (getChildCount() > 1) {
      View child = getChildAt(getChildCount() - 1);
      // A child is dropped once its left edge is at three widths or more, which means two
      // offscreen widths past the right edge.
      int rightBorder = (int) (mScrollX + mOrigin + width + width * OFFSCREENS_TO_RENDER);

      while (child != null && ((mScrollX + mOrigin + child.getLeft()) >= rightBorder)) {
        removeViewInLayout(child);
        mRecycledChilds.addLast(child);
        mLastChild--;

        if (getChildCount() > 1) {
          child = getChildAt(getChildCount() - 1);
        } else {
          child = null;
        }
      }
    }
  }

  /**
   * Load on offscreen the non-visible elements,
   * @param origin The origin of the world.
   */
  private void fill(int origin) {
    // Fill the leftside views
    int posLeft = origin + getChildAt(0).getLeft();
    fillToLeft(posLeft);

    // Fill the rightside views
    int posRight = origin + getChildAt(getChildCount() - 1).getRight();
    fillToRight(posRight);
  }

  /**
   * Loads the elements placed on the left side.
   * @param posLeft The position on the left side.
   */
  private void fillToLeft(int posLeft) {
    int width = getMeasuredWidth();

    int leftBorder = (int) (mScrollX + mOrigin + -width * OFFSCREENS_TO_RENDER);

    while (checkLeftLimit(posLeft, leftBorder)) {
      // Create more childs to the left
      // If enough nodes have been created, it will stop creating more
      View child = makeAndAddChild(--mFirstChild, false);
      int childSpace = child.getMeasuredWidth() + mSpacing;

      posLeft -= childSpace;
      mOrigin -= childSpace;
    }
  }

  /**
   * Determines if more items can be added on the left side.
   * @return true if the left side is still inside the area to fill; otherwise, false.
   */
  private boolean checkLeftLimit(int posLeft, int leftBorder) {
    boolean result = true;
    if (mCircular) {
      if (posLeft < leftBorder) {
        result = false;
      }
    } else {
      // Without circular mode the fill stops at adapter index 0. With it there is no index bound,
      // and world indices go negative and are mapped by getFixedPosition.
      if ((posLeft < leftBorder || mFirstChild == 0)) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Loads the elements placed on the right side.
   * @param posRight The position on the right side.
   */
  private void fillToRight(int posRight) {
    int width = getWidth();

    int rightBorder = (int) (mScrollX + mOrigin + width + width * OFFSCREENS_TO_RENDER);

    while (checkRightLimit(posRight, rightBorder)) {
      // Create more childs to the right
      // If enough nodes have been created, it will stop creating more
      mLastChild++;
      View child = makeAndAddChild(mLastChild, true);
      int childSpace = child.getMeasuredWidth() + mSpacing;

      posRight += childSpace;
    }
  }

  /**
   * Determines if more items can be added on the right side.
   * @param posRight The position on the right side.
   * @param rightBorder The border on the right side.
   * @return true if the right side is still inside the area to fill; otherwise, false.
   */
  private boolean checkRightLimit(int posRight, int rightBorder) {
    boolean result = true;
    if (mCircular) {
      if (posRight > rightBorder) {
        result = false;
      }
    } else {
      // Without circular mode the fill stops at the last adapter item.
      if ((posRight > rightBorder || mLastChild == mAdapter.getCount() - 1)) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Creates the view for the specified position in the adapter.
   * @param index Index of the position within adapter to create.
   * @param addToEnd Indicates if the child must be added at the end of the list (true) or at the begin of the
   * list (false).
   * @return The view for the specified position in the adapter.
   */
  private View makeAndAddChild(int index, boolean addToEnd) {
    // In non-circular mode the world index is passed as is, since the limit checks keep it within
    // the adapter range.
    View child = getView(mCircular ? getFixedPosition(index) : index);

    if (child != null) {
      LayoutParams lp = child.getLayoutParams();

      if (lp == null) {
        lp = generateDefaultLayoutParams();
        child.setLayoutParams(lp);
      }

      // An index of -1 appends and 0 prepends, so child order always matches world order.
      addViewInLayout(child, addToEnd ? -1 : 0, child.getLayoutParams());
      child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));

      // Relocate the view into specified coordinates (which will be relocated within scroller step).
      child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    return child;
  }

  /**
   * Gets the View at the specified position in the adapter, passing a recycled view if there is one.
   * <i>Note: this method does not create the view, that's the responsibility of the adapter.</i>
   * @param position The position at which the view is being obtained.
   * @return The adapter's View instance on this position.
   */
  private View getView(int position) {
    // pollFirst yields the oldest recycled view, or null when none is left, and the adapter then
    // builds a new one.
    return mAdapter.getView(position, mRecycledChilds.pollFirst(), this);
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  /**
   * Aligns all the items (relative to the World current origin).
   * Vertically the elements are centered, and horizontally are placed according to the current alignment.
   */
  private void positionChilds() {
    if (getChildCount() == 0) {
      return;
    }

    int origin = 0;
    switch (mAlignment) {
      case ALIGNMENT_CENTER:
        // Child 0 is centered when mScrollX + mOrigin is 0. Example: a gallery width of 1080 and a
        // child width of 300 give 540 - 150 = 390. Only child 0's width is used, so other widths
        // shift the centering.
        origin = mScrollX + mOrigin + getWidth() / 2 - getChildAt(0).getMeasuredWidth() / 2;
        break;
      case ALIGNMENT_LEFT:
        origin = mScrollX + mOrigin;
        break;
      case ALIGNMENT_RIGHT:
        origin = mScrollX + mOrigin + getWidth();
        break;
    }

    int vCenter = getMeasuredHeight() / 2;

    for (int i = 0; i < getChildCount(); i++) {
      // Repositioning all the childs relative to the origin.
      View child = getChildAt(i);

      int w = origin;
      int h = vCenter - (child.getMeasuredHeight() / 2);
      child.layout(w, h, w + child.getMeasuredWidth(), h + child.getMeasuredHeight());

      origin += child.getMeasuredWidth() + mSpacing;
    }

    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean gestureDetected = false;

    if ((mAdapter != null) && (mAdapter.getCount() != 0)) {
      gestureDetected = mGestureDetector.onTouchEvent(event);
      // The detector returns false on the up event after a plain scroll or a single tap, so both
      // snap here. A fling returns true and snaps when it ends instead.
      if (!gestureDetected && event.getAction() == MotionEvent.ACTION_UP) {
        // Constraint items to the layout slots, snapping behaviour on one finger up.
        scrollIntoSlots();
      }
    }
    return gestureDetected;
  }

  /**
   * Get the position of the screen center from the laying content. All elements that cross it or are closest
   * to are at slot.
   * @return The position of the screen center from the laying content.
   */
  private int getCenter() {
    // Both this and getViewCenter add mScrollX, so their difference is a distance in screen
    // coordinates.
    return mScrollX + getMeasuredWidth() / 2;
  }

  /**
   * Gets the center of specified child (relative to the origin of the world).
   * If no child is specified, this method returns the center of the component.
   * @param child Child within the layout to obtain the center.
   * @return The center of the component.
   */
  private int getViewCenter(View child) {
    return (child != null) ? (mScrollX + child.getLeft() + child.getMeasuredWidth() / 2) : getCenter();
  }

  /**
   * Scrolls the nearest view into its slot. Depending on the alignment, the view is centered on the screen or
   * aligned to the left.
   */
  private void scrollIntoSlots() {
    // Align one element (by default the center)
    if (getChildCount() == 0) {
      return;
    }

    // Any running fling, snap or auto-scroll is cancelled first, so two animations never drive
    // mScroller at once.
    stopCallbacks();

    int distanceToScroll = Integer.MAX_VALUE;

    // Find the nearest view regarding the center of the screen.
    switch (mAlignment) {
      case ALIGNMENT_CENTER:
        // Compute the view the nearest to the screen center. This is our
        //   anchor view to lay the others around it.
        int viewCenter = getCenter();

        for (int i = 0; i < getChildCount(); i++) {
          View child = getChildAt(i);
          int tmpCenter = getViewCenter(child);
          int tmpDst = viewCenter - tmpCenter;
          // A strict comparison keeps the leftmost child when two children are equally near.
          if (Math.abs(tmpDst) < Math.abs(distanceToScroll)) {
            distanceToScroll = tmpDst;
          }
        }
        break;
      case ALIGNMENT_LEFT:
        // Find distance of nearest view to the origin (left edge)
        viewCenter = mScrollX + mOrigin;

        for (int i = 0; i < getChildCount(); i++) {
          View child = getChildAt(i);
          int tmpLeft = (mScrollX + mOrigin) + child.getLeft();
          int tmpDst = viewCenter - tmpLeft;
          if (Math.abs(tmpDst) < Math.abs(distanceToScroll)) {
            distanceToScroll = tmpDst;
          }
        }
        break;
      case ALIGNMENT_RIGHT:
        viewCenter = (mScrollX + mOrigin + getWidth());
        break;
      default:
        break;
    }

    mScroller.startScroll(mScrollX, 0, distanceToScroll, 0, mScrollVelocity);
    post(mScrollToSlotsRunnable);
  }

  /**
   * Simulates the scroll when users fling.
   * @param velocityX The velocity used to scroll.
   */
  private void doFling(int velocityX) {
    stopCallbacks();

    mScroller.fling(mScrollX, 0, velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);

    // Keep on drawing until the animation has finished.
    post(mScrollerRunnable);
  }

  /**
   * Handles the tap over the children.
   * The first child containing the coordinates performs the click and the item click listener is notified.
   * @param x The x coordinate.
   * @param y The y coordinate.
   * @return true if the touch has been handled properly by some child; otherwise, false.
   */
  private boolean handleTouch(int x, int y) {
    OnItemClickListener itemClickListener = getOnItemClickListener();

    // Check if any child was tapped
    Rect rect = new Rect();

    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.getHitRect(rect);

      int relativeX = x;
      int relativeY = y;

      // If any element has contact within the coordinates, execute the view touch. 
      if (rect.contains(relativeX, relativeY)) {
        child.performClick();

        if (itemClickListener != null) {
          // Needs to know the position in the adapter that represents the clicked view, not the same position in
          // the world (may be negative numbers or too big (outside the adapter).
          int position = getFixedPosition(mFirstChild + i);
          itemClickListener.onItemClick(this, child, position, child.getId());
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Obtain the position from the adapter according to the model position in the world.
   * The world can have negative numbers and large for its own logic, that's why it needs to be given the same
   * position within the adapter and not where the element is drawn, for example, could be drawn at the position -5,
   * but this doesn't make sense to talk with the adapter, you need to know the position that really has the view.
   * @param position Position that needs the render to execute an action (notifying the click received for example).
   * @return Position within the adapter that the element touched.
   */
  private int getFixedPosition(int position) {
    // Maps any world index into 0..count-1. Example with 5 items: -7 % 5 = -2, then (5 - 2) % 5 =
    // 3; -5 gives (5 - 0) % 5 = 0; 12 gives 2. The adapter count must be non-zero.
    if (position < 0) { // Manage the case where the child has a negative position.
      position = (mAdapter.getCount() - Math.abs(position % mAdapter.getCount()))
          % mAdapter.getCount();
    } else if (position > (mAdapter.getCount() - 1)) {
      position = position % mAdapter.getCount();
    }

    return position;
  }

  /**
   * Calculates the scroll amount depending on the adapter in order to 
   * slide to the next/previous item of the current one.
   * @param scrollDirection The direction of the scrolling.
   * @param useLimits true if need to check limits, otherwise false.
   * @return The scrolling distance.
   */
  private int getScrollAmount(ScrollDirection scrollDirection, boolean useLimits) {
    int distanceToScroll = 0;

    int selectedIndex = getSelectedChild();
    View selectedView = getChildAt(selectedIndex);

    if (scrollDirection == ScrollDirection.LEFT) {
      if (!useLimits || canScroll(ScrollDirection.LEFT)) {
        switch (mAlignment) {
          case ALIGNMENT_CENTER:
            // The next child may be absent. getViewCenter then returns getCenter, and the distance
            // is just -mSpacing.
            View nextView = getChildAt(selectedIndex + 1);
            int nextCenter = getViewCenter(nextView);

            distanceToScroll = getCenter() - nextCenter - mSpacing;
            break;
          case ALIGNMENT_LEFT:
            distanceToScroll = -(selectedView.getWidth() + mSpacing + selectedView.getLeft());
            break;
        }
      } else {
        // When the limit is reached, the distance brings mScrollX back to 0, the starting scroll
        // position.
        distanceToScroll = -mScrollX;
      }
    } else if (scrollDirection == ScrollDirection.RIGHT) {
      if (!useLimits || canScroll(ScrollDirection.RIGHT)) {
        switch (mAlignment) {
          case ALIGNMENT_CENTER:
            View prevView = getChildAt(selectedIndex - 1);
            int prevCenter = getViewCenter(prevView);
            distanceToScroll = getCenter() - prevCenter;
            break;
          case ALIGNMENT_LEFT:
            prevView = getChildAt(selectedIndex - 1);
            distanceToScroll = prevView.getWidth() + mSpacing - selectedView.getLeft();
            break;
        }
      } else {
        distanceToScroll = -mScrollX;
      }
    }
    return distanceToScroll;
  }

  /**
   * Determines if the gallery can scroll to the next item in the specified direction.
   * @param scrollDirection The direction of the scrolling.
   * @return true if the gallery can scroll; otherwise, false.
   */
  private boolean canScroll(ScrollDirection scrollDirection) {
    boolean result = true;

    if (!mCircular) {
      if (scrollDirection == ScrollDirection.RIGHT) {
        // canScroll only limits non-circular galleries; circular ones can always scroll.
        if (mFirstChild == 0 && getChildAt(0).getLeft() >= 0) {
          result = false;
        }
      } else if (scrollDirection == ScrollDirection.LEFT) {
        if (mLastChild == mAdapter.getCount() - 1) {
          View child = getChildAt(getChildCount() - 1);

          // LEFT is blocked once the last adapter item is loaded and its center is at or left of
          // the gallery center.
          if (child.getLeft() + child.getMeasuredWidth() / 2 <= getMeasuredWidth() / 2) {
            result = false;
          }
        }
      }
    }

    return result;
  }

  /**
   * Stops all the running callbacks.
   */
  public void stopCallbacks() {
    // Stop the animation in case it is running
    mScroller.forceFinished(true);

    // The auto-scroll runnable is only removed while automatic scroll is on.
    if (isAutomaticScroll) {
      removeCallbacks(mAutoScroll);
    }
    removeCallbacks(mScrollerRunnable);
    removeCallbacks(mScrollToSlotsRunnable);
  }

  /**
   * Starts the automatic scroll.
   * Before the scrolling expect to fulfill the specified delay.
   */
  public void startAutoScroll() {
    // Cancelling first prevents two chains of the self-reposting mAutoScroll from running
    // together.
    isAutomaticScroll = true;
    stopCallbacks();
    postDelayed(mAutoScroll, AUTO_SCROLL_PERIOD);
  }

  @Override
  protected int getChildDrawingOrder(int childCount, int i) {
    int index = mSelectedIndex;
    if (index < 0) {
      index = 0;
    }

    // Children before the selected one draw in order and the rest draw in reverse, so the selected
    // child is drawn last, on top. Example: 5 children with selected 2 give the order 0, 1, 4, 3,
    // 2.
    return (i < index) ? i : childCount - (i - index) - 1;
  }

  /**
   * Draws the child using its drawing cache bitmap if there is one.
   * @param canvas The canvas used.
   * @param child The view which cache bitmap belongs to.
   * @param drawingTime The time at which drawing should be performed.
   * @return the result of the default drawing if there is no cache; otherwise, false.
   */
  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    Bitmap cache = child.getDrawingCache();

    if (cache == null) {
      return super.drawChild(canvas, child, drawingTime);
    } else {
      // The cached bitmap is drawn at the canvas origin. Returning false reports that no
      // invalidate was issued.
      canvas.drawBitmap(cache, 0, 0, null);
      return false;
    }
  }

  /**
   * Computes the depth transformation of the child depending on its distance from the center of the gallery.
   * The view in the center is not moved in depth; the farther a view is from the center, the deeper it is placed.
   * Also updates the selected index when the view is near the center.
   * @param view Child required to obtain the transformation from its location.
   * @param outTransformation The Transformation to be applied to the child.
   */
  @Override
  protected boolean getChildStaticTransformation(View view, Transformation outTransformation) {
    final float center = getViewCenter(view);
    final float width = view.getWidth(); // Every view has the same bounds

    outTransformation.clear();
    outTransformation.setTransformationType(Transformation.TYPE_MATRIX);

    float dist;
    if (center == getCenter()) {
      // the view in the center keeps its depth
      transformImage(view, outTransformation, 0f);
      // Only used when static transformations are enabled, which init sets from mHasDepth.
      mSelectedIndex = indexOfChild(view);
    } else {
      dist = getCenter() - center; // All views go to one side, camera adjusts depth
      int calc = view.getMeasuredWidth() / 2;

      // A view within half its width of the center counts as selected.
      if (Math.abs(dist) < calc) {
        mSelectedIndex = indexOfChild(view);
      }

      // Reduces to -0.2 * dist, and only its magnitude is used, so depth grows with distance on
      // either side. Example: a view 300 px from the center is pushed 60 units along z.
      float zoom = -(0.2f * width) * (dist / width);

      transformImage(view, outTransformation, Math.abs(zoom)); // Zoom on view position
    }

    view.invalidate();

    return true;
  }

  /**
   * Gets the selected index from the visible list.
   * @return The index of the selected child.
   */
  public int getSelectedChild() {
    int selectedIndex = 0;
    int distanceToScroll = Integer.MAX_VALUE;
    switch (mAlignment) {
      case ALIGNMENT_CENTER:
        // Compute the view the nearest to the screen center. This is our anchor view
        // to lay the others around it.
        int viewCenter = getCenter();

        for (int i = 0; i < getChildCount(); i++) {
          View child = getChildAt(i);
          int tmpCenter = getViewCenter(child);

          int tmpDst = viewCenter - tmpCenter;
          if (Math.abs(tmpDst) < Math.abs(distanceToScroll)) {
            distanceToScroll = tmpDst;
            selectedIndex = i;
          }
        }

        // This method also updates mSelectedIndex as a side effect. It returns 0 when there are no
        // children or the alignment is right.
        mSelectedIndex = selectedIndex;
        break;
      case ALIGNMENT_LEFT:
        // Find distance of nearest view to the origin (left edge)
        viewCenter = mScrollX + mOrigin;

        for (int i = 0; i < getChildCount(); i++) {
          View child = getChildAt(i);
          int tmpLeft = (mScrollX + mOrigin) + child.getLeft();
          int tmpDst = viewCenter - tmpLeft;
          if (Math.abs(tmpDst) < Math.abs(distanceToScroll)) {
            distanceToScroll = tmpDst;
            selectedIndex = i;
          }
        }

        mSelectedIndex = selectedIndex;
        break;
      case ALIGNMENT_RIGHT:
        viewCenter = (mScrollX + mOrigin + getWidth());
        break;
      default:
        break;
    }
    return selectedIndex;
  }

  /**
   * Transforms the coordinate system.
   * @param view Child required to obtain the transformation from its location.
   * @param outTransformation The Transformation to be applied to the child.
   * @param zValue Value applied to the traslation on the z axis.
   */
  private void transformImage(View view, Transformation outTransformation, float zValue) {
    Camera camera = new Camera();

    camera.save();

    Matrix imageMatrix = outTransformation.getMatrix();

    camera.translate(0, 0, zValue);
    camera.getMatrix(imageMatrix);

    int viewCenter = getViewCenter(view);
    float px, py;

    py = view.getMeasuredHeight() / 2.0f;

    // The pivot x depends on which side of the center the view lies; the pivot y is the view's
    // vertical middle.
    if (viewCenter > getCenter()) {
      px = (getCenter() - getViewCenter(view)) - view.getWidth();
    } else {
      px = (getCenter() - getViewCenter(view)) + 2 * view.getWidth();
    }

    imageMatrix.preTranslate(-px, -py);
    imageMatrix.postTranslate(px, py);

    camera.restore();
  }

  @Override
  public boolean onDown(MotionEvent event) {
    // Touching halts any fling, snap or auto-scroll. Returning true lets the detector deliver the
    // rest of the gesture.
    stopCallbacks();
    return true;
  }

  @Override
  public boolean onFling(MotionEvent motion1, MotionEvent motion2, float velocityX, float velocityY) {
    doFling((int) velocityX + 100);
    return true;
  }

  @Override
  public void onLongPress(MotionEvent event) {

  }

  @Override
  public boolean onScroll(MotionEvent motion1, MotionEvent motion2, float distanceX, float distanceY) {
    mScrollX = (int) (mScrollX - distanceX);

    // Without circular mode the scroll is clamped to [-(count - 1) * childWidth, 0]. Example: 5
    // items of 300 px allow -1200 to 0. The clamp assumes every child has child 0's width.
    if (!mCircular) {
      if (mScrollX > 0) {
        mScrollX = 0;
      } else if (mScrollX < -(mAdapter.getCount() - 1) * getChildAt(0).getMeasuredWidth()) {
        mScrollX = -(mAdapter.getCount() - 1) * getChildAt(0).getMeasuredWidth();
      }
    }
    requestLayout();
    return false;
  }

  @Override
  public void onShowPress(MotionEvent event) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event) {
    // Event coordinates are in this view's space, the same space as the children's hit rects.
    handleTouch((int) event.getX(), (int) event.getY());
    return false;
  }

  /**
   * Sets the scroll listener.
   * @param listener The listener to be triggered when the selected item has changed.
   */
  public void setScrollListener(ScrollListener listener) {
    mScrollListener = listener;
  }

  /**
   * Obtain the real adapter index to notify the listener of the item in the center of the gallery.
   * @return The index of the root item belonging to the center of the gallery.
   */
  public int getCurrentIndexAdapter() {
    int currentIndex = mFirstChild;

    // mFirstChild is a world index and can be negative; Java's % keeps the dividend's sign, so
    // negatives are mapped by hand. Example with 5 items: mFirstChild -7 gives -2, selected child
    // 1 gives -1, and 5 - 1 = 4, which is world index -6 modulo 5.
    if (currentIndex < 0) {
      currentIndex = currentIndex % mAdapter.getCount();
      int realCurrentIndexFromAdapter = (getSelectedChild() + currentIndex) % mAdapter.getCount();

      if (realCurrentIndexFromAdapter < 0) {
        return mAdapter.getCount()
                - ((getSelectedChild() + currentIndex) % mAdapter.getCount()) * -1;
      }
    }
    return (getSelectedChild() + currentIndex) % mAdapter.getCount();
  }
}
