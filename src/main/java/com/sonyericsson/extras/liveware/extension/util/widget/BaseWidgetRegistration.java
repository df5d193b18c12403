package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.registration.WidgetRegistrationInfo;

/**
 * Base class holding widget registration information. Extend this class, add
 * the needed things to the constructor, then you can send an instance of this
 * object to the registration helper. The preview Uri may point to an android
 * resource, e.g. "android.resource://mypackage/drawable/myimage".
 */
public class BaseWidgetRegistration implements WidgetRegistrationInfo {

    private final String mName;
    private final String mType;
    private final String mKey;
    private final int mHeight;
    private final int mWidth;
    private final String mPreviewUriString;

    /**
     * Creates a new <code>WidgetRegistrationInfo</code> instance
     *
     * @param name The name
     * @param key The key
     * @param width The width
     * @param height The height
     * @param type The type
     * @param previewUriString The preview Uri as string
     */
    public BaseWidgetRegistration(String name, String key, int width,
            int height, String type, String previewUriString) {
        // Values are stored as given with no checks; null strings and zero or negative sizes are
        // returned unchanged by the getters.
        this.mName = name;
        this.mKey = key;
        this.mWidth = width;
        this.mHeight = height;
        this.mType = type;
        this.mPreviewUriString = previewUriString;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    /**
     * Ignores the context and returns the string passed to the constructor unchanged, so a null
     * given there comes back as null.
     */
    @Override
    public String getPreviewUri(Context context) {
        return mPreviewUriString;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getType() {
        return mType;
    }

}
