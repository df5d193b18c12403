/*
 * Entry screen for shadow mode. It shows a two-page setup guide when the "show_setup_guide" flag
 * is true (its default), otherwise it puts a ShadowTrainingListFragment into shadow_container. As
 * the ScreenInteractionListener it reacts to location events. A disabled GPS or a chosen waiting
 * timer stops the training service and returns to the list. A found signal opens
 * ShadowTrainingActivity and closes this screen. A finished waiting timer returns to the list and,
 * for a Long id, opens LocationNotFoundActivity for a result. That result either retries by
 * showing WaitingLocationFragment or switches the list's selected training to indoor. Once the
 * list fragment attaches, the guide pager is hidden.
 */
package com.velnenor.androidapp.walkmate.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.text.TextUtils;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.adapter.SingleLineGridAdapter;
import com.velnenor.androidapp.walkmate.listener.ScreenInteractionListener;
import com.velnenor.androidapp.walkmate.model.Program;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.velnenor.androidapp.walkmate.view.fragment.ShadowSetupGuideFragment;
import com.velnenor.androidapp.walkmate.view.fragment.ShadowTrainingListFragment;
import com.velnenor.androidapp.walkmate.view.fragment.WaitingLocationFragment;

import java.util.List;

/**
 * Activity that manages fragments for the shadow screen.
 */
public class ShadowInitialActivity extends WalkmateBaseActivity implements ScreenInteractionListener {

    /**
     * Null when the guide was skipped; onAttachFragment relies on that to do nothing in that case.
     */
    private GridViewPager mGridPager;
    private List<Fragment> mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shadow_initial);
        boolean showWearOsSetupWizard =
                SharedPreferencesHelper.getBoolean("show_setup_guide",
                        true);

        // Initialize gridPager
        if (showWearOsSetupWizard) {
            mGridPager = (GridViewPager) findViewById(R.id.shadow_pager);
            mGridPager.setVisibility(View.VISIBLE);
            mFragments = createFragmentList();
            final SingleLineGridAdapter singleLineGridAdapter = new SingleLineGridAdapter(
                    getFragmentManager(), mFragments);
            setGridAdapter(mGridPager, singleLineGridAdapter);
            DotsPageIndicator dotsPageIndicator =
                    (DotsPageIndicator) findViewById(R.id.shadow_page_indicator);
            dotsPageIndicator.setPager(mGridPager);
            // Refreshes the dots after the adapter is set, so the indicator shows the guide's page
            // count.
            dotsPageIndicator.onDataSetChanged();
        } else {
            // The commit is skipped while finishing or stopped, and the container then stays
            // empty.
            if (!isFinishing() && !isActivityStopped()) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.shadow_container, new ShadowTrainingListFragment()).commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches the one in onWaitingLocationTimerFinished, and the result code
        // matches what LocationNotFoundActivity.setActivityResult sets, so other results are
        // ignored.
        if (requestCode == 944343721 &&
                resultCode == 944343767
                && data != null) {
            FragmentManager fragmentManager = getFragmentManager();
            // TextUtils.equals returns false for a missing extra, and that case falls into the
            // switch-to-indoor branch.
            if (TextUtils.equals(data.getStringExtra("button.cliked"),
                    "retry.location.button.clicked.extra")) {
                // Switch to WaitingLocationFragment.
                fragmentManager.beginTransaction().replace(R.id.shadow_container,
                        new WaitingLocationFragment(), null).commit();
            } else {
                Fragment fragment =
                        fragmentManager.findFragmentById(R.id.shadow_container);
                // instanceof is false for an empty container, so nothing happens then. For a Long
                // id 5 passed out, the id comes back as 5; it is 0 when the extra is absent.
                if (fragment instanceof ShadowTrainingListFragment) {
                    ((ShadowTrainingListFragment) fragment)
                            .switchSelectedTrainingFromOutdoorToIndoor(
                                    data.getLongExtra("training_program",
                                            0L));
                }
            }
        }
    }

    @Override
    public List<Fragment> createFragmentList() {
        return createList(
                ShadowSetupGuideFragment.getNewInstance(0),
                ShadowSetupGuideFragment.getNewInstance(1));
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Remove the grid pager when the training list fragment is attached
        if (mGridPager != null) {
            if (fragment instanceof ShadowTrainingListFragment) {
                // Removing the pages before hiding the pager keeps the guide views from staying on
                // screen under the list.
                mGridPager.removeAllViews();
                mGridPager.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScreenExecutionFinished(
            Fragment fragment, String action, boolean isOutdoor) {
        // NOOP
    }

    @Override
    public void onProgramSelected(Program program) {
        // NOOP
    }

    @Override
    public void onGpsNotEnabled(Fragment fragment) {
        // The service is stopped before the list returns, and the list fragment is replaced
        // whatever its state.
        BaseTrainingService.requestStopService();
        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment shadowTrainingListFragment = new ShadowTrainingListFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.shadow_container, shadowTrainingListFragment)
                    .commit();
        }
    }

    @Override
    public void onGpsSignalFound(Fragment fragment, boolean phoneGpsDisabled) {
        // finish() after the launch takes this screen off the back stack, so back from the
        // training does not return here.
        startActivity(new Intent(ApplicationData.getAppContext(), ShadowTrainingActivity.class));
        finish();
    }

    @Override
    public void onWaitingLocationTimerSelected(Fragment fragment) {
        BaseTrainingService.requestStopService();
        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment shadowTrainingListFragment = new ShadowTrainingListFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.shadow_container, shadowTrainingListFragment)
                    .commit();
        }
    }

    @Override
    public void onWaitingLocationTimerFinished(Fragment fragment, Object object) {
        // Unlike the other location callbacks, this one does not stop the training service.
        if (!isFinishing() && !isActivityStopped()) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment shadowTrainingListFragment = new ShadowTrainingListFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.shadow_container, shadowTrainingListFragment)
                    .commit();
        }
        // Only a Long id opens the location-not-found screen; any other object just leaves the
        // list showing.
        if (object instanceof Long) {
            Intent intent =
                    new Intent(ApplicationData.getAppContext(), LocationNotFoundActivity.class);
            intent.putExtra("training_program", ((Long) object).longValue());
            // The long is boxed again on the other side, so LocationNotFoundActivity returns it as
            // a Long extra that onActivityResult reads back.
            startActivityForResult(intent, 944343721);
        }
    }
}
