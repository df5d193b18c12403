/*
 * Declares three callbacks an implementer receives when ambient mode starts, updates or ends.
 */
package com.velnenor.androidapp.walkmate.view.interactor;

public interface OnAmbientChangeListener {

    void onEnterAmbient();

    void onUpdateAmbient();

    void onExitAmbient();

}
