/*
 * Shows ghost history as a month-per-tab ViewPager under a PagerSlidingTabStrip, with a toolbar
 * that slides away as the page scrolls. The month titles are built on a background thread from
 * DailyData's month history. They are rebuilt when the activity resumes on a different day, or
 * when the system date or time changes, through receivers registered on the application context in
 * onCreate and unregistered in onDetachedFromWindow. Whenever a page is selected, the activity is
 * registered as that page's scroll observer. Its onScrollChanged then moves the toolbar and tab
 * strip and copies the scroll offset to the neighbouring pages. addFragment and onBackPressed
 * share a separate fragment back stack layered over the pager.
 */
package com.velnenor.androidapp.walkmate.view.ghosthistory;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.adapter.BaseHistoryPagerAdapter;
import com.velnenor.androidapp.walkmate.view.listener.ScrollChangedListener;
import com.velnenor.androidapp.walkmate.view.walkhistory.FactoryWalkHistory;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class BaseGhostActivity extends AppCompatActivity implements ScrollChangedListener {
    /**
     * Height in dp that the toolbar and tab strip may slide up; converted to pixels in
     * updateToolbarPosition.
     */
    private static final int HEIGHT_TOOLBAR = 57;
    private static final int NO_SELECTION = -1;
    private Toolbar mToolbarContainer;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;
    private FrameLayout mFrameLayout;
    private ViewPagerAdapter mViewPagerAdapter;
    private String mControlScreenBackPress;
    /**
     * -1 never equals a real day value, so the first onResume, and every onResume after onStop
     * resets this field, reloads the month list.
     */
    private long mMillisToday = -1;
    /**
     * Stays NO_SELECTION until the first onPageSelected, so early scroll callbacks target
     * positions -2 and 0.
     */
    private int mCurrentPageSelection = NO_SELECTION;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history_content);

        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);
        registerForBroadcasts();

        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        // Right-to-left languages use a separate toolbar view, and it replaces the default one
        // before the action bar is set up.
        if(MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
        }
        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_GHOST_HISTORY_DETAILS);
        initializeViews();
    }


    private void initializeViews() {
        if(!isFinishing()) {
            mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_strip);
            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            mViewPager.setOffscreenPageLimit(2);
            if (mViewPager != null) {
                mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
                mViewPager.bringToFront();
                mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            }
            // Starts with no translation, so the toolbar and tab strip are fully visible.
            updateToolbarPosition(0);
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Registering the activity here makes the selected page's scrolls reach
            // onScrollChanged, which uses mCurrentPageSelection to find its neighbours.
            setScrollListenerOnPage(position, BaseGhostActivity.this);
            mCurrentPageSelection = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void checkTimeChange() {
        // Reloads only when the value for today differs from the cached one, so resuming on the
        // same day keeps the current pages.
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


    @Override
    protected void onStop() {
        super.onStop();
        mMillisToday = -1;
    }

    public void registerForBroadcasts() {
        // The same receiver is registered twice with separate filters; onReceive handles both
        // actions identically.
        ApplicationData.getAppContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        ApplicationData.getAppContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())
                    || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                getMonthListAsync();
            }
        }
    };

    private void setScrollListenerOnPage(int position, ScrollChangedListener observer) {
        // The adapter may have no fragment for a position, for example -1 or one past the end, and
        // the null check makes those calls no-ops.
        FactoryGhostHistory frag = mViewPagerAdapter.getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollObserver(observer);
        }
    }

    private void updatePageScrollPosition(int position, int scrollY) {
        FactoryGhostHistory frag = mViewPagerAdapter.getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollPosition(scrollY);
        }
    }


    private void getMonthListAsync() {
        new AsyncTask<Void, Void, List<String>>() {
            // Written on the background thread and read in the posted runnable; AsyncTask runs
            // onPostExecute after doInBackground, so the value is visible there. It stays 0 if no
            // month matches today.
            int mCurrentMonthIndex = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Pager and tabs stay hidden until onPostExecute installs the new adapter.
                mViewPager.setVisibility(View.INVISIBLE);
                mPagerSlidingTabStrip.setVisibility(View.INVISIBLE);
            }

            @Override
            protected List<String> doInBackground(Void... voids) {
                DailyData.getStepsForToday();
                List<String> monthList = new ArrayList<>();
                Context context = ApplicationData.getAppContext();
                String format = context.getResources().getString(R.string.WM_TXT_SPINNER_MONTH_AND_YEAR);
                NumberFormat nf = NumberFormat.getInstance();
                int[] today = DateTimeUtils.getDateToday();
                int index = 0;
                LinkedHashSet<MonthData> monthData = DailyData.getAllMonthHistoryData();
                for (MonthData month : monthData) {
                    // today[0] and today[1] are compared with the year and month of each entry, in
                    // the set's iteration order, to find the tab that should open selected.
                    if (today[0] == month.getYear() && today[1] == month.getMonth()) {
                        mCurrentMonthIndex = index;
                    }
                    String shortMonthName = UIUtils.getMonthShortName(month.getMonth(), context.getResources().getConfiguration().locale);
                    // The locale's number format may insert grouping separators, so 2024 can come
                    // out as "2,024". The Unicode-aware \D pattern removes every non-digit,
                    // leaving "2024".
                    String year = nf.format(month.getYear()).replaceAll("(?U)\\D", "");
                    String value = MessageFormat.format(format, shortMonthName, year);
                    monthList.add(value);
                    index++;
                }
                return monthList;
            }

            @Override
            protected void onPostExecute(List<String> strings) {
                // Skipped when the activity is already finishing, so no adapter is attached to a
                // closing screen.
                if (!isFinishing()) {
                    // A fresh adapter replaces any earlier one on each reload, discarding the
                    // previous pages.
                    mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mPagerSlidingTabStrip, strings, mViewPager);
                    mViewPager.setAdapter(mViewPagerAdapter);
                    mPagerSlidingTabStrip.setViewPager(mViewPager);
                    mViewPager.setVisibility(View.VISIBLE);
                    mPagerSlidingTabStrip.setVisibility(View.VISIBLE);

                    // Posting defers the selection to a later pass of the UI thread, after the
                    // adapter and tab strip have been attached.
                    mViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            int selectedPage = mCurrentMonthIndex;
                            // In right-to-left layouts the first page is selected.
                            if(MarketHelper.isRightToLeftLanguage()) {
                                selectedPage = 0;
                            }
                            mViewPager.setCurrentItem(selectedPage, false);
                            // The listener is attached after selecting the item, because
                            // setCurrentItem with no smooth scroll is not relied on to call
                            // onPageSelected here.
                            mViewPagerAdapter.notifyDataSetChanged();
                            setScrollListenerOnPage(selectedPage, BaseGhostActivity.this);
                        }
                    });
                }
            }
        }.execute();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mReceiver);
        ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        if (mViewPager != null && mPagerSlidingTabStrip != null) {
            mViewPager.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.GONE);
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        }
        if (mFrameLayout != null) {
            mFrameLayout.setVisibility(View.VISIBLE);
        }
        // Dropping the adapter makes later setScrollListenerOnPage or updatePageScrollPosition
        // calls fail if the pager still sends events.
        mViewPagerAdapter = null;
        mFrameLayout = null;
    }


    @Override
    public void onScrollChanged(int x, int y) {
        updateToolbarPosition(y);
        // Neighbour pages get the same scroll offset, so a page already matches the toolbar's
        // position when swiped into view.
        updatePageScrollPosition(mCurrentPageSelection - 1, y);
        updatePageScrollPosition(mCurrentPageSelection + 1, y);
    }

    /**
     * With HEIGHT_TOOLBAR 57 dp at density 2 the limit is 114 px. For currentY 50 both views move
     * up 50 px. For currentY 200 the toolbar moves up by the tab strip's height and the strip by
     * 114 px. Negative scrolls are clamped to 0.
     */
    private void updateToolbarPosition(int currentY) {
        View toolbarContainer = mToolbarContainer;
        View tabStrip = mPagerSlidingTabStrip;

        if (toolbarContainer != null && tabStrip != null) {
            int maxWalkScrollPosition = (int) UIUtils.dpToPx(HEIGHT_TOOLBAR);
            int toolbarNewYPos = currentY < 0 ? 0 : currentY;

            if (toolbarNewYPos <= maxWalkScrollPosition) {
                toolbarContainer.setTranslationY(-toolbarNewYPos);
                tabStrip.setTranslationY(-toolbarNewYPos);

            } else {
                toolbarContainer.setTranslationY(-tabStrip.getHeight());
                tabStrip.setTranslationY(-maxWalkScrollPosition);

            }
        }
    }
    /**
     * Creates one FactoryGhostHistory per tab from its title. getItemPosition maps a fragment back
     * to a tab by matching its parameter against the titles; anything unmatched returns
     * POSITION_NONE, so the pager discards it.
     */
    private class ViewPagerAdapter extends BaseHistoryPagerAdapter<FactoryGhostHistory> {

        public ViewPagerAdapter(android.support.v4.app.FragmentManager fm, PagerSlidingTabStrip pagerSlidingStrip, List<String> tabStripsTitles, ViewPager viewPager) {
            super(fm, pagerSlidingStrip, tabStripsTitles, viewPager);
        }

        @Override
        public FactoryGhostHistory getFragment(int position) {
            return new FactoryGhostHistory(mPagerSlidingTrip, getPageTitle(position), mViewPager);
        }


        @Override
        public int getItemPosition(Object object) {
            if (object instanceof FactoryWalkHistory) {
                FactoryWalkHistory frag = (FactoryWalkHistory) object;
                int indexOf = getPageTitles().indexOf(frag.getParameter());
                return (indexOf >= 0) ? indexOf : POSITION_NONE;
            }
            return POSITION_NONE;
        }
    }

    /**
     * Adds the fragment into content_howTo and onto the back stack under its simple class name.
     * commitAllowingStateLoss lets the commit go through after state is saved, and any exception
     * is only logged.
     */
    public synchronized void addFragment(FragmentManager fragMan, Fragment fragToAttach) {
        try {
            FragmentTransaction ft = fragMan.beginTransaction();
            ft.add(R.id.content_howTo, fragToAttach, fragToAttach.getClass().getSimpleName());
            ft.addToBackStack(fragToAttach.getClass().getSimpleName());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        } catch (Throwable t) {
            Logger.LOGD(t.getMessage() + " replaceFragment()");
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one entry of the platform fragment back stack first, and leaves the activity
        // through super only when that stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
