/*
 * Keeps the selectable options of one service field in a SQLite table linked to ServiceMetadata by
 * service_metadata_code. loadBulkData swaps out all options of one field inside a transaction.
 * getServiceMetadataValuesWithServiceMetadataCode reads them back as objects whose toString gives
 * the display name.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonServiceMetadataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServiceMetadataValue {

    /**
     * Named after the simple class name, in the same way as the ServiceMetadata table.
     */
    public static final String TABLE_NAME = ServiceMetadataValue.class.getSimpleName();

    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SERVICE_METADATA_CODE = "service_metadata_code";

    /* @formatter:off */
    public static String getCreateTable() {
        // The table has no primary key, so identical key and name pairs can coexist. The foreign
        // key to ServiceMetadata's primary key declares ON DELETE CASCADE so options are removed
        // along with their field.
        return "CREATE TABLE "
                + TABLE_NAME
                + "("
                + COLUMN_KEY +" TEXT, "
                + COLUMN_NAME +" TEXT, "
                + COLUMN_SERVICE_METADATA_CODE +" TEXT NOT NULL, "
                + "FOREIGN KEY("+COLUMN_SERVICE_METADATA_CODE+") REFERENCES "+ ServiceMetadata.TABLE_NAME+ "("+ ServiceMetadata.COLUMN_SERVICE_METADATA_CODE+") ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
    /* @formatter:on */

    private String key;
    private String name;
    private String service_metadata_code;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setService_metadata_code(String service_metadata_code) {
        this.service_metadata_code = service_metadata_code;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name alone, so anything that prints the object shows the display name; a null
     * name gives null.
     */
    @Override
    public String toString() {
        return getName();
    }

    public String getKey() {
        return key;
    }

    public String getService_metadata_code() {
        return service_metadata_code;
    }

    /**
     * Returns every option stored under the given code, in no set order because no ORDER BY is
     * passed. Reads use cursor positions 0 to 2 in projection order, and an unknown code yields an
     * empty list.
     */
    public static List<ServiceMetadataValue> getServiceMetadataValuesWithServiceMetadataCode(String service_metadata_code) {
        List<ServiceMetadataValue> serviceMetadataValueList = new ArrayList<ServiceMetadataValue>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor serviceMetadataValueCursor = db.query(ServiceMetadataValue.TABLE_NAME,
                new String[]{
                        COLUMN_KEY,
                        COLUMN_NAME,
                        COLUMN_SERVICE_METADATA_CODE
                },
                COLUMN_SERVICE_METADATA_CODE + " = ?", new String[]{service_metadata_code}, null, null, null
        );
        if (serviceMetadataValueCursor.moveToFirst()) {
            do {
                ServiceMetadataValue serviceMetadataValue = new ServiceMetadataValue();
                serviceMetadataValue.key = (serviceMetadataValueCursor.getString(0));
                serviceMetadataValue.name = (serviceMetadataValueCursor.getString(1));
                serviceMetadataValue.service_metadata_code = (serviceMetadataValueCursor.getString(2));
                serviceMetadataValueList.add(serviceMetadataValue);
            } while (serviceMetadataValueCursor.moveToNext());
        }
        serviceMetadataValueCursor.close();
        return serviceMetadataValueList;
    }

    /**
     * Deletes all options of the code first, then inserts each entry with that code attached, so
     * repeated loads replace options rather than add to them. An exception is printed without
     * success being marked, so endTransaction rolls back both the delete and the inserts. When
     * this runs inside ServiceMetadata.loadBulkData, that rollback takes the outer transaction
     * down as well.
     */
    public static void loadBulkData(Collection<GsonServiceMetadataValue> serviceMetadataValues,String service_metadata_code) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            db.delete(ServiceMetadataValue.TABLE_NAME,COLUMN_SERVICE_METADATA_CODE + " = ?",new String[]{service_metadata_code});
            for (GsonServiceMetadataValue serviceMetadataValue : serviceMetadataValues) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(COLUMN_KEY, serviceMetadataValue.getKey());
                initialValues.put(COLUMN_NAME, serviceMetadataValue.getName());
                initialValues.put(COLUMN_SERVICE_METADATA_CODE, service_metadata_code);
                db.insert(ServiceMetadataValue.TABLE_NAME, null, initialValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
