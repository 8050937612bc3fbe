// Stand-in for the map SDK's CircleOptions.
package com.amap.api.maps.model;

public class CircleOptions {
    int fillColor, strokeColor;
    float strokeWidth, zIndex;
    boolean visible = true;

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
