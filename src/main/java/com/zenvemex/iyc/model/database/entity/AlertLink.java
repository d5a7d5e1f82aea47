/*
 * Keeps the links attached to an alert in a SQLite table whose alert_id column refers to the Alert
 * table with ON DELETE CASCADE. loadBulkData replaces an alert's whole set of links inside one
 * transaction, and getAlertLinkListWithAlertId reads them back as AlertLink objects. Both go
 * through the shared database instance from ApplicationController.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlertLink;

import java.util.ArrayList;
import java.util.List;

public class AlertLink {
    public static final String TABLE_NAME = AlertLink.class.getSimpleName();

    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_URL  = "url";
    public static final String COLUMN_ALERT_ID  = "alert_id";

    private String description;
    private String url;
    private int alertId;

    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_DESCRIPTION + " TEXT, " +
                COLUMN_URL + " TEXT, " +
                COLUMN_ALERT_ID + " INTEGER, " +
                "FOREIGN KEY(" + COLUMN_ALERT_ID + ") REFERENCES " + Alert.TABLE_NAME +
                "(alert_id) ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAlertId() {
        return alertId;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }


    /**
     * The delete and the inserts share one transaction, so a failure part way leaves the old links
     * in place. An empty list removes every link of the alert. If alert_id is not numeric,
     * Integer.valueOf throws at the first insert, the exception is printed, and the rollback keeps
     * the old links.
     */
    public static void loadBulkData(List<GsonAlertLink> alertLinkList, String alert_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction(); //Start the transaction.
        try {
            // remove the alert's old links before inserting the new ones
            String[] alertId = new String[] { alert_id };
            db.delete(TABLE_NAME, COLUMN_ALERT_ID + " = ?", alertId);

            for (GsonAlertLink gsonAlertLink : alertLinkList) {


                ContentValues values = new ContentValues();
                values.put(COLUMN_DESCRIPTION, gsonAlertLink.getDescription());
                values.put(COLUMN_URL, gsonAlertLink.getLink());
                // Stored as an integer to match the INTEGER column, while the where clauses here
                // and in getAlertLinkListWithAlertId bind it as a string.
                values.put(COLUMN_ALERT_ID, Integer.valueOf(alert_id));

                db.insert(TABLE_NAME, null, values);

            }
            db.setTransactionSuccessful(); //to make the changes successful
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            db.endTransaction(); //End the transaction.
        }
    }

    public static List<AlertLink> getAlertLinkListWithAlertId(String alert_id) {

        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        String[] alertId = new String[] { alert_id };


        Cursor alertLinkCursor = db.query(TABLE_NAME, new String[]{
                        COLUMN_DESCRIPTION,
                        COLUMN_URL,
                        COLUMN_ALERT_ID,
                },
                COLUMN_ALERT_ID + " = ? ",
                alertId ,
                null, null, null);

        List<AlertLink> alertLinkList = new ArrayList<>();

        // Column indexes 0 to 2 follow the projection order above. An alert with no links gives an
        // empty list.
        if (alertLinkCursor.moveToFirst()) {
            do {
                AlertLink alertLink = new AlertLink();

                alertLink.description= alertLinkCursor.getString(0);
                alertLink.url = alertLinkCursor.getString(1);
                alertLink.alertId = alertLinkCursor.getInt(2);

                alertLinkList.add(alertLink);

            } while (alertLinkCursor.moveToNext());
        }
        alertLinkCursor.close();

        return alertLinkList;
    }
}
