package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

/**
 * Interface for handling information about widgets. Instances of this interface
 * represent information about widget layout and will be used by the
 * registration helper. The preview Uri may point to an android resource,
 * e.g. "android.resource://mypackage/drawable/myimage".
 */
public interface WidgetRegistrationInfo {

    /**
     * Returns the width of the widget.
     *
     * @return width
     */
    int getWidth();

    /**
     * Returns the height of the widget.
     *
     * @return height
     */
    int getHeight();

    /**
     * Returns the key identifying the widget.
     *
     * @return key
     */
    String getKey();

    /**
     * Returns Uri pointing to the preview image.
     *
     * @param context The Context
     * @return Uri as string
     */
    String getPreviewUri(Context context);

    /**
     * Returns the name to be displayed to the user.
     *
     * @return name
     */
    String getName();

    /**
     * Returns the widget type.
     *
     * @return type
     */
    String getType();

}
