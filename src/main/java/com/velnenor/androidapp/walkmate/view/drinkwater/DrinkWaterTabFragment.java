/*
 * Hosts a two-tab FragmentTabHost that shows the drink-water info fragment and the history
 * fragment, and gives both of them this fragment's arguments bundle. In right-to-left languages
 * the tabs are added in reverse order and the drink tab is then selected explicitly. The tab
 * fragments live in the activity's support fragment manager, not in a manager owned by this
 * fragment. For that reason onDetach removes them by their tab tags, unless the activity is being
 * recreated or finishing.
 */
package com.velnenor.androidapp.walkmate.view.drinkwater;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

/**
 * The DrinkWaterTabFragment of the Walkmate app will be shown. It hosts two
 * tabs: the drink water information fragment and the drink water history
 * fragment.
 */
public class DrinkWaterTabFragment extends Fragment {

    // Tabs identifiers
    private static final String TAB_DRINK = "tab_drink";

    /**
     * These tags name the tab specs and are also used as fragment tags when the tabs are removed
     * in onDetach.
     */
    private static final String TAB_HISTORY = "tab_history";

    private FragmentTabHost mTabHost;

    private Bundle mBundle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This bundle is passed unchanged as the arguments of both tab fragments, and it may be
        // null if no arguments were set.
        mBundle = getArguments();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This needs the host activity to be an AppCompatActivity, and it runs here because the
        // activity is fully created by this point.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setTitle(R.string.WM_ACTIONBAR_SUBTITLE_VIVO_DRINK_WATER);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_drink_water_history_details_base,
                container, false);

        // Initialize host tabs
        if (isAdded()) {
            // Here we plug in our chosen layout
            mTabHost = (FragmentTabHost) rootView.findViewById(R.id.tabhosttraining);

            // Tab fragments are added to the activity's support fragment manager and placed in the
            // tabcontenttraining container.
            mTabHost.setup(ApplicationData.getAppContext(),
                    ((MainActivity) getActivity()).getSupportFragmentManager(),
                    R.id.tabcontenttraining);
            // Right-to-left order puts history first and drink second, so the drink tab sits on
            // the trailing side.
            if (MarketHelper.isRightToLeftLanguage()) {

                mTabHost.addTab(
                        mTabHost.newTabSpec(TAB_HISTORY).setIndicator(
                                buildtToLayout(getResources().getDrawable(
                                        R.drawable.ic_description_light_gray))),
                        DrinkWaterHistoryFragment.class, mBundle);

                mTabHost.addTab(
                        mTabHost.newTabSpec(TAB_DRINK).setIndicator(
                                buildtToLayout(getResources().getDrawable(
                                        R.drawable.ic_waterglass_light_gray))),
                        DrinkWaterInfoFragment.class, mBundle);

                // Index 1 is the drink tab in this order. In the other branch the drink tab is
                // added first, so both branches open on the drink tab.
                mTabHost.setCurrentTab(1);

            } else {

                mTabHost.addTab(
                        mTabHost.newTabSpec(TAB_DRINK).setIndicator(
                                buildtToLayout(getResources().getDrawable(
                                        R.drawable.ic_waterglass_light_gray))),
                        DrinkWaterInfoFragment.class, mBundle);

                mTabHost.addTab(
                        mTabHost.newTabSpec(TAB_HISTORY).setIndicator(
                                buildtToLayout(getResources().getDrawable(
                                        R.drawable.ic_description_light_gray))),
                        DrinkWaterHistoryFragment.class, mBundle);
            }
        }

        // Removes the divider drawn between the tab indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);

        return rootView;
    }

    private View buildtToLayout(Drawable bm) {
        // Inflated with no parent, because the returned view becomes the indicator of a tab spec.
        View tabIndicator = getActivity().getLayoutInflater().inflate(R.layout.tab_layout, null);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
        icon.setImageDrawable(bm);
        return tabIndicator;
    }

    @Override
    public void onDestroyView() {
        // Drops the references so they do not outlive the destroyed view.
        mBundle = null;
        mTabHost = null;

        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        // Skipped during a configuration change or a finish, since the activity then handles its
        // own fragments. Otherwise the tab fragments would stay in the activity's manager after
        // this fragment leaves.
        if (!activity.isChangingConfigurations() && !activity.isFinishing()) {
            String[] mTabTags = { TAB_DRINK, TAB_HISTORY };
            FragmentManager fragMan = ((MainActivity) getActivity()).getSupportFragmentManager();
            for (int i = 0; i < mTabTags.length; i++) {
                android.support.v4.app.Fragment frag = fragMan.findFragmentByTag(mTabTags[i]);
                // A tab that was never selected may have no fragment yet, so it is skipped.
                if (frag != null) {
                    // Remove each tab fragment
                    fragMan.beginTransaction().remove(frag).commit();
                }
            }

        }
    }

}
