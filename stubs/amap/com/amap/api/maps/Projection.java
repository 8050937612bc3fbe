// Stand-in for the map SDK's Projection: Web-Mercator arithmetic from the camera's target and zoom
// and the view's size, always for the map's current camera.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    static final double TILE_SIZE = 256;
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    /** x on the Mercator square of side 1. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** y on the Mercator square of side 1, growing southwards. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360 - 180;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double scale(CameraPosition camera) {
        return TILE_SIZE * Math.pow(2, camera.zoom);
    }

    /**
     * Ignores the camera's tilt and bearing, which the SDK's projection takes into account.
     */
    public Point toScreenLocation(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera);
        double x = (worldX(point.longitude) - worldX(camera.target.longitude)) * scale + map.getViewWidth() / 2.0;
        double y = (worldY(point.latitude) - worldY(camera.target.latitude)) * scale + map.getViewHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera);
        double x = worldX(camera.target.longitude) + (point.x - map.getViewWidth() / 2.0) / scale;
        double y = worldY(camera.target.latitude) + (point.y - map.getViewHeight() / 2.0) / scale;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }
}
