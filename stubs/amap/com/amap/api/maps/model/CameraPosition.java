// Stand-in for the map SDK's CameraPosition: where the map looks and how close.
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private LatLng target = new LatLng(0, 0);
        private float zoom = 10, tilt, bearing;

        public Builder() {
        }

        public Builder(CameraPosition position) {
            target = position.target;
            zoom = position.zoom;
            tilt = position.tilt;
            bearing = position.bearing;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
