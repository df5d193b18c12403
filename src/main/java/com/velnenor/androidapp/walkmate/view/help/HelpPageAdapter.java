package com.velnenor.androidapp.walkmate.view.help;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Adapter to handle page scrolling.
 */
class HelpPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds the caller's list as passed. Page count and items always follow that list.
     */
    private List<Fragment> mPages = null;

    /**
     * Instantiates a new view pager adapter.
     *
     * @param fm FragmentManager
     * @param pages The pages to display
     */
    public HelpPageAdapter(FragmentManager fm, List<Fragment> pages) {
        super(fm);
        mPages = pages;
    }

    @Override
    public Fragment getItem(int location) {
        // Returns the stored fragment instance, not a new one. location must lie in 0..size-1.
        return  mPages.get(location);

    }

    @Override
    public int getCount() {
        return  mPages.size();
    }
}
