package com.velnenor.androidapp.walkmate.model;

import com.google.android.gms.wearable.DataMap;

import java.io.Serializable;

/**
 * Interface that should be implemented by any model that should be transmitted to the wearable
 * using {@link com.google.android.gms.wearable.DataMap}
 */
public interface WearableEntity extends Serializable{

    /**
     * Fills this instance from a map produced by export on the other device.
     */
    void load(DataMap dataMap);

    DataMap export();
}
