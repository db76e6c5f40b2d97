/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.Places,
 * written for the Taxion project (no Google code). The look-ups go to the project's own server,
 * see GeoDataApi.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {

    public static final Api GEO_DATA_API = new Api();
    public static final Api PLACE_DETECTION_API = new Api();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
