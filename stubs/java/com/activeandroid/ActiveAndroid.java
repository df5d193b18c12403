/*
 * Stand-in for com.activeandroid.ActiveAndroid of ActiveAndroid (the watch's database library),
 * which no registry serves. Written from its callers.
 *
 * Holds the one SQLite database of the Model classes and runs transactions on it. The database
 * is opened on first use with the running application's context, named by the AA_DB_NAME
 * meta-data of the application (default "Application.db"); each Model class gets its table the
 * first time it is used.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

    private static final String DEFAULT_DB_NAME = "Application.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sTables = new HashSet<>();
    private static final List<TypeSerializer> sSerializers = new ArrayList<>();

    private ActiveAndroid() {
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /** The database of the running application, opened if needed. */
    static synchronized SQLiteDatabase getDatabase() {
        Context context = currentApplication();
        if (sHelper == null || context != sContext) {
            if (sHelper != null) {
                sHelper.close();
            }
            sContext = context;
            sTables.clear();
            sSerializers.clear();
            Bundle metaData = metaData(context);
            String name = metaData != null ? metaData.getString("AA_DB_NAME") : null;
            loadSerializers(metaData != null ? metaData.getString("AA_SERIALIZERS") : null);
            sHelper = new SQLiteOpenHelper(context, name != null ? name : DEFAULT_DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Tables are made when their Model class is first used.
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    /** The database, with the table of {@code type} created if it was not yet. */
    static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = getDatabase();
        if (sTables.add(type)) {
            db.execSQL(TableInfo.get(type).getCreateSql());
        }
        return db;
    }

    /** The serializer for fields of the given type, or null. */
    static synchronized TypeSerializer getSerializer(Class<?> fieldType) {
        getDatabase();
        for (TypeSerializer serializer : sSerializers) {
            if (serializer.getDeserializedType().isAssignableFrom(fieldType)) {
                return serializer;
            }
        }
        return null;
    }

    private static void loadSerializers(String names) {
        if (names == null) {
            return;
        }
        for (String name : names.split(",")) {
            String className = name.trim();
            if (className.isEmpty()) {
                continue;
            }
            try {
                sSerializers.add((TypeSerializer) Class.forName(className).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create serializer " + className, e);
            }
        }
    }

    private static Bundle metaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application == null) {
                throw new IllegalStateException("No running application to open the database with");
            }
            return (Context) application;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application to open the database with", e);
        }
    }
}
