/*
 * Converts a longitude/latitude pair in three steps. It computes offsets from polynomial and sine
 * terms around a reference point. It then turns them into degrees using the local radii of
 * curvature. The Location overload feeds this method and writes the result back.
 */
package com.galdato.util;

import android.location.Location;

/**
 * Moves GPS fixes (WGS-84) to the map's coordinates (GCJ-02) with the published offset formula.
 * Points outside China are not shifted.
 */
public class ShiftingUtil {
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * Shifts the fix in place and returns it.
	 */
	public static Location adjustGpsLocation(Location location) {
		// The fix is changed in place, so every holder of this Location sees the shifted values,
		// and calling this twice shifts twice.
		double[] shifted = adjustGpsLocation(location.getLongitude(), location.getLatitude());
		location.setLongitude(shifted[0]);
		location.setLatitude(shifted[1]);
		return location;
	}

	/**
	 * @return {longitude, latitude} shifted
	 */
	public static double[] adjustGpsLocation(double longitude, double latitude) {
		// Outside this box, a new array holding the inputs unchanged is returned.
		if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
			return new double[] { longitude, latitude };
		}
		// Offsets are taken relative to longitude 105 and latitude 35.
		double x = longitude - 105.0;
		double y = latitude - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ waves(x) + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ waves(x) + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		// radLat comes from the unshifted latitude.
		double radLat = latitude / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// A and EE appear only in this step, where dLat is divided by the meridian radius and dLon
		// by the parallel's radius, turning both offsets into degrees.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { longitude + dLon, latitude + dLat };
	}

	/**
	 * A term shared by both offsets that depends only on x.
	 */
	private static double waves(double x) {
		return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
	}
}
