/*
 * Rounds doubles half away from zero, and computes a truncated integer percentage that is 0 when
 * either input is zero.
 */
package com.velnenor.androidapp.walkmate.utils;

/**
 * Contains various Math related functions
 */
public final class MathUtils {

    public static int roundSpecial(final double x){
        // The cast truncates toward zero, so adding or subtracting 0.5 first rounds halves
        // outward: 2.5 gives 3 and -2.5 gives -3.
        return x < 0.0 ? (int)(x - 0.5) : (int)(x + 0.5);
    }

    public static int getPercentage(final int divisor, final int value) {
        float percentage = 0;
        if(value != 0 && divisor != 0) {
            percentage = (float)value / (float)divisor * 100f;
        }
        // The cast truncates, so a value of 2 with a divisor of 3 gives 66.
        return (int)percentage;
    }
}
