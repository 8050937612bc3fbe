/*
 * Base for map overlays. Subclasses add and remove their shapes and claim markers through
 * isDrawnOnTheOverlay, which defaults to false. debug skips empty messages and logs all others
 * unless isDebuging is overridden.
 */
package com.galdato.overlay;

import android.text.TextUtils;
import android.util.Log;

import com.amap.api.maps.model.Marker;
import com.galdato.util.Logable;

public abstract class Overlay implements Logable{


  public abstract void addToMap();

  public abstract void removeFromMap();

  public boolean isDrawnOnTheOverlay(Marker marker){
    return false;
  }

  @Override
  public String getTag() {
    return "Overlay";
  }

  @Override
  public void debug(String msg) {
    if (isDebuging()) {
      if (!TextUtils.isEmpty(msg)) {
        Log.d(getTag(), msg);
      }
    }
  }

  @Override
  public boolean isDebuging() {
    return true;
  }
}
