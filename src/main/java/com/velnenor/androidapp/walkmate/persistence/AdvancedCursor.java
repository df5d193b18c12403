package com.velnenor.androidapp.walkmate.persistence;

import android.database.Cursor;

/**
 * This class is a helper used to wrap the default Android Cursor.
 */
public class AdvancedCursor {

    /**
     * Cursor object.
     */
    private Cursor mCursor;

    /**
     * Constructor.
     *
     * @param cursor Cursor instance.
     */
    public AdvancedCursor(Cursor cursor) {
        // The wrapper never moves or closes the cursor; the caller positions it on a row first and
        // closes it when done.
        mCursor = cursor;
    }

    /**
     * Helper function to get INT data from Cursor.
     *
     * @param columName Name of the column to read.
     * @return Value read from the DB.
     */
    public int getInt(String columName) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name, so a
        // misspelt name fails here instead of reading index -1.
        return mCursor.getInt(mCursor.getColumnIndexOrThrow(columName));
    }

    /**
     * Helper function to get LONG data from Cursor.
     *
     * @param columName Name of the column to read.
     * @return Value read from the DB.
     */
    public long getLong(String columName) {
        return mCursor.getLong(mCursor.getColumnIndexOrThrow(columName));
    }

    /**
     * Helper function to get String data from Cursor.
     *
     * @param columName Name of the column to read.
     * @return Value read from the DB.
     */
    public String getString(String columName) {
        // Every getter reads the row the cursor is currently on. Calling one before moving to a
        // row, or after the last row, makes the cursor throw.
        return mCursor.getString(mCursor.getColumnIndexOrThrow(columName));
    }

    /**
     * Helper function to get Short data from Cursor.
     *
     * @param columName Name of the column to read.
     * @return Value read from the DB.
     */
    public short getShort(String columName) {
        return mCursor.getShort(mCursor.getColumnIndexOrThrow(columName));
    }

    /**
     * Helper function to get Float data from Cursor.
     *
     * @param columName Name of the column to read.
     * @return Value read from the DB.
     */
    public float getFloat(String columName) {
        return mCursor.getFloat(mCursor.getColumnIndexOrThrow(columName));
    }

    /**
     * Helper function to get Blob data from Cursor.
     *
     * @param columName Name of the column to read.
     * @return Value read from the DB.
     */
    public byte[] getBlob(String columName) {
        return mCursor.getBlob(mCursor.getColumnIndexOrThrow(columName));
    }
}
