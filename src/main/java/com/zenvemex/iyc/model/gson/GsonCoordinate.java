package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * One point of a jurisdiction perimeter or bound.
 */
public class GsonCoordinate {
    private double lat;
    /**
     * The JSON key "long" is a Java keyword and can't be a field name, so it maps to lng.
     */
    @SerializedName("long")
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLong() {
        return lng;
    }
}
