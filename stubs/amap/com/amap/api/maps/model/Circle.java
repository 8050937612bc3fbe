// Stand-in for the map SDK's Circle: a circle in metres around a point, kept by its map.
package com.amap.api.maps.model;

import java.util.List;

public class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private boolean visible;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        visible = options.visible;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
