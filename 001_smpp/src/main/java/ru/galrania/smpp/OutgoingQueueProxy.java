/*
 * Passes responses to an outgoing queue and registers message status listeners.
 */
package ru.galrania.smpp;

public interface OutgoingQueueProxy {
	void addOutgoingObject(Response response);
	boolean registerMessageStatusListener(MessageStatusListener listener);

}
