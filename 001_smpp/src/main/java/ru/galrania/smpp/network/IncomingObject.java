package ru.galrania.smpp.network;

import ru.aurorisoft.smpp.Message;

/**
 * A received message waiting in the incoming queue.
 */
public class IncomingObject {
	private final Message message;

	public IncomingObject(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
