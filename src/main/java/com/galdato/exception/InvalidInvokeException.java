/*
 * Checked exception whose message is exactly the text the caller passes.
 */
package com.galdato.exception;

public class InvalidInvokeException extends Exception {
    public InvalidInvokeException(String message) {
        super(message);
    }
}
