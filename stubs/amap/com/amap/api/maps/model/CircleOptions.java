// Stand-in for the map SDK's CircleOptions: the stand-in map draws no circles, so the options are
// taken and not kept.
package com.amap.api.maps.model;

public class CircleOptions {
    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions visible(boolean visible) {
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        return this;
    }
}
