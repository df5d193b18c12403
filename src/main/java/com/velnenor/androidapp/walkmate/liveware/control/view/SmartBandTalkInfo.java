package com.velnenor.androidapp.walkmate.liveware.control.view;

/**
 * One page of the SmartBand Talk usage guide: a preview image, a title in the accent color and
 * the texts shown below it.
 */
public class SmartBandTalkInfo {

    private int mImage;

    private String mTitle;

    private String mGeneralDescription;

    private String mSpecificDescription;

    private int mAccentColor;

    public int getmImage() {
        return mImage;
    }

    public void setmImage(int image) {
        mImage = image;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String title) {
        mTitle = title;
    }

    public void setmGeneralDescription(String generalDescription) {
        mGeneralDescription = generalDescription;
    }

    public String getmSpecificDescription() {
        return mSpecificDescription;
    }

    public void setmSpecificDescription(String specificDescription) {
        mSpecificDescription = specificDescription;
    }

    public int getmAccentColor() {
        return mAccentColor;
    }

    public void setmAccentColor(int accentColor) {
        mAccentColor = accentColor;
    }
}
