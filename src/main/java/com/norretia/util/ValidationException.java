package com.norretia.util;

/**
 * Checked exception thrown by SanitizeUtil when an input is rejected, or when the
 * validation.properties file it needs cannot be read.
 */
public class ValidationException extends Exception {

	/**
	 * Method to build the exception with a message
	 * 
	 * @param message the reason of the rejection
	 */
	public ValidationException(String message) {
		super(message);
	}

	/**
	 * Method to build the exception with a message and its cause
	 * 
	 * @param message the reason of the rejection
	 * @param cause the exception that caused it
	 */
	public ValidationException(String message, Throwable cause) {
		// Keeping the cause lets the stack trace show why validation.properties could not be read.
		super(message, cause);
	}
}
