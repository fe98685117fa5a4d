/*
 * Stand-in for play-services-places' Place, which no registry serves: only the getters that the app
 * calls. PlaceAutocomplete.getPlace builds one from the picker's result Intent.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
