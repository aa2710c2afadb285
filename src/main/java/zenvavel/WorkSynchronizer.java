package zenvavel;

import zenvavel.generator.WorkSource;

public interface WorkSynchronizer {

	void pauseWork(WorkSource initiator);
	void initializeWork(WorkSource initiator, boolean preview);
	void signalMainLoop(WorkSource initiator);
	/**
	 * Codes passed as endState to terminateWork; only 0 to 2 are defined.
	 */
	static final int END_COMPLETED = 0;
	static final int END_FAILED = 1;
	static final int END_CANCELLED = 2;

	/**
	 * Terminates the work of the given source.
	 *
	 * @param initiator The source of the call
	 * @param endState The ending state code
	 * (code between 0 and 2)
	 */
	void terminateWork(WorkSource initiator, int endState);

	void updateDisplay();

	void setWorkOutputFile(WorkSource initiator, String outputFile);
	void setItemTime(WorkSource initiator, String time);
	void setTotalTime(WorkSource initiator, String time);
	void dereferenceWork(WorkSource initiator);
}
