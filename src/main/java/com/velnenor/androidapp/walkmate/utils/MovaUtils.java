package com.velnenor.androidapp.walkmate.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the Mova sitting reminder.
 */
public final class MovaUtils {

    private MovaUtils() {
    }

    /**
     * @param millis a point in time
     * @param pattern a {@link SimpleDateFormat} pattern, e.g. "HH:mm:ss"
     * @return the time in the given pattern, in the default locale and time zone
     */
    public static String currentMillisToDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
