/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback,
 * written for the Taxion project (no Google code).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
