/*
 * Signals that no calibration is loaded or that it doesn't cover a requested frequency; it is a
 * checked Exception, not an IOException.
 */
package exceptions;

/**
 * Thrown when no calibration is loaded, or when the loaded calibration doesn't cover the requested frequency.
 */
public class NoCalibrationDataException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with its message.
	 * @param message the detail message.
	 */
	public NoCalibrationDataException(String message) {
		super(message);
	}
}
