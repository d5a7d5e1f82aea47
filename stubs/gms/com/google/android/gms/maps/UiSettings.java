/*
 * Stand-in for Google Play services' UiSettings (not served for this old API), written for this app.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGestures = true;
    private boolean myLocationButton = true;
    private boolean zoomControls = true;
    private boolean compass = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
