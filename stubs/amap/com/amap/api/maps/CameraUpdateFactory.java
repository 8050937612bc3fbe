// Stand-in for the map SDK's CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((map, current) -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((map, current) -> new CameraPosition(target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate((map, current) ->
                new CameraPosition(current.target, current.zoom + amount, current.tilt, current.bearing));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the view less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((map, current) -> {
            LatLng sw = bounds.southwest, ne = bounds.northeast;
            double x0 = Projection.worldX(sw.longitude), x1 = Projection.worldX(ne.longitude);
            double y0 = Projection.worldY(sw.latitude), y1 = Projection.worldY(ne.latitude);
            LatLng center = new LatLng(Projection.latitudeOf((y0 + y1) / 2), Projection.longitudeOf((x0 + x1) / 2));
            double width = Math.max(1, map.getViewWidth() - 2 * padding);
            double height = Math.max(1, map.getViewHeight() - 2 * padding);
            double scale = Math.min(width / Math.max(x1 - x0, 1e-9), height / Math.max(y0 - y1, 1e-9));
            float zoom = (float) (Math.log(scale / Projection.TILE_SIZE) / Math.log(2));
            return new CameraPosition(center, zoom, current.tilt, current.bearing);
        });
    }
}
