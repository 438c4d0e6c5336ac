/*
 * Answers every message from the SMSC at once and queues the real requests as IncomingObjects for
 * later processing. handleMessage returns true only when the message was queued.
 */
package ru.galrania.smpp.appgw.network;

import java.util.Set;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.MessageListener;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SMPPUserException;
import ru.galrania.smpp.network.IncomingObject;

/**
 * Answers each message from the SMSC and queues the requests: receipts and messages from the
 * SMSC's own addresses are acknowledged and dropped, a full queue answers 20.
 */
public class MessageListenerImpl implements MessageListener {
	private static final Category Log = Category.getInstance(MessageListenerImpl.class);
	private final Multiplexor multiplexor;
	private final IncomingQueue inQueue;
	private final Set smscAddresses;

	public MessageListenerImpl(Multiplexor multiplexor, IncomingQueue inQueue, Set smscAddresses) {
		this.multiplexor = multiplexor;
		this.inQueue = inQueue;
		this.smscAddresses = smscAddresses;
	}

	public boolean handleMessage(Message msg) throws SMPPUserException {
		// A null smscAddresses turns the address check off. Skipped messages still get status 0.
		if (msg.isReceipt() || smscAddresses != null && smscAddresses.contains(msg.getSourceAddress())) {
			Log.info("SKIP MSG FROM #" + msg.getSourceAddress());
			sendResponse(msg, 0);
			return false;
		}
		try {
			inQueue.addIncomingObject(new IncomingObject(msg));
		} catch (QueueOverflowException e) {
			Log.error(e.getMessage(), e);
			sendResponse(msg, 20);
			return false;
		} catch (UserQueueOverflowException e) {
			Log.error(e.getMessage(), e);
			sendResponse(msg, 20);
			return false;
		}
		sendResponse(msg, 0);
		return true;
	}

	private void sendResponse(Message msg, int status) {
		// The status is written into the message itself, which is then sent as the response. A
		// send failure is only logged, so handleMessage's result does not depend on it.
		msg.setStatus(status);
		try {
			multiplexor.sendResponse(msg);
		} catch (SMPPException e) {
			Log.error("Could not answer the message from #" + msg.getSourceAddress(), e);
		}
	}
}
