/*
 * Part of the stand-in for ActiveAndroid (the watch's database library), which no registry
 * serves: what the library learns about a Model class by reflection.
 *
 * The table of a Model class: its name (from @Table, else the class name), an "Id" integer
 * primary key, and one column per @Column field of the class and its superclasses up to Model.
 * Converts between field values and stored values.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TableInfo {

    static final String ID_COLUMN = "Id";

    private static final Map<Class<?>, TableInfo> sInfos = new HashMap<>();

    private final Class<? extends Model> mType;
    private final String mName;
    private final List<Field> mFields;

    private TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mName = table != null ? table.name() : type.getSimpleName();
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        mFields = Collections.unmodifiableList(fields);
    }

    static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = sInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sInfos.put(type, info);
        }
        return info;
    }

    String getName() {
        return mName;
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(mName)
                .append("` (`").append(ID_COLUMN).append("` INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", `").append(column.name()).append("` ").append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        return sql.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (Field field : mFields) {
            String column = field.getAnnotation(Column.class).name();
            try {
                Object value = field.get(model);
                TypeSerializer serializer = ActiveAndroid.getSerializer(field.getType());
                if (serializer != null) {
                    value = serializer.serialize(value);
                }
                put(values, column, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    <T extends Model> T load(Cursor cursor) {
        try {
            java.lang.reflect.Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN)));
            for (Field field : mFields) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index >= 0) {
                    field.set(model, read(cursor, index, field.getType()));
                }
            }
            @SuppressWarnings("unchecked")
            T result = (T) model;
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load a " + mType.getName(), e);
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        TypeSerializer serializer = ActiveAndroid.getSerializer(type);
        if (serializer != null) {
            return serializer.deserialize(cursor.isNull(index) ? null : readPlain(cursor, index, serializer.getSerializedType()));
        }
        if (cursor.isNull(index)) {
            return type.isPrimitive() ? primitiveDefault(type) : null;
        }
        return readPlain(cursor, index, type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readPlain(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == char.class || type == Character.class) {
            String s = cursor.getString(index);
            return s.isEmpty() ? '\0' : s.charAt(0);
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index));
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type == Calendar.class) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(cursor.getLong(index));
            return calendar;
        } else if (Model.class.isAssignableFrom(type)) {
            return Model.load((Class<? extends Model>) type, cursor.getLong(index));
        }
        throw new IllegalArgumentException("No column type for " + type.getName());
    }

    private static Object primitiveDefault(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == char.class) {
            return '\0';
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        } else if (type == long.class) {
            return 0L;
        } else if (type == short.class) {
            return (short) 0;
        } else if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }

    private static void put(ContentValues values, String column, Object value) {
        Object stored = toStored(value);
        if (stored == null) {
            values.putNull(column);
        } else if (stored instanceof Long) {
            values.put(column, (Long) stored);
        } else if (stored instanceof Double) {
            values.put(column, (Double) stored);
        } else if (stored instanceof byte[]) {
            values.put(column, (byte[]) stored);
        } else {
            values.put(column, stored.toString());
        }
    }

    /** A value as SQLite stores it: Long, Double, String, byte[] or null. */
    static Object toStored(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof byte[]) {
            return value;
        }
        return value.toString();
    }

    private static String sqlType(Class<?> type) {
        TypeSerializer serializer = ActiveAndroid.getSerializer(type);
        if (serializer != null) {
            type = serializer.getSerializedType();
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }
}
