/*
 * Part of the stand-in for ActiveAndroid (the watch's database library), which no registry
 * serves: runs the queries built by com.activeandroid.query on the tables of the Model classes.
 */
package com.activeandroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a select or delete on the table of a Model class, passing each parameter in its stored
 * string form (an empty list passes none), and loads each selected row.
 */
public final class QueryRunner {

    private QueryRunner() {
    }

    public static <T extends Model> List<T> select(Class<? extends Model> type, String where,
            List<Object> args, String limit) {
        TableInfo info = TableInfo.get(type);
        Cursor cursor = ActiveAndroid.getDatabase(type).query("`" + info.getName() + "`", null, where,
                toArgs(args), null, null, null, limit);
        List<T> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                result.add(info.<T>load(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public static int delete(Class<? extends Model> type, String where, List<Object> args) {
        TableInfo info = TableInfo.get(type);
        return ActiveAndroid.getDatabase(type).delete("`" + info.getName() + "`", where, toArgs(args));
    }

    private static String[] toArgs(List<Object> args) {
        if (args.isEmpty()) {
            return null;
        }
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            Object stored = TableInfo.toStored(args.get(i));
            result[i] = stored != null ? stored.toString() : null;
        }
        return result;
    }
}
