package com.velnenor.androidapp.walkmate.view.help;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.UIUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;
import com.velnenor.androidapp.walkmate.view.main.OnBackPressedListener;
import com.velnenor.androidapp.walkmate.view.training.ghost.GhostTrainingList;

import java.util.List;

/**
 * The base fragment for help and handles the page scrolling.
 */
public abstract class BaseHelpFragment extends Fragment implements
        ViewPager.OnPageChangeListener, OnBackPressedListener {

    private RadioGroup mPageIndicatorGroup;

    private ViewPager mViewPager;

    /**
     * Override this method and must return a list of sub fragments that one
     * scroll between.
     *
     * @return The pages to show for this help page.
     */
    protected abstract List<android.support.v4.app.Fragment> getPages();

    /**
     * Final so every help page shares this layout. The pager listener is attached before
     * setupPages() installs the adapter.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_smartband_how_to_fragment, null);
        mPageIndicatorGroup = (RadioGroup) rootView.findViewById(R.id.pageGroup);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mPageIndicatorGroup = (RadioGroup) rootView.findViewById(R.id.pageGroup);
        mViewPager.setOnPageChangeListener(this);
        // getPages() is called on every view creation, and the list's size sets how many indicator
        // buttons are created.
        setupPages(getPages());

        return rootView;
    }

    /**
     * Create the page indicators for sub pages.
     *
     * @param pages The list of pages to be displayed.
     */
    public final void setupPages(List<android.support.v4.app.Fragment> pages) {
        // Requires the host to be a MainActivity. The pages are added through the activity's
        // support FragmentManager.
        MainActivity activity = (MainActivity) getActivity();
        FragmentManager childFragmentManager = activity.getSupportFragmentManager();
        HelpPageAdapter adapter = new HelpPageAdapter(childFragmentManager, pages);
        mViewPager.setAdapter(adapter);
        // add tab indicator button to radio group View.
        RadioButton button;
        // One radio button per page, added in page order. A button's index in the group must equal
        // its page index, because the click listener and onPageSelected() both rely on that.
        for (int i = 0; i < adapter.getCount(); i++) {
            button = (RadioButton) View.inflate(getActivity(), R.layout.page_indicator, null);
            mPageIndicatorGroup.addView(button);
            button.setOnClickListener(mOnClickListener);
        }
        // set tab indicator button to display current tab selected
        if (adapter.getCount() != 0) {
            ((RadioButton) mPageIndicatorGroup.getChildAt(mViewPager.getCurrentItem()))
                    .setChecked(true);
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Maps the tapped indicator's position in the group back to the page with the same
            // index.
            mViewPager.setCurrentItem(mPageIndicatorGroup.indexOfChild(v));
            mViewPager.setOffscreenPageLimit(0);
        }
    };

    @Override
    public final void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    /**
     * Assumes an indicator exists at every position the adapter can select.
     */
    @Override
    public final void onPageSelected(int position) {
        // set tab indicator button to display current tab selected
        ((RadioButton) mPageIndicatorGroup.getChildAt(position)).setChecked(true);
    }

    @Override
    public Fragment onBackPressed() {
        // Back from any help page leads to the ghost training list.
        return new GhostTrainingList();
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach() while this fragment is still attached.
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }

}
