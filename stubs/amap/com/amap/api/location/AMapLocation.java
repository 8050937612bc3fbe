// Stand-in for the map SDK's AMapLocation: a network fix handed on by LocationManagerProxy.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
