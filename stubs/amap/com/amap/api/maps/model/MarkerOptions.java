// Stand-in for the map SDK's MarkerOptions.
package com.amap.api.maps.model;

import java.util.ArrayList;

public class MarkerOptions {
    LatLng position;
    ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
    int period = 1;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icons = new ArrayList<BitmapDescriptor>();
        icons.add(icon);
        return this;
    }

    public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
        this.icons = icons;
        return this;
    }

    public MarkerOptions period(int period) {
        this.period = period;
        return this;
    }

    /** The stand-in draws icons centred on their point, so the anchor is not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    /**
     * Drops the title, unlike the map SDK, whose MarkerOptions keeps it for the marker's info
     * window.
     */
    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions setFlat(boolean flat) {
        return this;
    }
}
