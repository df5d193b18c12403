/*
 * Stand-in for com.activeandroid.query.From of ActiveAndroid (the watch's database library),
 * which no registry serves. Written from its callers.
 *
 * The table part of a Select or Delete: where() adds a condition (several are joined with AND)
 * whose '?' marks take the given values as parameters; execute() runs the query.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.QueryRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From {

    private final Class<? extends Model> mTable;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<>();

    From(Class<? extends Model> table, boolean delete) {
        mTable = table;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append('(').append(clause).append(')');
        if (args != null) {
            Collections.addAll(mArgs, args);
        }
        return this;
    }

    /** The selected models (an empty list for a Delete, which deletes the rows). */
    public <T extends Model> List<T> execute() {
        String where = mWhere.length() > 0 ? mWhere.toString() : null;
        if (mDelete) {
            QueryRunner.delete(mTable, where, mArgs);
            return new ArrayList<>();
        }
        return QueryRunner.select(mTable, where, mArgs, null);
    }

    /** The first selected model, or null. */
    public <T extends Model> T executeSingle() {
        String where = mWhere.length() > 0 ? mWhere.toString() : null;
        if (mDelete) {
            QueryRunner.delete(mTable, where, mArgs);
            return null;
        }
        List<T> result = QueryRunner.select(mTable, where, mArgs, "1");
        return result.isEmpty() ? null : result.get(0);
    }
}
