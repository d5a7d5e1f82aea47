/*
 * Runs under Robolectric and checks start-up state: the shared database must hold each schema
 * table, and the service URLs must be built from the settings file. Neither test calls
 * TestServer.start, which would point the server URL at a test server instead.
 */
package com.zenvemex.iyc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.service.Open010Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerTest {

    @Test
    public void databaseHoldsEveryTableOfTheSchema() {
        // Table names come from sqlite_master, so the test checks the schema actually created,
        // whatever created it.
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Set<String> tables = new HashSet<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String table : new String[]{"Jurisdiction", "Request", "PerimeterCoordinate", "BoundCoordinate", "CustomButton",
                "Dependency", "AlertCategory", "AlertLink", "NewsCategory", "Alert", "NewsSource", "NewsEntry",
                "RequestComment", "RequestMedia", "Service", "ServiceMetadata", "ServiceMetadataValue"}) {
            // Each table is asserted on its own with its name as the message; extra tables do not
            // fail the test.
            assertTrue(table, tables.contains(table));
        }
    }

    @Test
    public void urlsAreBuiltFromTheSettingsFile() {
        assertEquals("http://127.0.0.1:8010/api/applications/iyc-local-key.json", Open010Service.getApplicationURL());
        assertEquals("http://127.0.0.1:8010/api/jurisdictions.json?app_key=iyc-local-key", Open010Service.getJurisdictionURL());
        assertEquals("http://127.0.0.1:8010/oauth/v2/token", Open010Service.revalidateTokenURL());
    }
}
