package zenvavel;

/**
 * Receives log messages and activity indications during the conversion process.
 */
public interface ZenvavelLogger {

	/**
	 * Adds a message to the log.
	 *
	 * @param msg The message to add
	 * @param currentEntry If {@code true}, the message becomes the current entry
	 */
	void addMessage(String msg, boolean currentEntry);

	/**
	 * Clears the log.
	 */
	void clear();

	/**
	 * Toggles the visual impulse on and off.
	 *
	 * @param busy If {@code true}, the visual impulse is turned on;
	 * if {@code false}, it is stopped.
	 */
	void impulse(boolean busy);
}
