/*
 * Holds the app's custom permission names as string constants, each prefixed with the app's
 * package name.
 */
package com.velnenor.androidapp.walkmate;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.velnenor.androidapp.walkmate.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.velnenor.androidapp.walkmate.permission.MAPS_RECEIVE";
    }
}
