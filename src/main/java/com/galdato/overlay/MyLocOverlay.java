/*
 * Shows the device's own position as a flat two-frame marker with a translucent accuracy circle,
 * fed by NaviLocationManager. addToMap creates both shapes, draws the manager's last known fix and
 * registers this object for updates; removeFromMap removes the shapes and both registrations. Each
 * fix moves and rotates the marker and resizes the circle. Depending on a ticket counter and the
 * static location type, a fix may also animate the camera, and it runs any pending first-fix
 * callback. MonitorOverlay reads the same static type and follows the car only in consume mode.
 */
package com.galdato.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galdato.R;
import com.galdato.util.ToastUtil;
import com.galdato.util.map.NaviLocationManager;

import java.util.ArrayList;

public class MyLocOverlay extends Overlay implements LocationListener,
    AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {
  private static final String LOG_TAG = "MyLocOverlay: ";
  public static final int LOCATION_TYPE_LOCATE = 0;
  /**
   * Values of the static locationType. In LOCATE mode the camera follows only one fix after the
   * mode is set. In CONSUME mode fixes from this device never move it, and
   * MonitorOverlay.moveCameraTo follows the car instead.
   */
  public static final int LOCATION_TYPE_CONSUME = -7;

  private Circle mAccuracyCircle;
  /**
   * Accuracy radius in metres from the last fix; a value of 0 or less hides the circle.
   */
  private float mAccuracy;
  private float bearing;
  private LatLng mLastLatLng;

  private Marker mLocationMarker;
  private boolean mIsInfoWindowEnable = true;

  private Runnable lastFixRunnable;
  private Context mContext;

  private ArrayList<BitmapDescriptor> mMovingImage;
  private View mCurLocationPopup;

  private boolean enable = true;
  private Location lastUpdateLocation;

  private boolean isLocationObtained = false;
  private Handler mHandler;
  private MapEventCenter mMapEventCenter;
  /**
   * Counts fixes still allowed to animate the camera. onLocationChanged decrements it only in
   * LOCATE mode, and setLocationType resets it.
   */
  private int ticket = 1;
  private AMap aMap;
  private NaviLocationManager mLocationManager;

  public MyLocOverlay(Context context, Handler handler, MapEventCenter mapEventCenter) {
    this.mContext = context;
    this.mHandler = handler;
    this.mMapEventCenter = mapEventCenter;
    this.aMap = mMapEventCenter.getAMap();
    mLocationManager = NaviLocationManager.getInstance(context);
    initUiComponent();
    initCurLocationPopup();
  }


  public boolean isMyLocationFixed() {
    return isLocationObtained;
  }

  public void addToMap() {
    mMapEventCenter.addInfoWindowAdapter(this);
    mMapEventCenter.addOnMarkerClickListener(this);

    // A flat marker is drawn lying on the map surface, so its rotation stays tied to the map.
    mLocationMarker = aMap.addMarker(new MarkerOptions()
        .anchor(0.5f, 0.5f)
        .setFlat(true)
        .title("dummy title"));
    mLocationMarker.setIcons(mMovingImage);
    // Cycles the two icons built in initUiComponent as animation frames.
    mLocationMarker.setPeriod(18);

    // The circle starts hidden and becomes visible only once a fix reports a positive accuracy.
    mAccuracyCircle = aMap.addCircle(new CircleOptions()
        .fillColor(Color.argb(60, 131, 182, 222))
        .strokeColor(Color.argb(100, 54, 114, 227))
        .strokeWidth(0.5f)
        .visible(false)
        .zIndex(0));

    // Needs the marker and circle created just above. Drawing the last known fix now means the
    // marker does not wait for the next update.
    refreshMyLocOverlay();//刷新我的位置覆盖物

    //添加ui更新监听
    mLocationManager.registerLocationListener(this);
  }


  public void refreshMyLocOverlay() {
    // The only place that sets lastUpdateLocation, which getMyLocation and isGpsLocation read.
    // With no last fix, nothing is drawn and the camera stays put.
    lastUpdateLocation = mLocationManager.getLastUpdateLocation();
    if (lastUpdateLocation != null) {
      updateMyLocation(lastUpdateLocation);
      // This animation ignores the ticket and the location type, unlike the one in
      // onLocationChanged.
      animateToMyPosition();
    }
  }

  public void updateMyLocation(Location location) {
    mLastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    bearing = location.getBearing();
    mAccuracy = location.getAccuracy();
    mLocationMarker.setPosition(mLastLatLng);
    mLocationMarker.setRotateAngle(bearing);
    // Location.getAccuracy returns 0 when a fix has no accuracy, so the circle is hidden rather
    // than drawn with no radius.
    if (mAccuracy > 0) {
      mAccuracyCircle.setCenter(mLastLatLng);
      // The radius is in metres, like the accuracy, so a 35 m fix draws a 35 m circle.
      mAccuracyCircle.setRadius(mAccuracy);
      mAccuracyCircle.setVisible(true);
    } else {
      mAccuracyCircle.setVisible(false);
    }
  }

  public void animateToMyPosition() {
    if (mLastLatLng != null) {
      // Keeps the user's zoom, tilt and bearing and pans to the last drawn position.
      CameraPosition cameraPosition = new CameraPosition.Builder(aMap.getCameraPosition())
          .target(mLastLatLng)
          .build();
      CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
      aMap.animateCamera(update);
    }
  }


  public void removeFromMap() {
    mMapEventCenter.removeOnMarkerClickListener(this);
    mMapEventCenter.removeInfoWindowAdapter(this);

    // The null checks make a repeated removal skip shapes that are already gone.
    if (mLocationMarker != null) {
      mLocationMarker.remove();
      mLocationMarker.destroy();
      mLocationMarker = null;
    }
    if (mAccuracyCircle != null) {
      mAccuracyCircle.remove();
      mAccuracyCircle = null;
    }
    // Pairs with the registration at the end of addToMap.
    mLocationManager.removeLocationListener(this);
  }


  public void enableInfoWindow() {
    mIsInfoWindowEnable = true;
  }

  public void disableInfoWindow() {
    mIsInfoWindowEnable = false;
    // Also closes a window that is already open, not only future ones.
    hideTipWindow();
  }

  private void hideTipWindow() {
    if (mLocationMarker != null) {
      mLocationMarker.hideInfoWindow();
    }
  }

  private void showTipWindow() {
    if (mLocationMarker != null) {
      mLocationMarker.showInfoWindow();
    }
  }

  public void disableMyLocation() {
    // The guard makes repeated calls hide only once. It needs the marker, so it must follow
    // addToMap.
    if (enable) {
      mLocationMarker.setVisible(false);
      enable = false;
    }
  }

  public void enableMyLocation() {
    // Puts the marker back at the last fix before showing it. Fixes keep moving the hidden marker
    // anyway, since onLocationChanged does not check enable.
    if (mLastLatLng != null) {
      mLocationMarker.setPosition(mLastLatLng);
      mLocationMarker.setRotateAngle(bearing);
    }
    if (!enable) {
      enable = true;
      mLocationMarker.setVisible(true);
    }
  }

  public boolean isMyLocationEnabled() {
    return enable;
  }

  public boolean isGpsLocation() {
    // Checks the provider of the fix read by refreshMyLocOverlay.
    return lastUpdateLocation.getProvider().equals(LocationManager.GPS_PROVIDER);
  }

  private void initUiComponent() {
    // 创建正在移动的图片组
    mMovingImage = new ArrayList<BitmapDescriptor>();
    mMovingImage.add(BitmapDescriptorFactory.fromBitmap(BitmapFactory
        .decodeResource(mContext.getResources(), R.drawable.icon_loc_normal)));
    mMovingImage.add(BitmapDescriptorFactory.fromBitmap(BitmapFactory
        .decodeResource(mContext.getResources(), R.drawable.icon_loc_light)));
  }

  private void initCurLocationPopup() {
    mCurLocationPopup = LayoutInflater.from(mContext).inflate(R.layout.my_location_popup, null, false);
    CurLocationPopupHolder holder = new CurLocationPopupHolder();
    holder.textView = (TextView) mCurLocationPopup.findViewById(R.id.text);
    mCurLocationPopup.setTag(holder);
  }

  /**
   * 初次定位立即执行
   */
  public void runOnFirstFix(Runnable run) {
    // Only the latest callback is kept, so registering again drops one that is still waiting.
    lastFixRunnable = null;
    if (isLocationObtained) {
      // After a fix, the callback runs at once on a new thread. A waiting one runs later, through
      // notifyRegister(), on the thread that delivers the fix.
      notifyRegister(run);
    } else {
      lastFixRunnable = run;
    }
  }

  public GeoPoint getMyLocation() {
    // GeoPoint takes microdegrees: latitude 30.5 becomes 30500000, and the int cast truncates
    // toward zero.
    return new GeoPoint((int) (lastUpdateLocation.getLatitude() * 1E6),
        (int) (lastUpdateLocation.getLongitude() * 1E6));
  }


  private void notifyRegister(Runnable runnable) {
    if (runnable != null) {
      new Thread(runnable).start();
    }
  }

  private void notifyRegister() {
    // Clearing after running means a pending callback fires on one fix only.
    if (lastFixRunnable != null) {
      lastFixRunnable.run();
      lastFixRunnable = null;
    }
  }

  @Override
  public View getInfoContents(Marker marker) {
    return null;
  }

  @Override
  public View getInfoWindow(Marker marker) {
    View view = null;
    // Only this overlay's marker, and only while info windows are enabled, gets the popup.
    if (mLocationMarker != null && marker.equals(mLocationMarker) && mIsInfoWindowEnable) {
      if (!isMyLocationFixed()) {
        // Before the first fix there is no accuracy to show, so a toast stands in for the popup.
        ToastUtil.showMessageShort(mContext.getApplicationContext(),
            "等待定位...");
      } else {
        // The single reused popup view may still sit in the previous window and must be detached
        // before it is returned.
        ViewParent vParent = mCurLocationPopup.getParent();
        if (vParent != null) {
          ViewGroup vGroup = (ViewGroup) vParent;
          vGroup.removeView(mCurLocationPopup);
        }
        CurLocationPopupHolder holder = (CurLocationPopupHolder) mCurLocationPopup.getTag();
        // Accuracy is cut to whole tens: 47.8 m casts to 47, then 47 / 10 * 10 gives 40.
        holder.textView.setText("我的位置\n精确到"
            + ((int) mAccuracy / 10 * 10) + "米");
        view = mCurLocationPopup;
      }
    }
    return view;
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    boolean handled = true;
    // A tap on the location marker is consumed; other markers return false.
    if (marker.equals(mLocationMarker) && mLocationMarker != null) {
      if (!mIsInfoWindowEnable) {
        disableInfoWindow();
      } else {
        showTipWindow();
      }
    } else {
      handled = false;
    }
    return handled;
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location != null) {
      isLocationObtained = true;
      updateMyLocation(location);
      // The camera follows only while the ticket is positive. LOCATE spends the ticket on the
      // first such fix, and other non-CONSUME values never spend it.
      if (ticket > 0) {
        animateToMyPosition();
        if (locationType == LOCATION_TYPE_LOCATE) {
          ticket--;
        }
      }
      // Runs any callback left waiting by runOnFirstFix, on this same thread.
      notifyRegister();
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  /**
   * Static, so every instance and MonitorOverlay.moveCameraTo see the last value set by any
   * instance.
   */
  private static int locationType = LOCATION_TYPE_LOCATE;

  /**
   * Resets the ticket: LOCATE allows one camera follow, and CONSUME allows none. Any other value
   * sets 1, which onLocationChanged never decrements, so every fix follows.
   */
  public void setLocationType(int type) {
    locationType = type;
    if (locationType == LOCATION_TYPE_LOCATE) {
      ticket = 1;
    } else if (locationType == LOCATION_TYPE_CONSUME) {
      ticket = 0;
    } else {
      ticket = 1;
    }

  }

  public static int getLocationType() {
    return locationType;
  }

  static class CurLocationPopupHolder {
    public TextView textView;
  }

}
