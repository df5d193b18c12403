/*
 * Stand-in for android.support.wearable.view.DotsPageIndicator of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * A row of dots, one per page of the GridViewPager given to setPager, the current page's dot
 * drawn larger and in its own colour. It follows page changes, adapter changes and data set
 * changes of the pager. Its look comes from the DotsPageIndicator attributes in stubs/res; with
 * dotFadeWhenIdle it fades out while the pager is idle and back in while it scrolls.
 */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.wearable.R;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View {

    private final int mDotSpacing;
    private final float mDotRadius;
    private final float mDotSelectedRadius;
    private final boolean mFadeWhenIdle;
    private final int mFadeOutDelay;
    private final int mFadeOutDuration;
    private final int mFadeInDuration;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private GridViewPager mPager;
    private PagerAdapter mAdapter;
    private int mPageCount;
    private int mSelectedPage;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            onDataSetChanged();
        }
    };

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (position != mSelectedPage) {
                mSelectedPage = position;
                invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mFadeWhenIdle) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    fadeOut();
                } else {
                    fadeIn();
                }
            }
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            observeAdapter(newAdapter);
            onDataSetChanged();
        }
    };

    public DotsPageIndicator(Context context) {
        this(context, null);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotsPageIndicator, defStyle, 0);
        mDotSpacing = a.getDimensionPixelOffset(R.styleable.DotsPageIndicator_dotSpacing, Math.round(10 * density));
        mDotRadius = a.getDimension(R.styleable.DotsPageIndicator_dotRadius, 2 * density);
        mDotSelectedRadius = a.getDimension(R.styleable.DotsPageIndicator_dotSelectedRadius, 3 * density);
        mDotPaint.setColor(a.getColor(R.styleable.DotsPageIndicator_dotColor, 0x80FFFFFF));
        mSelectedPaint.setColor(a.getColor(R.styleable.DotsPageIndicator_dotColorSelected, 0xFFFFFFFF));
        mFadeWhenIdle = a.getBoolean(R.styleable.DotsPageIndicator_dotFadeWhenIdle, false);
        mFadeOutDelay = a.getInt(R.styleable.DotsPageIndicator_dotFadeOutDelay, 1000);
        mFadeOutDuration = a.getInt(R.styleable.DotsPageIndicator_dotFadeOutDuration, 250);
        mFadeInDuration = a.getInt(R.styleable.DotsPageIndicator_dotFadeInDuration, 100);
        int shadowColor = a.getColor(R.styleable.DotsPageIndicator_dotShadowColor, 0);
        float shadowRadius = a.getDimension(R.styleable.DotsPageIndicator_dotShadowRadius, 0);
        float shadowDx = a.getDimension(R.styleable.DotsPageIndicator_dotShadowDx, 0);
        float shadowDy = a.getDimension(R.styleable.DotsPageIndicator_dotShadowDy, 0);
        a.recycle();
        mDotPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        if (shadowRadius > 0) {
            mDotPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            mSelectedPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    /** Follows the given pager, or none with null. */
    public void setPager(GridViewPager pager) {
        if (mPager == pager) {
            return;
        }
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageListener);
            mPager.removeOnAdapterChangeListener(mAdapterListener);
        }
        mPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(mPageListener);
            pager.addOnAdapterChangeListener(mAdapterListener);
            observeAdapter(pager.getAdapter());
        } else {
            observeAdapter(null);
        }
        onDataSetChanged();
        if (mFadeWhenIdle) {
            fadeOut();
        }
    }

    /** Reads the page count and current page again from the pager and redraws. */
    public void onDataSetChanged() {
        // The count covers every page of the adapter, with all rows laid end to end, and the
        // selected dot is the pager's current item. The library's indicator instead shows one dot
        // per column of the pager's current row.
        int count = 0;
        int selected = 0;
        if (mPager != null && mPager.getAdapter() != null) {
            count = mPager.getAdapter().getCount();
            selected = mPager.getCurrentItem();
        }
        boolean sizeChanged = count != mPageCount;
        mPageCount = count;
        mSelectedPage = selected;
        if (sizeChanged) {
            requestLayout();
        }
        invalidate();
    }

    private void observeAdapter(PagerAdapter adapter) {
        if (mAdapter == adapter) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
    }

    private void fadeIn() {
        animate().cancel();
        animate().alpha(1f).setStartDelay(0).setDuration(mFadeInDuration).start();
    }

    private void fadeOut() {
        animate().cancel();
        animate().alpha(0f).setStartDelay(mFadeOutDelay).setDuration(mFadeOutDuration).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxRadius = Math.max(mDotRadius, mDotSelectedRadius);
        int width = getPaddingLeft() + getPaddingRight()
                + (mPageCount > 0 ? (mPageCount - 1) * mDotSpacing + Math.round(2 * maxRadius) : 0);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * maxRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageCount <= 0) {
            return;
        }
        float contentWidth = (mPageCount - 1) * mDotSpacing;
        float startX = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mPageCount; i++) {
            float x = startX + i * mDotSpacing;
            if (i == mSelectedPage) {
                canvas.drawCircle(x, centerY, mDotSelectedRadius, mSelectedPaint);
            } else {
                canvas.drawCircle(x, centerY, mDotRadius, mDotPaint);
            }
        }
    }
}
