/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** Gets the response to each message sent. */
public interface ResponseListener {
	void handleResponse(PDU pdu) throws SMPPException;
}
