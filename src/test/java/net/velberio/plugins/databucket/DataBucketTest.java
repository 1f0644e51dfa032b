/*
 * Checks that DataBucket creates the Soste table, that SostaMetadata's wipe statement empties it,
 * and that opens and closes are counted on one shared handle.
 */
package net.velberio.plugins.databucket;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.velberio.plugins.databucket.meta.SostaMetadata;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class DataBucketTest {

    @Test
    public void createsTheBucketTablesAndCountsOpenAndClose() {
        CordovaHost.freshDataBucket();
        DataBucket.initializeInstance(RuntimeEnvironment.getApplication());
        DataBucket bucket = DataBucket.getInstance();
        SQLiteDatabase db = bucket.openDatabase();
        // The second open hands back the same object and raises the count to two.
        assertSame(db, bucket.openDatabase());
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {"Soste"})) {
            assertTrue(c.moveToFirst());
        }
        db.execSQL("INSERT INTO Soste (rifVendita) VALUES (?)", new Object[] {"1"});
        // Removes the row inserted just above.
        db.execSQL(new SostaMetadata().getWipeDataSqlStatement());
        try (Cursor c = db.rawQuery("SELECT * FROM Soste", null)) {
            assertEquals(0, c.getCount());
        }
        // The first close only lowers the count to one; the second closes the handle.
        bucket.closeDatabase();
        assertTrue(db.isOpen());
        bucket.closeDatabase();
        assertFalse(db.isOpen());
    }
}
