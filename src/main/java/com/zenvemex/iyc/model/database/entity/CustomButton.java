/*
 * Stores and reads each jurisdiction's custom buttons in a SQLite table whose schema comes from
 * getCreateTable, using the database from ApplicationController. loadBulkData syncs that table
 * with a list from the server inside one transaction. It updates or inserts each button, hands
 * non-empty dependency lists to Dependency.loadBulkData, then deletes the jurisdiction's buttons
 * that were not in the list. getCustomButtonsForJurisdiction reads the buttons back sorted by
 * position, and setPosition writes a new position straight to the row. Instances also pass between
 * Android components as Parcelables, with writeToParcel and the Parcel constructor sharing one
 * field order.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCustomButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CustomButton implements Parcelable {

    /**
     * The table name is the class's simple name, so renaming the class changes the table that
     * every query here targets.
     */
    public static final String TABLE_NAME = CustomButton.class.getSimpleName();
    public static final String COLUMN_BUTTON_CODE = "button_code";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_TARGET_URL = "target_url";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";
    public static final String COLUMN_POSITION = "position";

    /**
     * Button type values; each TYPE_ constant and its STRING_ twin hold the same text.
     */
    public static final String TYPE_MENU = "menu";
    public static final String STRING_TYPE_MENU = "menu";

    public static final String TYPE_PHONE = "phone";
    public static final String STRING_TYPE_PHONE = "phone";

    public static final String TYPE_CSV = "app";
    public static final String STRING_TYPE_CSV = "app";

    public static final String TYPE_URL = "url";
    public static final String STRING_TYPE_URL = "url";

    public static final String TYPE_FILE = "file";
    public static final String STRING_TYPE_FILE = "file";

    /**
     * button_code is the primary key across all jurisdictions, and the foreign key to the
     * jurisdiction table is declared ON DELETE CASCADE. position defaults to 0 for rows inserted
     * without it.
     */
    public static String getCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_BUTTON_CODE + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_LABEL + " TEXT, " +
                COLUMN_ICON + " TEXT, " +
                COLUMN_TYPE + " TEXT, " +
                COLUMN_SEQUENCE + " INTEGER, " +
                COLUMN_TARGET_URL + " TEXT, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                COLUMN_POSITION + " INTEGER DEFAULT 0, " +
                "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(jurisdiction_id" +
                ") ON DELETE CASCADE);";

    }

    public static String getDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;

    }

    private String button_code;
    /**
     * button_id has no column: it is set only through setButton_id and the Parcel constructor, and
     * is never loaded from the database.
     */
    private int button_id;
    private String label;
    private String icon;
    private String type;
    private int sequence;
    private String targetUrl;
    private int position;

    public String getButton_code() {
        return button_code;
    }

    public int getButton_id() {
        return button_id;
    }

    public void setButton_id(int button_id) {
        this.button_id = button_id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Unlike the other setters, this one also persists its value by updating the position column
     * of the row that matches button_code, so button_code must already be filled, either from the
     * database or from a Parcel.
     */
    public void setPosition(int position) {
        this.position = position;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        ContentValues values;
        values = new ContentValues();
        values.put(COLUMN_POSITION, position);
        db.update(CustomButton.TABLE_NAME, values, COLUMN_BUTTON_CODE + " = ?", new String[]{button_code});
    }

    /**
     * Any exception is caught and printed rather than thrown. setTransactionSuccessful is then
     * skipped, so endTransaction rolls back every insert, update and delete made here, including
     * those made by Dependency.loadBulkData.
     */
    public static void loadBulkData(Collection<GsonCustomButton> customButtonList, Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction();
        try {
            String jurisdictionId = jurisdiction.getJurisdiction_id();

            // Collects every code in the list so that the delete after the loop keeps exactly
            // these buttons for this jurisdiction.
            String[] loadedCustomButtonIds = new String[customButtonList.size()];
            int i = 0;

            for (GsonCustomButton gsonCustomButton : customButtonList) {
                loadedCustomButtonIds[i] = gsonCustomButton.getButton_code();
                i++;

                ContentValues values = new ContentValues();
                values.put(COLUMN_BUTTON_CODE, gsonCustomButton.getButton_code());
                values.put(COLUMN_LABEL, gsonCustomButton.getLabel());
                values.put(COLUMN_ICON, gsonCustomButton.getIcon());
                values.put(COLUMN_TYPE, gsonCustomButton.getType());
                values.put(COLUMN_SEQUENCE, Integer.valueOf(gsonCustomButton.getSequence()));
                values.put(COLUMN_TARGET_URL, gsonCustomButton.getUrl());
                values.put(COLUMN_JURISDICTION_ID, jurisdictionId);


                // A code that already exists is updated and a new one is inserted. position is not
                // in values, so an updated button keeps its stored position and a new one gets the
                // default 0.
                if (checkCustomButton(gsonCustomButton.getButton_code())) {
                    db.update(TABLE_NAME, values, COLUMN_BUTTON_CODE + " = ?", new String[]{gsonCustomButton.getButton_code()});
                } else {
                    db.insert(TABLE_NAME, null, values);
                }

                // Dependencies are replaced only when the list has entries; a null or empty list
                // leaves the button's stored dependencies untouched.
                if(gsonCustomButton.getDependencies() != null && gsonCustomButton.getDependencies().size() != 0)
                    Dependency.loadBulkData(gsonCustomButton.getDependencies(), gsonCustomButton.getButton_code());
            }


            if(loadedCustomButtonIds.length > 0) {
                // First argument is the jurisdiction id, the rest are the button codes to keep
                String[] deleteArgs = new String[loadedCustomButtonIds.length + 1];
                deleteArgs[0] = jurisdictionId;
                System.arraycopy(loadedCustomButtonIds, 0, deleteArgs, 1, loadedCustomButtonIds.length);
                // Builds one placeholder per kept code. For 3 codes the char array holds 2 NUL
                // chars, each replaced by "?,", and the final "?" gives "?,?,?", while deleteArgs
                // is [jurisdictionId, code1, code2, code3]. Rows of this jurisdiction whose code
                // is absent are removed.
                db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID + " = ? AND " +
                        COLUMN_BUTTON_CODE + " NOT IN (" + new String(new char[loadedCustomButtonIds.length - 1]).replace("\0", "?,") + "?)", deleteArgs);
            }else if(loadedCustomButtonIds.length == 0){
                // An empty list removes every button of the jurisdiction.
                db.delete(TABLE_NAME, COLUMN_JURISDICTION_ID + " = ?", new String[]{jurisdictionId});
            }

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches on the code alone, so a row belonging to any jurisdiction counts as existing and is
     * then updated and moved to the given jurisdiction.
     */
    private static boolean checkCustomButton(String button_code) {
        boolean exist = false;
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        String[] columns = {COLUMN_BUTTON_CODE};
        String whereClause = COLUMN_BUTTON_CODE + " = ? ";
        String[] whereArgs = {button_code};

        Cursor customButtonCursor = db.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);

        if (customButtonCursor.moveToFirst()) {
            exist = true;
        }

        customButtonCursor.close();
        return exist;
    }

    public static List<CustomButton> getCustomButtonsForJurisdiction(String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        String[] columns = {COLUMN_BUTTON_CODE, COLUMN_LABEL, COLUMN_ICON, COLUMN_TYPE, COLUMN_SEQUENCE, COLUMN_TARGET_URL, COLUMN_POSITION};

        String whereClause = COLUMN_JURISDICTION_ID + " = ? ";
        String[] whereArgs = {jurisdiction_id};

        // Rows are sorted by the position column, the value that setPosition writes; sequence
        // plays no part in the order.
        Cursor customButtonCursor = db.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, COLUMN_POSITION);
        List<CustomButton> customButtons = new ArrayList<>();

        if (customButtonCursor.moveToFirst()) {

            do {
                // Cursor indices 0 to 6 follow the order of the columns array, so the two must
                // change together.
                CustomButton customButton = new CustomButton();
                // Read row from cursor
                // Read column data
                customButton.button_code = customButtonCursor.getString(0);
                customButton.label = customButtonCursor.getString(1);
                customButton.icon = customButtonCursor.getString(2);
                customButton.type = customButtonCursor.getString(3);
                customButton.sequence = customButtonCursor.getInt(4);
                customButton.targetUrl = customButtonCursor.getString(5);
                customButton.position = customButtonCursor.getInt(6);

                customButtons.add(customButton);
            } while (customButtonCursor.moveToNext());
        }

        return customButtons;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are read back by position, so this write order must match the read order
        // in the Parcel constructor.
        dest.writeString(button_code);
        dest.writeInt(button_id);
        dest.writeString(label);
        dest.writeString(icon);
        dest.writeString(type);
        dest.writeInt(sequence);
        dest.writeString(targetUrl);
        dest.writeInt(position);
    }

    public static final Creator<CustomButton> CREATOR = new Creator<CustomButton>() {
        @Override
        public CustomButton createFromParcel(Parcel pc) {
            return new CustomButton(pc);
        }

        @Override
        public CustomButton[] newArray(int size) {
            return new CustomButton[size];
        }
    };

    /**
     * Restores the fields in exactly the order writeToParcel wrote them.
     */
    public CustomButton(Parcel pc) {
        button_code = pc.readString();
        button_id = pc.readInt();
        label = pc.readString();
        icon = pc.readString();
        type = pc.readString();
        sequence = pc.readInt();
        targetUrl = pc.readString();
        position = pc.readInt();
    }

    /**
     * Used by getCustomButtonsForJurisdiction, which then fills the private fields directly from
     * the cursor.
     */
    public CustomButton(){

    }
}
