/*
 * Represents one location result, with its address components, formatted address, geometry and
 * type tags. Response.getStreetLocation uses isStreetAddress to choose a result, and getLocation
 * turns the geometry into a map point.
 */
package com.zenvemex.iyc.model.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Location {

    public ArrayList<AddressComponent> address_components = new ArrayList<>();
    public String formatted_address;
    public Geometry geometry;
    public String[] types;

    /**
     * Returns true if any tag is "street_address" or "route", so a route-only result also counts.
     */
    public boolean isStreetAddress() {
        boolean isStreetAddress = false;
        if (types == null || types.length == 0)
            return false;

        for (String type : types) {
            if (type.equals("street_address")
                    || type.equals("route")) {
                isStreetAddress = true;
            }
        }

        return isStreetAddress;
    }

    public LatLng getLocation() {
        // A latitude of exactly 0 is treated as absent, so a point on the equator gives null, just
        // as missing geometry does.
        if (geometry != null && geometry.location != null && geometry.location.lat != 0)
            return new LatLng(geometry.location.lat, geometry.location.lng);
        return null;
    }
}
