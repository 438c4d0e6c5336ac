/*
 * Background thread that calls scenariosManager.reload on each pass and then sleeps on monitor for
 * the polling interval while the service is started. stopService clears the flag, wakes the
 * thread, and blocks on shutmonitor until run signals that it has returned. The two monitors let a
 * stop take effect at once instead of waiting out the interval.
 */
package ru.galrania.smpp.appgw.scenario;

import org.apache.log4j.Category;

public class SchemesController extends Thread {

	private static final Category Log = Category.getInstance(SchemesController.class);

	private boolean started = false;

	/**
	 * 60 s default. The three-argument constructor only replaces it with values of at least 60000
	 * ms.
	 */
	private long pollingInterval = 60 * 1000;

	private ScenariosManager scenariosManager = null;

	private Object monitor = new Object();
	private Object shutmonitor = new Object();

	public SchemesController(ScenariosManager scenariosManager, String name) {
		super();
		this.setName(name);
		this.scenariosManager = scenariosManager;
		Log.info(getName()+" use default polling interval: 60000 millis");
		Log.info(getName()+" created.");
	}

	public SchemesController(ScenariosManager scenariosManager, String name, long pollingInterval) {
		super();
		this.setName(name);
		// Example: 30000 keeps the 60000 default, while 120000 is used as given.
		if (pollingInterval < 60000L) {
			Log.info(getName()+" use default polling interval: 60000 millis");
		} else {
			Log.info(getName()+" use "+pollingInterval+", polling interval.");
			this.pollingInterval = pollingInterval;
		}
		this.scenariosManager = scenariosManager;
		Log.info(getName()+" created.");
	}

	public void startService() {
		// The flag is set before the thread starts, so the first pass in run sees it true and
		// waits instead of exiting.
		started = true;
		Log.info(getName()+" started.");
		this.start();
	}

	public void stopService() {
		// shutmonitor is taken before the thread is woken. run needs that lock to send its final
		// notify, and it only gets the lock once wait releases it, so the signal cannot arrive
		// before this wait begins.
		synchronized (shutmonitor) {
		synchronized (monitor) {
			started = false;
			monitor.notifyAll();
		}
		try {
			shutmonitor.wait();
		} catch (InterruptedException e) {
			Log.warn(getName()+" shutting down exception:", e);
		}
		}
	}

	public boolean isStarted() {
		return started;
	}

	public void run() {
		for(;;) {
			// After a stop wakes the thread, the loop continues and reloads once more before it
			// sees started false. stopService therefore returns only after that last reload.
			scenariosManager.reload();
			synchronized (monitor) {
				if (started) {
					// An interrupt is only logged. The loop goes on, so interrupting the thread
					// does not stop it.
					try {monitor.wait(pollingInterval);} catch (InterruptedException e) {Log.debug(getName()+" was interrupted.", e);}
					continue;
				}
			}
			synchronized (shutmonitor) {shutmonitor.notifyAll();}
			return;
		}
	}

}
