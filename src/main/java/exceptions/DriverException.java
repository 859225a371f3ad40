/*
 * Signals that no driver is loaded or that the loaded one can't be used, as an IOException so
 * callers can catch it with other I/O failures.
 */
package exceptions;

import java.io.IOException;

/**
 * Thrown when no driver is loaded, or when the loaded driver can't be used.
 */
public class DriverException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with its message.
	 * @param message the detail message.
	 */
	public DriverException(String message) {
		super(message);
	}
}
