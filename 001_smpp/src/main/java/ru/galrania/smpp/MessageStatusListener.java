/*
 * Callback for message status changes; STATUS_SUBMIT_TIMEOUT is status -1.
 */
package ru.galrania.smpp;

public interface MessageStatusListener {
	String getName();

	void statusChanged(int status, int messageId);

	int STATUS_SUBMIT_TIMEOUT  = -1;
}
