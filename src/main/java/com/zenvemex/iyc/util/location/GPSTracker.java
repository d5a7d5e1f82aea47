package com.zenvemex.iyc.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device location from the LocationManager: the newest last-known fix of the enabled
 * providers.
 */
public class GPSTracker {

    private final LocationManager locationManager;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when the GPS or the network provider is enabled.
     */
    public boolean canGetLocation() {
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Null when location is off, not permitted or not known yet.
     */
    public Location getLocation() {
        Location best = null;
        if (canGetLocation()) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location location = locationManager.isProviderEnabled(provider) ? locationManager.getLastKnownLocation(provider) : null;
                    if (location != null && (best == null || location.getTime() > best.getTime()))
                        best = location;
                } catch (SecurityException e) {
                    // no location permission
                }
            }
        }
        return best;
    }
}
