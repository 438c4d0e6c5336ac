package ru.galrania.smpp.appgw.network;

import java.util.Comparator;

/**
 * An outgoing object due again after its retry period; as a Comparator it orders tasks by that
 * time, the earlier created first when the times are equal.
 */
public class RetryTask implements Comparator {
	private static long count = 0;

	private final OutgoingObject outgoingObject;
	private final long retryTime;
	private final long sequence;

	public RetryTask() {
		this.outgoingObject = null;
		this.retryTime = 0;
		this.sequence = 0;
	}

	public RetryTask(OutgoingObject outgoingObject) {
		this.outgoingObject = outgoingObject;
		this.retryTime = System.currentTimeMillis() + outgoingObject.getRetryPeriod();
		synchronized (RetryTask.class) {
			this.sequence = ++count;
		}
	}

	public long getRetryTime() {
		return retryTime;
	}

	public OutgoingObject getOutgoingObject() {
		return outgoingObject;
	}

	public int compare(Object a, Object b) {
		final RetryTask x = (RetryTask) a, y = (RetryTask) b;
		if (x.retryTime != y.retryTime)
			return x.retryTime < y.retryTime ? -1 : 1;
		return Long.compare(x.sequence, y.sequence);
	}
}
