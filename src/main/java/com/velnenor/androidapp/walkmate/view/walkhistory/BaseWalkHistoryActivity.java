package com.velnenor.androidapp.walkmate.view.walkhistory;

import android.support.v4.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.adapter.BaseHistoryPagerAdapter;
import com.velnenor.androidapp.walkmate.view.listener.ScrollChangedListener;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Displays the user walk history in a ViewPager with one tab for every month
 */
public class BaseWalkHistoryActivity extends AppCompatActivity implements ScrollChangedListener {
    /**
     * Value in dp, converted to pixels in updateToolbarPosition. It is the scroll distance over
     * which the toolbar and tab strip slide up.
     */
    private static final int HEIGHT_TOOLBAR = 57; //DP
    /**
     * While nothing is selected, onScrollChanged looks up neighbour positions -2 and 0.
     */
    private static final int NO_SELECTION = -1;

    /**
     * -1 never equals a real day value, so the next onResume always rebuilds the month tabs.
     * onStop resets it for the same reason.
     */
    private long mMillisToday = -1;
    /**
     * A date or clock change can move today into another month, so the tabs are rebuilt.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            getMonthListAsync();
        }
    };

    private ViewPagerAdapter mViewPagerAdapter;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;
    private FrameLayout mFrameLayout;
    private int mCurrentPageSelection = NO_SELECTION;
    private Toolbar mToolbarContainer;

    /**
     * Both filters go to the same receiver on the application context. The single
     * unregisterReceiver call in onDetachedFromWindow removes both.
     */
    public void registerForBroadcasts() {
        ApplicationData.getAppContext()
                .registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        ApplicationData.getAppContext()
                .registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history_content);
        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
        }
        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_CLASSIC_HISTORY_00);
        initializeViews();
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);
        registerForBroadcasts();
        UIUtils.sendGoogleAnalyticsScreenData("Classic Mode History");
    }

    /**
     * Initialize the Pagers PagerSlidingStripTab,ViewPager an will notify the scrollChanged of an actual Fragment
     */
    private void initializeViews() {
        if (!isFinishing()) {
            mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_strip);
            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            // Keeps pages up to two away from the current one alive, so the neighbours that
            // onScrollChanged syncs usually exist.
            mViewPager.setOffscreenPageLimit(2);
            if (mViewPager != null) {
                mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
                mViewPager.bringToFront();
                mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            }
            // Starts with the toolbar and tab strip fully shown.
            updateToolbarPosition(0);
        }
    }

    /**
     * Will notify that the fragment change and an actual Listener
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // empty method
        }

        @Override
        public void onPageSelected(int position) {
            // Only the selected page reports its scroll to this activity.
            setScrollListenerOnPage(position, BaseWalkHistoryActivity.this);
            mCurrentPageSelection = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // empty method
        }
    };


    /**
     * Attach the listener to know when the scroll change inside of the fragment at desired position
     *
     * @param position Position to determinated FactoryWalkHistory
     * @param listener is set to FactoryWalkHistory to to be notify when scroll change
     */

    private void setScrollListenerOnPage(int position, ScrollChangedListener listener) {
        FactoryWalkHistory frag = mViewPagerAdapter
                .getFragmentAtPosition(position);
        if (frag != null) {
            frag.setScrollObserver(listener);
        }
    }

    /**
     * When event onScroll change, will update the position of toolbar and the actual Fragment and will
     * notify to fragments next and previous
     *
     * @param l X
     * @param t Y
     */
    @Override
    public void onScrollChanged(int l, int t) {
        updateToolbarPosition(t);
        // The pages on either side take the same scroll offset, so swiping shows them aligned with
        // the current page.
        updatePageScrollPosition(mCurrentPageSelection - 1, t);
        updatePageScrollPosition(mCurrentPageSelection + 1, t);
    }

    /**
     * Updates the Y axis position of the current FactoryWalkHistory inside of the ViewPager
     *
     * @param position will determinate the fragment will set new Y position
     * @param scrollY  Y axis value
     */
    private void updatePageScrollPosition(int position, int scrollY) {

        if (mViewPagerAdapter != null) {
            FactoryWalkHistory frag =
                    mViewPagerAdapter.getFragmentAtPosition(position);
            if (frag != null) {
                frag.setScrollPosition(scrollY);
            }
        }
    }

    /**
     * Updates the Toolbar position to make a quick scroll
     *
     * @param scrollY value for Y axis
     */
    private void updateToolbarPosition(int scrollY) {
        final View firstViewToUpdate = mToolbarContainer;
        final View secondViewToUpdate = mPagerSlidingTabStrip;
        if (firstViewToUpdate != null && secondViewToUpdate != null) {
            // Worked example at density 2: the limit is 114 px. A
            // scroll of 50 moves both views up by 50. A scroll of 200 moves the strip up by 114
            // and the toolbar up by the strip's full height. Negative scrolls count as 0.
            int toolbarHeightPx = (int) UIUtils.dpToPx(HEIGHT_TOOLBAR);
            int fixedScrollY = (scrollY < 0) ? 0 : scrollY;
            if (fixedScrollY <= toolbarHeightPx) {
                firstViewToUpdate.setTranslationY(-fixedScrollY);
                secondViewToUpdate.setTranslationY(-fixedScrollY);
            } else {
                firstViewToUpdate
                        .setTranslationY(-secondViewToUpdate.getHeight());
                secondViewToUpdate.setTranslationY(-toolbarHeightPx);

            }
        }
    }

    /**
     * Checks the actual system time and compare with the one stored to re-calculate all steps
     */
    private void checkTimeChange() {
        // Differs after onStop reset the value to -1, or when the day has changed since the last
        // resume.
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

    /**
     * Create the information needed for each fragments created inside the ViewPager
     */
    private void getMonthListAsync() {

        AsyncTask<Void, Void, List<String>> asyncCreateMonthsNamesForTabs =
                new AsyncTask<Void, Void, List<String>>() {

                    // Position of today's month in the set's iteration order. It stays 0 when no
                    // month matches.
                    int mCurrentMonthIndex = 0;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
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
                        int[] today = DateTimeUtils.getDateToday();
                        int index = 0;
                        LinkedHashSet<MonthData> monthData = DailyData.getAllMonthHistoryData();
                        String shortMonthName;
                        String year;
                        for (MonthData month : monthData) {
                            // today holds the year at index 0 and the month at index 1, compared
                            // in the same numbering that MonthData uses.
                            if (today[0] == month.getYear()
                                    && today[1] == month.getMonth()) {
                                mCurrentMonthIndex = index;
                            }
                            shortMonthName =
                                    UIUtils.getMonthShortName(month.getMonth(), context.getResources().getConfiguration().locale);
                            // The year is formatted with the locale's NumberFormat. Every
                            // non-digit character, such as a grouping separator, is then removed
                            // from the result.
                            year = nf.format(month.getYear())
                                    .replaceAll("(?U)\\D", "");
                            String value =
                                    MessageFormat.format(baseString, shortMonthName, year);
                            monthList.add(value);
                            index++;
                        }
                        return monthList;
                    }

                    @Override
                    protected void onPostExecute(final List<String> strings) {
                        // The activity may have begun finishing while the months were loading. In
                        // that case no adapter is attached.
                        if (!isFinishing()) {
                            mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mPagerSlidingTabStrip, strings, mViewPager);
                            mViewPager.setAdapter(mViewPagerAdapter);
                            mPagerSlidingTabStrip.setViewPager(mViewPager);
                            mViewPager.setVisibility(View.VISIBLE);
                            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
                            // Posted so that the page is selected only after the new adapter has
                            // been attached to the pager.
                            mViewPager.post(new Runnable() {
                                public void run() {
                                    int selectedPage;
                                    // Right-to-left languages open on the first page instead of
                                    // today's month.
                                    if (MarketHelper.isRightToLeftLanguage()) {
                                        selectedPage = 0;
                                    } else {
                                        selectedPage = mCurrentMonthIndex;
                                    }
                                    if (mViewPager != null && mViewPagerAdapter != null) {
                                        mViewPager.setCurrentItem(selectedPage, false);
                                        mViewPagerAdapter.notifyDataSetChanged();
                                    }
                                    // Attached directly because onPageSelected does not fire when
                                    // the requested page is already current, as with page 0.
                                    setScrollListenerOnPage(selectedPage, BaseWalkHistoryActivity.this);
                                    mCurrentPageSelection = selectedPage;
                                }
                            });
                        }
                    }
                };
        asyncCreateMonthsNamesForTabs.execute();
    }

    /**
     * Clear all elements to avoid memory leaks
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        if (mViewPager != null && mPagerSlidingTabStrip != null && mViewPagerAdapter != null) {
            mViewPager.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.GONE);
            mViewPagerAdapter.clearReferences();
        }
        if (mFrameLayout != null) {
            mFrameLayout.setVisibility(View.VISIBLE);
        }
        // The listener is removed before the pager reference is dropped below.
        if (null != mViewPager) {
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        }
        mPagerSlidingTabStrip = null;
        mViewPager = null;
        mViewPagerAdapter = null;
        mFrameLayout = null;
    }

    /**
     * Custom ViewPagerAdapter to manipulate the fragments that will be inserted inside the ViewPager
     */
    private class ViewPagerAdapter extends BaseHistoryPagerAdapter<FactoryWalkHistory> {
        /**
         * @param fm               is manager of all Activity fragments
         * @param pagerSlidingStrip is a tab indicator that interacts with view pager
         * @param tabStripsTitles   is the String array to modify the text tabs
         * @param viewPager         is the pager implementation
         */
        public ViewPagerAdapter(FragmentManager fm, PagerSlidingTabStrip pagerSlidingStrip,
                                List<String> tabStripsTitles, ViewPager viewPager) {
            super(fm, pagerSlidingStrip, tabStripsTitles, viewPager);
        }

        @Override
        public FactoryWalkHistory getFragment(int position) {
            return new FactoryWalkHistory(mPagerSlidingTrip, getPageTitle(position));
        }

        @Override
        public int getItemPosition(Object item) {

            if (item instanceof FactoryWalkHistory) {
                FactoryWalkHistory frag = (FactoryWalkHistory) item;
                // Fragments are matched to pages by their title. A fragment whose title is no
                // longer present gets POSITION_NONE, and the pager recreates it after
                // notifyDataSetChanged.
                int position = getPageTitles().indexOf(frag.getParameter());
                if (position >= 0) {
                    return position;
                }
            }
            return POSITION_NONE;
        }
    }
}
