package com.velnenor.androidapp.walkmate.view.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.astuetz.PagerSlidingTabStrip;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.util.Collections;
import java.util.List;

/**
 * Base class for History adapters.
 * @param <T> The fragment class type.
 */
public abstract class BaseHistoryPagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {

    /**
     * Pager sliding tab strip.
     */
    protected final PagerSlidingTabStrip mPagerSlidingTrip;

    /**
     * The ViewPager.
     */
    protected final ViewPager mViewPager;

    private final List<String> mTabStripsTitles;

    /**
     * Fragments created through getItem, keyed by pager position, until clearReferences empties
     * them.
     */
    private final SparseArray<T> mFragments;

    /**
     * Constructor.
     * @param fm The FragmentManager.
     * @param pagerSlidingStrip The pager sliding tab strip.
     * @param tabStripsTitles The tab strips titles.
     * @param viewPager The ViewPager.
     */
    public BaseHistoryPagerAdapter(final FragmentManager fm, final PagerSlidingTabStrip pagerSlidingStrip, final List<String> tabStripsTitles, final ViewPager viewPager) {
        super(fm);
        if (MarketHelper.isRightToLeftLanguage()) {
            // In a right-to-left language the caller's list is reversed in place, so tabs run from
            // the right and the caller sees the new order too.
            Collections.reverse(tabStripsTitles);
        }
        mFragments = new SparseArray<T>();
        mTabStripsTitles = tabStripsTitles;
        mPagerSlidingTrip = pagerSlidingStrip;
        mViewPager = viewPager;
    }

    /**
     * Get a fragment by position.
     * @param position The fragment position.
     * @return The fragment at the position.
     */
    public final T getFragmentAtPosition(final int position) {
        // Returns null for a position getItem has not filled since the last clearReferences.
        return mFragments.get(position);
    }

    /**
     * Get a fragment to display at a given pager position.
     * @param position The fragment position in the pager.
     * @return The fragment.
     */
    public abstract T getFragment(final int position);

    @Override
    public final T getItem(final int position) {
        T fragment = getFragment(position);
        // A later call for the same position replaces the stored fragment.
        mFragments.put(position, fragment);
        return fragment;
    }

    /**
     * Get the pager titles.
     * @return The pager titles.
     */
    public final List<String> getPageTitles() {
        return mTabStripsTitles;
    }

    @Override
    public int getCount() {
        // The page count follows the titles, so getFragment must handle every index below the
        // title count.
        return mTabStripsTitles.size();
    }

    @Override
    public String getPageTitle(int position) {
        // Titles must be non-empty. The first character is upper-cased and the rest lower-cased,
        // e.g. "WEEK" becomes "Week".
        return Character.toUpperCase(mTabStripsTitles.get(position).charAt(0))
                + mTabStripsTitles.get(position).substring(1).toLowerCase();
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        // A null observer is ignored instead of being passed to the superclass.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Clear internal references.
     */
    public final void clearReferences() {
        mFragments.clear();
    }
}
