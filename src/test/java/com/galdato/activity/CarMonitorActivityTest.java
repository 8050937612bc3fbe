/*
 * Runs CarMonitorActivity against the fixture. Checks that the camera follows the monitored car at
 * its shifted position, the info window and its looked-up address, the timed refresh, centring on
 * the phone's own fix, the zoom limits, and that zoom survives a restart. An unknown plate gets a
 * toast.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.galdato.R;
import com.galdato.data.CarItemData;
import com.galdato.data.CarMonitorDataPool;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;
import com.galdato.util.ShiftingUtil;
import com.galdato.util.map.NaviLocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CarMonitorActivityTest extends FleetTestCase {

	/**
	 * Both are singletons, so they are reset before each test, which keeps a fix or a monitored
	 * car from leaking across tests.
	 */
	@Before
	public void resetSingletons() {
		NaviLocationManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
		CarMonitorDataPool.destroyInstance();
	}

	/**
	 * The car is put in the pool before the activity is built. The helper returns once the loading
	 * dialog has closed.
	 */
	private static ActivityController<CarMonitorActivity> start(String plate) {
		CarMonitorDataPool.getInstance(RuntimeEnvironment.getApplication()).setMonitoredCar(new CarItemData(plate));
		ActivityController<CarMonitorActivity> controller = Robolectric.buildActivity(CarMonitorActivity.class).setup();
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return controller;
	}

	/**
	 * Expects the camera target at {longitude, latitude}, within 1e-9 degrees.
	 */
	private static void assertTarget(double[] lngLat, AMap map) {
		LatLng target = map.getCameraPosition().target;
		assertEquals(lngLat[0], target.longitude, 1e-9);
		assertEquals(lngLat[1], target.latitude, 1e-9);
	}

	/**
	 * A down and an up at the same point and time, which the map takes as a tap.
	 */
	private static void tap(MapView mapView, float x, float y) {
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void showsTheCarItsAddressMyLocationAndKeepsTheZoom() {
		// An interval of "1" turns timed refresh on, and the pan-and-return check below depends on
		// it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(
				RuntimeEnvironment.getApplication().getString(R.string.preference_car_refresh_inteval), "1").commit();
		ActivityController<CarMonitorActivity> controller = start("沪A12345");
		CarMonitorActivity activity = controller.get();
		MapView mapView = activity.findViewById(R.id.map_view);
		AMap map = mapView.getMap();
		// The expected target is the car's GPS position passed through ShiftingUtil.
		double[] car = ShiftingUtil.adjustGpsLocation(121.4998, 31.2397);
		assertTarget(car, map);

		// With no fix yet, asking for my location only toasts.
		activity.findViewById(R.id.btn_myloc).performClick();
		assertEquals("等待定位...", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btn_mycar).performClick();
		assertTarget(car, map);
		// The camera centres on the car, so tapping the middle opens its info window.
		tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		assertEquals("行驶", ((TextView) mapView.findViewById(R.id.car_state)).getText().toString());
		assertFalse(((TextView) mapView.findViewById(R.id.gps_time)).getText().toString().isEmpty());
		TextView address = mapView.findViewById(R.id.car_location);
		// The address arrives after the state and GPS time, so it is waited for.
		Host.waitFor(() -> address.getText().toString().equals("上海市浦东新区陆家嘴环路1000号"));

		// Closed and panned away; the timed refresh brings the camera back to the car.
		mapView.findViewById(R.id.close_btn).performClick();
		// Keeping the zoom means only the target moves, and the refresh must bring the camera back
		// to the car.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.3, 121.6), map.getCameraPosition().zoom));
		Host.waitFor(() -> Math.abs(map.getCameraPosition().target.longitude - car[0]) < 1e-9);
		tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		Host.waitFor(() -> address.getText().toString().equals("上海市浦东新区陆家嘴环路1000号"));

		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(31.2304);
		gps.setLongitude(121.4737);
		gps.setAccuracy(30);
		gps.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(gps);
		Host.waitFor(() -> true);
		activity.findViewById(R.id.btn_myloc).performClick();
		assertTarget(ShiftingUtil.adjustGpsLocation(121.4737, 31.2304), map);

		// The third click toasts at the top level, and one step out lands back on 18.
		activity.findViewById(R.id.zoom_in).performClick();
		assertEquals(18f, map.getCameraPosition().zoom, 0);
		activity.findViewById(R.id.zoom_in).performClick();
		activity.findViewById(R.id.zoom_in).performClick();
		assertEquals("地图已缩放至最大级别", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.zoom_out).performClick();
		assertEquals(18f, map.getCameraPosition().zoom, 0);
		controller.pause().stop().destroy();

		// A new activity for the same car opens at 18, the zoom the last one closed with.
		ActivityController<CarMonitorActivity> again = start("沪A12345");
		assertEquals(18f, ((MapView) again.get().findViewById(R.id.map_view)).getMap().getCameraPosition().zoom, 0);
		again.pause().stop().destroy();
	}

	@Test
	public void unknownPlateIsTold() {
		// A plate unknown to the fixture ends in a toast.
		start("沪X00000");
		assertEquals("车辆不存在", ShadowToast.getTextOfLatestToast());
	}
}
