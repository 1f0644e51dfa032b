/*
 * Process-wide singleton that holds the SQLite helper for the plugin database and shares one open
 * connection among callers. initializeInstance must run first. It reads the class names in the
 * main package's available_buckets string array, instantiates each one as a Bucket and registers
 * it with DataBucketOpenHelper, and only then creates the helper, so the table definitions are
 * known before the database is first opened. Callers then pair each openDatabase with a
 * closeDatabase, and a counter keeps the connection open until the last user closes it.
 */
package net.velberio.plugins.databucket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import net.velberio.plugins.PlatformUtils.PlatformUtils;
import net.velberio.plugins.databucket.meta.Bucket;

import app.io.ResourceErrorReporter;

final public class DataBucket {

	public static final String DB_NAME = "plusdatabucket.db";
	public static final String TAG = "DataBucket";
	public static final int DB_VERSION = 1;

	private static DataBucket instance;
	private static SQLiteOpenHelper mDataBucketHelper;

	private AtomicInteger mOpenCounter = new AtomicInteger();
	private SQLiteDatabase mDatabase;

	/**
	 * Only the first successful call does any work; later calls are ignored. A bucket class that
	 * is missing, cannot be built with a public no-argument constructor, or is not a Bucket aborts
	 * with a RuntimeException and leaves the instance unset. Buckets registered before the failure
	 * stay in the helper's static list.
	 */
	public static void initializeInstance(Context context) {
		synchronized (DataBucket.class) {
			if (instance == null) {
				int buckets_id = PlatformUtils.getResourceIdentifierFromMainPackage(context, "array", "available_buckets");
				String[] buckets = context.getResources().getStringArray(buckets_id);
				for (String bucketName : buckets) {
					try {
						Log.d(DataBucket.TAG, "VALID CLASS: " + bucketName);
						Class<?> clazz;
						try {
							clazz = Class.forName(bucketName);
						} catch (ClassNotFoundException e) {
							ResourceErrorReporter.reportMissingClass("net.velberio.plugins.databucket.DataBucket", bucketName);
							throw e;
						}
						DataBucketOpenHelper.registerExtension((Bucket)clazz.newInstance());
					} catch (Exception e) {
						Log.e(DataBucket.TAG, "Found valid plugin but an exception occurred. The plugin MUST implement static method 'public final Bucket bucketFactory() {...}'", e);
						throw new RuntimeException(e);
					}
				}
				DataBucket.initializeInstance(new DataBucketOpenHelper(context, DB_NAME, null, DB_VERSION));
			}
		}
	}

	private static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DataBucket();
			mDataBucketHelper = helper;
		}
	}

	/**
	 * Throws until the public initializeInstance has completed.
	 */
	public static synchronized DataBucket getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DataBucket.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	/**
	 * Only the step from 0 to 1 opens the database. For example, two opens and one close leave the
	 * counter at 1 and the connection open; the second close brings it to 0 and closes it.
	 */
	public final synchronized SQLiteDatabase openDatabase() {
		if (mOpenCounter.incrementAndGet() == 1) {
			// Opening new database
			Log.d(DataBucket.TAG, "Opening new database");
			mDatabase = mDataBucketHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public final synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			// Closing database
			Log.d(DataBucket.TAG, "Closing database");
			mDatabase.close();
		}
	}

}
