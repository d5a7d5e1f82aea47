/*
 * Stores alert categories in a local SQLite table keyed by category id together with jurisdiction
 * id, and exposes them as Parcelable objects. loadBulkData passes a parsed category tree to the
 * recursive loadCategories, which updates rows that exist and inserts new ones. loadBulkData then
 * deletes the jurisdiction's rows whose ids were not in the tree, all inside one transaction. Read
 * methods build objects through alertCategoryFromCursor, which depends on the column order
 * returned by allArguments. Every database call goes through the shared instance from
 * ApplicationController.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonAlertCategory;

import java.util.ArrayList;
import java.util.List;

public class AlertCategory implements Parcelable {

    public static final String TABLE_NAME = AlertCategory.class.getSimpleName();

    public static final String COLUMN_CATEGORY_ID  = "category_id";
    public static final String COLUMN_BANNER  = "banner";
    public static final String COLUMN_COLOR  = "color";
    public static final String COLUMN_ICON  = "icon";
    public static final String COLUMN_NAME  = "name";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_FATHER_CATEGORY_ID  = "father_category_id";
    public static final String COLUMN_JURISDICTION_ID  = "jurisdiction_id";

    private int category_id;
    private String banner;
    private String color;
    private String name;
    private String icon;

    private int fatherCategoryId;
    private boolean subscribed;
    private String jurisdiction_id;

    /**
     * The primary key is the pair (category_id, jurisdiction_id), so the same category id can
     * exist once per jurisdiction. The parent reference is declared on the same pair, so a parent
     * is looked up in the child's own jurisdiction. New rows get subscribed = 1 unless a value is
     * given.
     */
    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_CATEGORY_ID + " INTEGER NOT NULL, " +
                COLUMN_BANNER + " TEXT, " +
                COLUMN_COLOR + " TEXT, " +
                COLUMN_ICON + " TEXT, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_SUBSCRIBED + " INTEGER DEFAULT 1, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                COLUMN_FATHER_CATEGORY_ID + " INTEGER, " +
                "PRIMARY KEY (" + COLUMN_CATEGORY_ID + ", " + COLUMN_JURISDICTION_ID + ")," +
                "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME +
                "(jurisdiction_id) ON DELETE CASCADE,"+
                "FOREIGN KEY(" + COLUMN_FATHER_CATEGORY_ID + ", " + COLUMN_JURISDICTION_ID + ")" +
                " REFERENCES " + TABLE_NAME + "( " + COLUMN_CATEGORY_ID + ", " + COLUMN_JURISDICTION_ID + ")" +
                " ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public int getFatherCategoryId() {
        return fatherCategoryId;
    }

    public void setFatherCategoryId(int fatherCategoryId) {
        this.fatherCategoryId = fatherCategoryId;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public String getBanner() {
        return banner;
    }

    public String getName() {
        return name;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    /**
     * Updates the field and writes the change straight to the row matching this object's id and
     * jurisdiction, so both must already be set, as they are for objects built by
     * alertCategoryFromCursor. ContentValues stores the boolean as 1 or 0, which is what
     * getAlertCategoryWithJurisdictionId compares against.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        ContentValues values = new ContentValues();
        values.put(COLUMN_SUBSCRIBED, subscribed);

        db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ? AND "+COLUMN_JURISDICTION_ID + " = ?",
                new String[]{category_id + "", jurisdiction_id});
    }

    /**
     * Returns direct children only: rows of the same jurisdiction whose father_category_id equals
     * this id. Grandchildren need a further getChildren call on each child, and a leaf gives an
     * empty list.
     */
    public List<AlertCategory> getChildren() {
        List<AlertCategory> alertCategoryList = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        Cursor alertCategoryCursor = db.query(TABLE_NAME, allArguments(),
                COLUMN_JURISDICTION_ID + " = ? AND " +
                        COLUMN_FATHER_CATEGORY_ID + " = ?",
                new String[] { jurisdiction_id, category_id + ""},
                null, null, null);

        if (alertCategoryCursor.moveToFirst()) {
            do {
                AlertCategory alertCategory = alertCategoryFromCursor(alertCategoryCursor);

                alertCategoryList.add(alertCategory);
            } while (alertCategoryCursor.moveToNext());
        }
        alertCategoryCursor.close();

        return alertCategoryList;
    }

    /**
     * Equality follows the table's composite key, comparing category id and jurisdiction id and
     * ignoring name, icon and subscription state.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AlertCategory ? category_id == ((AlertCategory) o).getCategory_id()
                && jurisdiction_id.equals(((AlertCategory) o).getJurisdiction_id()) : false;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public List<Alert> getAlerts() {
        return Alert.getAlertsWithCategory(this);
    }

    /**
     * allCategories overrides onlySubscribed. Otherwise onlySubscribed false returns only the
     * unsubscribed categories, not all of them.
     */
    public static List<AlertCategory> getAlertCategoryWithJurisdictionId(String jurisdictionId, boolean onlySubscribed,
                                                                         boolean allCategories) {
        List<AlertCategory> alertCategoryList = new ArrayList<>();
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        Cursor alertCategoryCursor;

        // For a jurisdiction with category A subscribed and B unsubscribed, (onlySubscribed false,
        // allCategories false) returns only B, (true, false) returns only A, and allCategories
        // true returns both.
        if (allCategories) {
            alertCategoryCursor = db.query(TABLE_NAME, allArguments(),
                    COLUMN_JURISDICTION_ID + " = ? ",
                    new String[]{jurisdictionId},
                    null, null, null);

        } else {
            int subscribedInt = onlySubscribed ? 1 : 0;
            alertCategoryCursor = db.query(TABLE_NAME,
                    allArguments(),
                    COLUMN_JURISDICTION_ID + " = ? AND " +
                            COLUMN_SUBSCRIBED + " = ? ",
                    new String[] { jurisdictionId, subscribedInt + ""},
                    null, null, null);
        }


        if (alertCategoryCursor.moveToFirst()) {
            do {
                AlertCategory alertCategory = alertCategoryFromCursor(alertCategoryCursor);

                alertCategoryList.add(alertCategory);
            } while (alertCategoryCursor.moveToNext());
        }
        alertCategoryCursor.close();

        return alertCategoryList;
    }

    /**
     * Replaces the jurisdiction's categories with the tree under alertCategories; the root node
     * itself is not stored, only its children and their descendants. If anything throws, the
     * exception is printed, setTransactionSuccessful is skipped and endTransaction rolls back
     * every insert, update and delete made here.
     */
    public static void loadBulkData(GsonAlertCategory alertCategories, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();

        try {
            List<String> loadedCategoriesIdsList =
                    loadCategories(alertCategories.getChildren(), null, jurisdiction);

            String[] loadedCategoriesIds = loadedCategoriesIdsList.toArray(new String[loadedCategoriesIdsList.size()]);

            // this code is to remove deleted categories in current jurisdiction
            if (loadedCategoriesIds.length > 0) {
                // The first bound argument is the jurisdiction id, followed by the ids for the NOT
                // IN list, matching the placeholder order in the where clause.
                String[] deleteArgs = new String[loadedCategoriesIds.length + 1];
                deleteArgs[0] = jurisdiction.getJurisdiction_id();
                System.arraycopy(loadedCategoriesIds, 0, deleteArgs, 1, loadedCategoriesIds.length);
                // The placeholder list comes from length-1 NUL characters, each turned into "?,",
                // plus a final "?": with 3 ids this gives "?,?,?", one placeholder per id.
                db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID + " = ? AND " +
                                COLUMN_CATEGORY_ID + " " +
                                "NOT IN (" + new String(new char[loadedCategoriesIds.length-1]).replace("\0", "?,") + "?)", deleteArgs);
            }

            db.setTransactionSuccessful();

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Depth-first recursion: each node is written, then its children are written with that node as
     * their father. The returned list holds the ids of this level and all descendants, so a parent
     * with two children yields three ids. It opens no transaction of its own; loadBulkData
     * supplies one.
     */
    public static List<String> loadCategories(ArrayList<GsonAlertCategory> alertCategories,
                                              GsonAlertCategory fatherCategory, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        List<String> loadedCategoriesIds = new ArrayList<>();

        for (GsonAlertCategory alertCategory : alertCategories) {
            loadedCategoriesIds.add(alertCategory.getId());
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, alertCategory.getName());
            values.put(COLUMN_ICON, alertCategory.getIcon());
            values.put(COLUMN_BANNER, alertCategory.getBanner());
            values.put(COLUMN_JURISDICTION_ID, jurisdiction.getJurisdiction_id());

            // Only children get a father id. For top-level nodes the column is left out, so an
            // update keeps the row's existing father value and an insert leaves it null.
            if (fatherCategory != null) {
                values.put(COLUMN_FATHER_CATEGORY_ID, fatherCategory.getId());
            }

            // The id string is parsed to int for the existence check. A non-numeric id throws
            // NumberFormatException, which in loadBulkData rolls back the whole load.
            int tempAlertCategoryId = getAlertCategoryId(Integer.parseInt(alertCategory.getId()),
                    jurisdiction.getJurisdiction_id());

            // The update values carry no subscribed column, so a category the user unsubscribed
            // from keeps that choice across reloads; only newly inserted rows get the table
            // default of 1.
            if (tempAlertCategoryId != -1) {
                // existing category: update it in place
                db.update(TABLE_NAME, values, COLUMN_CATEGORY_ID + " = ? AND "+ COLUMN_JURISDICTION_ID + " = ?",
                        new String[]{alertCategory.getId(), jurisdiction.getJurisdiction_id()});
            } else {
                // The id is added only for inserts; on update it is already part of the where
                // clause.
                values.put(COLUMN_CATEGORY_ID, alertCategory.getId());

                db.insert(TABLE_NAME, null, values);
            }

            if ((alertCategory.getChildren() != null)
                    && (alertCategory.getChildren().size() > 0))
            {
                loadedCategoriesIds.addAll(loadCategories(alertCategory.getChildren(), alertCategory, jurisdiction));
            }
        }

        return loadedCategoriesIds;
    }

    /**
     * Existence check: returns the passed categoryId when a row with that id and jurisdiction
     * exists, otherwise -1.
     */
    public static int getAlertCategoryId(int categoryId, String jurisdictionId) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String categoryIdString = Integer.toString(categoryId);

        Cursor categoryCursor = db.query(TABLE_NAME, new String []{COLUMN_CATEGORY_ID},
                COLUMN_CATEGORY_ID + " = ? AND " +
                        COLUMN_JURISDICTION_ID + " = ?",
                new String []{ categoryIdString, jurisdictionId }, null, null, null);

        if (categoryCursor.moveToFirst()) {
            categoryCursor.close();
            return categoryId;
        } else {
            categoryCursor.close();
            return -1;
        }
    }

    /**
     * Matches on category id alone, across all jurisdictions, and returns the name from the first
     * row the cursor yields, or null when no row matches.
     */
    public static String getAlertNameFromCategoryId(int category_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String categoryIdString = Integer.toString(category_id);

        Cursor categoryCursor = db.query(TABLE_NAME, new String []{COLUMN_NAME},
                COLUMN_CATEGORY_ID + " = ?",
                new String []{ categoryIdString}, null, null, null);

        if (categoryCursor.moveToFirst()) {
            String name = categoryCursor.getString(0);
            categoryCursor.close();
            return name;
        } else {
            categoryCursor.close();
            return null;
        }
    }

    /**
     * The order of this projection fixes the column indexes 0 to 7 that alertCategoryFromCursor
     * reads, so the two must change together.
     */
    public static String[] allArguments() {
        return  new String[] {
                COLUMN_CATEGORY_ID,
                COLUMN_BANNER,
                COLUMN_COLOR,
                COLUMN_ICON,
                COLUMN_NAME,
                COLUMN_SUBSCRIBED,
                COLUMN_FATHER_CATEGORY_ID,
                COLUMN_JURISDICTION_ID,
        };
    }

    /**
     * Reads the current row without moving the cursor, so callers position it first. Any non-zero
     * value in column 5 counts as subscribed.
     */
    public static AlertCategory alertCategoryFromCursor(Cursor alertCategoryCursor) {
        AlertCategory alertCategory = new AlertCategory();
        alertCategory.category_id = alertCategoryCursor.getInt(0);
        alertCategory.banner = alertCategoryCursor.getString(1);
        alertCategory.color = alertCategoryCursor.getString(2);
        alertCategory.icon = alertCategoryCursor.getString(3);
        alertCategory.name = alertCategoryCursor.getString(4);
        alertCategory.subscribed = alertCategoryCursor.getInt(5) != 0;
        alertCategory.fatherCategoryId = alertCategoryCursor.getInt(6);
        alertCategory.jurisdiction_id = alertCategoryCursor.getString(7);

        return alertCategory;
    }

    public static final Creator<AlertCategory> CREATOR = new Creator<AlertCategory>()
    {
        @Override
        public AlertCategory createFromParcel(Parcel pc)
        {
            return new AlertCategory(pc);
        }
        @Override
        public AlertCategory[] newArray(int size)
        {
            return new AlertCategory[size];
        }
    };

    public AlertCategory()
    {

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes id, color, name, icon, subscribed as 1 or 0, and jurisdiction id. The Parcel
     * constructor reads them back in the same order, so the two lists must stay aligned. Banner
     * and father id are not written, so an unparceled copy has banner null and father id 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category_id);
        dest.writeString(color);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeInt(subscribed ? 1 : 0);
        dest.writeString(jurisdiction_id);
    }

    public AlertCategory(Parcel pc)
    {
        category_id = pc.readInt();
        color = pc.readString();
        name = pc.readString();
        icon = pc.readString();
        subscribed = pc.readInt() != 0;
        jurisdiction_id = pc.readString();
    }
}
