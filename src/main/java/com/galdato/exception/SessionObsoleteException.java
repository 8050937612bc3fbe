/*
 * Session expired; the detail argument is replaced by a fixed message.
 */
package com.galdato.exception;

public class SessionObsoleteException extends Exception {
	public SessionObsoleteException(String detail) {
		super("Session 已过期");
	}
}
