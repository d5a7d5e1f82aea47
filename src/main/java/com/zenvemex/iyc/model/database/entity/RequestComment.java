/*
 * Caches the comments of a service request in a local SQLite table and reads them back as
 * RequestComment objects. Comment data arrives as GsonRequestComment objects, and
 * valuesFromGsonComment turns each one into a table row. loadBulkData swaps in the whole comment
 * set for one request, and saveNewComment adds a single comment.
 * getRequestCommentsWithServiceRequestId reads the rows back oldest first through
 * getRequestCommentFromCursor, which depends on the column order of that method's query. All
 * methods share the database handle from ApplicationController.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonRequestComment;
import com.zenvemex.iyc.model.gson.GsonUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RequestComment {

    /**
     * The table is named after the class's simple name, so renaming the class also changes the
     * table every query here points at.
     */
    public static final String TABLE_NAME = RequestComment.class.getSimpleName();

    //Columns
    public static final String COLUMN_COMMENT_CODE = "comment_code";
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_CREATED_DATETIME = "created_datetime";
    public static final String COLUMN_USER_AVATAR = "user_avatar";
    public static final String COLUMN_USER_NICKNAME = "user_nickname";
    public static final String COLUMN_SERVICE_REQUEST_ID = "service_request_id";

    //Request Comment Creation Table
    public static String getCreateTable() {
        // comment_code is the primary key for the whole table, not per request, and every row must
        // name its parent request; the cascade removes comments with their Request row only when
        // SQLite foreign-key enforcement is on for the connection.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_COMMENT_CODE + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_ACCOUNT_ID + " TEXT, " +
                COLUMN_COMMENT + " TEXT, " +
                COLUMN_CREATED_DATETIME + " REAL, " +
                COLUMN_USER_AVATAR + " TEXT, " +
                COLUMN_USER_NICKNAME + " TEXT, " +
                COLUMN_SERVICE_REQUEST_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_SERVICE_REQUEST_ID + ") REFERENCES " + Request.TABLE_NAME + "(service_request_id) ON DELETE CASCADE);";
    }

    //Request Comment Drop Table
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private int request_comment_code;
    private String comment;
    private String account_id;
    private String comment_code;
    private String user_avatar;
    /**
     * Held as a Date here but stored as epoch milliseconds in the REAL column created_datetime.
     */
    private Date created_datetime;
    private String user_nickname;
    private String service_request_id;


    public int getRequest_comment_code() {
        return request_comment_code;
    }

    public void setRequest_comment_code(int request_comment_code) {
        this.request_comment_code = request_comment_code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getComment_code() {
        return comment_code;
    }

    public void setComment_code(String comment_code) {
        this.comment_code = comment_code;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public Date getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(Date created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getUser_nickname() {
        return user_nickname;
    }

    public void setUser_nickname(String user_nickname) {
        this.user_nickname = user_nickname;
    }

    public String getService_request_id() {
        return service_request_id;
    }

    public void setService_request_id(String service_request_id) {
        this.service_request_id = service_request_id;
    }

    /**
     * Returns an empty list, never null, when the request has no cached comments.
     */
    public static List<RequestComment> getRequestCommentsWithServiceRequestId(String service_request_id) {
        List<RequestComment> requestCommentList = new ArrayList<RequestComment>();

        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // The projection order must match the fixed indices 0 to 6 used in
        // getRequestCommentFromCursor, and rows are sorted by stored milliseconds ascending, so
        // the oldest comment comes first.
        Cursor requestCommentsCursor = db.query(TABLE_NAME, new String[]{COLUMN_COMMENT_CODE, COLUMN_ACCOUNT_ID, COLUMN_COMMENT, COLUMN_CREATED_DATETIME, COLUMN_USER_AVATAR, COLUMN_USER_NICKNAME, COLUMN_SERVICE_REQUEST_ID}, COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{service_request_id}, null, null, COLUMN_CREATED_DATETIME);

        if (requestCommentsCursor.moveToFirst()) {
            do {
                RequestComment requestComment = getRequestCommentFromCursor(requestCommentsCursor);
                requestCommentList.add(requestComment);
            } while (requestCommentsCursor.moveToNext());
        }
        // The cursor is closed before returning, so the list holds plain objects with no link to
        // the database.
        requestCommentsCursor.close();
        return requestCommentList;
    }

    /**
     * Replaces every cached comment of the given request with the supplied collection in one
     * transaction, so readers never see a half-replaced set.
     */
    public static void loadBulkData(Collection<GsonRequestComment> comments, Request request) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        try {
            // Deleting this request's rows first means comments that are absent from the new
            // collection disappear, while comments of other requests are left alone.
            db.delete(TABLE_NAME, RequestComment.COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{request.getService_request_id()});

            for (GsonRequestComment comment : comments) {
                ContentValues values = valuesFromGsonComment(comment, request);
                // SQLiteDatabase.insert returns -1 instead of throwing when a row conflicts, so a
                // duplicate comment_code is skipped and the rest of the batch still commits.
                db.insert(TABLE_NAME, null, values);
            }
            // Only reached if nothing threw; when an exception is caught, endTransaction rolls
            // back and the old comments stay in place.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends one comment without touching the request's existing rows; if its comment_code is
     * already stored, the insert returns -1 and the stored row is kept.
     */
    public static void saveNewComment(GsonRequestComment comment, Request request) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        try {
            ContentValues values = valuesFromGsonComment(comment, request);
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds one row from a comment and its parent request; account_id is not set here, so rows
     * written through this method hold NULL in that column.
     */
    private static ContentValues valuesFromGsonComment(GsonRequestComment comment, Request request) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COMMENT_CODE, comment.getComment_code());
        values.put(COLUMN_COMMENT, comment.getDescription());
        // Date.getTime gives milliseconds since the epoch, the same unit
        // getRequestCommentFromCursor feeds back into new Date.
        values.put(COLUMN_CREATED_DATETIME, comment.getCreated_datetime().getTime());
        values.put(COLUMN_SERVICE_REQUEST_ID, request.getService_request_id());

        // A comment's author is taken from getUser, and getBackoffice_user is used only when
        // getUser is null; if both are null, avatar and nickname stay unset and are stored as
        // NULL.
        GsonUser user = null;
        if (comment.getUser() != null)
            user = comment.getUser();
        else
            user = comment.getBackoffice_user();

        if (user != null) {
            values.put(COLUMN_USER_AVATAR, user.getAvatar());

            // TextUtils.isEmpty is true for null and "", so in both cases the visible name is
            // stored in the nickname column instead.
            if (!TextUtils.isEmpty(user.getNickname()))
                values.put(COLUMN_USER_NICKNAME, user.getNickname());
            else
                values.put(COLUMN_USER_NICKNAME, user.getVisible_name());
        }

        return values;

    }

    /**
     * Reads the current cursor row by position, so the cursor must project the seven columns in
     * the order used by getRequestCommentsWithServiceRequestId; the stored millisecond value
     * becomes a Date.
     */
    public static RequestComment getRequestCommentFromCursor(Cursor requestCommentCursor) {

        RequestComment requestComment = new RequestComment();
        requestComment.comment_code = requestCommentCursor.getString(0);
        requestComment.account_id = requestCommentCursor.getString(1);
        requestComment.comment = requestCommentCursor.getString(2);

        long createdDateTime = requestCommentCursor.getLong(3);
        requestComment.created_datetime = new Date(createdDateTime);

        requestComment.user_avatar = requestCommentCursor.getString(4);
        requestComment.user_nickname = requestCommentCursor.getString(5);
        requestComment.service_request_id = requestCommentCursor.getString(6);

        return requestComment;

    }
}
