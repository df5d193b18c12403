/*
 * Shows step history one month per page by taking over the activity's shared ViewPager and tab
 * strip, rather than inflating a layout of its own. A background task builds the month labels,
 * then a new adapter is attached and the pager jumps to the current month. The selected page
 * reports scroll changes back to this fragment, which slides the toolbar and tab strip and keeps
 * the neighbouring pages at the same scroll offset. Date or time broadcasts, and resuming on a new
 * day, rerun the load. Back press picks the next screen from a class name passed in arguments or
 * kept in preferences.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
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
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingList;
import com.velnenor.androidapp.walkmate.view.walkhistory.FactoryWalkHistory;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Fragment showing the ghost history, one pager page per month.
 */
public class BaseGhostHistory extends Fragment implements OnBackPressedListener, ScrollChangedListener {

    /**
     * Shared "not set" marker for both the stored day and the selected page index.
     */
    private static final int NO_SELECTION = -1;
    /**
     * Height of toolbar in dp
     */
    private static final int HEIGHT_TOOLBAR = 57;
    /**
     * The pager, content frame and tab strip belong to the activity layout and are looked up in
     * onCreateView, not inflated here.
     */
    private ViewPager mViewPager;

    private FrameLayout mFrameLayout;

    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    /**
     * Last value of DateTimeUtils.getMillisToday that triggered a reload; starting at NO_SELECTION
     * makes the first checkTimeChange reload unless the day value itself is -1.
     */
    private long mMillisToday = NO_SELECTION;

    /**
     * Replaced with a fresh adapter each time the month list finishes loading.
     */
    private ViewPagerAdapter mViewPagerAdapter;
    /**
     * Page that currently has this fragment as its scroll observer; onScrollChanged uses it to
     * find the pages on either side.
     */
    private int mCurrentPageSelection = NO_SELECTION;
    /**
     * Class name of the screen to return to on back press, compared in onBackPressed.
     */
    private String mControlScreenBackPress;

