/*
 * Shows one of two pages of the shadow setup guide, chosen by the page index that getNewInstance
 * stores in the arguments. The outer stub and the nested second-page stub both inflate
 * asynchronously, so the page is read and applied only once the inner stub is ready. onStart and
 * onStop track whether the fragment is stopped, so the got-it button commits a transaction only
 * while that is allowed. That tap stores false under "show_setup_guide" and replaces the guide
 * with ShadowTrainingListFragment in shadow_container.
 */
package com.velnenor.androidapp.walkmate.view.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;

/**
 * Fragment for shadow setup guide page.
 *
 * @see ShadowTrainingListFragment
 */
public class ShadowSetupGuideFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key for the page index: 0 shows the first page and 1 the second.
     */
    private static final String KEY_SHADOW_GUIDE_PAGE = "shadow.setup.guide.page";

    /**
     * Read from the arguments only inside the nested inflation callback, so it stays 0 until then.
     */
    private int mPage;

    private RelativeLayout mFirstPageLayout;

    private WatchViewStub mSecondPageLayout;

    /**
     * onClick checks this flag because committing a fragment transaction after the state has been
     * saved throws IllegalStateException.
     */
    private boolean mIsActivityStopped; // Is activity stopped, before call commit.

    /**
     * Creates new instance of the shadow setup guide fragment.
     *
     * @param page The guide tutorial page.
     * @return The new instance of the shadow setup guide.
     */
    public static ShadowSetupGuideFragment getNewInstance(int page) {
        ShadowSetupGuideFragment fragment = new ShadowSetupGuideFragment();
        Bundle args = new Bundle();
        // Keeping the page in the arguments lets a recreated fragment restore it.
        args.putInt(KEY_SHADOW_GUIDE_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WatchViewStub view = (WatchViewStub) inflater.inflate(R.layout.shadow_setup_guide_stub, null);
        view.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                mFirstPageLayout = (RelativeLayout) watchViewStub.findViewById(R.id.first_shadow_page);
                mSecondPageLayout = (WatchViewStub) watchViewStub.findViewById(R.id.second_shadow_page);
                // The second page is itself a stub, so its button setup and the page switch wait
                // for its own callback, which runs inside the outer one.
                mSecondPageLayout.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                    @Override
                    public void onLayoutInflated(WatchViewStub watchViewStub) {
                        CircularButton startButton = (CircularButton) watchViewStub
                                .findViewById(R.id.pager_action_button);
                        startButton.setImageResource(R.drawable.ic_got_it);
                        startButton.setOnClickListener(ShadowSetupGuideFragment.this);
                        TextView actionText = (TextView) watchViewStub
                                .findViewById(R.id.action_description);
                        actionText.setText(R.string.WM_SHADOW_WIZARD_SECOND_PAGE_BUTTON_ACTION_TEXT);
                        ImageView backgroundImage = (ImageView) watchViewStub
                                .findViewById(R.id.background_image);
                        backgroundImage.setImageResource(R.drawable.bg_sh_wizard_action_button);
                        ImageView colorOverlay = (ImageView) watchViewStub.findViewById(R.id.overlay_color);
                        colorOverlay.setBackgroundColor(Color.TRANSPARENT);

                        // With no arguments, mPage keeps its default of 0 and the first page
                        // shows.
                        Bundle bundle = getArguments();
                        if (bundle != null) {
                            mPage = bundle.getInt(KEY_SHADOW_GUIDE_PAGE);
                        }
                        setFragmentInformation();
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsActivityStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsActivityStopped = true;
    }

    /**
     * Sets the guide information relative to current guide page.
     */
    private void setFragmentInformation() {
        // View changes are skipped if the fragment is no longer added by the time the nested
        // layout inflates.
        if (isAdded()) {
            switch (mPage) {
                case 0:
                    mFirstPageLayout.setVisibility(View.VISIBLE);
                    mSecondPageLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    mFirstPageLayout.setVisibility(View.GONE);
                    mSecondPageLayout.setVisibility(View.VISIBLE);
                    break;
                // Any other page value leaves both layouts at their inflated visibility.
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pager_action_button) {
            if (getActivity().isFinishing() || mIsActivityStopped) {
                // Can not commit fragment, if activity is stopped or finished
                return;
            }
            // The preference is written before the transaction, so it is stored even though the
            // guide is replaced.
            SharedPreferencesHelper.savePreferences("show_setup_guide", false);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.shadow_container, new ShadowTrainingListFragment())
                    .commit();
        }
    }

}
