/*
 * Maps news categories between the server's GsonCategory objects, an SQLite table keyed by
 * category id and scoped to a jurisdiction, and Parcelable objects passed between Android
 * components. Static builders supply the CREATE and DROP statements. Static readers turn rows into
 * instances using the column order of allArguments or an equivalent projection, so cursor indexes
 * 0 to 4 mean id, name, color, icon and subscribed. loadBulkData upserts a server batch in one
 * transaction, hands each category's sources to NewsSource.loadBulkData, then prunes categories
 * missing from the batch. setSubscribed is the only instance method that writes to the database.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCategory;

import java.util.ArrayList;
import java.util.List;

public class NewsCategory implements Parcelable {

    /**
     * The table is named after the class's simple name, so renaming the class also renames the
     * table that existing databases were created with.
     */
    public static final String TABLE_NAME = NewsCategory.class.getSimpleName();

    /*Columns*/
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    /**
     * Builds the News Category table creation query
     * @return String containing table creation query
     */
    public static String getCreateTable() {
        // Category rows belong to a jurisdiction and go with it by cascade. Inserts that omit
        // subscribed start at 0, meaning unsubscribed.
        return "CREATE TABLE " + TABLE_NAME
                + "("
                + COLUMN_CATEGORY_ID + " TEXT NOT NULL PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_COLOR + " TEXT, "
                + COLUMN_ICON + " TEXT, "
                + COLUMN_SUBSCRIBED + " INTEGER DEFAULT 0, "
                + COLUMN_JURISDICTION_ID + " TEXT NOT NULL, "
                + "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(" + COLUMN_JURISDICTION_ID + ") ON DELETE CASCADE"
                + ");";
    }

    /**
     * Builds the News Category table drop query
     * @return String containing table drop query
     */
    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * The jurisdiction id is not kept in the object, so it is neither parceled nor filled in by
     * the readers below.
     */
    private String category_id;
    private String icon;
    private String color;
    private String name;
    private boolean subscribed;

    public String getCategory_id() {
        return category_id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Sets subscribed state in db as well as locally
     * @param subscribed boolean true if subscribing, false if unsubscribing
     */
    public void setSubscribed(final boolean subscribed) {
        // The field is set first and the row is then updated by category_id. If no row has that
        // id, the update changes nothing, but the object still shows the new value.
        this.subscribed = subscribed;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        ContentValues values = new ContentValues();
        values.put(COLUMN_SUBSCRIBED, subscribed ? 1 : 0);
        db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ?", new String[] { category_id });
    }

    public NewsCategory() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. The boolean travels
        // as an int, 1 or 0.
        dest.writeString(category_id);
        dest.writeString(color);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeInt(this.subscribed ? 1:0);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote: id, color, name, icon, subscribed.
     */
    public NewsCategory(Parcel pc) {
        category_id = pc.readString();
        color = pc.readString();
        name = pc.readString();
        icon = pc.readString();
        subscribed = pc.readInt()!=0;
    }

    public static final Parcelable.Creator<NewsCategory> CREATOR
            = new Parcelable.Creator<NewsCategory>() {
        public NewsCategory createFromParcel(Parcel pc) {
            return new NewsCategory(pc);
        }

        public NewsCategory[] newArray(int size) {
            return new NewsCategory[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Equality rests on category id alone, so two instances that differ in name or
        // subscription still compare equal.
        return o instanceof NewsCategory ? category_id.equals(((NewsCategory) o).getCategory_id()) : false;
    }

    /**
     * Queries the NewsSource table on every call; nothing is cached on the instance.
     */
    public List<NewsSource> getNewsSources(){
        return NewsSource.getNewsSource(category_id);
    }

    /**
     * Convenience wrapper for retrieving Categories from the table
     * @param jurisdiction_id String Jurisdiction id to filter by
     * @param onlySubscribed boolean True if only returning subscribed news categories, False for all categories in jurisdiction
     * @return List<NewsCategory> list of NewsCategory entries from the database
     */
    public static List<NewsCategory> getNewsCategoriesWithJurisdictionId(String jurisdiction_id, boolean onlySubscribed) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        // Left empty, the selection is only "jurisdiction_id = ?". With onlySubscribed it becomes
        // "jurisdiction_id = ? AND subscribed = 1", where the 1 is inlined and only the
        // jurisdiction id is bound.
        String predicate = "";
        if (onlySubscribed) {
            predicate = " AND " + NewsCategory.COLUMN_SUBSCRIBED + " = 1";
        }

        // Rows come back sorted by name, and the projection order fixes the cursor indexes read
        // below.
        Cursor newsCategoryCursor = db.query(TABLE_NAME, new String[] {COLUMN_CATEGORY_ID, COLUMN_NAME, COLUMN_COLOR, COLUMN_ICON, COLUMN_SUBSCRIBED, COLUMN_JURISDICTION_ID}, COLUMN_JURISDICTION_ID + " = ?" + predicate, new String[]{jurisdiction_id}, null, null, COLUMN_NAME);
        List<NewsCategory> newsCategoryList = new ArrayList<>();
        if(newsCategoryCursor.moveToFirst()) {
            do {
                NewsCategory newsCategory = new NewsCategory();
                newsCategory.category_id = newsCategoryCursor.getString(0);
                newsCategory.name = newsCategoryCursor.getString(1);
                newsCategory.color = newsCategoryCursor.getString(2);
                newsCategory.icon = newsCategoryCursor.getString(3);
                newsCategory.subscribed = newsCategoryCursor.getInt(4) != 0;
                newsCategoryList.add(newsCategory);
            } while(newsCategoryCursor.moveToNext());
        }
        newsCategoryCursor.close();
        return newsCategoryList;
    }

    public static NewsCategory getCategoryWithNewsSourceId(String newsSourceId){
        /*getting database instance*/
        SQLiteDatabase db =ApplicationController.getDatabaseInstance();

        // This instance is returned even when nothing matches, with null fields and subscribed
        // false.
        NewsCategory category = new NewsCategory();

        String table = TABLE_NAME;
        String[] columns = allArguments();
        // The subquery finds the category id stored for the given source. The name order and limit
        // of 1 allow at most one row, so the loop body runs once at most.
        String selection = COLUMN_CATEGORY_ID + " IN (SELECT " + COLUMN_CATEGORY_ID + " FROM "+ NewsSource.TABLE_NAME +" WHERE " + NewsSource.COLUMN_SOURCE_ID + " = ?)";
        String[] selectionArgs = {newsSourceId};
        String orderBy = COLUMN_NAME;
        String limit = "1";
        Cursor categoryCursor = db.query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
        if (categoryCursor.moveToFirst()) {
            do {
                category.category_id = categoryCursor.getString(0);
                category.name = categoryCursor.getString(1);
                category.color = categoryCursor.getString(2);
                category.icon = categoryCursor.getString(3);
                category.subscribed = categoryCursor.getInt(4) != 0;
            } while (categoryCursor.moveToNext());
        }
        categoryCursor.close();

        return category;
    }

    public static NewsCategory getCategoryWithId(String category_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        // category_id is the primary key, so at most one row matches. With no match, a blank
        // instance is returned.
        NewsCategory category = new NewsCategory();

        String table = NewsCategory.TABLE_NAME;
        String[] columns = allArguments();
        String selection = COLUMN_CATEGORY_ID + " = ?";
        String[] selectionArgs = { category_id };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor categoryCursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

        if (categoryCursor.moveToFirst()) {
            do {
                category.category_id = categoryCursor.getString(0);
                category.name = categoryCursor.getString(1);
                category.color = categoryCursor.getString(2);
                category.icon = categoryCursor.getString(3);
                category.subscribed = categoryCursor.getInt(4) != 0;


            } while (categoryCursor.moveToNext());
        }
        categoryCursor.close();

        return category;
    }

    public static void loadBulkData(ArrayList<GsonCategory> categoriesList, Jurisdiction jurisdiction){
        /*getting database instance*/
        SQLiteDatabase db =ApplicationController.getDatabaseInstance();

        // NewsSource.loadBulkData opens a nested transaction inside this one. On Android, if any
        // nested transaction ends without being marked successful, the whole outer transaction
        // rolls back when it ends.
        db.beginTransaction();

        try{
            // Collects every incoming id for the pruning delete after the loop.
            String[] loadedCategories = new String[categoriesList.size()];
            int index = 0;
            for(GsonCategory category: categoriesList){
                loadedCategories[index++] = category.getId();

                ContentValues values = new ContentValues();

                /*putting values into contentValues*/
                values.put(COLUMN_NAME, category.getName());
                values.put(COLUMN_COLOR, category.getColor());
                values.put(COLUMN_ICON, category.getIcon());
                // subscribed is never put into values. An update therefore keeps the user's
                // subscription, and an insert gets the column default of 0.
                values.put(COLUMN_JURISDICTION_ID, jurisdiction.getJurisdiction_id());

                // Runs one existence query per category to choose between update and insert. The
                // id is added to values only on insert.
                if(checkNewsCategory(category.getId())){

                    /*updating category*/
                    db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ?", new String[]{category.getId()});

                }
                else{
                    /*inserting new category*/
                    values.put(COLUMN_CATEGORY_ID, category.getId());
                    db.insert(TABLE_NAME, null, values);
                }

                // Sources are loaded after their category row is written, so they reference a row
                // that already exists.
                NewsSource.loadBulkData(category.getSources(), category.getId());
            }

            // When the batch is empty, the delete is skipped and stored categories of the
            // jurisdiction stay as they are.
            if (loadedCategories.length > 0) {
                // Builds one placeholder per id. For 3 ids, the two '\0' chars become "?,?," and
                // the trailing "?" gives "?,?,?".
                String inClause = new String(new char[loadedCategories.length - 1]).replace("\0", "?,") + "?";

                // Any stored category of this jurisdiction whose id is not in this batch is removed.
                // With foreign keys on, its sources and entries cascade away.
                String[] deleteArgs = new String[loadedCategories.length + 1];
                // The jurisdiction id is bound first, matching the first "?" in the where clause,
                // and the category ids follow.
                deleteArgs[0] = jurisdiction.getJurisdiction_id();
                System.arraycopy(loadedCategories, 0, deleteArgs, 1, loadedCategories.length);
                db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID + " = ? AND " + COLUMN_CATEGORY_ID + " NOT IN (" + inClause + ")", deleteArgs);
            }

            // Reached only if every step ran without an exception. A caught exception skips it, so
            // endTransaction rolls everything back and the caller sees nothing but the printed
            // stack trace.
            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            db.endTransaction();
        }
    }

    /**
     * Checks news category presence
     * @param categoryId
     * @return boolean false if category with that id doesn't exists; true if exists
     */
    public static boolean checkNewsCategory(String categoryId){
        /*getting database instance*/
        SQLiteDatabase db =ApplicationController.getDatabaseInstance();

        // Only the id is projected, because presence of a row is all that matters here.
        Cursor newsCategoryCursor = db.query(TABLE_NAME, new String[]{COLUMN_CATEGORY_ID}, COLUMN_CATEGORY_ID + " = ?", new String[]{categoryId}, null, null, null);
        boolean exist = false;

        if(newsCategoryCursor.moveToFirst()){
            exist = true;
        }

        newsCategoryCursor.close();

        return exist;
    }

    /**
     * Fixes the column order that the cursor readers index by position. A new array is built on
     * every call.
     */
    public static String[] allArguments(){
        return new String[] {
                COLUMN_CATEGORY_ID,
                COLUMN_NAME,
                COLUMN_COLOR,
                COLUMN_ICON,
                COLUMN_SUBSCRIBED,
                COLUMN_JURISDICTION_ID
        };
    }
}
