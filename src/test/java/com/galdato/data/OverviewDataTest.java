package com.galdato.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OverviewDataTest {

	@Test
	public void ratiosTruncateAndDivideStatesByConnectedVehicles() {
		OverviewData data = new OverviewData();
		data.setCarCount(3);
		data.setConnectedCount(2);
		data.setNormalCount(1);
		data.setOffLineCount(1);
		assertEquals(66, data.getConnectRatio());
		assertEquals(34, data.getUnConnectRatio());
		assertEquals(1, data.getUnConnectedCount());
		assertEquals(50, data.getMovingRatio());
		assertEquals(50, data.getOfflineRatio());
		assertEquals(0, data.getFlameoutRatio());
	}

	@Test
	public void noVehiclesGiveZeroRatios() {
		OverviewData data = new OverviewData();
		assertEquals(0, data.getConnectRatio());
		assertEquals(0, data.getUnConnectRatio());
		assertEquals(0, data.getMovingRatio());
	}
}
