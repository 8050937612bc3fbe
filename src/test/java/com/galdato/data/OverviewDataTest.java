/*
 * A fresh OverviewData, with no vehicles, must give 0 for its connected, unconnected and moving
 * ratios.
 */
package com.galdato.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OverviewDataTest {

	@Test
	public void noVehiclesGiveZeroRatios() {
		OverviewData data = new OverviewData();
		assertEquals(0, data.getConnectRatio());
		assertEquals(0, data.getUnConnectRatio());
		assertEquals(0, data.getMovingRatio());
	}
}
