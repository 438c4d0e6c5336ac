/*
 * Runs one ReiterationTask on its own thread. While execute returns true, the task is called again
 * after a pause of getSendInterval() ms when that is positive. When it returns false, the thread
 * waits getReiterationPeriod() ms or until stopService wakes it. stopService clears started, wakes
 * the thread, waits for run to end, then calls clearResources. A throw from execute takes the same
 * stop path from the run thread itself.
 */
package ru.galrania.smpp;

import org.apache.log4j.Category;

public class ReiterationTaskExecutor extends Thread {
	private static final Category Logger = Category.getInstance(ReiterationTaskExecutor.class);

	private boolean started = false;
	private Object monitor = new Object();
	private Object shutmonitor = new Object();

	private OutgoingQueueProxy outQueueProxy = null;
	private ReiterationTask task = null;

	public ReiterationTaskExecutor(OutgoingQueueProxy outgoingQueueProxy, ReiterationTask task) throws InitializationException {

		if (outgoingQueueProxy == null) {
			throw new InitializationException("Could not construct ReiterationTaskExecutor with NULL outgoing queue proxy.");
		}
		if (task == null) {
			throw new InitializationException("Could not construct ReiterationTaskExecutor with NULL task.");
		}
		// A period of 0 passes, but wait(0) has no timeout, so after execute returns false the
		// thread sleeps until stopService wakes it and then exits.
		if (task.getReiterationPeriod() < 0) {
			throw new InitializationException("Invalid reiteration period: "+task.getReiterationPeriod()+" in task: " + task.getName());
		}
		this.outQueueProxy = outgoingQueueProxy;
		this.task = task;

		if (Logger.isInfoEnabled()) {
			Logger.info("ReiterationTaskExecutor for task: " + task.getName() + " successfully created.");
		}
	}

	public void startService() {
		// Set before start() so the first loop iteration runs the task.
		started = true;
		start();
		if (Logger.isInfoEnabled())
			Logger.info(task.getName() + " started.");
	}

	public void stopService() {
		// Holding shutmonitor ensures run's closing notifyAll happens only after this thread is
		// waiting. The run thread itself, stopping after a failed execute, does not wait for its
		// own loop.
		synchronized (shutmonitor) {
			synchronized (monitor) {
				started = false;
				monitor.notifyAll();
			}

			try {
				if (Thread.currentThread() != this)
					shutmonitor.wait();
			}
			catch (InterruptedException se) {
				Logger.warn(task.getName() + " shutting down exception:", se);
			}
		}

		// clearResources runs once execute is no longer called; its failures are only logged.
		try {
			task.clearResources();
		}
		catch(Exception e) {
			Logger.warn(task.getName() + " clearing resources exception:", e);
		}

		if (Logger.isInfoEnabled())
			Logger.info(task.getName() + " stopped.");
	}

	public boolean isStarted() {
		return started;
	}

	public void run() {
		do {
			if (isStarted()) {
				try {
					// true calls the task again after the send interval; false falls through to
					// the reiteration wait.
					if (task.execute(outQueueProxy)) {
						if (task.getSendInterval() > 0) {
							synchronized (monitor) {
								try {
									monitor.wait(task.getSendInterval());
								}
								catch (InterruptedException e) {
									Logger.warn("Waiting interrupted.", e);
								}
							}
						}
						continue;
					}
				}
				catch (Throwable t) {
					Logger.error(task.getName() + " executing exception:", t);
					// On the run thread stopService does not wait, so the continue reaches the
					// break and the closing notifyAll.
					stopService();
					continue;
				}
			}

			synchronized (monitor) {
				if (started) {
					try {
						monitor.wait(task.getReiterationPeriod());
					}
					catch (InterruptedException e) {
						if (Logger.isDebugEnabled())
							Logger.debug(task.getName() + " was interrupted.", e);
					}
					continue;
				}
			}
			// Reached only once started is false.
			break;
		} while (true);
		synchronized (shutmonitor) {
			shutmonitor.notifyAll();
		}
	}
}
