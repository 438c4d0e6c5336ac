/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** Gets each incoming deliver_sm or data_sm; it answers through Multiplexor.sendResponse. */
public interface MessageListener {
	boolean handleMessage(Message msg) throws SMPPUserException;
}
