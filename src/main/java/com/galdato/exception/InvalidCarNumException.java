/*
 * Invalid car number; the constructor ignores its argument and uses fixed text.
 */
package com.galdato.exception;

public class InvalidCarNumException extends Exception {

	public InvalidCarNumException(String detailMessage) {
		super("无效的车机号码");
	}

}
