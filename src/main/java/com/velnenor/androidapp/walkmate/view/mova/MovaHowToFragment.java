/*
 * Runs the three-page MOVA how-to in a ViewPager that ignores touches, so the page changes only
 * through the buttons or the back key. Continue goes from page 0 to page 1. Yes goes to page 2,
 * starts MovaService, schedules the alarms and stores the MOVA switch as on. Ok stores that the
 * how-to was shown and replaces this screen with MovaSettingsFragment; Cancel replaces it with
 * ClassicFragment. The toolbar is hidden while the screen is up and shown again on every exit
 * path. The page fragments are removed from the adapter when the screen is removed or the fragment
 * detaches.
 */
package com.velnenor.androidapp.walkmate.view.mova;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.MovaService;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.classic.ClassicFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;

import java.util.List;
import java.util.Vector;

/**
 * The MovaHowToFragment
 * This fragment basically controls the way the how to be shown part of the MOVA feature is shown.
 */
public class MovaHowToFragment extends Fragment implements OnBackPressedListener {

    /**
     * The four buttons share one bar, and which ones are visible depends on the page: Continue on
     * page 0, Yes and Cancel on page 1, Ok on page 2.
     */
    private Button mBtnOk;

    private Button mBtnYes;

    private Button mBtnContinue;

    private Button mBtnCancel;

    private ViewPager mPager;

    private MovaPageAdapter mPagerAdapter;

    /**
     * Activity toolbar, looked up on first use by getToolbarContainer and then cached.
     */
    private Toolbar mToolbarContainer;

    private MovaService mService;

    /**
     * Schedules the MOVA alarms when the user accepts on page 1.
     */
    private MovaAlarmCreator mAlarmCreator = new MovaAlarmCreator();

    /**
     * The click listener for button "Continue"
     */
    private final OnClickListener clickListenerContinue = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves from page 0 to page 1. onPageSelected sets the same button state for page 1,
            // so these calls and the listener agree.
            mPager.setCurrentItem(1);
            v.setVisibility(View.GONE);
            mBtnYes.setVisibility(View.VISIBLE);
            mBtnCancel.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The click listener for button "Yes"
     */
    private final OnClickListener clickListenerYes = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Accepting on page 1 shows the ready page first, then starts the service, schedules
            // the alarms and saves the switch status as true.
            mPager.setCurrentItem(2);
            mBtnOk.setVisibility(View.VISIBLE);
            mBtnYes.setVisibility(View.GONE);
            mBtnCancel.setVisibility(View.GONE);

            Logger.LOGI("MOVA", "SetAlarm");
            Intent intent = new Intent(ApplicationData.getAppContext(), MovaService.class);
            getActivity().startService(intent);

