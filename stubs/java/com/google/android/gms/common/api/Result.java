/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Result,
 * written for the Taxion project (no Google code).
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
