package com.velnenor.androidapp.walkmate.liveware.wearable.model;

import com.google.android.gms.wearable.DataMap;

import java.io.Serializable;

/**
 * Interface for the Wearable entities
 */
public interface WearableEntity extends Serializable {

    /**
     * Loads the entity defined in the data map sent from the Wearable
     * 
     * @param source The data map that has the information
     */
    void load(DataMap source);

    /**
     * Exports the entity into a data map so as to be transmitted via the data API of Wearable.
     * 
     * @return The data map that contains the entity information
     */
    DataMap export();
}
