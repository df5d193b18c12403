/*
 * Shows step history as one pager page per month, using the tab strip, pager, content frame and
 * toolbar that belong to the host activity instead of inflating a layout of its own. A background
 * task turns DailyData's month history into localized tab titles, and then a fresh adapter is
 * installed and the pager jumps to the current month, mirrored for right-to-left languages.
 * Whichever page is selected gets this fragment as its scroll observer. Its scroll offset slides
 * the toolbar and tab strip up and is copied to the neighbouring pages. Date or time broadcasts,
 * and a resume on a new day, rebuild the month list, and back press picks the next screen from a
 * stored class name.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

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
import com.velnenor.androidapp.walkmate.model.Program;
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
import com.velnenor.androidapp.walkmate.view.training.ProgramsListFragment;
import com.velnenor.androidapp.walkmate.view.training.SelectTrainingFragment;
import com.velnenor.androidapp.walkmate.view.training.TrainingFragment;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Month-by-month training history screen that drives the activity's shared pager and acts both as
 * the back-press handler and as the scroll observer of its pages.
 */
public class BaseTrainingHistory extends Fragment implements OnBackPressedListener,
        ScrollChangedListener {

    private FrameLayout mFrameLayout;

    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    private ViewPager mViewPager;

    /**
     * Starts at -1 so the first checkTimeChange, run from onResume, normally finds a mismatch and
     * loads the month list.
     */
    private long mMillisToday = -1;

    /**
     * Fully qualified class name of the screen to return to on back press; onBackPressed compares
     * it with class names.
     */
    private String mControlScreenBackPress;

    private ViewPagerAdapter mViewPagerAdapter;

    private Program mSelectedProgram = null;

    private static final String EXTRA_SELECTED_PROGRAM = "selected_program";

    /**
     * Page that currently has this fragment as its scroll observer; stays NO_SELECTION until the
     * first onPageSelected, so there is no earlier page to detach.
     */
    private int mCurrentPageSelection = NO_SELECTION;

    private static final int NO_SELECTION = -1;

    /**
     * In dp, converted to pixels with UIUtils.dpToPx before it limits how far the toolbar slides.
     */
    private static final int HEIGHT_TOOLBAR = 57;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        registerForBroadcasts();
        UIUtils.sendGoogleAnalyticsScreenData("Training History");

        final Bundle args = getArguments();
        // With arguments, the back-press target is also written to preferences, so a later
        // creation without arguments reads the same target back.
        if (args != null) {
            mControlScreenBackPress = args.getString("control_back_press");
            mSelectedProgram = (Program) args
                    .getSerializable(EXTRA_SELECTED_PROGRAM);
            ApplicationData.getPreferences()
                    .setBackPressControlScreen(mControlScreenBackPress);
        } else {
            mControlScreenBackPress = ApplicationData.getPreferences().getBackPressControlScreen();
        }
    }

    /**
     * Register for date and time changed broadcasts.
     */
    public void registerForBroadcasts() {
        // The same receiver is registered once per action; onDestroy removes both with a single
        // unregisterReceiver, so registration follows the fragment's lifetime rather than its
        // view's.
        ApplicationData.getAppContext().registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_DATE_CHANGED));
        ApplicationData.getAppContext().registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    /**
     * If the current date has changed since the last check, reload the month list.
     */
    private void checkTimeChange() {
        // Reloads only when the start of today differs from the one seen last, so an ordinary
        // resume on the same day does not rebuild the pager.
        if (mMillisToday != DateTimeUtils.getMillisToday()) {
            mMillisToday = DateTimeUtils.getMillisToday();
            getMonthListAsync();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_SELECTED_PROGRAM, mSelectedProgram);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any date or time change reloads, without the same-day check used by checkTimeChange.
            getMonthListAsync();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // These views are looked up in the activity's layout, so the host must contain tabs, pager
        // and content; the returned view is whatever the base Fragment returns.
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
        mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        // Keeps two pages on each side alive, so the neighbours updated in onScrollChanged usually
        // exist as fragments.
        mViewPager.setOffscreenPageLimit(2);
        mFrameLayout = (FrameLayout) getActivity().findViewById(R.id.content);
        if (mViewPager != null) {
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
            mViewPager.bringToFront();
            mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            // Hides the activity's normal content frame while the pager is shown; onDetach makes
            // it visible again.
            mFrameLayout.setVisibility(View.GONE);
        }
        // Starts with the toolbar and tab strip fully shown.
        updateToolbarPosition(0);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Adapter that builds one FactoryTrainingHistory per month title.
     */
    private class ViewPagerAdapter extends BaseHistoryPagerAdapter<FactoryTrainingHistory> {

        public ViewPagerAdapter(FragmentManager fm,
                PagerSlidingTabStrip pagerSlidingStrip, List<String> tabStripsTitles,
                ViewPager viewPager) {
            super(fm, pagerSlidingStrip, tabStripsTitles, viewPager);
        }

        @Override
        public FactoryTrainingHistory getFragment(int position) {
            return new FactoryTrainingHistory(mPagerSlidingTrip, getPageTitle(position),
                    mViewPager);
        }

        @Override
        public int getItemPosition(Object item) {
            // Maps an existing page back to the index of its title, so notifyDataSetChanged keeps
            // pages whose month is still in the list and drops the others through POSITION_NONE.
            if (item instanceof FactoryTrainingHistory) {
                FactoryTrainingHistory frag = (FactoryTrainingHistory) item;
                int index = getPageTitles().indexOf(frag.getParameter());
                if (index >= 0) {
                    return index;
                }
            }

            return POSITION_NONE;
        }
    }

    private void getMonthListAsync() {
        new AsyncTask<Void, Void, List<String>>() {
            // Index of today's month in the list; stays 0 if the history has no entry for the
            // current month.
            int mCurrentMonthIndex = 0;

            @Override
            protected List<String> doInBackground(Void... params) {
                DailyData.getStepsForToday();
                List<String> monthList = new ArrayList<String>();
                final Context context = ApplicationData.getAppContext();
                String baseString = context.getResources()
                        .getString(R.string.WM_TXT_SPINNER_MONTH_AND_YEAR);
                NumberFormat nf = NumberFormat.getInstance();
                String year = null;
                String monthName = null;
                int[] today = DateTimeUtils.getDateToday();
                int index = 0;

                LinkedHashSet<MonthData> allMonthData = DailyData.getAllMonthHistoryData();
                for (MonthData monthData : allMonthData) {
                    // today holds the year at index 0 and the month at index 1, compared with each
                    // month entry in the set's order.
                    if (today[0] == monthData.getYear() && today[1] == monthData.getMonth()) {
                        mCurrentMonthIndex = index;
                    }
                    monthName = UIUtils.getMonthShortName(monthData.getMonth(), context
                            .getResources().getConfiguration().locale);
                    // Formats the year with the locale's digits and then removes every non-digit,
                    // such as a grouping separator; (?U) makes \D Unicode-aware, so native digits
                    // are kept.
                    year = nf.format(monthData.getYear()).replaceAll("(?U)\\D", "");
                    monthList.add(MessageFormat.format(baseString, monthName, year));
                    index++;
                }
                return monthList;
            }

            @Override
            protected void onPostExecute(final List<String> strings) {
                // The task can finish after the fragment has left its activity, and then nothing
                // is touched.
                if (isAdded() && !isDetached() && getActivity() != null) {
                    // Each reload installs a brand-new adapter built on the activity's support
                    // fragment manager.
                    mViewPagerAdapter = new ViewPagerAdapter(((MainActivity) getActivity())
                            .getSupportFragmentManager(), mPagerSlidingTabStrip, strings, mViewPager);
                    mViewPager.setAdapter(mViewPagerAdapter);
                    mPagerSlidingTabStrip.setViewPager(mViewPager);
                    mViewPager.setVisibility(View.VISIBLE);
                    mPagerSlidingTabStrip.setVisibility(View.VISIBLE);

                    // Select the current month from the pager's message queue.
                    mViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            // Right-to-left tabs are mirrored: with 5 months and the current month
                            // at index 4, page 5 - 1 - 4 = 0 is selected.
                            int selectedPage;
                            if (MarketHelper.isRightToLeftLanguage()) {
                                selectedPage = strings.size() - 1 - mCurrentMonthIndex;
                            } else {
                                selectedPage = mCurrentMonthIndex;
                            }
                            mViewPager.setCurrentItem(selectedPage, false);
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

    @Override
    public void onResume() {
        super.onResume();
        // Catches a day change that happened while the fragment was not resumed.
        checkTimeChange();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        }
        ((MainActivity) getActivity()).getToolbarInstance().setTranslationY(0);
        UIUtils.setMarginToolbar(getActivity());
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Detaches the previous page first, so only one page reports scroll changes to this
            // fragment.
            if (mCurrentPageSelection != NO_SELECTION) {
                setScrollListenerOnPage(mCurrentPageSelection, null);
            }
            setScrollListenerOnPage(position, BaseTrainingHistory.this);
            mCurrentPageSelection = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void setScrollListenerOnPage(int position, ScrollChangedListener listener) {
        // The page fragment may not exist yet, and then no observer is set.
        FactoryTrainingHistory frag = mViewPagerAdapter.getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollObserver(listener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the content frame hidden in onCreateView.
        mFrameLayout.setVisibility(View.VISIBLE);
        UIUtils.removeFragmentChild(this);
    }

    @Override
    public Fragment onBackPressed() {
        Fragment fragment;
        final SelectTrainingFragment viewSelectTrainingFragment = new SelectTrainingFragment();
        final ProgramsListFragment viewProgramsListFragment = new ProgramsListFragment();
        final TrainingFragment viewTrainingFragment = new TrainingFragment();
        // Each branch clears the stored target, so it applies to one back press only. For example,
        // the ProgramsListFragment class name returns a new ProgramsListFragment, while null or
        // any other value falls back to ClassicFragment.
        if (viewSelectTrainingFragment.getClass().getName()
                .equals(mControlScreenBackPress)) {
            ApplicationData.getPreferences().setBackPressControlScreen(null);
            fragment = new SelectTrainingFragment();
        } else if (viewProgramsListFragment.getClass().getName()
                .equals(mControlScreenBackPress)) {
            ApplicationData.getPreferences().setBackPressControlScreen(null);
            fragment = new ProgramsListFragment();
        } else if (viewTrainingFragment.getClass().getName()
                .equals(mControlScreenBackPress)) {
            ApplicationData.getPreferences().setBackPressControlScreen(null);
            fragment = new TrainingFragment();
        } else {
            ApplicationData.getPreferences().setBackPressControlScreen(null);
            fragment = new ClassicFragment();
        }
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Pairs with registerForBroadcasts called in onCreate.
        ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        if (mViewPager != null && mPagerSlidingTabStrip != null) {
            mViewPager.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.GONE);
            // Swapping in NullAdapter removes the history pages from the shared pager before this
            // fragment goes away.
            mViewPager.setAdapter(new NullAdapter(((MainActivity) getActivity())
                    .getSupportFragmentManager()));
        }
        super.onDestroy();
    }

    @Override
    public void onScrollChanged(int x, int y) {
        updateToolbarPosition(y);
        // Both neighbours of the selected page get the same offset, so a swipe shows them scrolled
        // alike; positions with no fragment are skipped.
        updatePageScrollPosition(mCurrentPageSelection - 1, y);
        updatePageScrollPosition(mCurrentPageSelection + 1, y);
    }

    private void updatePageScrollPosition(int position, int y) {
        // Keep the neighbouring page at the same scroll position
        FactoryTrainingHistory frag = mViewPagerAdapter.getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollPosition(y);
        }
    }

    private void updateToolbarPosition(int y) {
        final Toolbar toolbarContainer = getToolbarContainer();
        final PagerSlidingTabStrip toolbarPagerTabStrip = mPagerSlidingTabStrip;

        if (toolbarContainer != null && toolbarPagerTabStrip != null) {
            final int heightToolbar = (int) UIUtils.dpToPx(HEIGHT_TOOLBAR);
            // Negative offsets, as from overscroll, are treated as 0 so the toolbar never moves
            // down.
            final int scrollPosition = y < 0 ? 0 : y;
            // Up to the toolbar height both views move up by the scroll offset; past it they stay
            // pinned. At density 2, 57 dp is 114 px: y = 50 shifts both by -50, and y = 200 shifts
            // both by -114.
            if (scrollPosition <= heightToolbar) {
                toolbarContainer.setTranslationY(-scrollPosition);
                toolbarPagerTabStrip.setTranslationY(-scrollPosition);
            } else {
                toolbarContainer
                        .setTranslationY(-heightToolbar);
                toolbarPagerTabStrip.setTranslationY(-heightToolbar);
            }
        }
    }

    private Toolbar getToolbarContainer() {
        // Looked up in the activity each time rather than cached.
        return (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

}
