/*
 * Checks the text forms of durations, runtimes and mileage.
 */
package com.galdato.util;

import static org.junit.Assert.assertEquals;

import com.galdato.data.statistic.MileageData;

import org.junit.Test;

public class DisplayUtilTest {

	@Test
	public void durationsLeaveOutLeadingZeroParts() {
		// 3725 s is 1 h, 2 min and 5 s; for 5 s only the seconds part is shown.
		assertEquals("1小时2分5秒", DisplayUtil.getDurationDesc(3725));
		assertEquals("5秒", DisplayUtil.getDurationDesc(5));
	}

	@Test
	public void runtimeAndMileageShowOneDecimalAboveTheirUnit() {
		// 5400 s is 1.5 hours and 12345 shows as 12.3 km, with a newline between value and unit.
		assertEquals("1.5\n小时", DisplayUtil.getRuntimeDesc(5400));
		assertEquals("12.3\n公里", MileageData.getMileageDesc(12345));
	}
}
