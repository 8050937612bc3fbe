package com.galdato.util;

import static org.junit.Assert.assertEquals;

import com.galdato.data.statistic.MileageData;

import org.junit.Test;

public class DisplayUtilTest {

	@Test
	public void durationsLeaveOutLeadingZeroParts() {
		assertEquals("1小时2分5秒", DisplayUtil.getDurationDesc(3725));
		assertEquals("1小时0分0秒", DisplayUtil.getDurationDesc(3600));
		assertEquals("1分5秒", DisplayUtil.getDurationDesc(65));
		assertEquals("5秒", DisplayUtil.getDurationDesc(5));
	}

	@Test
	public void runtimeAndMileageShowOneDecimalAboveTheirUnit() {
		assertEquals("1.5\n小时", DisplayUtil.getRuntimeDesc(5400));
		assertEquals("0.0\n小时", DisplayUtil.getRuntimeDesc(0));
		assertEquals("0.5\n公里", MileageData.getMileageDesc(500));
		assertEquals("12.3\n公里", MileageData.getMileageDesc(12345));
	}

	@Test
	public void timesReadTheSameFromTextAndNumber() {
		long time = 1797379435108L;
		assertEquals(DisplayUtil.getDisplayTime(time), DisplayUtil.getDisplayTime(String.valueOf(time)));
		assertEquals(DisplayUtil.getDisplayTime(time) + ":" + DisplayUtil.getFullTimeDesc(time).substring(17),
				DisplayUtil.getFullTimeDesc(time));
	}
}
