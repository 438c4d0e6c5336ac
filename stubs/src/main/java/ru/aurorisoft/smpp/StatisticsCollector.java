/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** Sees every message in and out of the Multiplexor. */
public interface StatisticsCollector {
	void registerInMessage(Message msg) throws SMPPException;
	void registerOutMessage(Message msg) throws SMPPException;
	void registerErrMessage(String message, Throwable e) throws SMPPException;
	void shutdown() throws SMPPException;
}
