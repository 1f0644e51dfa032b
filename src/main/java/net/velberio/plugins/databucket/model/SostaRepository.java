/*
 * Maps rows of the Soste table to and from instances of T by reflection, with SostaMetadata's
 * column list driving both directions. Each read or write borrows the shared DataBucket database
 * and releases it when done. Writes replace the whole table in one transaction, and nothing is
 * cached: every call goes to the database.
 */
package net.velberio.plugins.databucket.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.support.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.helpers.SostaDateHelper;
import net.velberio.plugins.databucket.meta.SostaMetadata;

import org.joda.time.DateTime;

/**
 * Reads and writes objects of type T in the Soste table: each column of SostaMetadata is the public
 * field of T with the same name. Dates are stored as ISO-8601 text, enums by name, booleans as 0/1.
 */
public class SostaRepository<T> {

    private final Class<T> clazz;

    public SostaRepository(final Context context, final Class<T> clazz) {
        this.clazz = clazz;
        // Must run before any query or write, since both call DataBucket.getInstance.
        DataBucket.initializeInstance(context);
    }

    public List<T> all() {
        return query(null, null);
    }

    /**
     * Those whose dataFine is still ahead.
     */
    public List<T> allAttive() {
        List<T> attive = new ArrayList<>();
        try {
            Field dataFine = clazz.getField(SostaMetadata.FIELD_DATA_ORA_FINE_SOSTA);
            // Filters in memory after loading every row; rows with a null end, or one ending
            // exactly now, are left out.
            for (T item : all()) {
                // The field must be declared as DateTime, or this cast throws.
                DateTime fine = (DateTime) dataFine.get(item);
                if (fine != null && fine.getMillis() > System.currentTimeMillis()) {
                    attive.add(item);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return attive;
    }

    @Nullable
    public T get(final String rifVendita) {
        List<T> found = query(SostaMetadata.FIELD_RIF_VENDITA + " = ?", new String[] {rifVendita});
        // If several rows share a rifVendita, the first row the cursor returns is used.
        return found.isEmpty() ? null : found.get(0);
    }

    public void truncateAndAdd(final List<T> items, @Nullable final SQLiteTransactionListener listener) {
        // The old rows are deleted in the same transaction, so afterwards the table holds exactly
        // these items.
        write(items, listener);
    }

    public void truncate(@Nullable final SQLiteTransactionListener listener) {
        write(new ArrayList<T>(), listener);
    }

    private void write(final List<T> items, @Nullable final SQLiteTransactionListener listener) {
        DataBucket bucket = DataBucket.getInstance();
        SQLiteDatabase db = bucket.openDatabase();
        try {
            // The listener is told when the transaction begins, commits or rolls back.
            if (listener != null) {
                db.beginTransactionWithListener(listener);
            } else {
                db.beginTransaction();
            }
            try {
                db.delete(SostaMetadata.TABLE_NAME, null, null);
                for (T item : items) {
                    // With insertOrThrow, a failing row leaves the loop before
                    // setTransactionSuccessful, so endTransaction also rolls back the delete and
                    // the old rows remain.
                    db.insertOrThrow(SostaMetadata.TABLE_NAME, null, toValues(item));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // Paired with openDatabase on every path, including failures.
            bucket.closeDatabase();
        }
    }

    private List<T> query(@Nullable final String selection, @Nullable final String[] selectionArgs) {
        List<T> items = new ArrayList<>();
        DataBucket bucket = DataBucket.getInstance();
        SQLiteDatabase db = bucket.openDatabase();
        // The cursor closes before the finally block releases the database.
        try (Cursor cursor = db.query(SostaMetadata.TABLE_NAME, SostaMetadata.ALL_FIELDS, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                items.add(fromCursor(cursor));
            }
        } finally {
            bucket.closeDatabase();
        }
        return items;
    }

    private ContentValues toValues(final T item) {
        ContentValues values = new ContentValues();
        try {
            for (String column : SostaMetadata.ALL_FIELDS) {
                // getField finds only public fields; a missing one ends as an
                // IllegalStateException.
                Object value = clazz.getField(column).get(item);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof DateTime) {
                    values.put(column, SostaDateHelper.toISO8601((DateTime) value));
                } else if (value instanceof Enum) {
                    // Stored by name, so renaming an enum constant makes older rows unreadable:
                    // valueOf throws on them.
                    values.put(column, ((Enum<?>) value).name());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    // Every number is stored as a double, so an int 3 becomes 3.0; fromCursor
                    // reads it back with getInt for int fields.
                    values.put(column, ((Number) value).doubleValue());
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private T fromCursor(final Cursor cursor) {
        try {
            // T needs an accessible no-argument constructor.
            T item = clazz.newInstance();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                Field field = clazz.getField(cursor.getColumnName(i));
                Class<?> type = field.getType();
                if (cursor.isNull(i)) {
                    // NULL columns are skipped, leaving the field at whatever T's constructor set.
                    continue;
                } else if (type == DateTime.class) {
                    field.set(item, SostaDateHelper.parseISO8601(cursor.getString(i)));
                } else if (type.isEnum()) {
                    field.set(item, Enum.valueOf((Class<Enum>) type, cursor.getString(i)));
                } else if (type == boolean.class) {
                    // Reads back the 0/1 that toValues writes.
                    field.setBoolean(item, cursor.getInt(i) != 0);
                } else if (type == int.class) {
                    field.setInt(item, cursor.getInt(i));
                } else if (type == double.class) {
                    field.setDouble(item, cursor.getDouble(i));
                } else {
                    field.set(item, cursor.getString(i));
                }
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
