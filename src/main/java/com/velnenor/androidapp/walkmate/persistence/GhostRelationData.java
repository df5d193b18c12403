/*
 * Reads and writes the link table that pairs a training id with a ghost training id, using the
 * database helper held by the application object. getConnection falls back to refreshDBConnection
 * when that helper is null. insert stores one pair, getTrainingsByGhostId lists the trainings
 * linked to one ghost, and selectAll turns every row into a Ghost.
 */
package com.velnenor.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.androidapp.walkmate.model.Ghost;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class helping to access the GhostRelation table in the DB
 */
public class GhostRelationData {

    public static synchronized DataBaseHelper getConnection() {
        DataBaseHelper dataBaseHelper = ((ApplicationData) ApplicationData.getAppContext()).getDataBaseHelper();
        if (dataBaseHelper == null) {
            dataBaseHelper = ((ApplicationData) ApplicationData.getAppContext()).refreshDBConnection();
        }
        return dataBaseHelper;
    }

    public static synchronized long insert(long trainingId, long ghostId){
        ContentValues values = new ContentValues();
        values.put("fk_training_id", trainingId);
        values.put("fk_ghost_training_id", ghostId);
        // insertOrThrow returns the new row id and throws an SQLException on failure rather than
        // returning -1.
        return getConnection().getWritableDatabase().insertOrThrow("walkmate_table_training_ghost_relation", null, values);
    }

    public static synchronized List<Long> getTrainingsByGhostId(long ghostId){
        List<Long> trainingsIds = new ArrayList<Long>();
        String[] columns = new String[]{"*"};
        String[] args = new String[]{String.valueOf(ghostId)};
        Cursor cursor = getConnection().getWritableDatabase().query("walkmate_table_training_ghost_relation", columns,
                "fk_ghost_training_id=?",args,null,null,null);
        // The cursor starts before the first row, so a ghost with no links yields an empty list.
        while(cursor.moveToNext()){
            trainingsIds.add(cursor.getLong(cursor.getColumnIndex("fk_training_id")));
        }
        cursor.close();
        return trainingsIds;
    }

    public static ArrayList<Ghost> selectAll() {
        ArrayList<Ghost> ghosts = new ArrayList<>();
        try{
            Cursor c = getConnection().getReadableDatabase().query("walkmate_table_training_ghost_relation", null, null, null, null, null, null);

            if(c.moveToFirst()){
                while(!c.isAfterLast()) {
                    Ghost t = new Ghost(c.getInt(c.getColumnIndex("fk_training_id")),
                            c.getInt(c.getColumnIndex("fk_ghost_training_id")));
                    ghosts.add(t);
                    c.moveToNext();
                }
            }
            c.close();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return ghosts;
    }
}
