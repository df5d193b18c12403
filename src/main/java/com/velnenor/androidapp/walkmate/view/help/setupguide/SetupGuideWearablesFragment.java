/*
 * Shows one static page of the setup guide by inflating its own layout into the container without
 * attaching it, and calls UIUtils.removeFragmentChild with itself when detached, just before the
 * framework's own detach handling.
 */
package com.velnenor.androidapp.walkmate.view.help.setupguide;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.UIUtils;

/**
 * The Class SetupGuideWearablesFragment for How to setup Guide.
 */

public class SetupGuideWearablesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return (RelativeLayout)inflater.inflate(R.layout.layout_setup_guide_wearables, container, false);
    }

    @Override
    public void onDetach() {
        UIUtils.removeFragmentChild(this);
        super.onDetach();
    }
}
