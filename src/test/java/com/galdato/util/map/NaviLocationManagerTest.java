/*
 * Runs NaviLocationManager against fixes simulated on Robolectric's LocationManager shadow and
 * records what a registered listener gets. A network fix sent before any GPS fix arrives as sent.
 * A GPS fix arrives shifted by ShiftingUtil and becomes the last update. Nothing sent after that
 * reaches the listener.
 */
package com.galdato.util.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.galdato.testing.Host;
import com.galdato.util.ShiftingUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NaviLocationManagerTest {

	private static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void passesNetworkFixesAsTheyAreAndGpsFixesShiftedThenDropsNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		// Any manager an earlier getInstance produced is destroyed before the one used below is
		// fetched.
		NaviLocationManager.getInstance(context).destroy();
		NaviLocationManager manager = NaviLocationManager.getInstance(context);
		List<Location> received = new ArrayList<Location>();
		// Each location is copied, so the list keeps the values as delivered even if the passed
		// object is reused.
		LocationListener listener = location -> received.add(new Location(location));
		manager.registerLocationListener(listener);
		LocationManager platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		shadowOf(platform).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.4));
		// waitFor pumps the main looper until the listener has run.
		Host.waitFor(() -> received.size() == 1);
		// Delta 0: the network fix must come through untouched.
		assertEquals(31.2, received.get(0).getLatitude(), 0);
		assertEquals(121.4, received.get(0).getLongitude(), 0);

		shadowOf(platform).simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.915, 116.404));
		Host.waitFor(() -> received.size() == 2);
		// adjustGpsLocation returns longitude first, hence index 1 for latitude and 0 for
		// longitude below.
		double[] shifted = ShiftingUtil.adjustGpsLocation(116.404, 39.915);
		assertEquals(shifted[1], received.get(1).getLatitude(), 1e-9);
		assertEquals(shifted[0], received.get(1).getLongitude(), 1e-9);
		// getLastUpdateLocation reports the shifted fix, not the raw one.
		assertEquals(received.get(1).getLatitude(), manager.getLastUpdateLocation().getLatitude(), 0);

		shadowOf(platform).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.3, 121.5));
		manager.removeLocationListener(listener);
		shadowOf(platform).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.3, 121.5));
		// A condition that is already true idles the main looper once, running anything still
		// queued, before the count is checked.
		Host.waitFor(() -> true);
		// Neither the network fix sent after the GPS one nor the GPS fix sent after removal
		// reaches the list.
		assertEquals(2, received.size());
		manager.destroy();
	}
}
