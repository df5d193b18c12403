/*
 * Stores, through an ActiveAndroid table, a link from one training ID to the ID of the training
 * used as its ghost, and copies that pair into and out of a Wear DataMap. export always writes
 * both longs under the two key constants, and load reads them back under the same keys, so loading
 * an exported map gives back the same pair.
 */
package com.velnenor.androidapp.walkmate.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.android.gms.wearable.DataMap;

/**
 * Model that links a training to the training used as its ghost
 */
@Table(name = "GhostTraining")
public class GhostTraining extends Model implements WearableEntity {

    private final static String TRAINING_ID = "training.id";
    private final static String GHOST_TRAINING_FK = "ghost.training.fk";

    /**
     * The unique constraint with REPLACE means that saving a second row with the same training ID
     * replaces the earlier row, so each training keeps at most one ghost link.
     */
    @Column(name = "_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private long mTrainingID;

    @Column(name = "fk_ghost_training_id")
    private long mGhostTrainingFk;

    public void setTrainingID(long trainingID) {
        mTrainingID = trainingID;
    }

    public long getTrainingID() {
        return mTrainingID;
    }

    public void setGhostTrainingFk(long fk) {
        mGhostTrainingFk = fk;
    }

    public long getGhostTrainingFk() {
        return mGhostTrainingFk;
    }

    @Override
    public void load(DataMap dataMap) {
        // A null map leaves both IDs unchanged instead of zeroing them.
        if (dataMap != null) {
            mTrainingID = dataMap.getLong(TRAINING_ID);
            mGhostTrainingFk = dataMap.getLong(GHOST_TRAINING_FK);
        }
    }

    @Override
    public DataMap export() {
        DataMap trainingDataMap = new DataMap();
        trainingDataMap.putLong(TRAINING_ID, mTrainingID);
        trainingDataMap.putLong(GHOST_TRAINING_FK, mGhostTrainingFk);
        return trainingDataMap;
    }
}
