package ru.galrania.smpp.network;

import org.apache.log4j.Category;

/**
 * Runs the outgoing queue's rescheduling every polling interval (1000 ms when none is given).
 */
public class OutgoingQueueController extends Thread {
	private static final Category Logger = Category.getInstance(OutgoingQueueController.class);
	private final Runnable reschedule;
	private final long pollingInterval;

	public OutgoingQueueController(OutgoingQueue outQueue, String name, long pollingInterval) {
		this(outQueue::reschedule, name, pollingInterval);
	}

	/** For another queue's rescheduling, such as the standalone gateway's. */
	protected OutgoingQueueController(Runnable reschedule, String name, long pollingInterval) {
		super(name);
		setDaemon(true);
		this.reschedule = reschedule;
		this.pollingInterval = pollingInterval > 0 ? pollingInterval : 1000L;
	}

	public void startService() {
		start();
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(pollingInterval);
				reschedule.run();
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				Logger.error(getName() + " could not reschedule the outgoing queue.", e);
			}
		}
	}
}
