/*
 * Stand-in for Google Play services' Polygon (not served for this old API), written for this app.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private boolean visible = true;

    public Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
