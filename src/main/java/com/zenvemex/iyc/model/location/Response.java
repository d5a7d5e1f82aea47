/*
 * Maps a JSON reply whose "results" array becomes the location list, along with a status string
 * that isOK compares against "OK".
 */
package com.zenvemex.iyc.model.location;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response {
    public String status;

    @SerializedName("results")
    public ArrayList<Location> locations = new ArrayList<>();

    public List<Location> getLocations() {
        return locations;
    }

    public boolean isOK() {
        return status.equals("OK");
    }

    /**
     * Returns the first location in list order that passes isStreetAddress, or null when the list
     * is null or empty or no location matches.
     */
    public Location getStreetLocation() {
        if (locations == null || locations.size() == 0)
            return null;

        for (Location location : locations) {
            if (location.isStreetAddress())
                return location;
        }
        return null;
    }
}
