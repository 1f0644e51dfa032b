/*
 * Applies the schema contributed by each registered Bucket when Android's SQLiteOpenHelper
 * creates, upgrades or downgrades the database. Buckets live in a static list that DataBucket
 * fills before the helper is built. Statements run in registration order inside a single
 * transaction, so one failing statement rolls back the whole step.
 */
package net.velberio.plugins.databucket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.meta.Bucket;

final public class DataBucketOpenHelper extends SQLiteOpenHelper {

	public static final String TAG = "DataBucketOpenHelper";

	private static final List<Bucket> buckets = new ArrayList<Bucket>();

	public DataBucketOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Always appends, so registering the same bucket twice runs its statements twice.
	 * ArrayList.add always returns true.
	 */
	public final static boolean registerExtension(@NonNull Bucket bucket) {
		return buckets.add(bucket);
	}

	@Override
	public final void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		Log.d(TAG, "onOpen " + db.getPath());
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			for (Bucket bucket : buckets) {
				db.execSQL(bucket.getCreateTableSqlStatement());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			for (Bucket bucket : buckets) {
				String statement = bucket.getUpgradeSqlStatement(oldVersion, newVersion);
				// Buckets may return null or an empty string for a version pair; those are skipped
				// rather than executed.
				if (statement != null && !statement.isEmpty()) {
					db.execSQL(statement);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			for (Bucket bucket : buckets) {
				String statement = bucket.getDowngradeSqlStatement(oldVersion, newVersion);
				if (statement != null && !statement.isEmpty()) {
					db.execSQL(statement);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
