package ru.galrania.smpp.network;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;

/**
 * A message to send, with its send time, attempts and retry period, and the messages that follow
 * it once it is accepted. The Message is built once: slicers change it in place.
 */
public class OutgoingObject {
	private final Message message;
	private final MessageData messageData;
	private MessageData[] sequence;
	private long sendTime = -1;
	private int retries = 0;
	private long retryPeriod = 0;

	public OutgoingObject(MessageData messageData) {
		this(messageData, null);
	}

	public OutgoingObject(MessageData messageData, MessageData[] sequence) {
		this.messageData = messageData;
		this.message = messageData.getMsg();
		this.sequence = sequence;
	}

	public OutgoingObject(Message message) {
		this.messageData = null;
		this.message = message;
	}

	public Message getOutgoingMessage() {
		return message;
	}

	/** The data it was built from, for the status listener's name and the message id; may be null. */
	public MessageData getMessageData() {
		return messageData;
	}

	public String getConnector() {
		return message.getConnectionName();
	}

	public MessageData[] getSequence() {
		return sequence;
	}

	void setSequence(MessageData[] sequence) {
		this.sequence = sequence;
	}

	/** Marks an attempt. */
	public void send() {
		sendTime = System.currentTimeMillis();
		retries++;
	}

	public long getSendTime() {
		return sendTime;
	}

	public int getRetries() {
		return retries;
	}

	public long getRetryPeriod() {
		return retryPeriod;
	}

	public void setRetryPeriod(long retryPeriod) {
		this.retryPeriod = retryPeriod;
	}
}
