// Stand-in for the map SDK's Polyline: a line through points, kept by its map.
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
    private final List<Polyline> owner;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
