/*
 * Maps rows of the Alert table to objects and back. Static methods build the table's SQL, read
 * lists and counts of visible alerts for a jurisdiction, and replace a jurisdiction's alerts with
 * a downloaded batch, while setHidden and setSeen write one flag straight back to the row. Every
 * query goes through the database instance from ApplicationController, and each full-row read uses
 * the column order from allArguments, which alertFromCursor and getAlertWithId decode by index.
 * Several queries show an alert only if it is not hidden and either has no category (null or 0) or
 * has a category id found among AlertCategory rows with subscribed = 1.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each instance mirrors one row; only setHidden and setSeen write back, and the other fields are
 * filled only by the static readers.
 */
public class Alert {

    /**
     * The table name is the class's simple name, so renaming the class renames the table that
     * onCreate and onUpgrade use.
     */
    public static final String TABLE_NAME = Alert.class.getSimpleName();
    public static final String COLUMN_ALERT_DESCRIPTION = "alert_description";
    public static final String COLUMN_ALERT_ID = "alert_id";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_HIDDEN = "hidden";
    public static final String COLUMN_HEADING = "heading";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_LOCATION_LAT = "location_lat";
    public static final String COLUMN_LOCATION_LNG = "location_lng";
    public static final String COLUMN_NOTIFICATION = "notification";
    public static final String COLUMN_PUBLISHED_AT = "published_at";
    public static final String COLUMN_PUBLISHED_TO = "published_to";
    public static final String COLUMN_SEEN = "seen";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_MORE_INFO = "more_info";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    /**
     * alert_id holds the alert code from the server, stored in an INTEGER primary key column but
     * read and written as a String.
     */
    private String alert_id, alert_description;
    /**
     * date and published_at are built from millisecond values stored in REAL columns.
     */
    private Date date;
    private boolean hidden;
    private boolean heading;
    private String image;
    private double location_lat, location_lng;
    private boolean notification;
    private Date published_at;
    private boolean seen;
    private String title;
    private String address;
    private String more_info;
    private int category_id;
    private String jurisdiction_id;

    /**
     * The foreign key pairs category_id with jurisdiction_id against AlertCategory, so deleting a
     * category row deletes its alerts once onOpen has enabled foreign keys; when category_id is
     * null, SQLite does not check the key.
     */
    public static String getCreateTable() {
        return "CREATE TABLE " +
                TABLE_NAME +
                "(" +
                COLUMN_ALERT_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                COLUMN_ALERT_DESCRIPTION + " TEXT, " +
                COLUMN_DATE + "  REAL, " +
                COLUMN_HIDDEN + "  INTEGER DEFAULT 0, " +
                COLUMN_HEADING + "  INTEGER DEFAULT 0, " +
                COLUMN_IMAGE + "  TEXT, " +
                COLUMN_LOCATION_LAT + "  REAL, " +
                COLUMN_LOCATION_LNG + "  REAL, " +
                COLUMN_NOTIFICATION + "  INTEGER, " +
                COLUMN_PUBLISHED_AT + "  REAL, " +
                COLUMN_PUBLISHED_TO + "  REAL, " +
                COLUMN_SEEN + " INTEGER DEFAULT 0, " +
                COLUMN_TITLE + " TEXT, " +
                COLUMN_ADDRESS + "  TEXT, " +
                COLUMN_MORE_INFO + "  TEXT, " +
                COLUMN_CATEGORY_ID + " INTEGER, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" +
                COLUMN_CATEGORY_ID + ", " +
                COLUMN_JURISDICTION_ID + ") REFERENCES " +
                AlertCategory.TABLE_NAME + "(" +
                "category_id, " +
                "jurisdiction_id) ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public String getAddress() {
        return address;
    }

    public String getAlert_description() {
        return alert_description;
    }

    public String getAlert_id() {
        return alert_id;
    }

    public Date getDate() {
        return date;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getCategory_id() {
        return category_id;
    }

    /**
     * Changes the flag in memory and persists it at once, matching the row by both alert id and
     * jurisdiction; nothing is written when no row matches.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_HIDDEN, hidden ? 1 : 0);
        String where = COLUMN_ALERT_ID + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?";
        String[] whereArgs = new String[]{alert_id + "", jurisdiction_id};
        db.update(TABLE_NAME, values, where, whereArgs);
    }

    public String getImage() {
        return image;
    }

    public boolean isHeading() {
        return heading;
    }

    public double getLocation_lat() {
        return location_lat;
    }

    public double getLocation_lng() {
        return location_lng;
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * Same write-through pattern as setHidden, on the seen column that the unread count and the
     * heading query filter on.
     */
    public void setSeen(boolean seen) {
        this.seen = seen;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SEEN, seen ? 1 : 0);
        String where = COLUMN_ALERT_ID + " = ? AND " + COLUMN_JURISDICTION_ID + " = ?";
        String[] whereArgs = new String[]{alert_id + "", jurisdiction_id};
        db.update(TABLE_NAME, values, where, whereArgs);
    }

