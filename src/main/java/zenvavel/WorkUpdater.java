package zenvavel;

import java.util.logging.Level;

/**
 * Runnable that periodically asks the work synchronizer to update the display.<br>
 * It will remain inactive until a call is made to {@link #setUpdateTick(boolean)}
 * with a value for true; in turn, sending {@code false} will put it in
 * an inactive condition.
 */
public class WorkUpdater implements Runnable {

	private boolean tick = false;
	private boolean cancelRequest = false;

	public synchronized void setUpdateTick(boolean update) {
		tick = update;
		if (update) {
			notifyAll();
		}
	}

	@Override
	public void run() {
		while (!cancelRequest) {
			// Waits in a loop, so the thread stays idle until setUpdateTick(true) sets tick and
			// notifies. tick is tested under the same lock that setUpdateTick takes, so a
			// notification cannot come between the test and the wait. An interrupt ends the thread.
			synchronized (this) {
				while (!tick) {
					try {
						wait();
					}
					catch (InterruptedException e) {
						Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			Zenvavel.getInstance().getSync().updateDisplay();

			// While tick stays true, the display is refreshed about every 500 ms.
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
				cancelRequest = true;
			}
		}
	}
}
