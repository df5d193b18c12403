package com.velnenor.androidapp.walkmate.view.main;

import android.app.Fragment;

/**
 * Listener for when user back press on fragment.
 */
public interface OnBackPressedListener {
    /**
     * Called on back press; returns a Fragment to the caller.
     */
    Fragment onBackPressed();
}
