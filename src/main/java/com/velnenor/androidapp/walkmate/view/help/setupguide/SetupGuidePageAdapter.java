package com.velnenor.androidapp.walkmate.view.help.setupguide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of (framework) fragments, one page each. A page is added to the
 * fragment manager in the pager when first shown, detached when the pager lets it go and attached
 * again when it comes back.
 */
public class SetupGuidePageAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;

    private final List<Fragment> mFragments;

    private FragmentTransaction mCurTransaction;

    /**
     * @param fragmentManager the manager the pages are added to
     * @param fragments the pages, in order
     */
    public SetupGuidePageAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        mFragmentManager = fragmentManager;
        mFragments = fragments;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = mFragments.get(position);
        if (fragment.isDetached() || fragment.isAdded()) {
            mCurTransaction.attach(fragment);
        } else if (!fragment.isAdded()) {
            String tag = "page:" + container.getId() + ":" + position;
            // A page left by an earlier pager (before the activity was recreated) gives way.
            Fragment former = mFragmentManager.findFragmentByTag(tag);
            if (former != null && former != fragment) {
                mCurTransaction.remove(former);
            }
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Not executed at once: the pager may be updated while the fragment manager is busy (from
        // a fragment's onResume). The page views join the pager when the transaction runs.
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Removes the page at the position from the fragment manager, when the pager goes away for
     * good.
     *
     * @param position index of the page
     */
    public void removeFragments(int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment.getFragmentManager() != null) {
            mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
