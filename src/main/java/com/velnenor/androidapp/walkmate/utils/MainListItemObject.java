package com.velnenor.androidapp.walkmate.utils;

/**
 * A row of the watch's menu lists: an icon and its label.
 */
public class MainListItemObject {

    private final int mResourceId;

    private final String mDescription;

    /**
     * @param resourceId drawable of the row's icon
     * @param description the row's label
     */
    public MainListItemObject(int resourceId, String description) {
        mResourceId = resourceId;
        mDescription = description;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public String getDescription() {
        return mDescription;
    }
}
