package ru.galrania.smpp.appgw;

/**
 * A part of the gateway could not be set up. It is the host's InitializationException, so the
 * request processor's init passes it on as its own.
 */
public class InitializationException extends ru.galrania.smpp.InitializationException {
	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
