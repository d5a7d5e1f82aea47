/*
 * Caches the media attached to a service request in a local SQLite table. loadBulkData deletes a
 * request's media rows and inserts the supplied GsonRequestMedia collection inside one
 * transaction. getRequestMediaWithServiceRequestId reads the rows back into RequestMedia objects
 * by column position. Both methods use the database handle from ApplicationController.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonRequestMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RequestMedia {

    /**
     * The table takes the class's simple name, and the foreign key in getCreateTable points at
     * Request's simple name the same way.
     */
    public static final String TABLE_NAME = RequestMedia.class.getSimpleName();

    //Columns
    public static final String COLUMN_MEDIA_CODE = "media_code";
    public static final String COLUMN_CONTENT_TYPE = "content_type";
    public static final String COLUMN_CREATED_DATETIME = "created_datetime";
    public static final String COLUMN_MEDIA_DATA = "media_data";
    public static final String COLUMN_MEDIA_URL = "media_url";
    public static final String COLUMN_SERVICE_REQUEST_ID = "service_request_id";

    //Request Media Creation Table
    public static String getCreateTable() {
        // media_code is unique across the whole table, and each row must carry the id of its
        // parent request; the cascade applies only when SQLite foreign-key enforcement is on.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_MEDIA_CODE + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_CONTENT_TYPE + " TEXT, " +
                COLUMN_CREATED_DATETIME + " REAL, " +
                COLUMN_MEDIA_DATA + " INTEGER, " +
                COLUMN_MEDIA_URL + " TEXT, " +
                COLUMN_SERVICE_REQUEST_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_SERVICE_REQUEST_ID + ") REFERENCES " + Request.class.getSimpleName() + "(service_request_id) ON DELETE CASCADE);";
    }

    //Request Media Drop Table
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private int request_media_code;
    private String content_type;
    /**
     * Kept as a Date in memory and as epoch milliseconds in the created_datetime column.
     */
    private Date created_datetime;
    private String media_code;
    private int media_data;
    private String media_url;

    public int getRequest_media_code() {
        return request_media_code;
    }

    public void setRequest_media_code(int request_media_code) {
        this.request_media_code = request_media_code;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public Date getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(Date created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getMedia_code() {
        return media_code;
    }

    public void setMedia_code(String media_code) {
        this.media_code = media_code;
    }

    public int getMedia_data() {
        return media_data;
    }

    public void setMedia_data(int media_data) {
        this.media_data = media_data;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    /**
     * Returns an empty list when the request has no media; there is no ORDER BY, so rows come back
     * in whatever order SQLite produces.
     */
    public static List<RequestMedia> getRequestMediaWithServiceRequestId(String service_request_id) {
        List<RequestMedia> requestMediaList = new ArrayList<RequestMedia>();

        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // The five projected columns are read below by index 0 to 4, so adding or reordering a
        // column here means changing those indices too; service_request_id is filtered on but not
        // read back.
        Cursor requestMediaCursor = db.query(TABLE_NAME, new String[]{COLUMN_MEDIA_CODE, COLUMN_CONTENT_TYPE, COLUMN_CREATED_DATETIME, COLUMN_MEDIA_DATA, COLUMN_MEDIA_URL}, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{service_request_id}, null, null, null);

        if (requestMediaCursor.moveToFirst()) {
            do {
                RequestMedia requestMedia = new RequestMedia();

                requestMedia.media_code = requestMediaCursor.getString(0);
                requestMedia.content_type = requestMediaCursor.getString(1);

                // The stored millisecond count is turned back into a Date, matching the getTime
                // value written in loadBulkData.
                long createdDateTime = requestMediaCursor.getLong(2);
                requestMedia.created_datetime = new Date(createdDateTime);

                requestMedia.media_data = requestMediaCursor.getInt(3);
                requestMedia.media_url = requestMediaCursor.getString(4);

                requestMediaList.add(requestMedia);

            } while (requestMediaCursor.moveToNext());
        }
        // The cursor is closed once all rows are copied into objects.
        requestMediaCursor.close();
        return requestMediaList;
    }

    /**
     * Replaces the request's cached media with the supplied collection; media_data is never put
     * here, so rows written by this method hold NULL in that column.
     */
    public static void loadBulkData(Collection<GsonRequestMedia> medias, Request request) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        try {
            // Removing only this request's rows first means media missing from the new collection
            // are dropped, while other requests keep theirs.
            db.delete(TABLE_NAME, RequestMedia.COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{request.getService_request_id()});

            for (GsonRequestMedia gsonRequestMedia : medias) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_MEDIA_CODE, gsonRequestMedia.getMedia_code());
                values.put(COLUMN_CONTENT_TYPE, gsonRequestMedia.getType());
                values.put(COLUMN_CREATED_DATETIME, gsonRequestMedia.getCreated_at().getTime());
                values.put(COLUMN_MEDIA_URL, gsonRequestMedia.getMedia_url());
                values.put(COLUMN_SERVICE_REQUEST_ID, request.getService_request_id());

                // A media_code that already exists makes insert return -1 without throwing, so
                // that item is skipped and the loop goes on.
                db.insert(TABLE_NAME, null, values);

            }
            // Marks the delete and all inserts for commit; if an exception is caught first,
            // endTransaction rolls everything back and the old media remain.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
