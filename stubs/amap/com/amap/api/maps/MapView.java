// Stand-in for the map SDK's MapView: a plain FrameLayout that draws no map tiles, only its markers'
// icons where the camera puts them; a tap near a marker (the topmost) goes to the map's marker-click listener, and
// an info window is a child view placed at its marker.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final int TAP_RADIUS = 24;
    private final AMap map = new AMap(this);
    private View infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xD8));
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * These lifecycle methods do nothing in this stub, while the SDK's MapView needs onCreate
     * before use and the others to resume, pause, save and free its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    void showInfoWindow(View view, Point anchor) {
        hideInfoWindow();
        infoWindow = view;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, anchor.x);
        params.topMargin = Math.max(0, anchor.y);
        addView(view, params);
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            Bitmap icon = marker.getIcon();
            if (marker.isVisible() && marker.getPosition() != null && icon != null) {
                Point point = projection.toScreenLocation(marker.getPosition());
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Projection projection = map.getProjection();
            Marker[] markers = map.markers.toArray(new Marker[0]);
            for (int i = markers.length - 1; i >= 0; i--) {
                Marker marker = markers[i];
                if (marker.isVisible() && marker.getPosition() != null) {
                    Point point = projection.toScreenLocation(marker.getPosition());
                    if (Math.hypot(point.x - event.getX(), point.y - event.getY()) <= TAP_RADIUS) {
                        map.onMarkerTapped(marker);
                        break;
                    }
                }
            }
        }
        return true;
    }
}
