/*
 * Shows walking history as one swipeable tab per stored month, using the toolbar, tab strip, pager
 * and content frame that already exist in the host activity's layout. onCreateView looks those
 * views up, shows the pager and hides the content frame. The month list is rebuilt by a background
 * task in four cases: in onActivityCreated, on a date or time broadcast, or when onResume sees a
 * different day value. That task then installs a fresh adapter. The page-change listener makes
 * this fragment the scroll observer of the selected page, and each scroll report slides the
 * toolbar and tab strip up and copies the offset to the neighbouring pages.
 */
package com.velnenor.androidapp.walkmate.view.walkhistory;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.adapter.BaseHistoryPagerAdapter;
import com.velnenor.androidapp.walkmate.view.adapter.NullAdapter;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.listener.ScrollChangedListener;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class BaseWalkHistoryFragment extends Fragment implements OnBackPressedListener, ScrollChangedListener {

    // Static variables
    private static final int NO_SELECTION = -1;

    /**
     * Toolbar height in dp. updateToolbarPosition converts it to pixels and uses it as the
     * furthest the toolbar and tab strip may slide up.
     */
    private static final int HEIGHT_TOOLBAR = 57;

    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    private FrameLayout mFrameLayout;

    private ViewPager mViewPager;

    private ViewPagerAdapter mViewPagerAdapter;

    /**
     * Day value captured at creation; checkTimeChange compares it on each resume and reloads the
     * months when it differs.
     */
    private long mMillisToday = DateTimeUtils.getMillisToday();

    /**
     * Shared by both registrations in registerForBroadcasts; either broadcast rebuilds the month
     * tabs from stored data.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMonthListAsync();
        }
    };

    /**
     * Registration goes through the application context, and onDestroy unregisters there. The same
     * receiver is registered once per action, and a single unregisterReceiver call removes both.
     */
    public void registerForBroadcasts() {
        ApplicationData.getAppContext().registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_DATE_CHANGED));
        ApplicationData.getAppContext().registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called once per fragment instance here, matching the single unregister in onDestroy.
        registerForBroadcasts();
        setHasOptionsMenu(true);
        UIUtils.sendGoogleAnalyticsScreenData("Classic Mode History");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views come from the activity layout rather than being inflated; the fragment itself
        // returns the default view. An offscreen limit of 2 keeps pages on each side alive, so the
        // neighbours updated in onScrollChanged normally exist.
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
        mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        mViewPager.setOffscreenPageLimit(2);

        mFrameLayout = (FrameLayout) getActivity().findViewById(R.id.content);
        if (mViewPager != null) {
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
            mViewPager.bringToFront();
            mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            mFrameLayout.setVisibility(View.GONE);
        }

        // Starts every new view with the toolbar and tab strip unshifted.
        updateToolbarPosition(0);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load happens here because onPostExecute needs getActivity() to be a MainActivity.
        getMonthListAsync();
    }

    /**
     * Page that currently has this fragment as scroll observer; NO_SELECTION until the first
     * onPageSelected.
     */
    private int mCurrentPageSelection = NO_SELECTION;

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // No-op
        }

        @Override
        public void onPageSelected(int position) {
            // The old page is detached first so only the visible page reports scrolls. For
            // example, moving from page 3 to 4 clears the observer on 3 and then sets it on 4.
            if (mCurrentPageSelection != NO_SELECTION)
                setScrollListenerOnPage(mCurrentPageSelection, null);

            setScrollListenerOnPage(position, BaseWalkHistoryFragment.this);
            mCurrentPageSelection = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // No-op
        }
    };

    /**
     * Passing null removes the observer. The null check lets callers pass positions that have no
     * live page fragment.
     */
    private void setScrollListenerOnPage(int position, ScrollChangedListener l) {
        FactoryWalkHistory frag = mViewPagerAdapter.getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollObserver(l);
        }
    }

    @Override
    public void onScrollChanged(int x, int y) {
        // The selected page's offset drives the toolbar, and the pages on either side are set to
        // the same offset so a swipe reveals them aligned. With page 0 selected, position -1 is
        // passed and relies on the null check.
        updateToolbarPosition(y);
        updatePageScrollPosition(mCurrentPageSelection - 1, y);
        updatePageScrollPosition(mCurrentPageSelection + 1, y);
    }

    private void updatePageScrollPosition(int position, int y) {
        FactoryWalkHistory frag = mViewPagerAdapter.getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollPosition(y);
        }
    }

    /**
     * Updates Toolbar and Tab strip layout according to the provided Y
     * coordinate. Toolbar and tab Strip scroll in order to always be sticky on
     * top of the screen.
     *
     * @param y
     *            Current Y used to update the Toolbar and tab Strip position
     */
    private void updateToolbarPosition(int y) {
        View toolbar = getToolbarContainer();
        View tabStrip = mPagerSlidingTabStrip;

        if (toolbar != null && tabStrip != null) {
            // If this converts to 171 px, then: y=100 shifts both views by -100; y=400 stops at
            // -171; and y=-20 is clamped to 0, so there is no shift.
            int toolbarHeightOffset = (int) UIUtils.dpToPx(HEIGHT_TOOLBAR);

            if (y < 0)
                y = 0;

            if (y <= toolbarHeightOffset) {
                toolbar.setTranslationY(-y);
                tabStrip.setTranslationY(-y);
            } else {
                toolbar.setTranslationY(-toolbarHeightOffset);
                tabStrip.setTranslationY(-toolbarHeightOffset);
            }
        }
    }

    /**
     * Uses getActivity() directly, so it needs the fragment to be attached.
     */
    private Toolbar getToolbarContainer() {
        Activity a = getActivity();
        return (Toolbar) a.findViewById(R.id.toolbar);
    }

    private void checkTimeChange() {
        // Stores the new day before reloading, so repeated resumes on the same day do nothing.
        if (mMillisToday != DateTimeUtils.getMillisToday()) {
            mMillisToday = DateTimeUtils.getMillisToday();
            getMonthListAsync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkTimeChange();
    }

    private void getMonthListAsync() {
        new AsyncTask<Void, Void, List<String>>() {
            // Set in doInBackground to the index of the month matching today's year and month, and
            // read later in the posted runnable. It stays 0 if no stored month matches.
            int mCurrentMonthIndex = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // handle then visibility during the async task not to display
                // empty fields
                mViewPager.setVisibility(View.INVISIBLE);
                mPagerSlidingTabStrip.setVisibility(View.INVISIBLE);
            }

            @Override
            protected List<String> doInBackground(Void... params) {
                DailyData.getStepsForToday();
                List<String> monthList = new ArrayList<>();
                Context context = ApplicationData.getAppContext();
                String baseString = context.getResources()
                        .getString(R.string.WM_TXT_SPINNER_MONTH_AND_YEAR);

                NumberFormat nf = NumberFormat.getInstance();
                // Index 0 is compared with the year and index 1 with the month of each MonthData.
                int[] today = DateTimeUtils.getDateToday();

                int index = 0;
                // Iteration order of this set fixes the order of the titles, so the i-th title and
                // the i-th page refer to the same month.
                LinkedHashSet<MonthData> monthData = DailyData.getAllMonthHistoryData();
                for (MonthData month : monthData) {
                    if (today[0] == month.getYear() && today[1] == month.getMonth()) {
                        mCurrentMonthIndex = index;
                    }

                    String shortMonthName = UIUtils.getMonthShortName(month.getMonth(), context
                            .getResources().getConfiguration().locale);

                    /**
                     * remove non-decimal characters because with arabic e.g.
                     * they add symbols with the years
                     **/
                    String year = nf.format(month.getYear()).replaceAll("(?U)\\D", "");
                    // Fills placeholders {0} and {1} of the resource pattern. NumberFormat may add
                    // grouping, as in "2,024"; the (?U)\D removal turns that into "2024" while
                    // keeping locale digits.
                    String value = MessageFormat.format(baseString, shortMonthName, year);
                    monthList.add(value);
                    index++;
                }

                return monthList;
            }

            @Override
            protected void onPostExecute(final List<String> params) {
                // The task can finish after the fragment is removed; the whole install is then
                // skipped.
                if (isAdded() && !isDetached() && getActivity() != null) {
                    // Each load builds a new adapter from the activity's support fragment manager.
                    // The cast requires the host to be MainActivity.
                    mViewPagerAdapter = new ViewPagerAdapter(((MainActivity) getActivity())
                            .getSupportFragmentManager(), mPagerSlidingTabStrip, params, mViewPager);

                    mViewPager.setAdapter(mViewPagerAdapter);
                    // Bound after the adapter is set so the strip reads the new titles.
                    mPagerSlidingTabStrip.setViewPager(mViewPager);

                    mViewPager.setVisibility(View.VISIBLE);
                    mPagerSlidingTabStrip.setVisibility(View.VISIBLE);

                    // Runs on a later pass of the main thread, after the adapter and tab strip
                    // changes above.
                    mViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            // In right-to-left languages the page is counted as list size minus
                            // one minus the current month's index; with 12 months and the current
                            // month at index 2, page 9 is selected.
                            final int selectedPage = MarketHelper.isRightToLeftLanguage() ? params
                                    .size() - 1 - mCurrentMonthIndex : mCurrentMonthIndex;
                            mViewPager.setCurrentItem(selectedPage, false);

                            // Makes the pager ask getItemPosition about each existing page
                            // fragment and reposition or drop it.
                            mViewPagerAdapter.notifyDataSetChanged();
                            // The first page is already current, so setCurrentItem does not call
                            // onPageSelected and it is called here.
                            if (selectedPage == 0) {
                                mOnPageChangeListener.onPageSelected(selectedPage);
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Returns the fragment to be displayed when back is pressed.
     *
     * @return Fragment to be displayed
     */
    @Override
    public Fragment onBackPressed() {
        // Each back press hands the host a new ClassicFragment to show.
        return new ClassicFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the content frame hidden in onCreateView.
        mFrameLayout.setVisibility(View.VISIBLE);
        UIUtils.removeFragmentChild(this);
    }

    @Override
    public void onDestroy() {
        ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        // Adapter cleanup runs only if a load finished and created an adapter. NullAdapter
        // replaces it so the shared pager stops holding this fragment's pages.
        if (mViewPager != null && mPagerSlidingTabStrip != null && mViewPagerAdapter != null) {
            mViewPager.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.GONE);

            mViewPagerAdapter.clearReferences();
            mViewPager.setAdapter(new NullAdapter(((MainActivity) this.getActivity())
                    .getSupportFragmentManager()));
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        ((MainActivity) getActivity()).getToolbarInstance().setTranslationY(0);
        UIUtils.setMarginToolbar(getActivity());
    }

    /**
     * ViewPager Adapter
     */
    private class ViewPagerAdapter extends BaseHistoryPagerAdapter<FactoryWalkHistory> {

        public ViewPagerAdapter(FragmentManager fragmentManager,
                PagerSlidingTabStrip pagerSlidingStrip, List<String> tabStripsTitles,
                ViewPager viewPager) {
            super(fragmentManager, pagerSlidingStrip, tabStripsTitles, viewPager);
        }

        @Override
        public FactoryWalkHistory getFragment(int position) {
            // Each page gets the tab strip and its month title; getItemPosition later looks up the
            // page's getParameter() in the title list.
            return new FactoryWalkHistory(mPagerSlidingTrip, getPageTitle(position));

        }

        @Override
        public int getItemPosition(Object item) {
            // Pages are matched by title. With titles [Jan, Feb, Mar], a page whose parameter is
            // "Feb" keeps position 1, while one whose parameter is absent returns POSITION_NONE
            // and is removed by the pager.
            if (item instanceof FactoryWalkHistory) {
                FactoryWalkHistory frag = (FactoryWalkHistory) item;
                int index = getPageTitles().indexOf(frag.getParameter());
                if (index >= 0)
                    return index;
            }
            return POSITION_NONE;
        }

    }
}
