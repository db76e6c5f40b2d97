/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult,
 * written for the Taxion project (no Google code).
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