    /**
     * Checks if it is a new day and refresh all the data is that happens
     */
    private void checkTimeChange() {
        // Only a change of day triggers a reload, so resuming on the same day keeps the loaded
        // pages.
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

    /**
     * Register this fragment for time or date changed
     * 
     */
    public void registerForBroadcasts() {
        // Registered on the application context, so the receiver is not tied to the activity;
        // onDestroy unregisters it from the same context.
        ApplicationData.getAppContext().registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_DATE_CHANGED));
        ApplicationData.getAppContext().registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    /**
     * Broadcast receiver to listen for date and time changes
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads on every such broadcast without updating mMillisToday, so a later resume may
            // compare against an older day and reload again.
            if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())
                    || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                getMonthListAsync();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerForBroadcasts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments win and are saved to preferences, so a later instance created without
        // arguments still knows where back press should go.
        Bundle args = getArguments();
        if (args != null) {
            mControlScreenBackPress = args.getString("control_back_press");
            ApplicationData.getPreferences().setBackPressControlScreen(mControlScreenBackPress);
        } else {
            mControlScreenBackPress = ApplicationData.getPreferences().getBackPressControlScreen();
        }

        // If the activity has no pager, the tab strip and content frame are left as they are.
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
        mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        mFrameLayout = (FrameLayout) getActivity().findViewById(R.id.content);
        if (mViewPager != null) {
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
            mViewPager.bringToFront();
            mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            // Hides the normal content frame while the pager is in front; onDetach makes it
            // visible again.
            mFrameLayout.setVisibility(View.GONE);
        }
        // Starts with the toolbar and tab strip fully shown.
        updateToolbarPosition(0);
        // The default Fragment implementation returns null, so this fragment adds no view of its
        // own and only drives the activity's views.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sets the scroll observer for a view pager page according with his relative position withing the view pager.
     * 
     * @param position
     *            - pager's position left shift or right shift. Eg. For a view pager with 5 pages, First will have
     *            position
     *            0, last 4 etc.
     * @param observer
     *            - observer to set
     */
    private void setScrollListenerOnPage(int position, ScrollChangedListener observer) {
        // Also called for the page left of the first and right of the last; the null check skips
        // positions without a fragment.
        FactoryGhostHistory frag = mViewPagerAdapter.getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollObserver(observer);
        }
    }

    /**
     * Keeps an off-screen neighbour at the same scroll offset as the visible page, so a swipe
     * shows matching content.
     */
    private void updatePageScrollPosition(int position, int scrollPosition) {
        FactoryGhostHistory frag = mViewPagerAdapter.getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollPosition(scrollPosition);
        }
    }

    /**
     * Page listener that sets the scroll observer to current page and removes from the previous ones.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Detaching the previous page first leaves exactly one page reporting scroll changes to
        // this fragment.
        public void onPageSelected(int position) {
            if (mCurrentPageSelection != NO_SELECTION) {
                setScrollListenerOnPage(mCurrentPageSelection, null);
            }
            setScrollListenerOnPage(position, BaseGhostHistory.this);
            mCurrentPageSelection = position;

        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the hiding done in onCreateView.
        mFrameLayout.setVisibility(View.VISIBLE);
        UIUtils.removeFragmentChild(this);
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getMonthListAsync();
    }

    /**
     * Fetch data to populate viewPager by concrete month(s).
     */
    private void getMonthListAsync() {
        // Hides the pager and tabs while loading; mCurrentMonthIndex is written in the background
        // and read later in the posted runnable.
        new AsyncTask<Void, Void, List<String>>() {
            int mCurrentMonthIndex = 0;

            protected void onPreExecute() {
                super.onPreExecute();
                mViewPager.setVisibility(View.INVISIBLE);
                mPagerSlidingTabStrip.setVisibility(View.INVISIBLE);
            }

            protected List<String> doInBackground(Void... params) {
                DailyData.getStepsForToday();
                List<String> monthList = new ArrayList<String>();
                Context context = ApplicationData.getAppContext();
                String baseString = context.getResources().getString(R.string.WM_TXT_SPINNER_MONTH_AND_YEAR);
                NumberFormat nf = NumberFormat.getInstance();
                int[] today = DateTimeUtils.getDateToday();
                int index = 0;
                // Labels follow the set's iteration order; mCurrentMonthIndex becomes the index of
                // the entry matching today's year (today[0]) and month (today[1]), and stays 0 if
                // none matches.
                LinkedHashSet<MonthData> monthData = DailyData.getAllMonthHistoryData();
                for (MonthData month : monthData) {
                    if (today[0] == month.getYear() && today[1] == month.getMonth()) {
                        mCurrentMonthIndex = index;
                    }
                    String shortMonthName = UIUtils.getMonthShortName(month.getMonth(), context.getResources().getConfiguration().locale);
                    // Formats the year with the locale's digits, then strips every non-digit
                    // (Unicode-aware with (?U)), so a grouped "2,024" becomes "2024".
                    String year = nf.format(month.getYear()).replaceAll("(?U)\\D", "");
                    // Argument 0 is the short month name and argument 1 the cleaned year.
                    String value = MessageFormat.format(baseString, shortMonthName, year);
                    monthList.add(value);
                    index++;
                }
                return monthList;
            };

            protected void onPostExecute(final java.util.List<String> result) {
                // The fragment may have been removed while loading, so the pager is only rebuilt
                // while it is still attached to an activity.
                if (isAdded() && !isDetached() && getActivity() != null) {
                    mViewPagerAdapter = new ViewPagerAdapter(((MainActivity) getActivity())
                            .getSupportFragmentManager(), mPagerSlidingTabStrip, result, mViewPager);
                    mViewPager.setAdapter(mViewPagerAdapter);
                    mPagerSlidingTabStrip.setViewPager(mViewPager);
                    mViewPager.setVisibility(View.VISIBLE);
                    mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
                    // Posting defers the selection until the pager has processed the new adapter.
                    mViewPager.post(new Runnable() {
                        public void run() {
                            // Right-to-left layouts mirror the index: with 6 months and the
                            // current month at index 4, the page chosen is 6 - 1 - 4 = 1.
                            int selectedPage = MarketHelper.isRightToLeftLanguage()
                                    ? result.size() - 1 - mCurrentMonthIndex : mCurrentMonthIndex;
                            mViewPager.setCurrentItem(selectedPage, false);
                            // Makes the pager ask getItemPosition again for the pages it already
                            // holds.
                            mViewPagerAdapter.notifyDataSetChanged();
                            // The first page is already current, so setCurrentItem does not call
                            // onPageSelected and it is called here.
                            if (selectedPage == 0) {
                                mOnPageChangeListener.onPageSelected(selectedPage);
                            }
                        };
                    });
                }
            };
        }.execute();
    }

    /**
     * Inner class for setting adapter on view pager.
     */
    private class ViewPagerAdapter extends BaseHistoryPagerAdapter<FactoryGhostHistory> {

        public ViewPagerAdapter(FragmentManager fm, PagerSlidingTabStrip pagerSlidingStrip,
                                List<String> tabStripsTitles, ViewPager viewPager) {
            super(fm, pagerSlidingStrip, tabStripsTitles, viewPager);
        }

        @Override
        public FactoryGhostHistory getFragment(int position) {
            // Each page is created with its month label, which getItemPosition later matches
            // against the titles.
            return new FactoryGhostHistory(mPagerSlidingTrip, getPageTitle(position), mViewPager);
        }

        @Override
        public int getItemPosition(Object object) {
            // A fragment whose parameter is still among the titles keeps that index; anything else
            // gets POSITION_NONE, so the pager drops and recreates the page.
            if (object instanceof FactoryWalkHistory) {
                FactoryWalkHistory frag = (FactoryWalkHistory) object;
                int indexOf = getPageTitles().indexOf(frag.getParameter());
                if (indexOf >= 0) {
                    return indexOf;
                }
            }

            return POSITION_NONE;
        }
    }

    @Override
    public Fragment onBackPressed() {
        Fragment fragment = null;

        // The stored target is cleared only when returning to one of the two ghost training
        // screens; the default ClassicFragment path leaves the preference unchanged.
        if (GhostTrainingList.class.getName().equals(mControlScreenBackPress)) {
            ApplicationData.getPreferences().setBackPressControlScreen(null);
            fragment = new GhostTrainingList();
        } else if (GhostTrainingFragment.class.getName().equals(mControlScreenBackPress)) {
            ApplicationData.getPreferences().setBackPressControlScreen(null);
            fragment = new GhostTrainingFragment();
        } else {

            fragment = new ClassicFragment();
        }

        return fragment;
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        // Matches the two registrations made in registerForBroadcasts.
        ApplicationData.getAppContext().unregisterReceiver(mReceiver);

        if (mViewPager != null && mPagerSlidingTabStrip != null) {
            mViewPager.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.GONE);
            // Hides the shared pager and tabs and swaps in a NullAdapter, so the activity's pager
            // no longer holds this fragment's adapter.
            mViewPager.setAdapter(new NullAdapter(((MainActivity) getActivity()).getSupportFragmentManager()));
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The listener is added to the shared pager in each onCreateView, so removing it here
        // stops a recreated view from adding a second copy.
        super.onDestroyView();
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        }

        ((MainActivity) getActivity()).setIconDrawerNormal();

        // set position to 0
        ((MainActivity) getActivity()).getToolbarInstance().setTranslationY(0);
        // Runs after the toolbar translation is reset to 0, so the margin is applied to an
        // unshifted toolbar.
        UIUtils.setMarginToolbar(getActivity());
    }

    @Override
    public void onScrollChanged(int x, int y) {
        // Called by the selected page as its scroll observer; y is that page's vertical scroll.
        updateToolbarPosition(y);
        updatePageScrollPosition(mCurrentPageSelection - 1, y);
        updatePageScrollPosition(mCurrentPageSelection + 1, y);
    }

    /**
     * Updates the toolbar and tab strip position.
     *
     * @param position
     *            - current vertical scroll position
     */
    private void updateToolbarPosition(int position) {
        View toolbar = getToolbarContainer();
        View tabStrip = mPagerSlidingTabStrip;
        if (toolbar != null && tabStrip != null) {
            int heightToolbar = (int) UIUtils.dpToPx(HEIGHT_TOOLBAR);
            // Negative scroll values, such as overscroll, are treated as 0 so the bars never move
            // down past their resting place.
            int y = position < 0 ? 0 : position;
            // Up to the toolbar height, toolbar and tab strip both move up by the scroll amount.
            // Beyond it they stay at that height. At 2.0 density the limit is 114 px: a scroll of
            // 50 shifts both by -50, and a scroll of 200 shifts both by -114.
            if (y <= heightToolbar) {
                toolbar.setTranslationY(-y);
                tabStrip.setTranslationY(-y);
            } else {
                toolbar.setTranslationY(-heightToolbar);
                tabStrip.setTranslationY(-heightToolbar);
            }
        }
    }

    /**
     * Returns the shadowed toolbar container.
     *
     * @return the activity's toolbar
     */
    private Toolbar getToolbarContainer() {
        // Returns null if the activity has no toolbar with this id, in which case
        // updateToolbarPosition does nothing.
        return (Toolbar) getActivity().findViewById(R.id.toolbar);
    }
}
