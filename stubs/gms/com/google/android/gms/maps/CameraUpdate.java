/*
 * Stand-in for Google Play services' CameraUpdate (not served for this old API), written for this app.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    final LatLngBounds bounds;

    /** Either a whole position, or a target with a zoom (NaN keeps the current zoom). */
    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null)
            return position;
        return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
