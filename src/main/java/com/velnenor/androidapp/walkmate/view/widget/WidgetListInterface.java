package com.velnenor.androidapp.walkmate.view.widget;

/**
 * Interface to store last clicked item on Widget Dialog
 */
public interface WidgetListInterface {

    /**
     * Method to store last clicked item
     *
     * @param position Last clicked item
     */
    void setLastSelectedItem(int position);
}
