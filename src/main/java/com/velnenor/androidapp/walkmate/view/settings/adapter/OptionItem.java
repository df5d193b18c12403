package com.velnenor.androidapp.walkmate.view.settings.adapter;

import android.widget.CompoundButton.OnCheckedChangeListener;

/**
 * OptionItem represents an item to be displayed inside the ListView.
 * It contains the type of the item, an icon id
 * and the title id that it will display in the TextView.
 */
public class OptionItem {
    //All the different layouts of the OptionItem.
    public enum ViewType {
        LIST_ITEM, SCHEDULE_ROW, CHECK_ITEM, HEADER_ITEM, LIST_ITEM_IMAGE
    }

    //Attributes.
    private int mTitleId;
    /**
     * Drawable resource id shown as the icon of LIST_ITEM_IMAGE rows. It stays 0 when a
     * constructor without pickId is used.
     */
    private int mPickId;
    private ViewType mViewType;
    private OnCheckedChangeListener mCheckClick;
    /**
     * Items start clickable. The adapter's isEnabled reads this flag, and it also greys out the
     * row's title and subtitle.
     */
    private boolean mEnabled = true;

    //Constructors.
    public OptionItem(int textId, int pickId, ViewType viewType) {
        mTitleId = textId;
        mPickId = pickId;
        mViewType = viewType;
    }

    public OptionItem(int textId, int pickId, ViewType viewType,
                      OnCheckedChangeListener checkClick) {
        mTitleId = textId;
        mPickId = pickId;
        mViewType = viewType;
        mCheckClick = checkClick;
    }

    public OptionItem(int titleId, ViewType viewType) {
        mTitleId = titleId;
        mViewType = viewType;
    }

    /**
     * Without a listener, mCheckClick stays null, and a HEADER_ITEM built with null shows no
     * switch.
     */
    public OptionItem(int titleId, ViewType viewType, OnCheckedChangeListener checkClick) {
        mTitleId = titleId;
        mViewType = viewType;
        mCheckClick = checkClick;
    }

    //Methods.
    public int getTextId() {
        return mTitleId;
    }

    public ViewType getViewType() {
        return mViewType;
    }

    public int getPickId() {
        return mPickId;
    }


    public OnCheckedChangeListener getCheckClickListener() {
        return mCheckClick;
    }

    /**
     * Set whether this item will or will not be clickable.
     *
     * @param enabled true if it will be clickable, false for the opposite.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Fetch whether this item will or will not be clickable.
     *
     * @return true if it is clickable, false for the opposite case.
     */
    public boolean isEnabled() {
        return mEnabled;
    }
}
