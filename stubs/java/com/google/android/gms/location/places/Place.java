/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.Place,
 * written for the Taxion project (no Google code).
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private final LatLng latLng;

    Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
