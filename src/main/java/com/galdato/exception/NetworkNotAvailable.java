/*
 * Network unavailable; the detail argument is discarded for a fixed message.
 */
package com.galdato.exception;

public class NetworkNotAvailable extends Exception {

	public NetworkNotAvailable(String detailMessage) {
		super("当前网络不可用");
	}

}
