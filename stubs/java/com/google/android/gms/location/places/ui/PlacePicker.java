/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.ui.PlacePicker,
 * written for the Taxion project (no Google code). The app only constructs an IntentBuilder.
 */
package com.google.android.gms.location.places.ui;

public class PlacePicker {

    public static class IntentBuilder {

        public IntentBuilder() {
        }
    }
}
