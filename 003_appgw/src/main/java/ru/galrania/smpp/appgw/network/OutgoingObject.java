package ru.galrania.smpp.appgw.network;

import java.util.ArrayList;
import java.util.List;

import ru.aurorisoft.smpp.Message;

/**
 * A message waiting to be sent, with its attempts. Its follow-up messages go out once it is
 * accepted, and its incoming message, if any, then opens a new session.
 */
public class OutgoingObject {
	private final Message message;
	private long retryPeriod = -1;
	private long sendTime = -1;
	private int retries = 0;
	private Message incomingMessage = null;
	private final List additionalObjects = new ArrayList();

	public OutgoingObject(Message message) {
		this.message = message;
	}

	public Message getOutgoingMessage() {
		return message;
	}

	public long getRetryPeriod() {
		return retryPeriod;
	}

	public void setRetryPeriod(long retryPeriod) {
		this.retryPeriod = retryPeriod;
	}

	/** -1 until the first attempt. */
	public long getSendTime() {
		return sendTime;
	}

	/** Counts one attempt, now. */
	public void send() {
		sendTime = System.currentTimeMillis();
		retries++;
	}

	public int getRetries() {
		return retries;
	}

	public Message getIncominMessage() {
		return incomingMessage;
	}

	public List getAdditionalObjects() {
		return additionalObjects;
	}

	public OutgoingObject getAdditionalObject(int index) {
		return (OutgoingObject) additionalObjects.get(index);
	}
}
