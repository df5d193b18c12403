package com.velnenor.androidapp.walkmate.view.main.adapter;

/**
 * One row of the navigation drawer: its text, its icon and its type, the ordinal of a
 * DrawerListAdapter.LIST_ITEM.
 */
public class DrawerListItem {

    private final int mTextId;

    private final int mIconId;

    private final int mTypeItem;

    /**
     * @param textId string resource of the row text, 0 for none
     * @param iconId drawable resource of the row icon, 0 for none
     * @param typeItem the row type
     */
    public DrawerListItem(int textId, int iconId, int typeItem) {
        mTextId = textId;
        mIconId = iconId;
        mTypeItem = typeItem;
    }

    public int getTextId() {
        return mTextId;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getTypeItem() {
        return mTypeItem;
    }
}
