/*
 * Shows training history as one swipeable page per month, with the month titles in a tab strip,
 * and slides the toolbar and tab strip up as a page scrolls. onCreate finds the views and
 * registers a date/time change receiver. That receiver, and onResume when the day has changed or a
 * reload was requested, call getMonthListAsync. It reads the month records off the main thread,
 * builds localized "month year" titles, then installs a fresh adapter and selects the current
 * month. Scroll reports from the visible fragment move the bars and are copied to the neighbouring
 * pages, and onDestroy nulls the views that the async callbacks check first.
 */
package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.support.v4.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.Program;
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
 * Activity class for fragment tabs
 */
public class BaseTrainingActivity extends AppCompatActivity implements ScrollChangedListener {
    /**
     * Sentinel shared by the page index and by mMillisToday; as a day value it matches no real
     * day, so it forces the next checkTimeChange to reload.
     */
    private static final int NO_SELECTION = -1;

    /**
     * Toolbar height in dp, converted to pixels in updateToolbarPosition; up to this much scroll
     * moves the bars one pixel per pixel.
     */
    private static final int HEIGHT_TOOLBAR = 57;

    /**
     * Key used both to read the program from the launching intent and to write it in
     * onSaveInstanceState.
     */
    private static final String EXTRA_SELECTED_PROGRAM = "selected_program";

    //For getting current day if date or time is changed
    private long mMillisToday = NO_SELECTION;

    private Program mSelectedProgram = null;

    /**
     * When true, checkTimeChange reloads the months on every resume even if the day is unchanged.
     */
    private boolean mIsReload;

    /**
     * Taken from the intent and stored in preferences, or read back from preferences when the
     * activity is started without extras.
     */
    private String mControlScreenBackPress;

