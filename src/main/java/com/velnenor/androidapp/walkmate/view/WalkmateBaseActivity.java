package com.velnenor.androidapp.walkmate.view;

import android.app.Fragment;
import android.os.Looper;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A base activity that tracks whether it is stopped and contains some helper methods.
 */
public abstract class WalkmateBaseActivity extends WearableActivity {

    /**
     * True from onStop until the next onStart, and false before the first onStart.
     */
    private boolean mIsActivityStopped;

    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsActivityStopped = true;
    }

    /**
     * Sets an adapter for a grid viewpager. Includes validation for ensuring that the adapter
     * is applied on the UI-thread.
     *
     * @param gridViewPager The grid viewpager that the adapter should be applied to.
     * @param adapter The grid adapter to be applied.
     */
    public void setGridAdapter(final GridViewPager gridViewPager, final FragmentGridPagerAdapter adapter) {
        // A null pager or adapter is ignored without any error.
        if (gridViewPager != null && adapter != null) {
            // On the main thread the adapter is set before this call returns. From any other
            // thread the change is posted and applied later.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                gridViewPager.setAdapter(adapter);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridViewPager.setAdapter(adapter);
                    }
                });
            }
        }
    }

    /**
     * Creates a fragment list from given varabiles.
     *
     * @param vars The fragments to entered in the list.
     * @return A list of the fragments, can be null if none entered.
     */
    public List<Fragment> createList(Fragment ... vars) {
        List<Fragment> result = null;
        // Returns null, not an empty list, for a null or empty argument, so callers must check for
        // null. The ArrayList copy can be resized, unlike the Arrays.asList view.
        if (vars != null && vars.length > 0) {
            result = new ArrayList<>(Arrays.asList(vars));
        }
        return result;
    }

    public boolean isActivityStopped() {
        return mIsActivityStopped;
    }

    /**
     * Creates a list of the fragments for the activity.
     *
     * @return A list of the fragments.
     */
    public abstract List<Fragment> createFragmentList();
}
