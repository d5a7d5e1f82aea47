/*
 * Keeps the dependencies of each custom button in a SQLite table keyed by id and linked to
 * CustomButton's button_code. CustomButton.loadBulkData calls loadBulkData once for each button
 * whose dependency list has entries, replacing that button's rows. getCustomButtonDependencies
 * reads the rows back for one button code.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonDependency;

import java.util.ArrayList;
import java.util.List;

public class Dependency {

    public static final String TABLE_NAME = Dependency.class.getSimpleName();
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_INSTALL_PATH = "install_path";
    public static final String COLUMN_BUTTON_CODE = "button_code";

    public static String getCreateTable() {
        // id is the text primary key, so a dependency id can be held by only one button; the
        // foreign key to the button table is declared ON DELETE CASCADE.
        return "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_ID + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_URL + " TEXT, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_INSTALL_PATH + " TEXT, " +
                COLUMN_BUTTON_CODE + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_BUTTON_CODE + ") REFERENCES " + CustomButton.TABLE_NAME + "("+ CustomButton.COLUMN_BUTTON_CODE +") ON DELETE CASCADE);";
    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    private String id;
    private String url;
    private String name;
    private String install_path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstall_path() {
        return install_path;
    }

    public void setInstall_path(String install_path) {
        this.install_path = install_path;
    }

    /**
     * Replaces every dependency of the given button: old rows are deleted first, then the list is
     * inserted, all in one transaction. A failure rolls this back and is thrown on to the caller;
     * inside CustomButton.loadBulkData's transaction the whole load then rolls back.
     */
    public static void loadBulkData(List<GsonDependency> dependencyList, String custom_button_code) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String[] customButtonId = {custom_button_code};
            // Deleting first makes the call a full replacement, so dependencies missing from the
            // new list disappear.
            db.delete(TABLE_NAME, COLUMN_BUTTON_CODE + " = ?", customButtonId);

            for (GsonDependency gsonDependency : dependencyList) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, Integer.valueOf(gsonDependency.get_id()));
                values.put(COLUMN_URL, gsonDependency.getUrl());
                values.put(COLUMN_NAME, gsonDependency.getName());
                values.put(COLUMN_INSTALL_PATH, gsonDependency.getInstall_path());
                values.put(COLUMN_BUTTON_CODE, custom_button_code);
                // SQLiteDatabase.insert returns -1 on a constraint conflict instead of throwing,
                // so a dependency whose id is already held by another button's row is skipped
                // without failing the transaction.
                db.insert(Dependency.TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            db.endTransaction();
        }
    }

    public static List<Dependency> getCustomButtonDependencies(String custom_button_code){
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        String[] custom_button_id = {custom_button_code};
        String[] columns = {COLUMN_ID, COLUMN_URL, COLUMN_NAME, COLUMN_INSTALL_PATH };
        String whereClause = COLUMN_BUTTON_CODE+" = ? ";

        // There is no ORDER BY, so the rows come back in whatever order SQLite returns them.
        Cursor dependencyCursor = db.query(TABLE_NAME, columns, whereClause, custom_button_id, null, null, null);
        List<Dependency> dependencies = new ArrayList<>();

        if (dependencyCursor.moveToFirst()) {

            do {
                Dependency dependency = new Dependency();

                // Indices 0 to 3 follow the order of the columns array, so the two must change
                // together.
                dependency.id = dependencyCursor.getString(0);
                dependency.url = dependencyCursor.getString(1);
                dependency.name = dependencyCursor.getString(2);
                dependency.install_path = dependencyCursor.getString(3);

                dependencies.add(dependency);
            } while (dependencyCursor.moveToNext());
        }
        dependencyCursor.close();
        return dependencies;
    }
}
