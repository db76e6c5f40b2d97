/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback,
 * written for the Taxion project (no Google code).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
