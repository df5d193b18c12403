package com.velnenor.androidapp.walkmate.view.settings;

/**
 * Defines the callback method used when a settings elements is clicked.
 */
public interface SettingsItemClickListener {

    /**
     * Called on click
     * 
     * @param id - the id of the clicked item.
     */
    public void onItemClick(int id);

}
