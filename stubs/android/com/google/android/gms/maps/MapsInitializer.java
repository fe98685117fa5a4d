/*
 * Stand-in for play-services-maps' MapsInitializer, which no registry serves. The map renderer is not
 * rebuilt, so there is nothing to initialize.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
