package com.velnenor.androidapp.walkmate.event;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Event that indicates that a fragment should be started.
 *
 */
public class OnReplaceFragmentRequestedEvent {

    /**
     * No field has a setter, so an event's values stay fixed after construction.
     */
    private FragmentManager mFragmentManager;
    private Class<? extends Fragment> mFragmentClass;
    /**
     * Holds the caller's Bundle reference, so later changes the sender makes to it are still
     * visible through getBundle.
     */
    private Bundle mBundle;
    private boolean mIsUpdateCurrentView;
    /**
     * Creates an event representing the fact that a fragment should be traded.
     *  @param fragmentManager the fragment Manager needed for doing the fragment trade.
     * @param fragmentClass the Fragment class that should be traded in.
     * @param bundle Parameter the target Fragment could need
     * @param isUpdateCurrentView checks whether user needs to update current view or not
     */
    public OnReplaceFragmentRequestedEvent(FragmentManager fragmentManager,
            Class<? extends Fragment> fragmentClass, Bundle bundle, boolean isUpdateCurrentView) {
        mFragmentManager = fragmentManager;
        mFragmentClass = fragmentClass;
        mBundle = bundle;
        // No argument is checked; a null manager, class or bundle is passed on unchanged to
        // whoever reads this event.
        mIsUpdateCurrentView = isUpdateCurrentView;
    }

    /**
     * Returns the fragmentManager to be used for the fragment trade.
     *
     * @return A fragment manager
     */
    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    /**
     * Returns the bundle information to be used for sending data to next fragment
     *
     * @return A bundle
     */
    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Returns the fragment class that should be traded.
     *
     * @return A fragment class
     */
    public Class<? extends Fragment> getFragmentClass() {
        return mFragmentClass;
    }

    /**
     * Returns true to update current view
     *
     * @return isUpdateCurrentView value
     */
    public boolean isUpdateCurrentView() {
        return mIsUpdateCurrentView;
    }
}
