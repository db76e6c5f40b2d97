/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor,
 * written for the Taxion project (no Google code). Remembers the drawable resource it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only. */
    public int getResourceId() {
        return resourceId;
    }
}
