/*
 * Stand-in for play-services-maps' LatLng, which no registry serves: a point in degrees, with the
 * public final fields that the app reads.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // No clamping or wrapping, unlike Maps.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
