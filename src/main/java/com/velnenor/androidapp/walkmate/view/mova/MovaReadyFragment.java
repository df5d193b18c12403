package com.velnenor.androidapp.walkmate.view.mova;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.walkmate.R;

/**
 * The MovaReadyFragment
 * This fragment basically controls the way the 'Ready' part of the MOVA feature is shown.
 */
public class MovaReadyFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout rl = null;
        // With no parent container, no view is created and null is returned.
        if (container == null) {
            return rl;
        }
        // attachToRoot is false because the pager adds the page view itself.
        rl = (RelativeLayout) inflater.inflate(R.layout.layout_mova_ready_fragment, container, false);
        return rl;
    }
}
