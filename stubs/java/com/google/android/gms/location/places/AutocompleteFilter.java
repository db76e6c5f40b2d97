/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.AutocompleteFilter,
 * written for the Taxion project (no Google code). The app passes null; no filter is applied.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
