/*
 * Stand-in for android.support.wearable.view.FragmentGridPagerAdapter of the watch UI library
 * (com.google.android.support:wearable), which no registry serves. Written from its callers.
 *
 * Supplies the pages of a GridViewPager as (framework) fragments arranged in rows and columns.
 * The pager shows the rows one after the other as a single line of pages, row 0 first, so page
 * n is the n-th (row, column) in that order. Fragments are added to the pager when their page
 * is created and removed when it is destroyed.
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The fragment shown at the given row and column. */
    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    @Override
    public int getCount() {
        int count = 0;
        int rows = getRowCount();
        for (int row = 0; row < rows; row++) {
            count += getColumnCount(row);
        }
        return count;
    }

    /** The fragment of page {@code position} counted over all rows, or null if out of range. */
    Fragment getFragmentAt(int position) {
        int rows = getRowCount();
        int first = 0;
        for (int row = 0; row < rows; row++) {
            int columns = getColumnCount(row);
            if (position < first + columns) {
                return getFragment(row, position - first);
            }
            first += columns;
        }
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            // Fragments are added to their container by id.
            container.setId(View.generateViewId());
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getFragmentAt(position);
        if (fragment != null && !fragment.isAdded()) {
            transaction().add(container.getId(), fragment);
        } else if (fragment != null && fragment.isDetached()) {
            transaction().attach(fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != null && fragment.isAdded()) {
            transaction().remove(fragment);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            FragmentTransaction transaction = mTransaction;
            mTransaction = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                transaction.commitNowAllowingStateLoss();
            } else {
                transaction.commitAllowingStateLoss();
                mFragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object != null && ((Fragment) object).getView() == view;
    }

    /**
     * A page keeps its place while its fragment is still shown at the same position; a fragment
     * no longer shown, or shown elsewhere, makes the pager rebuild that page.
     */
    @Override
    public int getItemPosition(Object object) {
        int count = getCount();
        for (int position = 0; position < count; position++) {
            if (getFragmentAt(position) == object) {
                return position;
            }
        }
        return POSITION_NONE;
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
