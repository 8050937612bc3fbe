/*
 * Checks that CityTransCode's conversions in both directions return input they don't rewrite
 * unchanged, the empty string included.
 */
package com.galdato.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CityTransCodeTest {

	@Test
	public void leavesAnythingElseUnchanged() {
		assertEquals("A12345", CityTransCode.cookedToRaw("A12345"));
		assertEquals("99A12345", CityTransCode.rawToCooked("99A12345"));
		assertEquals("31", CityTransCode.rawToCooked("31"));
		assertEquals("", CityTransCode.cookedToRaw(""));
	}
}
