/*
 * Checks ShiftingUtil.adjustGpsLocation, which takes longitude then latitude and returns them in
 * that order.
 */
package com.galdato.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ShiftingUtilTest {

	@Test
	public void shiftsAPointInsideChinaByThePublishedOffset() {
		// The point moves by about 0.00624 in longitude and 0.00140 in latitude.
		assertArrayEquals(new double[] { 116.41024449916938, 39.91640428150164 },
				ShiftingUtil.adjustGpsLocation(116.404, 39.915), 1e-9);
	}

	@Test
	public void leavesAPointOutsideChinaAlone() {
		// A delta of 0 demands the exact input back.
		assertArrayEquals(new double[] { 2.3522, 48.8566 }, ShiftingUtil.adjustGpsLocation(2.3522, 48.8566), 0);
	}
}
