/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

public class SMPPException extends Exception {
	public SMPPException(String message) { super(message); }
	public SMPPException(String message, Throwable cause) { super(message, cause); }
}
