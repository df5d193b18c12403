/*
 * Holds two long identifiers that link one training to the training it uses as its ghost. It
 * copies them to and from a DataMap so the pair can cross the Wearable data API, and export
 * followed by load restores both values.
 */
package com.velnenor.androidapp.walkmate.liveware.wearable.model;

import com.google.android.gms.wearable.DataMap;

/**
 * The entity class that represents the relation between ghost and training
 */
public class GhostRelation implements WearableEntity {

    /**
     * These key strings are the format on the wire, so both sides must use the same keys; renaming
     * one stops load from finding values written under the old name.
     */
    private static final String TRAINING_ID = "training.id";
    private static final String GHOST_TRAINING_FK = "ghost.training.fk";

    private long mTrainingID;
    private long mGhostTrainingFk;

    public void setTrainingID(long id) {
        this.mTrainingID = id;
    }

    public long getTrainingID() {
        return mTrainingID;
    }

    public void setGhostTrainingFk(long id) {
        this.mGhostTrainingFk = id;
    }

    public long getGhostTrainingFk() {
        return mGhostTrainingFk;
    }

    @Override
    public void load(DataMap source) {
        // A null source leaves both fields as they were instead of zeroing them.
        if (source != null) {
            this.mTrainingID = source.getLong(TRAINING_ID);
            this.mGhostTrainingFk = source.getLong(GHOST_TRAINING_FK);
        }
    }

    @Override
    public DataMap export() {
        DataMap ret = new DataMap();
        ret.putLong(TRAINING_ID, mTrainingID);
        ret.putLong(GHOST_TRAINING_FK, mGhostTrainingFk);
        return ret;
    }
}
