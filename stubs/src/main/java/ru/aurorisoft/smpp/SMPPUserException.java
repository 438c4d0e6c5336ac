/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** An SMPP status from a listener or a message rejected before it was sent. */
public class SMPPUserException extends SMPPException {
	private final int errorCode;
	public SMPPUserException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
	public int getErrorCode() { return errorCode; }
}
