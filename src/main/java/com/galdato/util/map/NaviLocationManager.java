/*
 * Keeps one shared last location, filled from Android GPS fixes and AMap "lbs" fixes, stamps it
 * with a compass bearing from the orientation sensor, and pushes it to every registered
 * LocationListener. The first registered listener starts the orientation sensor, the GPS status
 * listener and both location sources, and removing the last listener stops them all. When a GPS
 * fix arrives, AMap updates are dropped. When GPS later reports stopped while the last fix came
 * from GPS, the manager switches back to AMap. The placeholder Location built in setupLocationInit
 * marks "no fix yet".
 */
package com.galdato.util.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.galdato.util.LogUtil;
import com.galdato.util.ShiftingUtil;

import java.util.ArrayList;

public class NaviLocationManager {

	/**
	 * Process-wide instance. It is created lazily by getInstance and cleared by destroy.
	 */
	private static NaviLocationManager naviLocationManager = null;

	private LocationManager mGPSLocationManager;
	private LocationManagerProxy mAMapLocationManager;
	private Context mContext;

	/**
	 * Set once from whether the system has a GPS provider. Every GPS registration and removal is
	 * skipped when it is false.
	 */
	private boolean hasGPSModel = true;

	/**
	 * These flags keep each source from being requested twice, since registration can also run
	 * from refreshUpdates and GPS_EVENT_STARTED.
	 */
	private boolean hasGpsRegistered = false;
	private boolean hasAMapRegistered = false;

	/**
	 * GPS updates come at most every 50 s and after at least 500 m of movement.
	 */
	private long gpsUpdateMinTime = 50000L;
	private float gpsUpdateMinDistance = 500;

	/*** lbs定位，正常使用时设置的更新时间 ***/
	private long normalUpdateMinTime = 20000L;
	private float normalUpdateMinDistance = 200;

	/**
	 * Heading in degrees from the orientation sensor. It changes only in steps of at least 3
	 * degrees.
	 */
	private float lastOrientation;
	private Sensor orientationSensor;
	private SensorManager sensorManager;
	/*** 上一次更新的定位信息 ***/
	private Location lastUpdateLocation;

	/*** 存放位置更新的监听者 ***/
	private ArrayList<LocationListener> observerList;
	private GpsStatus.Listener gpsStatusListener;

