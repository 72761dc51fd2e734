/*
 * Queries the content provider by action path and checks counts and columns against the test data.
 * For example, "r/r/N" finds only N1, "r/i/1" gives route 1 with both ends, and "s/rb/1|2" lists
 * five stops from University to Central Terminus. After language "2" is stored, "db/close" returns
 * no cursor, and the next "r/i/1" gives the terminus name in Chinese.
 */
package com.pelmetro.businfo.android;

import android.database.Cursor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DatabaseProviderTest extends AppTest {
    private Cursor query(String action) {
        return app.getContentResolver().query(DatabaseProvider.Contract.getUri(action), null, null, null, null);
    }

    @Test
    public void servesRoutesStopsAndCompaniesInTheChosenLanguage() {
        Cursor c = query("d");
        assertEquals(5, c.getCount());
        c.close();

        c = query("r/r/N");
        assertTrue(c.moveToFirst());
        assertEquals("N1", c.getString(2));
        assertEquals(1, c.getCount());
        c.close();

        c = query("r/i/1");
        assertTrue(c.moveToFirst());
        assertEquals("1", c.getString(1));
        assertEquals("Central Terminus", c.getString(2));
        assertEquals("University", c.getString(3));
        c.close();

        c = query("s/rb/1|2");
        assertEquals(5, c.getCount());
        c.moveToFirst();
        assertEquals("University", c.getString(3));
        c.moveToLast();
        assertEquals("Central Terminus", c.getString(3));
        c.close();

        // left without a selection, the area and stop queries take their defaults
        c = query("a/0");
        // Without a selection, "a/0" must still return at least one row.
        assertTrue(c.getCount() > 0);
        c.close();
        c = query("r/s/3"); // Market Street (East): route 1 both ways, N1
        assertEquals(3, c.getCount());
        c.close();

        app.getSharedPreferences("BusInfoNG", 0).edit().putString("language", "2").commit();
        assertEquals(null, query("db/close"));
        c = query("r/i/1");
        assertTrue(c.moveToFirst());
        assertEquals("中環總站", c.getString(2));
        c.close();
    }
}
