/*
 * Stores ordered latitude/longitude points for a jurisdiction in two tables of identical layout,
 * BoundCoordinate and PerimeterCoordinate, chosen by passing the table name. The generic
 * loadBulkData and getCoordinatesWithJurisdictionId do the work, and the four Geo methods only fix
 * which table they use. Loading replaces a jurisdiction's points as a whole. Reading returns them
 * as Coordinate objects, whose getLatLng converts them for the maps library.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCoordinate;

import java.util.ArrayList;
import java.util.List;

public class Coordinate {
    public static final String BOUND_TABLE_NAME = "BoundCoordinate";
    public static final String PERIMETER_TABLE_NAME = "PerimeterCoordinate";

    public static final String COLUMN_COORDINATE_ORDER = "coordinate_order";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id";

    private int coordinate_order;
    private double latitude;
    private double longitude;

    /**
     * One schema serves both tables, and tableName decides which is created. Rows carry no key of
     * their own, so a jurisdiction's points are found only by jurisdiction_id and told apart by
     * coordinate_order.
     */
    public static String getCreateTable(String tableName) {
        return "CREATE TABLE " + tableName + "(" +
                COLUMN_COORDINATE_ORDER + " INTEGER, " +
                COLUMN_LATITUDE + " REAL, " +
                COLUMN_LONGITUDE + " REAL, " +
                COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME +
                "(jurisdiction_id) ON DELETE CASCADE" +
                ");";
    }

    public static String getDropTable(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }


    public int getCoordinate_order() {
        return coordinate_order;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Builds a new LatLng from the stored values on each call.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Deletes the jurisdiction's old points and inserts the new ones in one transaction. If an
     * insert throws, the exception is printed and the rollback keeps the old points. An empty list
     * leaves the jurisdiction with no points in that table.
     */
    public static void loadBulkData(String tableName, List <GsonCoordinate> coordinateList,
                                      Jurisdiction jurisdiction) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        db.beginTransaction(); //Start the transaction.
        try {
            // remove all old coordinates of the jurisdiction before inserting the new list
            String[] jurisdictionId = new String[] { jurisdiction.getJurisdiction_id() };
            db.delete(tableName, COLUMN_JURISDICTION_ID + " = ?", jurisdictionId);

            int coordinateListSize = coordinateList.size();
            for (int i = 0; i < coordinateListSize; i++) {
                GsonCoordinate gsonCoordinate = coordinateList.get(i);
                ContentValues values = new ContentValues();
                // The stored order is the list index, so a three-point list is saved with orders
                // 0, 1 and 2 whatever the parsed data contains.
                values.put(COLUMN_COORDINATE_ORDER, i);
                values.put(COLUMN_LATITUDE, gsonCoordinate.getLat());
                values.put(COLUMN_LONGITUDE, gsonCoordinate.getLong());
                // Reuses the id already bound for the delete, so both statements target the same
                // jurisdiction.
                values.put(COLUMN_JURISDICTION_ID, jurisdictionId[0]);

                db.insert(tableName, null, values);
            }
            db.setTransactionSuccessful(); //to make the changes successful
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            db.endTransaction(); //End the transaction.
        }
    }

    /**
     * Reads every point of the jurisdiction from the given table. Column indexes 0 to 2 follow the
     * projection order, and a jurisdiction with no rows gives an empty list.
     */
    public static List<Coordinate> getCoordinatesWithJurisdictionId(String tableName, String jurisdiction_id) {
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();

        String[] jurisdictionId = new String[] { jurisdiction_id };

        Cursor coordinateCursor = db.query(tableName, new String[]{
                        COLUMN_COORDINATE_ORDER,
                        COLUMN_LATITUDE,
                        COLUMN_LONGITUDE,
                },
                COLUMN_JURISDICTION_ID + " = ?",
                jurisdictionId ,
                null, null, null);

        List<Coordinate> coordinateList = new ArrayList<>();


        if (coordinateCursor.moveToFirst()) {
            do {
                Coordinate coordinate = new Coordinate();

                coordinate.coordinate_order = coordinateCursor.getInt(0);
                coordinate.latitude = coordinateCursor.getDouble(1);
                coordinate.longitude = coordinateCursor.getDouble(2);

                coordinateList.add(coordinate);

            } while (coordinateCursor.moveToNext());
        }

        return coordinateList;
    }

    public static List<Coordinate> getGeoPerimeterWithJurisdictionId(String jurisdiction_id) {
        return getCoordinatesWithJurisdictionId(PERIMETER_TABLE_NAME ,jurisdiction_id);
    }

    public static void loadGeoPerimeterBulkData( List <GsonCoordinate> perimeterCoordinateList,
                                                 Jurisdiction jurisdiction) {
        loadBulkData(PERIMETER_TABLE_NAME, perimeterCoordinateList, jurisdiction);
    }

    public static List<Coordinate> getGeoBoundWithJurisdictionId(String jurisdiction_id) {
        return getCoordinatesWithJurisdictionId(BOUND_TABLE_NAME ,jurisdiction_id);
    }

    public static void loadGeoBoundBulkData( List <GsonCoordinate> boundCoordinateList,
                                                 Jurisdiction jurisdiction) {
        loadBulkData(BOUND_TABLE_NAME, boundCoordinateList, jurisdiction);
    }

}
