/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status,
 * written for the Taxion project (no Google code).
 */
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Unlike Play services, negative codes fail.
     */
    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
