/*
 * A static setup guide page that inflates the wearables layout without attaching it to the
 * container, and on detach calls UIUtils.removeFragmentChild before the superclass detach runs.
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

public class SetupGuideBatteryFragment extends Fragment {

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
