package ru.galrania.smpp;

/**
 * The reply of a request processor or task. Type 0: each message goes out alone. Type 1: the
 * first message goes out, and the rest follow as its sequence once it is accepted.
 */
public class Response {
	private final int responseType;
	private final MessageData[] messages;

	public Response(int responseType, MessageData[] messages) {
		this.responseType = responseType;
		this.messages = messages;
	}

	public int getResponseType() {
		return responseType;
	}

	public MessageData[] getMessages() {
		return messages;
	}
}