            mAlarmCreator.setAlarms(ApplicationData.getAppContext());
            ApplicationData.getPreferences().setMovaSwitchStatus(true);
        }
    };

    /**
     * The click listener for button "Ok"
     */
    private final OnClickListener clickListenerOk = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.LOGI("MOVA", "Settings");
            // Records that the how-to was completed and restores the toolbar and drawer. It then
            // removes this fragment and opens MovaSettingsFragment.
            ApplicationData.getPreferences().setMovaHowToShown(true);
            setVisibleToolbarAndDrawer(true);
            // The lookup needs this fragment to have been added with its simple class name as tag.
            // If no fragment has that tag, nothing is removed, but the replacement below still
            // runs.
            Fragment frag = getActivity().getFragmentManager().findFragmentByTag(
                    MovaHowToFragment.class.getSimpleName());
            if (frag != null) {
                getFragmentManager().beginTransaction().remove(frag)
                        .commit();
            }
            Fragment nextFragment = new MovaSettingsFragment();
            // Navigation only happens when the host is MainActivity; otherwise this fragment is
            // removed and nothing replaces it.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                        nextFragment, false);
            }
        }
    };

    /**
     * The click listener for button "Cancel"
     */
    private final OnClickListener clickListenerCancel = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Unlike Ok, Cancel does not mark the how-to as shown and falls back to
            // ClassicFragment. It also passes true rather than false as replaceFragment's last
            // argument.
            setVisibleToolbarAndDrawer(true);
            Fragment frag = getActivity().getFragmentManager().findFragmentByTag(
                    MovaHowToFragment.class.getSimpleName());
            if (frag != null) {
                getFragmentManager().beginTransaction().remove(frag)
                        .commit();
            }
            Fragment nextFragment = new ClassicFragment();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).replaceFragment(getActivity().getFragmentManager(),
                        nextFragment, true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v;
        // Inflated with no parent, so the layout root's layout params are not resolved against the
        // container.
        v = inflater.inflate(R.layout.layout_mova_viewpager, null);

        mBtnOk = (Button) v.findViewById(R.id.btn_ok);
        mBtnCancel = (Button) v.findViewById(R.id.btn_cancel);
        mBtnContinue = (Button) v.findViewById(R.id.btn_continue);
        mBtnYes = (Button) v.findViewById(R.id.btn_yes);

        // Only Continue is made visible here; the other buttons keep the visibility set in the
        // layout until a page change or a click.
        mBtnContinue.setVisibility(View.VISIBLE);
        mBtnContinue.setOnClickListener(clickListenerContinue);
        mBtnYes.setOnClickListener(clickListenerYes);
        mBtnOk.setOnClickListener(clickListenerOk);
        mBtnCancel.setOnClickListener(clickListenerCancel);

        UIUtils.removeMarginToolbar(getActivity());
        initializeViewPager(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIUtils.setToolbarTitle(getActivity(), R.string.WM_MOVA_NAME);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the toolbar and drawer whenever the view goes away, so leaving by any route
        // does not keep them hidden.
        setVisibleToolbarAndDrawer(true);
        // Only when this screen is taken out: while the activity is destroyed its fragment
        // manager takes no new transaction (it throws before API 26).
        if (isRemoving()) {
            removeFragments();
        }
        // References to the destroyed views are dropped only after removeFragments, which still
        // needs the adapter.
        mPager = null;
        mPagerAdapter = null;
        mBtnOk = null;
        mBtnContinue = null;
        mBtnCancel = null;
        mBtnYes = null;
    }

    /**
     * Initialize the ViewPager which holds the MOVA initial Fragment, the MOVA Set Fragment and the
     * MOVA Ready Fragment.
     * 
     * @param view The View.
     */
    private void initializeViewPager(View view) {
        // The page order is fixed (0 initial, 1 set, 2 ready), and the button listeners,
        // onPageSelected and onBackPressed all rely on these indices.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(ApplicationData.getAppContext(),
                MovaInitialFragment.class.getName()));
        fragments.add(Fragment.instantiate(ApplicationData.getAppContext(),
                MovaSetFragment.class.getName()));
        fragments.add(Fragment.instantiate(ApplicationData.getAppContext(),
                MovaReadyFragment.class.getName()));

        mPagerAdapter = new MovaPageAdapter(this.getFragmentManager(), fragments);

        mPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(pageChangeListener);
        mPager.setAdapter(mPagerAdapter);
        // Returning true consumes every touch, so swiping cannot change pages.
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // If onDestroyView already cleared the adapter, this second call does nothing.
        removeFragments();
    }

    /**
     * Remove Fragments from the adapter.
     */
    private void removeFragments() {
        // The adapter is null if the view was never created or has already been destroyed.
        if (mPagerAdapter != null) {
            // The count is read once, and removeAdapter is then called for each index from 0 to
            // count - 1.
            int count = mPagerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mPagerAdapter.removeAdapter(i);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the toolbar once the view exists. Ok, Cancel, back on page 0 and onDestroyView
        // show it again.
        getToolbarContainer().setVisibility(View.GONE);
    }

    /**
     * Listen changes on the ViewPager page and configure the buttons visibility state.
     * 
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            // Sets the buttons and the status bar colour for each page. For example, selecting
            // page 2 hides Continue, Yes and Cancel and shows only Ok.
            switch (position) {
                case 0:
                    mBtnContinue.setVisibility(View.VISIBLE);
                    mBtnYes.setVisibility(View.GONE);
                    mBtnCancel.setVisibility(View.GONE);
                    mBtnOk.setVisibility(View.GONE);
                    ThemeUtils.changeStatusBarColor(R.color.mova_initial_statusbar, getActivity());
                    break;
                case 1:
                    mPager.setCurrentItem(1);
                    mBtnContinue.setVisibility(View.GONE);
                    mBtnOk.setVisibility(View.GONE);
                    mBtnYes.setVisibility(View.VISIBLE);
                    mBtnCancel.setVisibility(View.VISIBLE);
                    ThemeUtils.changeStatusBarColor(R.color.mova_set_statusbar, getActivity());
                    break;
                case 2:
                    mBtnContinue.setVisibility(View.GONE);
                    mBtnYes.setVisibility(View.GONE);
                    mBtnCancel.setVisibility(View.GONE);
                    mBtnOk.setVisibility(View.VISIBLE);
                    ThemeUtils.changeStatusBarColor(R.color.mova_ready_statusbar, getActivity());
                    break;
                default:

            }
        }
    };

    @Override
    public Fragment onBackPressed() {
        // Returns the fragment to switch to, or null when only the pager moves. Page 0 restores
        // the toolbar and drawer and returns ClassicFragment. Page 1 steps back to page 0 and
        // returns null. Page 2 returns ClassicFragment, and onDestroyView restores the toolbar
        // later.
        int position = mPager.getCurrentItem();
        Fragment nextFragment = null;
        switch (position) {
            case 0:
                setVisibleToolbarAndDrawer(true);
                nextFragment = new ClassicFragment();
                break;
            case 1:
                this.mPager.setCurrentItem(0);
                break;
            case 2:
                nextFragment = new ClassicFragment();
                break;
            default:
                this.mPager.setCurrentItem(0);
        }
        return nextFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the Toolbar container.
     * 
     * @return The Toolbar container.
     */
    protected Toolbar getToolbarContainer() {
        // The first call reads the toolbar from the activity, and later calls reuse it even if the
        // activity's view changes.
        if (mToolbarContainer == null) {
            mToolbarContainer = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        return this.mToolbarContainer;
    }

    /**
     * Manage the visibility of the Toolbar and Drawer.
     * 
     * @param visible true if the Toolbar and the Drawer should be Shown, false otherwise.
     */
    private void setVisibleToolbarAndDrawer(boolean visible) {

        // Requires the host to be MainActivity; the casts below fail for any other activity.
        if (visible) {
            getToolbarContainer().setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setDrawerUnlockMoode();
        } else {
            getToolbarContainer().setVisibility(View.GONE);
            ((MainActivity) getActivity()).setDrawerLockMoode();
        }
    }
}
