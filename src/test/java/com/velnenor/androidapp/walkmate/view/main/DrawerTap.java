/*
 * Used by tests that switch screens through the navigation drawer. The drawer opens and closes
 * without animation, and populateItems makes the ListView create its rows so that
 * getChildAt(position) returns a row. The position is passed both as the position and as the id of
 * the click.
 */
package com.velnenor.androidapp.walkmate.view.main;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;

/** The user opens MainActivity's drawer, taps the row at position and the drawer closes. */
public final class DrawerTap {

    /**
     * Only the static tap method is meant for use.
     */
    private DrawerTap() {
    }

    public static void tap(MainActivity activity, int position) throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView list = activity.findViewById(R.id.drawer_list);
        View pane = activity.findViewById(R.id.layout_drawer_list);
        drawer.openDrawer(pane, false);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        drawer.closeDrawer(pane, false);
        PhoneHost.settle();
    }
}
