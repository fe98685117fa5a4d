/*
 * Stand-in for play-services-maps' CameraPosition, which no registry serves: the camera's target, the
 * one field that the app reads.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
