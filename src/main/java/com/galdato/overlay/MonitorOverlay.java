/*
 * Draws one monitored car on an AMap map as an animated arrow marker, keeps the camera near it,
 * and shows a popup with the car's state, fix time and looked-up address. addToMap must run before
 * fixes arrive, because onLocationUpdated hands each MonitorItemData's location to the inner
 * listener, which drops fixes while no marker exists. Each accepted fix rotates and moves the
 * marker, refreshes an open popup, and asks moveCameraTo to follow once the car leaves a 40-pixel
 * box around its last recorded screen point. The popup view comes from getInfoWindow, and a
 * background thread returns the address to the UI through localHandler.
 */
package com.galdato.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galdato.R;
import com.galdato.data.CarItemData;
import com.galdato.data.MonitorItemData;
import com.galdato.util.DisplayUtil;
import com.galdato.util.MapUtil;

import java.util.ArrayList;

/**
 * 说明：车辆监控
 */
public class MonitorOverlay extends Overlay implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener{

  private static final String LOG_TAG = "MonitorOverlay: ";
  /**
   * Message code for localHandler; msg.obj carries the address String.
   */
  private static final int ID_DECODE_ADDR_FINISHED = 1;

  private LocationListener locationListener;
  private boolean iAmEnabled = true;
  /**
   * Set on the first accepted fix. Until then currentUpdateLocation is null and getMyLocation
   * cannot be used, so addToMap and setRouteMode check this flag first.
   */
  private boolean isLocationObtained = false;
  private Context mContext;
  /**
   * Car status code from the latest MonitorItemData, turned into text by
   * CarItemData.getStringResByStatus when the popup is drawn.
   */
  private int state;
  private View monitorView;
  private MapUtil mapUtil;
  private Handler localHandler;
  private MarkerOptions mOpts;
  private ArrayList<BitmapDescriptor> mMovingIcon;
  private Marker mMarker;
  private CarItemData itemData;
  private AMap aMap;

  private boolean isPopEnabled = true;


  /**
   * 用于判定中心点是否移动了
   */
  private Rect lastPointRect;
  /**
   * Half-width of the dead-zone box in screen pixels. A point at (500,300) gives a box spanning x
   * 480..520 and y 280..320, so a car drawn at (525,300) counts as out.
   */
  private static final int RECT_THRESH_HOLD = 20;

  /**
   * 现在获得的坐标
   */
  private Location currentUpdateLocation;

  private MapEventCenter mEventCenter;
  private Handler listenerHandler;
  private boolean isRouteMode = false;


  public MonitorOverlay(Context context, Handler handler, MapEventCenter eventCenter) {
    mContext = context;
    locationListener = new MyLocationListener();
    mapUtil = MapUtil.getInstance(mContext);
    listenerHandler = handler;
    mEventCenter = eventCenter;
    aMap = mEventCenter.getAMap();

    // The popup view is built here, while the marker is created only later in addToMap.
    setPopupView();
    initHandler();
    initUiComponent();
  }

