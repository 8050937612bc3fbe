// Stand-in for the map SDK's CameraUpdate: a change of the camera, worked out against the map.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {
    interface Change {
        CameraPosition apply(AMap map, CameraPosition current);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
