/*
 * Stand-in for com.activeandroid.Model of ActiveAndroid (the watch's database library), which
 * no registry serves. Written from its callers.
 *
 * A row of the table of its class (see TableInfo): save() inserts it, or updates it once it has
 * an id; delete() removes it. The table is created on first use.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    private Long mId;

    public Model() {
    }

    /** The row id, or null while the model was never saved. */
    public Long getId() {
        return mId;
    }

    void setId(Long id) {
        mId = id;
    }

    /** Writes the model to its table and returns its row id. */
    public Long save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        ContentValues values = info.toValues(this);
        if (mId != null) {
            int updated = db.update("`" + info.getName() + "`", values, TableInfo.ID_COLUMN + " = ?",
                    new String[] {String.valueOf(mId)});
            if (updated > 0) {
                return mId;
            }
            values.put(TableInfo.ID_COLUMN, mId);
        }
        long id = db.insertOrThrow("`" + info.getName() + "`", null, values);
        mId = id;
        return mId;
    }

    /** Removes the model's row from its table. */
    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.get(getClass());
        ActiveAndroid.getDatabase(getClass()).delete("`" + info.getName() + "`",
                TableInfo.ID_COLUMN + " = ?", new String[] {String.valueOf(mId)});
    }

    /** The saved model of the given class and id, or null. */
    static <T extends Model> T load(Class<? extends Model> type, long id) {
        TableInfo info = TableInfo.get(type);
        Cursor cursor = ActiveAndroid.getDatabase(type).query("`" + info.getName() + "`", null,
                TableInfo.ID_COLUMN + " = ?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            return cursor.moveToFirst() ? info.<T>load(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
