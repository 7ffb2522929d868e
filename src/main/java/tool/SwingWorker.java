package tool;

/**
 * Runs construct() on a thread of its own, so that slow work started from the
 * GUI does not hold up the event thread.
 */
public abstract class SwingWorker {
	public abstract Object construct();

	public void start() {
		new Thread() {
			public void run() {
				construct();
			}
		}.start();
	}
}
