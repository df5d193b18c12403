package com.velnenor.androidapp.walkmate.liveware.control;

import android.os.Bundle;

/**
 * Lets a view ask its host to redraw, set the screen state, push a view by id, or pop.
 */
public interface BaseExtensionCallback {
    public void requestRender();
    public void requestScreenState(int screenState);
    public void addToStack(int layoutReference, Bundle bundle);
    public void popStack();
}
