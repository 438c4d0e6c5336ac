package ru.galrania.smpp;

/**
 * A request processor could not process a request; the request gets no reply.
 */
public class RequestProcessingException extends Exception {
	public RequestProcessingException(String message) {
		super(message);
	}

	public RequestProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
