package com.velnenor.androidapp.walkmate.view.mova;

import android.app.Fragment;
import android.app.FragmentManager;

import com.velnenor.androidapp.walkmate.view.help.setupguide.SetupGuidePageAdapter;

import java.util.List;

/**
 * Pages of the Mova how-to: the same fixed list of fragments as the setup guide pages.
 */
public class MovaPageAdapter extends SetupGuidePageAdapter {

    public MovaPageAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager, fragments);
    }

    /**
     * Removes the page at the position from the fragment manager.
     *
     * @param position index of the page
     */
    public void removeAdapter(int position) {
        removeFragments(position);
    }
}
