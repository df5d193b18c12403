/*
 * Callback through which a fragment asks its host to show or hide a progress indicator.
 */
package com.velnenor.androidapp.walkmate.view.listener;

public interface EditGeoTagFragmentListener {
    public void isProgressLoading(boolean show);
}