  private void initHandler() {

    // Handler() binds to the Looper of the thread that builds the overlay, so decoded addresses
    // reach the popup's TextView on that thread rather than on the decode thread.
    localHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case ID_DECODE_ADDR_FINISHED:
            updateAddress((String) msg.obj);
            break;
        }
      }
    };
  }


  private void updateAddress(String addr) {
    // A null address leaves the placeholder text that getInfoWindow set.
    if (addr != null) {
      TextView addrView = (TextView) monitorView.findViewById(R.id.car_location);
      addrView.setText(addr);
    }
  }

  public void addToMap() {
    // The marker is reused across repeated calls; only the first call after construction or after
    // removeFromMap creates it.
    if (mMarker == null) {
      mMarker = aMap.addMarker(mOpts.title("dummy title"));
    }
    // Puts a re-added marker back at the last known fix.
    if (isLocationObtained) {
      mMarker.setPosition(getMyLocation());
    }

    // Registering with the event center is what routes marker taps and info-window requests to
    // onMarkerClick and getInfoWindow.
    mEventCenter.addOnMarkerClickListener(this);
    mEventCenter.addInfoWindowAdapter(this);
  }

  public void removeFromMap() {
    if (mMarker != null) {
      mMarker.remove();
      // With the marker nulled, MyLocationListener ignores later fixes and isDrawnOnTheOverlay
      // returns false.
      mMarker.destroy();
      mMarker = null;
    }

    mEventCenter.removeInfoWindowAdapter(this);
    mEventCenter.removeOnMarkerClickListener(this);
  }

  public void disablePopup() {
    isPopEnabled = false;
  }

  private void initUiComponent() {
    mMovingIcon = new ArrayList<BitmapDescriptor>();
    mMovingIcon.add(BitmapDescriptorFactory.fromBitmap(BitmapFactory
        .decodeResource(mContext.getResources(), R.drawable.arrow)));
    mMovingIcon.add(BitmapDescriptorFactory.fromBitmap(BitmapFactory
        .decodeResource(mContext.getResources(), R.drawable.arrow_down)));
    // The two arrow bitmaps alternate as animation frames. The centre anchor lets setRotateAngle
    // turn the arrow about the car's point.
    mOpts = new MarkerOptions().icons(mMovingIcon).period(12).anchor(0.5f, 0.5f);

  }

  /**
   * 刷新中间的小框框
   */
  private void refreshCenterInfo(LatLng geoPoint) {
    Point centerPoint = aMap.getProjection().toScreenLocation(geoPoint);
    // Stores the dead-zone box in screen pixels, using the current projection; outOfRectBound
    // measures later fixes against it.
    lastPointRect = new Rect(centerPoint.x - RECT_THRESH_HOLD,
        centerPoint.y - RECT_THRESH_HOLD,
        centerPoint.x + RECT_THRESH_HOLD,
        centerPoint.y + RECT_THRESH_HOLD);
  }

  /**
   * 中心点是否移出框了
   */
  private boolean outOfRectBound(LatLng geoPoint) {
    boolean outOfBound = false;
    // The first fix has no box yet, so it moves the camera and builds the box here. It then
    // reports "not out", so requestUpdateUi does not move the camera a second time.
    if (lastPointRect == null) {
      moveCameraTo(geoPoint);
      refreshCenterInfo(geoPoint);
    } else {
      // The box is kept in screen pixels, so a user pan or zoom that shifts where the car is drawn
      // can also push it out of the box.
      Point newPoint = aMap.getProjection().toScreenLocation(geoPoint);

      if (!lastPointRect.contains(newPoint.x, newPoint.y)) {
        outOfBound = true;
      }
    }

    return outOfBound;
  }

  public boolean isRouteMode() {
    return isRouteMode;
  }

  public void setRouteMode(boolean isRouteMode) {
    this.isRouteMode = isRouteMode;
    // Entering route mode zooms to the map's maximum level at the car. Without a fix nothing
    // moves, and leaving route mode leaves the camera alone.
    if (isRouteMode) {
      if (isLocationObtained) {
        float zoom = mEventCenter.getAMap().getMaxZoomLevel();
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(getMyLocation(), zoom);
        mEventCenter.getAMap().animateCamera(update);
      }
    }
  }

  private void setPopupView() {

    // Inflated once with no parent and reused for every showing, which is why getInfoWindow
    // detaches it from any earlier parent.
    monitorView = LayoutInflater.from(mContext).inflate(R.layout.car_info_popup, null);


    // The holder cached in the tag spares findViewById lookups each time getInfoWindow refreshes
    // the texts.
    ViewHolder holder = new ViewHolder();
    monitorView.setTag(holder);
    holder.stateView = (TextView) monitorView.findViewById(R.id.car_state);
    holder.addrView = (TextView) monitorView.findViewById(R.id.car_location);
    holder.timeView = (TextView) monitorView.findViewById(R.id.gps_time);

    View closeView = monitorView.findViewById(R.id.close_btn);
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closing only hides the window; the marker and its listeners stay on the map.
        if (mMarker != null) {
          mMarker.hideInfoWindow();
        }
      }
    });

  }

  public void setItemData(CarItemData itemData) {
    this.itemData = itemData;
  }

  /**
   * The state is stored before the fix is forwarded, so a popup refreshed by that fix shows the
   * matching state.
   */
  public void onLocationUpdated(MonitorItemData itemData) {
    this.state = itemData.getState();
    locationListener.onLocationChanged(itemData.getLocation());
  }

  public LatLng getMyLocation() {
    // Valid only after a fix has been accepted, since currentUpdateLocation starts as null.
    return new LatLng(currentUpdateLocation.getLatitude(),currentUpdateLocation.getLongitude());
  }

  private class MyLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
      // A fix that lands after removeFromMap, such as a fetch that ends after the screen closed,
      // is dropped.
      if (iAmEnabled && mMarker != null) {
        isLocationObtained = true;
        currentUpdateLocation = location;
        // requestUpdateUi relies on both the stored location and the non-null marker checked
        // above.
        requestUpdateUi();
      }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
      printLog("onProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
      printLog("onProviderDisabled " + provider);
    }
  }

  public void showTipWindow() {
    // Showing the window makes the map ask getInfoWindow for its view, which resets the address to
    // a placeholder that decodeAddress later replaces.
    mMarker.showInfoWindow();
    decodeAddress();
  }

  private void decodeAddress() {
    // Runs on every showing, since getInfoWindow has just reset the address text.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Background priority keeps the blocking lookup from competing with UI work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // currentUpdateLocation is read when the thread runs, so a newer fix that arrives first is
        // the one looked up.
        String addrString = mapUtil.decodeGeoPointByHttp(MapUtil
            .getPointByLocation(currentUpdateLocation));
        // A failed lookup sends nothing, so the popup keeps its placeholder.
        if (addrString != null) {
          localHandler.obtainMessage(ID_DECODE_ADDR_FINISHED, addrString).sendToTarget();
        }
      }
    });
    thread.start();
  }

  private void requestUpdateUi() {

    // Re-showing an already open popup on each fix refreshes its time, state and address, and
    // starts one new lookup per fix.
    if (isPopEnabled) {
      if (mMarker.isInfoWindowShown()) {
        showTipWindow();
      }
    }
    // The fix's bearing in degrees turns the arrow toward the direction of travel.
    mMarker.setRotateAngle(currentUpdateLocation.getBearing());
    mMarker.setPosition(getMyLocation());


    LatLng current = getMyLocation();
    // When the car leaves the box, moveCameraTo may recentre. The box is rebuilt from the car's
    // currently projected point either way, so the next fix is measured from there.
    if (outOfRectBound(current)) {
      moveCameraTo(current);
      refreshCenterInfo(current);
    }
  }

  public void moveCameraTo(LatLng position) {
    // The camera moves on the car's first fix (no box yet) and otherwise only while MyLocOverlay
    // is in CONSUME mode. The Builder copies the current zoom, tilt and bearing and changes only
    // the target.
    if (lastPointRect == null || MyLocOverlay.getLocationType() == MyLocOverlay.LOCATION_TYPE_CONSUME) {
      CameraPosition cameraPosition = new CameraPosition.Builder(aMap.getCameraPosition())
          .target(position)
          .build();
      CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
      aMap.animateCamera(update);
    }
  }

  private void printLog(String msg) {
    Log.d(LOG_TAG, msg);
  }

  @Override
  public View getInfoContents(Marker marker) {
    return null;
  }

  @Override
  public View getInfoWindow(Marker marker) {
    View view = null;
    if (isDrawnOnTheOverlay(marker)) {
      // 如果点击的是实时车辆监控,则显示小气泡
      ViewParent vp = monitorView.getParent();
      // An Android view can have only one parent, so the reused popup is detached from the window
      // that last showed it.
      if (vp != null) {
        ViewGroup vg = (ViewGroup) vp;
        vg.removeView(monitorView);
      }
      // 刷新数据
      ViewHolder holder = (ViewHolder) monitorView.getTag();
      // The time shown is the Location's own timestamp, that is, when the fix was taken.
      holder.timeView.setText(DisplayUtil.getFullTimeDesc(currentUpdateLocation.getTime()));
      holder.stateView.setText(CarItemData.getStringResByStatus(state));
      // Placeholder until the decode thread posts the address through localHandler.
      holder.addrView.setText("正在获取..");
      view = monitorView;

    }
    return view;
  }

  @Override
  public boolean isDrawnOnTheOverlay(Marker marker) {
    // After removeFromMap no marker belongs to this overlay, so every marker gets false.
    return mMarker == null ? false : mMarker.equals(marker);
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // A tap on the car's marker is consumed even with popups disabled; other markers return false
    // and are left to other handling.
    boolean handled = true;
    if (isDrawnOnTheOverlay(marker)) {
      if (isPopEnabled) {
        showTipWindow();
      }
    } else {
      handled = false;
    }
    return handled;
  }

  static class ViewHolder {
    public TextView timeView;
    public TextView addrView;
    public TextView stateView;
  }

}
