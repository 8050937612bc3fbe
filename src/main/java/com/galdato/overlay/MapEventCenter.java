/*
 * Overlays register with this hub instead of with the map. After takeControl, the map reports
 * marker clicks and info-window requests here. Each event is offered to the registered handlers in
 * registration order until one takes it.
 */
package com.galdato.overlay;

import android.content.Context;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;

/**
 * The map has one marker-click listener and one info-window adapter; this takes both places and
 * hands each event to the overlays registered here. The first overlay that handles a click, or
 * returns a view, wins.
 */
public class MapEventCenter implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {
  private AMap aMap;
  private ArrayList<AMap.OnMarkerClickListener> markerClickListeners = new ArrayList<AMap.OnMarkerClickListener>();
  private ArrayList<AMap.InfoWindowAdapter> infoWindowAdapters = new ArrayList<AMap.InfoWindowAdapter>();

  /**
   * The context is neither kept nor used.
   */
  public MapEventCenter(Context context) {
  }

  /**
   * Must run before any event can arrive and before getAMap returns non-null. It replaces whatever
   * listener and adapter the map had before.
   */
  public void takeControl(AMap map) {
    aMap = map;
    aMap.setOnMarkerClickListener(this);
    aMap.setInfoWindowAdapter(this);
  }

  public AMap getAMap() {
    return aMap;
  }

  public void addOnMarkerClickListener(AMap.OnMarkerClickListener listener) {
    // contains uses equals, so registering the same listener twice keeps one entry at its first
    // position, and that position sets its priority.
    if (!markerClickListeners.contains(listener)) {
      markerClickListeners.add(listener);
    }
  }

  public void removeOnMarkerClickListener(AMap.OnMarkerClickListener listener) {
    markerClickListeners.remove(listener);
  }

  public void addInfoWindowAdapter(AMap.InfoWindowAdapter adapter) {
    if (!infoWindowAdapters.contains(adapter)) {
      infoWindowAdapters.add(adapter);
    }
  }

  public void removeInfoWindowAdapter(AMap.InfoWindowAdapter adapter) {
    infoWindowAdapters.remove(adapter);
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // Iterating over a copy lets a listener add or remove listeners inside its own onMarkerClick
    // without a ConcurrentModificationException. Such changes apply from the next click.
    for (AMap.OnMarkerClickListener listener : new ArrayList<AMap.OnMarkerClickListener>(markerClickListeners)) {
      if (listener.onMarkerClick(marker)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public View getInfoWindow(Marker marker) {
    // This loop walks the live list, so adapters must not register or unregister from inside this
    // call.
    for (AMap.InfoWindowAdapter adapter : infoWindowAdapters) {
      View view = adapter.getInfoWindow(marker);
      if (view != null) {
        return view;
      }
    }
    return null;
  }

  @Override
  public View getInfoContents(Marker marker) {
    for (AMap.InfoWindowAdapter adapter : infoWindowAdapters) {
      View view = adapter.getInfoContents(marker);
      if (view != null) {
        return view;
      }
    }
    return null;
  }
}
