/*
 * Stand-in for Google Maps' com.google.android.gms.maps.Projection,
 * written for the Taxion project (no Google code).
 * Web Mercator: the world is 256 * 2^zoom pixels wide, and the camera target is at the centre
 * of the map view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

    private static final double WORLD = 256;

    private final LatLng target;
    private final double scale;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.scale = Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round((x(location.longitude) - x(target.longitude)) * scale + width / 2.0),
                (int) Math.round((y(location.latitude) - y(target.latitude)) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double screenX, double screenY) {
        return new LatLng(
                latitude(y(target.latitude) + (screenY - height / 2.0) / scale),
                longitude(x(target.longitude) + (screenX - width / 2.0) / scale));
    }

    // world coordinates at zoom 0
    static double x(double longitude) {
        return WORLD * (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return WORLD * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI));
    }

    static double longitude(double x) {
        return x / WORLD * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD))));
    }
}
