/*
 * Checked exception that keeps the caller's detail string as its message.
 */
package com.galdato.exception;

public class UnknowErrException extends Exception {
	public UnknowErrException(String detail) {
		super(detail);
	}
}
