/*
 * Holds a service card's title, service id and image id, all set once in the constructor. Only the
 * title and image id have getters.
 */
package com.velnenor.androidapp.walkmate.model;

public class VivoServicesData {

    private String mCardTitle;
    private int mServiceId;
    private int mImageId;

    public VivoServicesData(String serviceTitle, int serviceId, int imageId) {
        this.mCardTitle = serviceTitle;
        this.mServiceId = serviceId;
        this.mImageId = imageId;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getCardTitle() {
        return mCardTitle;
    }
}
