/*
 * Single callback reporting whether a wearable is connected or not.
 */
package com.velnenor.androidapp.walkmate.listener;

public interface WearableConnectionListener {

    void isWearableConnected(boolean connected);
}
