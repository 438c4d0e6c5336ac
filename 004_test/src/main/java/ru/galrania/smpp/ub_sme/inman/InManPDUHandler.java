/*
 * Callback that InManClient's reader thread calls with each parsed answer.
 */
package ru.galrania.smpp.ub_sme.inman;

public interface InManPDUHandler {
	void handleInManPDU(InManPDU pdu);
}
