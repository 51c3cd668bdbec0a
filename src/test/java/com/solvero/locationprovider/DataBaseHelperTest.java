/*
 * Checks that the database DataBaseHelper sets up answers capital lookups by the country system
 * property. The helper creates the database and opens it for reading, and one open handle then
 * serves two queries. The property is changed just before each query, so one handle gives both a
 * known and an unknown country.
 */
package com.solvero.locationprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void copiedDatabaseGivesTheCapitalOfAKnownCountryAndNoRowForAnUnknownOne() {
        DataBaseHelper helper = new DataBaseHelper(Device.app());
        // This runs before the database is opened, because the test relies on the rows that
        // createDataBase provides.
        helper.createDataBase();
        SQLiteDatabase db = helper.getReadableDatabase();

        // The frontend address and host OS are left empty; only the country differs between the
        // two lookups.
        Device.hostProperties("", "IN", "");
        try (Cursor cursor = helper.queryCapital(db)) {
            assertTrue(cursor.moveToFirst());
            // A 0.01 tolerance lets the stored degrees, such as 28.6, match without exact double
            // equality.
            assertEquals(28.6, cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")), 0.01);
            assertEquals(77.2, cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")), 0.01);
        }
        Device.hostProperties("", "XX", "");
        try (Cursor cursor = helper.queryCapital(db)) {
            // An unknown code gives an empty cursor rather than an exception, so moveToFirst
            // returns false.
            assertFalse(cursor.moveToFirst());
        }
        helper.close();
    }
}
