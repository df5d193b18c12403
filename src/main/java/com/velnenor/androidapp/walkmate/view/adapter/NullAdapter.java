package com.velnenor.androidapp.walkmate.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter without pages. Set on a pager that is going away, so the pager lets go of the
 * pages of its former adapter.
 */
public class NullAdapter extends FragmentStatePagerAdapter {

    public NullAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Never asked for, as there are no pages.
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }
}
