/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api,
 * written for the Taxion project (no Google code). Only a token passed to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
