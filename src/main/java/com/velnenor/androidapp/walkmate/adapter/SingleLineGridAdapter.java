/*
 * Shows a list of fragments as one row of a grid pager, one fragment per column. The row index is
 * ignored, and the column index selects the fragment from the list.
 */
package com.velnenor.androidapp.walkmate.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import java.util.List;

/**
 * Adapter that displays the fragments in a single row.
 */
public class SingleLineGridAdapter extends FragmentGridPagerAdapter {

    private List<Fragment> mFragments;
    private Fragment mCurrentFragment;

    public SingleLineGridAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getFragment(int row, int col) {
        if (mFragments != null) {
            // The list is indexed only by the column. The fragment is stored before being
            // returned, so with a null list the last stored fragment is returned, or null if none
            // was stored yet.
            mCurrentFragment = mFragments.get(col);
        }
        return mCurrentFragment;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        // The column count is the size of the fragment list.
        return mFragments.size();
    }

}
