/*
 * Stand-in for play-services-maps' CameraUpdate, which no registry serves: the camera target that a
 * move sets. Made by CameraUpdateFactory, applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
