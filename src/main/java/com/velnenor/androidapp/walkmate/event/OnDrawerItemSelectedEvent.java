package com.velnenor.androidapp.walkmate.event;

import android.app.Fragment;

/**
 * Event that indicates that a drawer item has been selected, an item containing a fragment class.
 */
public class OnDrawerItemSelectedEvent {

    /**
     * Stored exactly as passed, with no null check; getItemClass returns this same value to every
     * subscriber.
     */
    private final Class<? extends Fragment> mClass;

    /**
     * Creates an event representing that a drawer item has been selected.
     * @param clazz The fragment class that was selected.
     */
    public OnDrawerItemSelectedEvent(Class<? extends Fragment> clazz) {
        mClass = clazz;
    }

    /**
     * @return The class that was selected.
     */
    public Class<? extends Fragment> getItemClass() {
        return mClass;
    }

}
