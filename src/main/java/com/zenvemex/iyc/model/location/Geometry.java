/*
 * Wraps the coordinates read by Location.getLocation.
 */
package com.zenvemex.iyc.model.location;

public class Geometry {
    public GeometryLocation location;
}
