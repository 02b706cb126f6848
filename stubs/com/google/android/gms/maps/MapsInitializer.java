package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Maps' MapsInitializer (play-services-maps): the plain map needs no setup.
 */
public final class MapsInitializer {
    /**
     * Returns nothing, where the real initialize returns a status code.
     */
    public static void initialize(Context context) {
    }
}
