/*
 * Package-private latitude and longitude, read directly by Location.getLocation.
 */
package com.zenvemex.iyc.model.location;

public class GeometryLocation {
    double lat;
    double lng;
}
