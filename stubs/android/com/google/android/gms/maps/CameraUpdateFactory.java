/*
 * Stand-in for play-services-maps' CameraUpdateFactory, which no registry serves: only the factory that
 * the app calls. Nothing is drawn, so the padding, which only shapes the drawn view, is not used; the
 * camera moves to the centre of the bounds.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter());
    }
}
