// Stand-in for the map SDK's Circle: kept by its map until removed; the stand-in draws no circles,
// so its centre, radius and visibility are taken and not kept.
package com.amap.api.maps.model;

import java.util.List;

public class Circle {
    private final List<Circle> owner;

    public Circle(List<Circle> owner) {
        this.owner = owner;
    }

    public void setCenter(LatLng center) {
    }

    public void setRadius(double radius) {
    }

    public void setVisible(boolean visible) {
    }

    public void remove() {
        owner.remove(this);
    }
}
