/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

public interface ConnectedListener {
	void connectorConnected(Connector connector);
}
