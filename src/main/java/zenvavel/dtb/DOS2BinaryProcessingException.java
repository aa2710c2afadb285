package zenvavel.dtb;

/**
 * Thrown when an analyzed DOS 2 binary cannot be processed (converted, merged or embedded).
 */
public class DOS2BinaryProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message Why the binary cannot be processed
	 */
	public DOS2BinaryProcessingException(String message) {
		super(message);
	}

	/**
	 * Creates the exception with a cause.
	 *
	 * @param message Why the binary cannot be processed
	 * @param cause The underlying problem
	 */
	public DOS2BinaryProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
