// Stand-in for the map SDK's PolylineOptions: the stand-in map draws no lines, so the options are
// taken and not kept.
package com.amap.api.maps.model;

public class PolylineOptions {
    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }
}
