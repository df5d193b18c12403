/*
 * Shows the first MOVA how-to page. It tints the status bar on creation and inflates the intro
 * layout, whose optional link opens a web page. It locks the navigation drawer once the view
 * exists.
 */
package com.velnenor.androidapp.walkmate.view.mova;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.ThemeUtils;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

/**
 * The MovaInitialFragment
 * This fragment holds the initial text from the first screen shown by the MovaHowToFragment.
 */
public class MovaInitialFragment extends Fragment {

    private TextView mLink;

    /**
     * The tint is applied in onCreate, before any view exists. MovaHowToFragment applies the same
     * colour again when page 0 is selected.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.changeStatusBarColor(R.color.mova_initial_statusbar, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout rl = null;
        // With no container, no view is created and null is returned.
        if (container == null) {
            return rl;
        }
        rl = (RelativeLayout) inflater.inflate(R.layout.layout_mova_initial_fragment, container, false);

        mLink = (TextView) rl.findViewById(R.id.initial_link);
        // The link view is optional in the layout; without it no click handler is attached.
        if (mLink != null) {
            mLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the page with any activity that handles ACTION_VIEW for this URI.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://promo.example/apwms"));
                    startActivity(browserIntent);
                }
            });
        }
        return rl;
    }

    /**
     * Requires a MainActivity host. The drawer stays locked until MovaHowToFragment unlocks it on
     * leaving.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setDrawerLockMoode();
    }
}
