/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction,
 * written for the Taxion project (no Google code).
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {

    private final String placeId;
    private final String description;

    AutocompletePrediction(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The server does not say which parts of the text matched, so no style is applied. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return description;
    }
}
