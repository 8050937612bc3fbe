/*
 * Declares a debug-message sink that also exposes a tag and a debugging flag.
 */
package com.galdato.util;

public interface Logable {
	void debug(String msg);
	String getTag();
	boolean isDebuging();
}
