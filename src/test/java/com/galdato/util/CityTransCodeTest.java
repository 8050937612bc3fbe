package com.galdato.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CityTransCodeTest {

	@Test
	public void convertsTheProvinceBothWays() {
		assertEquals("31A12345", CityTransCode.cookedToRaw("沪A12345"));
		assertEquals("沪A12345", CityTransCode.rawToCooked("31A12345"));
		assertEquals("65B00001", CityTransCode.cookedToRaw("新B00001"));
		assertEquals("京C99999", CityTransCode.rawToCooked("11C99999"));
	}

	@Test
	public void leavesAnythingElseUnchanged() {
		assertEquals("A12345", CityTransCode.cookedToRaw("A12345"));
		assertEquals("99A12345", CityTransCode.rawToCooked("99A12345"));
		assertEquals("31", CityTransCode.rawToCooked("31"));
		assertEquals("", CityTransCode.cookedToRaw(""));
	}
}
