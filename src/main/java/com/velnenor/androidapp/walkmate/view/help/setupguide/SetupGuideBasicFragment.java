/*
 * Hosts the four-page setup guide in a ViewPager and drives its navigation. onCreateView wires six
 * buttons to three shared click listeners. The page-change listener then decides which of those
 * buttons are visible and which status bar colour applies on each page. While the guide is
 * attached the activity toolbar is hidden and the drawer locked, and finishing or a real detach
 * brings both back. Back presses step one page left; on the first page they either hand a
 * ClassicFragment to the caller or close the activity, depending on how the guide was opened.
 * Finish clears the show-guide preference and swaps in ClassicFragment.
 */
package com.velnenor.androidapp.walkmate.view.help.setupguide;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.util.List;
import java.util.Vector;

public class SetupGuideBasicFragment extends Fragment
    implements OnBackPressedListener
{
    private ViewPager mPager;

    private SetupGuidePageAdapter mPagerAdapter;

    private Button mButtonStart;

    private Button mButtonContinueCo2;

    private Button mButtonContinueWearables;

    private Button mButtonFinish;

    private Button mButtonPreviousCo2;

    private Button mButtonPreviousWearables;

    private Toolbar mToolbarContainer;

    /**
     * Set from the "setup_guide_open_by_menu" argument. In onBackPressed on page 0, true returns a
     * ClassicFragment; false, which is also the value when no arguments were given, finishes the
     * activity.
     */
    private boolean isOpenedMenu = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            isOpenedMenu = bundle.getBoolean("setup_guide_open_by_menu");
        }
        View root = inflater.inflate(R.layout.layout_setup_guide_view_pager, null);

        mButtonStart = (Button)root.findViewById(R.id.btn_start);
        mButtonPreviousCo2 = (Button)root.findViewById(R.id.btn_previous_co2);
        mButtonContinueCo2 = (Button)root.findViewById(R.id.btn_continue_co2);
        mButtonPreviousWearables = (Button)root.findViewById(R.id.btn_previous_wearables);
        mButtonContinueWearables = (Button)root.findViewById(R.id.btn_continue_wearables);
        mButtonFinish = (Button)root.findViewById(R.id.btn_finish);

        // Page 0 is the starting page, so its Start button is made visible here to mirror case 0
        // of the page-change listener; the matching status bar colour is set in
        // initializeViewPager.
        mButtonStart.setVisibility(View.VISIBLE);
        // Start and both Continue buttons share one listener that advances from the current page
        // index, and both Previous buttons share one that steps back, so no button carries a page
        // number of its own.
        mButtonStart.setOnClickListener(clickListenerContinue);
        mButtonPreviousCo2.setOnClickListener(clickListenerPrevious);
        mButtonContinueCo2.setOnClickListener(clickListenerContinue);
        mButtonPreviousWearables.setOnClickListener(clickListenerPrevious);
        mButtonContinueWearables.setOnClickListener(clickListenerContinue);
        mButtonFinish.setOnClickListener(clickListenerFinish);
        UIUtils.removeMarginToolbar(getActivity());

        initializeViewPager(root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated has already hidden the toolbar; this call hides it again and
        // also locks the drawer, which requires the host to be a MainActivity.
        setVisibleToolbarAndDrawer(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity)getActivity();
        // On rotation or while the activity is closing nothing is restored. Otherwise the classic
        // status bar colour, toolbar and drawer come back, page fragments and view references are
        // dropped, and the fragment removes itself through UIUtils.removeFragmentChild.
        if (!activity.isChangingConfigurations() && !activity.isFinishing()) {
            ThemeUtils.changeStatusBarColor(R.color.status_bar_classic, getActivity());
            setVisibleToolbarAndDrawer(true);
            // Must run before mPagerAdapter is nulled, because removeFragments walks the adapter's
            // pages.
            removeFragments();
            mPagerAdapter = null;
            if (mPager != null) {
                mPager.removeAllViews();
            }
            mPager = null;
            mButtonStart = null;
            mButtonPreviousCo2 = null;
            mButtonContinueCo2 = null;
            mButtonPreviousWearables = null;
            mButtonContinueWearables = null;
            mButtonFinish = null;
            mToolbarContainer = null;
            UIUtils.removeFragmentChild(this);
        }
    }

    /**
     * Asks the adapter to drop each page's fragment by index; does nothing if the pager was never
     * initialised.
     */
    private void removeFragments() {
        if (mPagerAdapter != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                mPagerAdapter.removeFragments(i);
            }
        }
    }

    private void initializeViewPager(View view) {
        // The order here fixes indexes 0 to 3, which the click, back and page-change handlers
        // switch on: steps count, CO2, wearables, personal info.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(ApplicationData.getAppContext(), SetupGuideStepsCountFragment.class.getName()));
        fragments.add(Fragment.instantiate(ApplicationData.getAppContext(), SetupGuideCO2Fragment.class.getName()));
        fragments.add(Fragment.instantiate(ApplicationData.getAppContext(), SetupGuideWearablesFragment.class.getName()));
        fragments.add(Fragment.instantiate(ApplicationData.getAppContext(), SetupGuidePersonalInfoFragment.class.getName()));

        // The adapter gets the manager this fragment itself lives in, not a child manager, so the
        // page fragments sit beside it and are removed explicitly in onDetach.
        mPagerAdapter = new SetupGuidePageAdapter(getFragmentManager(), fragments);

        mPager = (ViewPager)view.findViewById(R.id.guide_view_pager);
        // Status bar colour for page 0, the page shown first.
        ThemeUtils.changeStatusBarColor(R.color.guide_steps_status_bar, getActivity());
        // ViewPager keeps this many pages on each side of the current one, so with four pages
        // every page fragment stays alive once created.
        mPager.setOffscreenPageLimit(4);
        mPager.setOnPageChangeListener(pageChangeListener);
        mPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbarContainer().setVisibility(View.GONE);
    }

    @Override
    public Fragment onBackPressed() {
        Fragment fragment = null;
        // Back moves one page left, and only page 0 leaves the guide.
        int page = mPager.getCurrentItem();
        switch (page) {
            case 0:
                if (isOpenedMenu) {
                    // Returned to whoever dispatched the back press; every other branch returns
                    // null.
                    fragment = new ClassicFragment();
                } else {
                    getActivity().finish();
                }
                break;
            case 1:
                mPager.setCurrentItem(0);
                break;
            case 2:
                mPager.setCurrentItem(1);
                break;
            case 3:
                mPager.setCurrentItem(2);
                break;
            // Any index outside the four pages falls back to the first page.
            default:
                mPager.setCurrentItem(0);
        }
        return fragment;
    }

    /**
     * Advances one page: 0→1, 1→2, 2→3. Page 3 shows only Finish, and the default branch would
     * send the pager back to 0.
     */
    private final View.OnClickListener clickListenerContinue = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int page = mPager.getCurrentItem();
            switch (page) {
                case 0:
                    mPager.setCurrentItem(1);
                    break;
                case 1:
                    mPager.setCurrentItem(2);
                    break;
                case 2:
                    mPager.setCurrentItem(3);
                    break;
                default:
                    mPager.setCurrentItem(0);
            }
        }
    };

    private final View.OnClickListener clickListenerFinish = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cleared first, so the guide is no longer flagged to show whether or not the fragment
            // swap below happens.
            ApplicationData.getPreferences().setShowSetupGuide(false);
            setVisibleToolbarAndDrawer(true);
            // Removal depends on this fragment having been added with its simple class name as
            // tag; when no fragment has that tag, the remove step is skipped.
            Fragment frag =
                getActivity().getFragmentManager().findFragmentByTag(SetupGuideBasicFragment.class.getSimpleName());
            if (frag != null) {
                getFragmentManager().beginTransaction().remove(frag).commit();
            }
            Fragment classicFragment = new ClassicFragment();
            // The ClassicFragment replacement happens only when the host is a MainActivity.
            if ((getActivity()) instanceof MainActivity) {
                ((MainActivity)(getActivity())).replaceFragment(getActivity().getFragmentManager(), classicFragment,
                    false);
            }
        }
    };

    /**
     * Steps back one page: 1→0 and 2→1. Any other page, including page 3 where no Previous button
     * is visible, goes to 0.
     */
    private final View.OnClickListener clickListenerPrevious = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int page = mPager.getCurrentItem();
            switch (page) {
                case 1:
                    mPager.setCurrentItem(0);
                    break;
                case 2:
                    mPager.setCurrentItem(1);
                    break;
                default:
                    mPager.setCurrentItem(0);
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Each page shows only its own navigation buttons and sets its own status bar colour: page
        // 0 Start, page 1 the CO2 pair, page 2 the wearables pair, page 3 Finish.
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    mButtonStart.setVisibility(View.VISIBLE);
                    mButtonContinueCo2.setVisibility(View.GONE);
                    mButtonPreviousCo2.setVisibility(View.GONE);
                    mButtonContinueWearables.setVisibility(View.GONE);
                    mButtonPreviousWearables.setVisibility(View.GONE);
                    mButtonFinish.setVisibility(View.GONE);
                    ThemeUtils.changeStatusBarColor(R.color.guide_steps_status_bar, getActivity());
                    break;
                case 1:
                    mButtonStart.setVisibility(View.GONE);
                    mButtonContinueCo2.setVisibility(View.VISIBLE);
                    mButtonPreviousCo2.setVisibility(View.VISIBLE);
                    mButtonContinueWearables.setVisibility(View.GONE);
                    mButtonPreviousWearables.setVisibility(View.GONE);
                    mButtonFinish.setVisibility(View.GONE);
                    ThemeUtils.changeStatusBarColor(R.color.guide_co2_status_bar, getActivity());
                    break;
                case 2:
                    mButtonStart.setVisibility(View.GONE);
                    mButtonContinueCo2.setVisibility(View.GONE);
                    mButtonPreviousCo2.setVisibility(View.GONE);
                    mButtonContinueWearables.setVisibility(View.VISIBLE);
                    mButtonPreviousWearables.setVisibility(View.VISIBLE);
                    mButtonFinish.setVisibility(View.GONE);
                    ThemeUtils.changeStatusBarColor(R.color.guide_battery_status_bar, getActivity());
                    break;
                case 3:
                    mButtonStart.setVisibility(View.GONE);
                    mButtonContinueCo2.setVisibility(View.GONE);
                    mButtonPreviousCo2.setVisibility(View.GONE);
                    mButtonContinueWearables.setVisibility(View.GONE);
                    mButtonPreviousWearables.setVisibility(View.GONE);
                    mButtonFinish.setVisibility(View.VISIBLE);
                    ThemeUtils.changeStatusBarColor(R.color.guide_personal_status_bar, getActivity());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Looks up the activity's toolbar once and caches it. onDetach clears the cache on a real
     * exit, so a later attach looks it up again.
     */
    protected Toolbar getToolbarContainer() {
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar)getActivity().findViewById(R.id.toolbar);
        }
        return mToolbarContainer;
    }

    /**
     * Hiding the toolbar goes with locking the drawer, and showing it goes with unlocking, so the
     * two always change together.
     */
    private void setVisibleToolbarAndDrawer(boolean visible) {
        if (visible) {
            getToolbarContainer().setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).setDrawerUnlockMoode();
        } else {
            getToolbarContainer().setVisibility(View.GONE);
            ((MainActivity)getActivity()).setDrawerLockMoode();
        }
    }

}
