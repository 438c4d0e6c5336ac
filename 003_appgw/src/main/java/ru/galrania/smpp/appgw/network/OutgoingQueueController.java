package ru.galrania.smpp.appgw.network;

import org.apache.log4j.Category;

/**
 * Runs the outgoing queue's rescheduling every polling interval (1000 ms when none is given).
 */
public class OutgoingQueueController extends Thread {
	private static final Category Log = Category.getInstance(OutgoingQueueController.class);
	private final OutgoingQueue outQueue;
	private final long pollingInterval;

	public OutgoingQueueController(OutgoingQueue outQueue, String name, long pollingInterval) {
		super(name);
		setDaemon(true);
		this.outQueue = outQueue;
		this.pollingInterval = pollingInterval > 0 ? pollingInterval : 1000L;
	}

	public void startService() {
		start();
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(pollingInterval);
				outQueue.reschedule();
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				Log.error(getName() + " could not reschedule the outgoing queue.", e);
			}
		}
	}
}