	/*** GPS位置更新监听者 ***/
	private MyLocationListener gpsLocationListener;
	private MyLocationListener aMapLocationListener;

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			Sensor sensor = event.sensor;
			if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
				// With a stored heading of 10, a reading of 12 is ignored, while 13 is stored and
				// triggers a push.
				if (Math.abs(lastOrientation - event.values[0]) >= 3) {
					lastOrientation = event.values[0];
					// Before the first real fix there is nothing to send, so heading changes are
					// only recorded.
					if (!lastUpdateLocation.getProvider().equals("")) {
						notifyLocationRegister();
					}
				}
			}
		}
	};

	private NaviLocationManager(Context context) {
		// The application context is kept because the singleton outlives any single screen.
		mContext = context.getApplicationContext();

		setupLocationInit();
	}

	/**
	 * Once the instance exists, the context passed in later calls is ignored.
	 */
	public static synchronized NaviLocationManager getInstance(Context context) {
		if (naviLocationManager == null) {
			naviLocationManager = new NaviLocationManager(context);
		}
		return naviLocationManager;
	}

	public Location getLastUpdateLocation() {
		// Callers get null until a GPS or AMap fix has replaced the placeholder.
		if (lastUpdateLocation.getProvider().equals("")) {
			return null;
		} else {
			return lastUpdateLocation;
		}
	}

	private void setupLocationInit() {
		lastUpdateLocation = new Location("");
		mGPSLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// A null provider means the device has no GPS hardware.
		hasGPSModel = null != mGPSLocationManager.getProvider(LocationManager.GPS_PROVIDER);

		gpsStatusListener = new MyGpsStatusListener();
		gpsLocationListener = new MyLocationListener(MyLocationListener.TYPE_ANDROID_GPS);

		mAMapLocationManager = LocationManagerProxy.getInstance(mContext);
		aMapLocationListener = new MyLocationListener(MyLocationListener.TYPE_AMAP_NETWORK);

		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		observerList = new ArrayList<LocationListener>();
	}

	/*** 调用结束时，调用此方法 ***/
	public void destroy() {
		// Only the static reference is cleared. The next getInstance builds a new manager, and
		// registrations on this one are left as they are.
		naviLocationManager = null;
	}

	public boolean isGPSProviderEnabled() {
		return mGPSLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isGpsLocation() {
		return (null != lastUpdateLocation) && lastUpdateLocation.getProvider().equals(LocationManager.GPS_PROVIDER);
	}

	/*** 注册位置监听（可以注册多个监听） ***/
	public void registerLocationListener(LocationListener listener) {
		// Sources are started before the first listener is added, so a later empty list can be
		// detected for stopping.
		if (observerList.size() == 0) {
			startLocationUpdate();
		}
		observerList.add(listener);
		// A newly registered listener gets the cached fix at once instead of waiting for the next
		// update.
		if (!lastUpdateLocation.getProvider().equals("")) {
			listener.onLocationChanged(lastUpdateLocation);
		}
	}

	/*** 注销指定的监听 ***/
	public void removeLocationListener(LocationListener listener) {
		if (listener != null) {
			observerList.remove(listener);
			// When the last listener is removed, the sensor and both location sources are
			// released.
			if (observerList.size() == 0) {
				stopUpdate();
			}
		}
	}

	/*** 注册GPS定位更新 ***/
	private void registerGpsLocationUpdate() {
		printLog("registerGpsLocationUpdate request");
		if (hasGpsRegistered == false && hasGPSModel) {
			printLog("registerGpsLocationUpdate success");
			mGPSLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdateMinTime,
					gpsUpdateMinDistance, gpsLocationListener);
			hasGpsRegistered = true;
		}
	}

	/*** 注册地图定位更新 ***/
	private void registerAMapLocationUpdate() {
		printLog("registerAMapLocationUpdate request");
		if (hasAMapRegistered == false) {
			mAMapLocationManager.requestLocationUpdates("lbs", normalUpdateMinTime,
					normalUpdateMinDistance, aMapLocationListener);
			hasAMapRegistered = true;
		}
	}

	/*** 注销GPS定位更新 ***/
	private void removeGpsLocationUpdates() {
		if (hasGPSModel) {
			mGPSLocationManager.removeUpdates(gpsLocationListener);
			// Resetting the flag lets GPS_EVENT_STARTED or a refresh request GPS again.
			hasGpsRegistered = false;
		}
	}

	/*** 注销地图定位更新 ***/
	private void removeAMapLocationUpdates() {
		mAMapLocationManager.removeUpdates(aMapLocationListener);
		hasAMapRegistered = false;
	}

	/*** 更新定位信息 ***/
	private void notifyLocationRegister() {
		if (lastUpdateLocation != null) {
			// The same Location object goes to every listener with its bearing overwritten. For
			// example, a heading of 90 gives a bearing of 270.
			lastUpdateLocation.setBearing(360 - lastOrientation);
			for (LocationListener listener : observerList) {
				listener.onLocationChanged(lastUpdateLocation);
			}
		}
	}

	/*** 更新定位列表统一入口 ***/
	private void startLocationUpdate() {
		printLog("startLocationUpdate");
		/*** 注册方向传感器，主要为了判断方向 ***/
		registerOrientationListener();
		// The sensor and status listener come first, then low-accuracy AMap, then high-accuracy
		// GPS.
		registerGpsStatusListener();
		/*** lbs定位（低精度和普通定位手段） ***/
		registerAMapLocationUpdate();
		/*** gps定位（高精度） ***/
		registerGpsLocationUpdate();
	}

	/*** 注册gps状态监听 ***/
	private void registerGpsStatusListener() {
		if (hasGPSModel) {
			mGPSLocationManager.addGpsStatusListener(gpsStatusListener);
		}
	}

	/*** 注销gps状态监听 ***/
	private void unRegisterGpsStatusListener() {
		if (hasGPSModel) {
			mGPSLocationManager.removeGpsStatusListener(gpsStatusListener);
		}
	}

	/*** 注册方向传感器，主要为了判断方向 ***/
	private void registerOrientationListener() {
		sensorManager.registerListener(sensorEventListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/*** 注销方向传感器 ***/
	private void unregisterOrientationListener() {
		sensorManager.unregisterListener(sensorEventListener);
	}

	/*** 以下为停止定位方法 ***/
	private void stopUpdate() {
		printLog("stopUpdate");
		/*** 注销方向传感器 ***/
		unregisterOrientationListener();
		/*** 注销gps状态监听 ***/
		unRegisterGpsStatusListener();
		/*** 注销地图定位更新 ***/
		removeAMapLocationUpdates();
		/*** 注销GPS定位更新 ***/
		removeGpsLocationUpdates();
	}

	/**
	 * One class serves both sources. mType tells apart the Android GPS callback, whose fixes are
	 * adjusted, from AMap fixes, which arrive through the AMapLocation overload.
	 */
	private class MyLocationListener implements AMapLocationListener {

		public final static int TYPE_ANDROID_GPS = 1;
		public final static int TYPE_AMAP_NETWORK = 2;

		private int mType = 0;

		public MyLocationListener(int type) {
			super();
			mType = type;
		}

		@Override
		public void onLocationChanged(Location location) {
			Location tempLocation = location;
			// Only fixes from the GPS listener pass through the adjustment, and a null result
			// drops the fix entirely.
			if (mType == TYPE_ANDROID_GPS) {
				tempLocation = adjustLocation(location);
				if (tempLocation == null) {
					return;
				}
			}
			lastUpdateLocation = tempLocation;
			// After a GPS fix, AMap stops updating, so GPS stays the only source until the status
			// listener reports GPS stopped.
			if (LocationManager.GPS_PROVIDER.equals(tempLocation.getProvider())) {
				removeAMapLocationUpdates();
			}
			notifyLocationRegister();
		}

		/*** 调整gps位置 ***/
		private Location adjustLocation(Location location) {
			// The raw heading is set before shifting, but notifyLocationRegister later replaces it
			// with 360 minus the heading.
			location.setBearing(lastOrientation);
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
				return ShiftingUtil.adjustGpsLocation(location);
			else
				return location;
		}

		@Override
		public void onProviderEnabled(String provider) {
			LogUtil.serviceLog("onProviderEnabled " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderDisabled(String provider) {
			LogUtil.serviceLog("onProviderDisabled " + provider);

		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			// AMap fixes are stored as delivered, with no shift adjustment.
			lastUpdateLocation = location;
			notifyLocationRegister();
		}
	}

	private class MyGpsStatusListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			// 第一次定位
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				printLog("onGpsStatusChanged: id=GPS_EVENT_FIRST_FIX");
				break;
			// 定位启动
			case GpsStatus.GPS_EVENT_STARTED:
				printLog("onGpsStatusChanged: id=GPS_EVENT_STARTED");
				// This re-requests GPS after an earlier stop cleared hasGpsRegistered. It does
				// nothing if GPS is already registered.
				registerGpsLocationUpdate();
				break;
			// 定位结束
			case GpsStatus.GPS_EVENT_STOPPED:
				printLog("onGpsStatusChanged: id=GPS_EVENT_STOPPED");
				// Falls back to AMap only when the current fix came from GPS. If the fix is
				// already from AMap, that source is still active.
				if (lastUpdateLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					removeGpsLocationUpdates();
					registerAMapLocationUpdate();
				}
				break;
			default:
				break;
			}
		}
	}

	private void printLog(String msg) {
		LogUtil.locationLog(msg);
	}

	public void refreshUpdates() {
		// Stopping clears both registration flags, so the following start re-requests every
		// source, whether or not any listener is registered.
		stopUpdate();
		startLocationUpdate();
	}

}
