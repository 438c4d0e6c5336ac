package ru.galrania.smpp.ub_sme.inman;

/** A request could not be sent to the InMan server. */
public class InManClientException extends Exception {
	public InManClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