    /**
     * Listen to the Time and Date Changes
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Reloads without comparing or updating mMillisToday, so any date or time change
            // rebuilds the tabs.
            getMonthListAsync();
        }
    };

    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    private ViewPagerAdapter mViewPagerAdapter;

    private ViewPager mViewPager;

    private Toolbar mToolbarContainer;

    /**
     * Last position reported by onPageSelected; it is -1 until the first report, so
     * onScrollChanged then addresses positions -2 and 0.
     */
    private int mCurrentPageSelection = NO_SELECTION;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history_content);
        ThemeUtils.changeStatusBarColor(R.color.status_bar_default_color, this);

        mToolbarContainer = (Toolbar) findViewById(R.id.toolbar_content);
        // Right-to-left languages use a separate toolbar view, which replaces the first lookup.
        if (MarketHelper.isRightToLeftLanguage()) {
            mToolbarContainer = (Toolbar) findViewById(R.id.rtl_toolbar_content);
        }
        UIUtils.setUpActionBar(mToolbarContainer, this, R.string.WM_ACTIONBAR_SUBTITLE_TRAINING_HISTORY);

        initializeViews();

        // Paired with the unregisterReceiver call in onDestroy.
        registerForBroadcasts();

        UIUtils.sendGoogleAnalyticsScreenData("Training History");
        Bundle extras = getIntent().getExtras();
        // With extras the back-press screen is written to preferences, so a later start without
        // extras gets the same value.
        if (extras != null) {
            mControlScreenBackPress = extras.getString("control_back_press");
            mSelectedProgram = (Program) extras.getSerializable(EXTRA_SELECTED_PROGRAM);
            mIsReload = extras.getBoolean("reload");
            ApplicationData.getPreferences().setBackPressControlScreen(mControlScreenBackPress);
        } else {
            mControlScreenBackPress = ApplicationData.getPreferences().getBackPressControlScreen();
        }
    }

    /**
     * Register the date changed and time changed action broadcasts
     */
    public void registerForBroadcasts() {
        // The same receiver instance is registered for both actions; the single unregisterReceiver
        // in onDestroy removes both filters.
        ApplicationData.getAppContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        ApplicationData.getAppContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    /**
     * Get today
     * if date or time is changed
     */
    private void checkTimeChange() {
        // mMillisToday is -1 on the first resume and after onStop, so the first resume and every
        // resume after a stop always reload; otherwise only a new day or the reload flag does.
        if (mMillisToday != DateTimeUtils.getMillisToday() || mIsReload) {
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
        // Forces checkTimeChange to reload on the next onResume.
        mMillisToday = NO_SELECTION;

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
    }

    /**
     * Show the month list on the tab strip
     */
    private void getMonthListAsync() {
        // Each call starts a new task; each task has its own mCurrentMonthIndex, and only its
        // onPostExecute installs its titles.
        new AsyncTask<Void, Void, List<String>>() {
            // Stays 0 when no record matches today's year and month, so the first tab is selected.
            int mCurrentMonthIndex = 0;
            @Override
            protected List<String> doInBackground(final Void... params) {
                DailyData.getStepsForToday();
                List<String> monthTabStripsTitle = new ArrayList<>();
                Context context = getApplicationContext();
                String monthAndYearTemplate = context.getResources().getString(
                        R.string.WM_TXT_SPINNER_MONTH_AND_YEAR);
                NumberFormat numberFormat = NumberFormat.getInstance();
                // Index 0 is compared with the record's year and index 1 with its month, so both
                // must use the same month numbering.
                int[] dateToday = DateTimeUtils.getDateToday();
                int index = 0;
                // A LinkedHashSet iterates in insertion order, so the tab order and the index
                // found here follow the order of the returned records.
                LinkedHashSet<MonthData> monthList = DailyData.getAllMonthHistoryData();
                for (MonthData rec : monthList) {
                    String monthAndYear;
                    // For example, if the third record is today's month, mCurrentMonthIndex
                    // becomes 2.
                    if (dateToday[0] == rec.getYear() && dateToday[1] == rec.getMonth()) {
                        mCurrentMonthIndex = index;
                    }

                    String monthName = UIUtils.getMonthShortName(rec.getMonth(), context.getResources().getConfiguration().locale);
                    // Keeps only the digits, of any script, so a grouping separator is dropped:
                    // 2024 formatted as "2,024" becomes "2024".
                    String year = numberFormat.format(rec.getYear()).replaceAll("(?U)\\D","");
                    // The year is passed as a String, so MessageFormat does not apply number
                    // formatting, or grouping, to it again.
                    monthAndYear = MessageFormat.format(monthAndYearTemplate, monthName, year);
                    monthTabStripsTitle.add(monthAndYear);
                    index++;
                }
                return monthTabStripsTitle;
            }

            @Override
            protected void onPostExecute(List<String> monthTabStripsTitle) {
                // The task may finish after the activity has begun finishing or has been destroyed.
                // onDestroy nulls the pager and tab strip, so they must not be touched then.
                if (!isFinishing() && mViewPager != null && mPagerSlidingTabStrip != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // A new adapter is built on every load and replaces the previous one.
                    mViewPagerAdapter = new ViewPagerAdapter(fragmentManager, mPagerSlidingTabStrip,
                            monthTabStripsTitle, mViewPager);
                    mViewPager.setAdapter(mViewPagerAdapter);
                    mPagerSlidingTabStrip.setViewPager(mViewPager);
                    mViewPager.setVisibility(View.VISIBLE);
                    mPagerSlidingTabStrip.setVisibility(View.VISIBLE);

                    // Selection is deferred to a posted runnable, which checks the fields again
                    // because onDestroy may null them before it runs.
                    mViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mViewPager == null || mViewPagerAdapter == null) {
                                return;
                            }
                            int selectedPage = 0;
                            // In right-to-left languages page 0 is always selected instead of the
                            // current month.
                            if (!MarketHelper.isRightToLeftLanguage()) {
                                selectedPage = mCurrentMonthIndex;
                            }
                            mViewPager.setCurrentItem(selectedPage, false);
                            // Makes the pager call getItemPosition, which keeps or drops existing
                            // fragments by matching their titles.
                            mViewPagerAdapter.notifyDataSetChanged();
                            // Attaches the observer to the first page directly, since
                            // onPageSelected does not fire when the selected page is already
                            // current.
                            setScrollListenerOnPage(selectedPage, BaseTrainingActivity.this);
                        }
                    });

                }
            }
        }.execute();
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // The activity becomes the scroll observer of each newly selected page.
            setScrollListenerOnPage(position, BaseTrainingActivity.this);
            mCurrentPageSelection = position;
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    };

    /**
     * Initialize the view
     */
    private void initializeViews() {
        if (!isFinishing()) {
            mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_strip);
            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            // Keeps two pages on each side alive, so the neighbours that onScrollChanged updates
            // are kept.
            mViewPager.setOffscreenPageLimit(2);
            if (mViewPager != null) {
                mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
                mViewPager.bringToFront();
                mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            }
            // Places the bars at their resting offset of zero.
            updateToolbarPosition(0);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_SELECTED_PROGRAM, mSelectedProgram);
    }

    /**
     * Sets the scroll listener on the fragment at the given page
     */
    private void setScrollListenerOnPage(final int pos, final ScrollChangedListener listener) {
        ViewPagerAdapter pagerAdapter = mViewPagerAdapter;
        FactoryTrainingHistoryFragment fragment = pagerAdapter.getFragmentAtPosition(pos);
        // There may be no fragment for a page that has not been created, so null is skipped.
        if (fragment != null) {
            fragment.setScrollObserver(listener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationData.getAppContext().unregisterReceiver(mReceiver);
        if (mViewPager != null && mPagerSlidingTabStrip != null) {
            mViewPager.setVisibility(View.GONE);
            mPagerSlidingTabStrip.setVisibility(View.GONE);
        }

        // These nulls are what onPostExecute and the posted runnable check before touching the
        // views.
        mPagerSlidingTabStrip = null;
        mViewPager = null;
        mViewPagerAdapter = null;
    }

    @Override
    public void onScrollChanged(final int x, final int y) {
        updateToolbarPosition(y);
        // The pages on each side of the current one get the same offset, so all three stay at the
        // same scroll.
        updatePageScrollPosition(mCurrentPageSelection - 1, y);
        updatePageScrollPosition(mCurrentPageSelection + 1, y);
    }

    /**
     * Applies the scroll position to the fragment at the given page
     */
    private void updatePageScrollPosition(final int step, final int scrollY) {
        ViewPagerAdapter pagerAdapter = mViewPagerAdapter;
        FactoryTrainingHistoryFragment fragment = pagerAdapter.getFragmentAtPosition(step);
        if (fragment != null) {
            fragment.setScrollPosition(scrollY);
        }
    }

    /**
     * Moves the toolbar and tab strip up as the page scrolls
     */
    private void updateToolbarPosition(final int scrollY) {
        View toolbarContainer = mToolbarContainer;
        View tapStrip = mPagerSlidingTabStrip;
        if (toolbarContainer != null && tapStrip != null) {
            int heightOfToolbar = (int) (UIUtils.dpToPx(HEIGHT_TOOLBAR));
            // A negative scroll, such as an overscroll, is clamped to 0.
            int fixedScrollY = scrollY > 0 ? scrollY : 0;
            // Example: 57 dp at density 2 is 114 px; a scroll of 60 moves both bars up 60; a
            // scroll of 300 holds the tab strip at -114 and moves the toolbar up by the tab
            // strip's height.
            if (fixedScrollY <= heightOfToolbar) {
                toolbarContainer.setTranslationY(-fixedScrollY);
                tapStrip.setTranslationY(-fixedScrollY);
            } else {
                toolbarContainer.setTranslationY(-tapStrip.getHeight());
                tapStrip.setTranslationY(-heightOfToolbar);
            }
        }

    }

    /**
     * An adapter that has one fragment per tab.
     */
    private class ViewPagerAdapter extends BaseHistoryPagerAdapter<FactoryTrainingHistoryFragment> {

        public ViewPagerAdapter(final FragmentManager fm, final PagerSlidingTabStrip pagerSlidingStrip,
                final List<String> tabStripsTitles, final ViewPager viewPager) {
            super(fm, pagerSlidingStrip, tabStripsTitles, viewPager);
        }

        @Override
        public FactoryTrainingHistoryFragment getFragment(final int position) {
            // Builds one fragment per title, giving it the tab strip, its month title and the
            // pager.
            return new FactoryTrainingHistoryFragment(mPagerSlidingTrip, getPageTitle(position), mViewPager);
        }

        @Override
        public int getItemPosition(final Object object) {
            if (object instanceof FactoryTrainingHistoryFragment) {
                FactoryTrainingHistoryFragment fragment = (FactoryTrainingHistoryFragment) object;
                // The fragment's parameter is matched against the current titles; if titles
                // repeat, indexOf returns the first match.
                int index = getPageTitles().indexOf(fragment.getParameter());
                if (index >= 0) {
                    return index;
                }
            }
            // Fragments whose title is gone after a reload are reported as removed, so the pager
            // destroys them and builds new ones.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
