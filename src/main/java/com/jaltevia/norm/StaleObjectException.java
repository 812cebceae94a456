/*
 * Unchecked exception, so callers need not declare it; it offers the four usual RuntimeException
 * constructors.
 */
package com.jaltevia.norm;

public class StaleObjectException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public StaleObjectException() {
		super();
	}
	
	public StaleObjectException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public StaleObjectException(String message) {
		super(message);
	}
	
	public StaleObjectException(Throwable cause) {
		super(cause);
	}
}
