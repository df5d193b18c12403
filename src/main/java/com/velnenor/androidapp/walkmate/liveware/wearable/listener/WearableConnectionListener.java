/*
 * Callback reporting whether a wearable device is currently connected.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.listener;

public interface WearableConnectionListener {
    void isWearableConnected(boolean connectedToWear);
}
