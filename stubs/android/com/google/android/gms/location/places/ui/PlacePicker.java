/*
 * Stand-in for play-services-places' PlacePicker, which no registry serves: only the members that the
 * app calls. The picker screen is a Google service UI and is not rebuilt: build() returns an Intent with
 * an action of its own that nothing in the app handles, so the app's startActivityForResult runs. The
 * app reads the pick back with PlaceAutocomplete.getPlace, from the result Intent extras described
 * there ("place_name", "place_address", "place_latitude", "place_longitude").
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class PlacePicker {
    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static class IntentBuilder {
        /**
         * Never throws here, unlike Play services when it is unavailable.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
