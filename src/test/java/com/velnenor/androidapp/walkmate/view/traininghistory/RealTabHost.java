package com.velnenor.androidapp.walkmate.view.traininghistory;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code: Robolectric's ShadowTabHost answers getTabWidget() with null and
 * keeps tabs to itself, so the details screens' FragmentTabHost would show no tab.
 * Use with @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Lets TabHost.TabSpec run its own code too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
