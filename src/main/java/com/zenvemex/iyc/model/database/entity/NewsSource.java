/*
 * Keeps news sources in an SQLite table under their category and records when each was last
 * reloaded. NewsCategory.loadBulkData calls loadBulkData for each category's server sources. That
 * method upserts them, resets their reload time to 0 and deletes sources of the category that are
 * missing from the batch, all in one transaction. Static readers return a category's sources, a
 * source's name, or whether an id exists. setReloaded_at stamps the current time on both the
 * object and its row.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewsSource {

    public static final String TABLE_NAME = NewsSource.class.getSimpleName();

    /*Columns*/
    public static final String COLUMN_SOURCE_ID = "source_id";
    public static final String COLUMN_ICON ="icon";
    public static final String COLUMN_OFFICIAL ="official";
    public static final String COLUMN_NAME ="name";
    public static final String COLUMN_URL ="url";
    public static final String COLUMN_RELOADED_AT ="reloaded_at";
    public static final String COLUMN_CATEGORY_ID ="category_id";

    /*Table creation query*/
    public static String getCreateTable() {
        // official is stored as an INTEGER and reloaded_at as REAL milliseconds. Sources are
        // removed along with their category by cascade.
        return "CREATE TABLE " + TABLE_NAME
                + "("
                + COLUMN_SOURCE_ID + " TEXT NOT NULL PRIMARY KEY, "
                + COLUMN_ICON + " TEXT, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_OFFICIAL + " INTEGER, "
                + COLUMN_RELOADED_AT + " REAL, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_CATEGORY_ID + " TEXT NOT NULL, "
                + "FOREIGN KEY(" + COLUMN_CATEGORY_ID + ") REFERENCES " + NewsCategory.TABLE_NAME + " (" + NewsCategory.COLUMN_CATEGORY_ID + ") ON DELETE CASCADE"
                + ");";
    }

    /*Table drop query*/
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String source_id;
    private String icon;
    private boolean official;
    private String name;
    private String url;
    private Date reloaded_at;
    private String categoryId;

    public String getSource_id() {
        return source_id;
    }

    public void setSource_id(String source_id) {
        this.source_id = source_id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isOfficial() {
        return official;
    }

    public void setOfficial(boolean official) {
        this.official = official;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    public void setReloaded_at() {
        // The same millisecond value goes to the field and to the row, which is matched by
        // source_id.
        this.reloaded_at = Calendar.getInstance().getTime();
        long time = this.reloaded_at.getTime();

        SQLiteDatabase db =ApplicationController.getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put(COLUMN_RELOADED_AT, time);
        db.update(TABLE_NAME, values, COLUMN_SOURCE_ID + " = ?", new String[] { source_id });
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public List<NewsEntry> getNewsEntry() {
        return NewsEntry.getNewsEntryWithCategoryId(getSource_id());
    }

    public static String getNewsSourceName(String news_source_id) {
        /*getting database instance*/
        SQLiteDatabase db =ApplicationController.getDatabaseInstance();

        /*queering database*/
        Cursor newsSourceCursor = db.query(TABLE_NAME, new String[] {COLUMN_NAME}, COLUMN_SOURCE_ID + " = ?", new String[]{news_source_id}, null, null, null);

        // Stays null when no source has that id.
        String newsSourceName = null;
        if(newsSourceCursor.moveToFirst()) {
            newsSourceName = newsSourceCursor.getString(0);
        }

        return newsSourceName;
    }

    public static List<NewsSource> getNewsSource(String category_id) {
        /*getting database instance*/
        SQLiteDatabase db =ApplicationController.getDatabaseInstance();

        /*queering database*/
        Cursor newsSourceCursor = db.query(TABLE_NAME, new String[] {COLUMN_SOURCE_ID, COLUMN_ICON, COLUMN_NAME, COLUMN_OFFICIAL, COLUMN_URL, COLUMN_RELOADED_AT, COLUMN_CATEGORY_ID}, NewsSource.COLUMN_CATEGORY_ID + " = ?", new String[]{category_id}, null, null, null);

        // The projection order fixes the cursor indexes read below. There is no ORDER BY, so row
        // order is whatever SQLite returns.
        List<NewsSource> newsSourceList = new ArrayList<>();
        if(newsSourceCursor.moveToFirst()) {
            do {
                NewsSource newsSource = new NewsSource();
                newsSource.source_id = newsSourceCursor.getString(0);
                newsSource.icon = newsSourceCursor.getString(1);
                newsSource.name = newsSourceCursor.getString(2);
                newsSource.official = newsSourceCursor.getInt(3) != 0;
                newsSource.url = newsSourceCursor.getString(4);
                // Sources written by loadBulkData hold 0 here until setReloaded_at runs, which
                // yields a Date at the epoch.
                long date = newsSourceCursor.getLong(5);
                newsSource.reloaded_at = new Date(date);
                newsSource.categoryId = newsSourceCursor.getString(6);

                newsSourceList.add(newsSource);
            } while (newsSourceCursor.moveToNext());
        }

        return newsSourceList;
    }

    public static void loadBulkData(ArrayList<GsonSource> gsonSources, String category_id){
        /*getting database instance*/
        SQLiteDatabase db =ApplicationController.getDatabaseInstance();

        // When called from NewsCategory.loadBulkData, this transaction is nested inside the
        // category transaction and shares its commit or rollback.
        db.beginTransaction();

        /*creating new contentValues*/
        ContentValues values = new ContentValues();

        try{
            String[] loadedSourcesId = new String[gsonSources.size()];
            int i = 0;
            for(GsonSource gsonSource: gsonSources){
                loadedSourcesId[i] = gsonSource.getId();
                i++;

                // An insert below adds the source id, which must not carry over to the next row.
                values.clear();
                values.put(COLUMN_ICON, gsonSource.getIcon());
                values.put(COLUMN_NAME, gsonSource.getName());
                // Every bulk load resets the reload time to 0, on update as well as on insert.
                values.put(COLUMN_RELOADED_AT, 0);
                values.put(COLUMN_URL, gsonSource.getUrl());
                values.put(COLUMN_CATEGORY_ID, category_id);

                // An update leaves the source id in place. Only an insert adds it to values.
                if(checkSource(gsonSource.getId())){

                    /*updating news source*/
                    db.update(TABLE_NAME, values, COLUMN_SOURCE_ID + " = ?", new String[]{gsonSource.getId()});
                }
                else{
                    /*inserting new news source*/
                    values.put(COLUMN_SOURCE_ID, gsonSource.getId());
                    db.insert(TABLE_NAME, null, values);
                }
            }

            String nonExistentSourcesWhere; //Where clause to filter out any sources we didn't retrieve that are still in the DB

            if (loadedSourcesId.length > 0) { //If we have anything to load
                // Same placeholder scheme as for categories: for 2 ids, one '\0' becomes "?," and
                // the trailing "?" gives "?,?".
                String inClause = new String(new char[loadedSourcesId.length - 1]).replace("\0", "?,") + "?"; //Creates a string with the correct number of ?,
                nonExistentSourcesWhere = COLUMN_CATEGORY_ID + " = ? AND " + COLUMN_SOURCE_ID + " NOT IN (" + inClause + ")"; //sets clause and graft in the IN statement

                //Category id is bound first, followed by the loaded source ids
                String[] deleteArgs = new String[loadedSourcesId.length + 1];
                deleteArgs[0] = category_id;
                System.arraycopy(loadedSourcesId, 0, deleteArgs, 1, loadedSourcesId.length);

                db.delete(TABLE_NAME, nonExistentSourcesWhere, deleteArgs); //Pass the results into the delete statement to clear the DB
            }

            // An exception skips this call, so the work is rolled back, and so is any enclosing
            // category transaction.
            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            db.endTransaction();
        }
    }

    public static boolean checkSource(String source_id){
        /*getting database instance*/
        SQLiteDatabase db =ApplicationController.getDatabaseInstance();

        /*queering database*/
        Cursor newsSourceCursor = db.query(TABLE_NAME, new String[]{COLUMN_SOURCE_ID}, NewsSource.COLUMN_SOURCE_ID + " = ?", new String[]{source_id}, null, null, null);
        boolean exist = false;

        if(newsSourceCursor.moveToFirst()){
            exist = true;
        }

        newsSourceCursor.close();

        return exist;
    }
}