    public boolean isNotification() {
        return notification;
    }

    public Date getPublished_at() {
        return published_at;
    }

    public String getTitle() {
        return title;
    }

    public String getMore_info() {
        return more_info;
    }

    /**
     * Returns the visible alerts of a jurisdiction, newest date first; rows with a null date sort
     * last under SQLite's DESC ordering.
     */
    public static List<Alert> getAlertsWithJurisdictionId(String jurisdiction_id) {
        ArrayList<Alert> list = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // The category clause keeps an alert whose category_id is in the subscribed set or is null
        // or 0, since IFNULL maps null to 0; for example category_id 4 passes only if some
        // AlertCategory row with category_id 4 has subscribed = 1.
        Cursor cursor = db.query(TABLE_NAME, allArguments(), COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HIDDEN + " = 0 AND (" + COLUMN_CATEGORY_ID + " IN ("
                        + "SELECT category_id FROM " + AlertCategory.TABLE_NAME + " WHERE " +
                        "subscribed = 1) OR IFNULL(" + COLUMN_CATEGORY_ID + ", 0) = 0)",
                new String[]{jurisdiction_id}, null, null, COLUMN_DATE + " DESC");
        if (cursor.moveToFirst()) {
            do {
                Alert alert = alertFromCursor(cursor);
                list.add(alert);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * With a category, returns its alerts followed by those of each child from getChildren, each
     * group ordered by date on its own, so a category 3 with children 7 and 8 yields 3's alerts
     * newest first, then 7's, then 8's; with null, returns every non-hidden alert of the current
     * jurisdiction regardless of subscription.
     */
    public static List<Alert> getAlertsWithCategory(AlertCategory alertCategory) {
        ArrayList<Alert> list = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        List<AlertCategory> children = null;
        Cursor cursor;
        if (alertCategory != null) {
            children = alertCategory.getChildren();
            cursor = db.query(TABLE_NAME, allArguments(), COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HIDDEN + " = 0 AND " + COLUMN_CATEGORY_ID + " = ? ",
                    new String[]{alertCategory.getJurisdiction_id(), alertCategory.getCategory_id() + ""}, null, null, COLUMN_DATE + " DESC");
        } else {
            String jurisdiction_id = ApplicationController.getCurrentJurisdiction().getJurisdiction_id();
            cursor = db.query(TABLE_NAME, allArguments(), COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HIDDEN + " = 0",
                    new String[]{jurisdiction_id}, null, null, COLUMN_DATE + " DESC");
        }
        if (cursor.moveToFirst()) {
            do {
                Alert alert = alertFromCursor(cursor);
                list.add(alert);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Each child is queried with the parent's jurisdiction id.
        if (children != null && children.size() > 0) {
            for (AlertCategory childAlertCategory : children) {
                cursor = db.query(TABLE_NAME, allArguments(), COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HIDDEN + " = 0 AND " + COLUMN_CATEGORY_ID + " = ? ",
                        new String[]{alertCategory.getJurisdiction_id(), childAlertCategory.getCategory_id() + ""}, null, null, COLUMN_DATE + " DESC");
                if (cursor.moveToFirst()) {
                    do {
                        Alert alert = alertFromCursor(cursor);
                        list.add(alert);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the newest unseen, non-hidden heading alert that passes the subscription filter, or
     * null when none matches; only id, title, image and jurisdiction are filled, so the other
     * getters return defaults.
     */
    public static Alert getLastUnreadHeadingAlert() {
        final String jurisdiction_id = ApplicationController.getCurrentJurisdiction().getJurisdiction_id();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ALERT_ID, COLUMN_TITLE, COLUMN_IMAGE, COLUMN_JURISDICTION_ID},
                COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HEADING + " = 1 AND " +
                        COLUMN_SEEN + " = 0 AND " + COLUMN_HIDDEN + " = 0 AND (" + COLUMN_CATEGORY_ID + " IN ("
                        + "SELECT category_id FROM " + AlertCategory.TABLE_NAME + " WHERE " +
                        "subscribed = 1) OR IFNULL(" + COLUMN_CATEGORY_ID + ", 0) = 0)",
                new String[]{String.valueOf(jurisdiction_id)}, null, null, COLUMN_DATE + " DESC");
        Alert alert = null;
        if (cursor.moveToFirst()) {
            alert = new Alert();
            alert.alert_id = cursor.getString(0);
            alert.title = cursor.getString(1);
            alert.image = cursor.getString(2);
            alert.jurisdiction_id = cursor.getString(3);
        }
        cursor.close();
        return alert;
    }

    /**
     * Counts unseen alerts of the current jurisdiction under the same subscription filter, taking
     * the number from the row count of an id-only query.
     */
    public static int getCountOfUnreadAlerts() {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ALERT_ID}, COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_HIDDEN + " = 0 AND " +
                        COLUMN_SEEN + " = 0 AND (" + COLUMN_CATEGORY_ID + " IN ("
                        + "SELECT category_id FROM " + AlertCategory.TABLE_NAME + " WHERE " +
                        "subscribed = 1) OR IFNULL(" + COLUMN_CATEGORY_ID + ", 0) = 0)",
                new String[]{String.valueOf(jurisdiction.getJurisdiction_id())}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public List<AlertLink> getAlertLinkListWithAlertId() {
        return AlertLink.getAlertLinkListWithAlertId(alert_id);
    }

    /**
     * Looks the alert up by id alone, with no jurisdiction or hidden filter, and decodes it as
     * alertFromCursor does; returns null if no row has that id.
     */
    public static Alert getAlertWithId(String alert_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor cursor = db.query(TABLE_NAME, allArguments(), COLUMN_ALERT_ID + " = ? ", new String[]{String.valueOf(alert_id)}, null, null, null);
        Alert alert = null;
        if (cursor.moveToFirst()) {
            alert = new Alert();
            alert.alert_id = cursor.getString(0);
            alert.alert_description = cursor.getString(1);
            // A stored value of 0 or less leaves date null.
            long millis = cursor.getLong(2);
            if (millis > 0)
                alert.date = new Date(millis);
            alert.hidden = cursor.getInt(3) != 0;
            alert.heading = cursor.getInt(4) != 0;
            alert.image = cursor.getString(5);
            alert.location_lat = cursor.getDouble(6);
            alert.location_lng = cursor.getDouble(7);
            alert.notification = cursor.getInt(8) != 0;
            millis = cursor.getLong(9);
            // published_at is set even when the stored value is 0.
            alert.published_at = new Date(millis);
            // Index 10 is published_to, which has no field and is skipped.
            alert.seen = cursor.getInt(11) != 0;
            alert.title = cursor.getString(12);
            alert.address = cursor.getString(13);
            alert.more_info = cursor.getString(14);
            alert.category_id = cursor.getInt(15);
            alert.jurisdiction_id = cursor.getString(16);
        }
        cursor.close();
        return alert;
    }

    /**
     * Replaces the stored alerts of one jurisdiction with the downloaded list inside one
     * transaction: each alert is updated if its id exists or inserted otherwise, its links are
     * loaded, and then every alert of that jurisdiction missing from the list is deleted. Any
     * exception is only printed; the transaction then ends without being marked successful, so the
     * whole batch rolls back and the previous alerts stay.
     */
    public static void loadBulkData(ArrayList<GsonAlert> alertResponseList, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String jurisdiction_id = jurisdiction.getJurisdiction_id();
            String[] loadedAlertIds = new String[alertResponseList.size()];
            int counter = 0;
            ContentValues values;
            for (GsonAlert alertResponse : alertResponseList) {
                // Collects each alert code for the delete step after the loop.
                loadedAlertIds[counter++] = alertResponse.getAlert_code();
                values = new ContentValues();
                values.put(Alert.COLUMN_ALERT_DESCRIPTION, alertResponse.getDescription());
                values.put(Alert.COLUMN_HEADING, alertResponse.isHeading() ? 1 : 0);
                // Without a start date the column is left out, so an insert stores null and an
                // update keeps the previous value.
                if (alertResponse.getDate_start() != null)
                    values.put(Alert.COLUMN_DATE, alertResponse.getDate_start().getTime());
                values.put(Alert.COLUMN_IMAGE, alertResponse.getImage());
                values.put(Alert.COLUMN_LOCATION_LAT, alertResponse.getLatitude());
                values.put(Alert.COLUMN_LOCATION_LNG, alertResponse.getLongitude());
                values.put(Alert.COLUMN_PUBLISHED_AT, alertResponse.getPublished_at().getTime());
                values.put(Alert.COLUMN_TITLE, alertResponse.getTitle());
                values.put(Alert.COLUMN_ADDRESS, alertResponse.getAddress());
                values.put(Alert.COLUMN_MORE_INFO, alertResponse.getMore_info());
                values.put(Alert.COLUMN_JURISDICTION_ID, jurisdiction_id);
                // Maps the server's category id to the local category id for this jurisdiction; -1
                // means no match, and then category_id is left out, so an insert stores null,
                // which the subscription filter treats like 0 and shows.
                int category_id = AlertCategory.getAlertCategoryId(Integer.parseInt(alertResponse.getCategory().getId()), jurisdiction_id);
                if (category_id != -1) {
                    values.put(Alert.COLUMN_CATEGORY_ID, category_id);
                }
                // checkAlert and the update match by alert id alone, not by jurisdiction; only an
                // insert sets the id column.
                if (checkAlert(alertResponse.getAlert_code())) {
                    db.update(Alert.TABLE_NAME, values, Alert.COLUMN_ALERT_ID + " = ?", new String[]{alertResponse.getAlert_code()});
                } else {
                    values.put(Alert.COLUMN_ALERT_ID, alertResponse.getAlert_code());
                    db.insert(Alert.TABLE_NAME, null, values);
                }
                // Links are passed on only when the list is present and non-empty.
                if (alertResponse.getLinks() != null) {
                    if (alertResponse.getLinks().size() != 0)
                        AlertLink.loadBulkData(alertResponse.getLinks(), String.valueOf(alertResponse.getAlert_code()));
                }
            }
            // A non-empty download keeps only the listed alerts of this jurisdiction; an empty
            // one, in the branch below, deletes all of them.
            if (loadedAlertIds.length > 0) {
                // Jurisdiction id first, then the loaded alert ids for the NOT IN list
                String[] deleteArgs = new String[loadedAlertIds.length + 1];
                deleteArgs[0] = String.valueOf(jurisdiction_id);
                System.arraycopy(loadedAlertIds, 0, deleteArgs, 1, loadedAlertIds.length);
                // Builds one placeholder per loaded id: n-1 NUL characters become n-1 copies of
                // "?," and a final "?" is appended, so 3 ids give "?,?,?", bound to
                // deleteArgs[1..3] after the jurisdiction at [0].
                db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID + " = ? AND " +
                        COLUMN_ALERT_ID + " NOT IN (" + new String(new char[loadedAlertIds.length - 1]).replace("\0", "?,") + "?)", deleteArgs);
            } else if (loadedAlertIds.length == 0)
                db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID + " = ?", new String[]{jurisdiction_id});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when any row has this alert id, in any jurisdiction.
     */
    private static boolean checkAlert(String alert_code) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ALERT_ID}, COLUMN_ALERT_ID + " = ?",
                new String[]{alert_code}, null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * This column order fixes the indexes read by alertFromCursor and getAlertWithId; adding or
     * reordering columns means updating both.
     */
    public static String[] allArguments() {
        return new String[]{COLUMN_ALERT_ID, COLUMN_ALERT_DESCRIPTION, COLUMN_DATE, COLUMN_HIDDEN, COLUMN_HEADING,
                COLUMN_IMAGE, COLUMN_LOCATION_LAT, COLUMN_LOCATION_LNG, COLUMN_NOTIFICATION, COLUMN_PUBLISHED_AT,
                COLUMN_PUBLISHED_TO, COLUMN_SEEN, COLUMN_TITLE, COLUMN_ADDRESS, COLUMN_MORE_INFO, COLUMN_CATEGORY_ID, COLUMN_JURISDICTION_ID};
    }

    /**
     * Decodes one row selected with allArguments by position; flags are true for any non-zero
     * integer and date stays null unless the stored value is above 0.
     */
    public static Alert alertFromCursor(Cursor cursor) {
        Alert alert = new Alert();
        alert.alert_id = cursor.getString(0);
        alert.alert_description = cursor.getString(1);
        long millis = cursor.getLong(2);
        if (millis > 0)
            alert.date = new Date(millis);
        alert.hidden = cursor.getInt(3) != 0;
        alert.heading = cursor.getInt(4) != 0;
        alert.image = cursor.getString(5);
        alert.location_lat = cursor.getDouble(6);
        alert.location_lng = cursor.getDouble(7);
        alert.notification = cursor.getInt(8) != 0;
        millis = cursor.getLong(9);
        alert.published_at = new Date(millis);
        alert.seen = cursor.getInt(11) != 0;
        alert.title = cursor.getString(12);
        alert.address = cursor.getString(13);
        alert.more_info = cursor.getString(14);
        alert.category_id = cursor.getInt(15);
        alert.jurisdiction_id = cursor.getString(16);
        return alert;
    }

}
