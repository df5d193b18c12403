package com.velnenor.androidapp.walkmate.view.walkhistory;

/**
 * Provides an interface for day listeners
 *
 */
public interface CalendarListener {
    /**
     * Called when the selected day changes
     * @param day The day that was selected
     */
    void dayChanged(int day);
}
