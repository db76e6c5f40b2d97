/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices,
 * written for the Taxion project (no Google code). Only the API token is used; the device
 * position is read through GoogleMap.getMyLocation().
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();
}
