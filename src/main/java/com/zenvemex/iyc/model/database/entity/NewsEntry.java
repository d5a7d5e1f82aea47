/*
 * Stores news articles in an SQLite table linked to a news source and reads them back as
 * Serializable objects. Rows have no key of their own, so loadBulkData replaces a source's entries
 * wholesale by deleting them and inserting the new list in one transaction. The readers select by
 * category, or by the subscribed categories of the current jurisdiction, through subqueries on the
 * NewsSource and NewsCategory tables. They map rows by the column order of allArguments.
 * getImageUrlFromContent is a standalone helper that pulls the first image src out of an HTML
 * fragment.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsEntry implements Serializable {

    public static final String TABLE_NAME = NewsEntry.class.getSimpleName();

    /*Columns*/
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_SOURCE_ID = "source_id";

    /*Table creation query*/
    public static String getCreateTable() {
        // date is REAL and holds the millisecond epoch values written by loadBulkData. Entries are
        // removed along with their source by cascade.
        return "CREATE TABLE " + TABLE_NAME
                + "("
                + COLUMN_AUTHOR + " TEXT, "
                + COLUMN_DESCRIPTION + " TEXT, "
                + COLUMN_DATE + " REAL, "
                + COLUMN_IMAGE + " TEXT, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_SOURCE_ID + " TEXT NOT NULL, "
                + "FOREIGN KEY(" + COLUMN_SOURCE_ID + ") REFERENCES " + NewsSource.TABLE_NAME + "(" + NewsSource.COLUMN_SOURCE_ID + ") ON DELETE CASCADE"
                + ");";
    }

    /*Table drop query*/
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String author;
    private Date date;
    private String title;
    private String image;
    private String url;
    private String description;
    /**
     * There is no setter, so this is filled only by the cursor readers. Entries built elsewhere
     * keep it null.
     */
    private String newsSourceId;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNewsSourceId() {
        return this.newsSourceId;
    }

    /**
     * Always returns null; no field backs it.
     */
    public String getEvent() {
        return null;
    }

    /**
     * Always returns null; no field backs it.
     */
    public String getAssociatedMedia() {
        return null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public NewsEntry() {
    }

    /**
     * Retrieves a list of news entries within a Category based on the category_id
     * @param category_id the category_id of the category you're interested in
     * @return List<NewsEntry> list of news entries in the category
     */
    public static List<NewsEntry> getNewsEntryWithCategoryId(String category_id){
        List<NewsEntry> newsEntryList = new ArrayList<>();

        /*getting database instance*/
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        /*queering database*/
        String table = TABLE_NAME;
        String[] columns = allArguments();
        // NewsSource.COLUMN_SOURCE_ID also serves as this table's column name, since both tables
        // call it source_id. The subquery gathers all source ids in the category, and entries are
        // sorted newest date first.
        String selection = NewsSource.COLUMN_SOURCE_ID + " IN (SELECT " + NewsSource.COLUMN_SOURCE_ID + " FROM " + NewsSource.TABLE_NAME + " WHERE " + NewsSource.COLUMN_CATEGORY_ID + " = ?)";
        String[] selectionArgs = {category_id};
        String groupBy = null;
        String having = null;
        String orderBy = COLUMN_DATE + " DESC";
        String limit = null;
        Cursor newsEntryCursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if(newsEntryCursor.moveToFirst()) {
            do {
                NewsEntry newsEntry = newsEntryFromCursor(newsEntryCursor);
                newsEntryList.add(newsEntry);
            } while(newsEntryCursor.moveToNext());
        }
        newsEntryCursor.close();
        return newsEntryList;
    }

    /**
     * Retrieves a list of news entries that belong to categories the user has subscribed to
     * @return List<NewsEntry> list of news entries the user has subscribed to
     */
    public static List<NewsEntry> getLastFiveEntries(){

        //Retrieve current jurisdiction for picking up only news entries that belong to it
        String jurisdictionId = ApplicationController.getCurrentJurisdiction().getJurisdiction_id();
        List<NewsEntry> newsEntryList = new ArrayList<>();

        /*getting database instance*/
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        /*queering database*/
        String table = TABLE_NAME;
        String[] columns = allArguments();
        // The innermost subquery picks subscribed categories of the current jurisdiction, the
        // middle one their sources, and the outer one those sources' entries. Descending date with
        // a limit of 5 keeps the five newest.
        String selection = NewsSource.COLUMN_SOURCE_ID + " IN (SELECT " + NewsSource.COLUMN_SOURCE_ID + " FROM " + NewsSource.TABLE_NAME //Is fetching by subscribed category
                                                                + " WHERE " + NewsSource.COLUMN_CATEGORY_ID + " IN (SELECT " + NewsCategory.COLUMN_CATEGORY_ID + " FROM " + NewsCategory.TABLE_NAME
                                                                                                                                        + " WHERE " + NewsCategory.COLUMN_SUBSCRIBED + " = 1 AND " + NewsCategory.COLUMN_JURISDICTION_ID + " = ?))";
        String[] selectionArgs = {jurisdictionId};
        String groupBy = null;
        String having = null;
        String orderBy = COLUMN_DATE + " DESC";
        String limit = "5";
        Cursor newsEntryCursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if(newsEntryCursor.moveToFirst()) {
            do {
                NewsEntry newsEntry = newsEntryFromCursor(newsEntryCursor);
                newsEntryList.add(newsEntry);
            } while(newsEntryCursor.moveToNext());
        }
        newsEntryCursor.close();
        return newsEntryList;
    }

    /**
     * Rows are read in ascending date order and each one overwrites the same object, so the last
     * row read, the latest date, is what is returned. If nothing matches, a blank entry with null
     * fields is returned.
     */
    public static NewsEntry getLastNewsEntry(String category_id){
        /*getting database instance*/
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        /*queering database*/
        String table = TABLE_NAME;
        String[] columns = allArguments();
        String selection = COLUMN_SOURCE_ID +  " IN (SELECT " + NewsSource.COLUMN_SOURCE_ID + " FROM " + NewsSource.TABLE_NAME + " WHERE " + NewsSource.COLUMN_CATEGORY_ID + " = ?)";
        String[] selectionArgs = {category_id};
        String groupBy = null;
        String having = null;
        String orderBy = COLUMN_DATE;
        String limit = null;
        Cursor newsEntryCursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        NewsEntry newsEntry = new NewsEntry();

        if(newsEntryCursor.moveToFirst()) {
            do {
                newsEntry.author = newsEntryCursor.getString(0);
                newsEntry.description = newsEntryCursor.getString(1);
                long date = newsEntryCursor.getLong(2);
                newsEntry.date = new Date(date);
                newsEntry.image = newsEntryCursor.getString(3);
                newsEntry.title = newsEntryCursor.getString(4);
                newsEntry.url = newsEntryCursor.getString(5);
                newsEntry.newsSourceId = newsEntryCursor.getString(6);
            } while(newsEntryCursor.moveToNext());
        }
        newsEntryCursor.close();

        return newsEntry;
    }

    public static void loadBulkData(List<NewsEntry> entryList, String news_source_id){
        /*getting database instance*/
        SQLiteDatabase db =ApplicationController.getDatabaseInstance();

        // The delete runs inside the transaction, so if an insert throws, the rollback also
        // restores the source's old entries.
        db.beginTransaction();

        db.delete(TABLE_NAME, COLUMN_SOURCE_ID + " = ?", new String[]{news_source_id});

        try{
            for(NewsEntry newsEntry: entryList){
                ContentValues values = new ContentValues();

                /*putting values into contentValues*/
                values.put(COLUMN_AUTHOR, newsEntry.getAuthor());
                values.put(COLUMN_DESCRIPTION, newsEntry.getDescription());
                // A missing or zero date is left out, which leaves the column NULL for that row.
                if (newsEntry.getDate() != null && newsEntry.getDate().getTime() != 0) {
                    values.put(COLUMN_DATE, newsEntry.getDate().getTime());
                }
                values.put(COLUMN_IMAGE, newsEntry.getImage());
                values.put(COLUMN_TITLE, newsEntry.getTitle());
                values.put(COLUMN_URL, newsEntry.getUrl());
                // Every entry is attached to the given source id, whatever its own newsSourceId
                // holds.
                values.put(COLUMN_SOURCE_ID, news_source_id);

                /*inserting new news entry*/
                db.insert(TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            db.endTransaction();
        }
    }

    public static String getImageUrlFromContent(String htmlStr) {
        String imgStr = null;

        try {
            //Regex to find any <img> tags
            Pattern p = Pattern.compile("(<img.*?>)");
            // Any exception, for example from a null input, is swallowed and the method returns
            // null.
            Matcher m = p.matcher(htmlStr);

            if (m.find()) {
                String imgTag = m.group(1);
                // The lazy match stops at the first quote of either kind after src=, so only the
                // first src attribute of the first img tag is used.
                p = Pattern.compile("(src=[\"'].*?[\"'])");
                m = p.matcher(imgTag);

                if (m.find()) {
                    imgStr = m.group(1);
                    // Strips the 5-character prefix src=" and the closing quote. For src="a.png"
                    // (length 11), substring(5, 10) gives a.png.
                    imgStr = imgStr.substring(5, imgStr.length()-1);
                }
            }
        } catch (Exception e) {
        }
        return imgStr;
    }

    /**
     * The order must match the indexes read in newsEntryFromCursor and in getLastNewsEntry.
     */
    private static String[] allArguments(){
        return new String[] {
            COLUMN_AUTHOR,
            COLUMN_DESCRIPTION,
            COLUMN_DATE,
            COLUMN_IMAGE,
            COLUMN_TITLE,
            COLUMN_URL,
            COLUMN_SOURCE_ID
        };
    }

    /**
     * Maps one row using the index order of allArguments. The date column is turned into a Date
     * from its millisecond value.
     */
    private static NewsEntry newsEntryFromCursor(Cursor newsEntryCursor) {
        NewsEntry newsEntry = new NewsEntry();
        newsEntry.author = newsEntryCursor.getString(0);
        newsEntry.description = newsEntryCursor.getString(1);
        long date = newsEntryCursor.getLong(2);
        newsEntry.date = new Date(date);
        newsEntry.image = newsEntryCursor.getString(3);
        newsEntry.title = newsEntryCursor.getString(4);
        newsEntry.url = newsEntryCursor.getString(5);
        newsEntry.newsSourceId = newsEntryCursor.getString(6);

        return newsEntry;
    }
}
