package com.velnenor.androidapp.walkmate.event;

import android.app.Fragment;

/**
 * Event bus helper class to notify when a fragment is closed
 */
public class OnWaitingLocationEvent {

    public final Fragment fragment;
    public final String fragmentName;

    /**
     * Both fields are final, so an event cannot change once posted. Neither argument is checked
     * for null.
     */
    public OnWaitingLocationEvent(Fragment fragment, String fragmentName) {
        this.fragment = fragment;
        this.fragmentName = fragmentName;
    }
}
