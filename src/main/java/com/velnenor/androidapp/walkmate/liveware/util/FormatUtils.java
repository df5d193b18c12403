/*
 * Formats a distance as a whole number zero-padded to at least five digits, so 42.6 becomes
 * "00043".
 */
package com.velnenor.androidapp.walkmate.liveware.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Liveware formating utils
 */
public class FormatUtils {

    public static String formatDistance(final float distance) {
        NumberFormat nf = new DecimalFormat("00000");
        nf.setMinimumIntegerDigits(5);
        nf.setMaximumFractionDigits(0);
        return nf.format(distance);
    }

}
