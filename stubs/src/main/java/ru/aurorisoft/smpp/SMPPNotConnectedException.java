/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** The connector asked for is not bound. */
public class SMPPNotConnectedException extends SMPPException {
	public SMPPNotConnectedException(String message) { super(message); }
}
