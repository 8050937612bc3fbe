// Stand-in for the map SDK's Marker: a point on the map with icons, an object and an info window
// that its map shows through the map's info-window adapter.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;

public class Marker {
    /** What the map does for its markers: show and hide their info windows, forget removed ones. */
    public interface Host {
        boolean showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        void removeMarker(Marker marker);
    }

    private static int count;
    private final Host host;
    private final String id = "Marker" + (++count);
    private LatLng position;
    private ArrayList<BitmapDescriptor> icons;
    private int period;
    private boolean visible = true;
    private boolean infoWindowShown;
    private Object object;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        position = options.position;
        icons = options.icons;
        period = options.period;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** The icon drawn now: the icons take turns, one a period. */
    public Bitmap getIcon() {
        return icons == null || icons.isEmpty() ? null
                : icons.get((int) (SystemClock.uptimeMillis() / 100 / Math.max(1, period) % icons.size())).bitmap;
    }

    public void setIcons(ArrayList<BitmapDescriptor> icons) {
        this.icons = icons;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    /** The stand-in draws icons unrotated. */
    public void setRotateAngle(float rotateAngle) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void showInfoWindow() {
        infoWindowShown = host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            host.hideInfoWindow(this);
        }
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        hideInfoWindow();
        host.removeMarker(this);
    }

    public void destroy() {
        object = null;
    }
}
