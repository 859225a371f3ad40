/*
 * Signals that a file can't be opened, read or written, or isn't the expected kind, as an
 * IOException carrying only a message.
 */
package exceptions;

import java.io.IOException;

/**
 * Thrown when a file can't be opened, read, written or isn't the expected kind of file.
 */
public class FileException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with its message.
	 * @param message the detail message.
	 */
	public FileException(String message) {
		super(message);
	}
}
