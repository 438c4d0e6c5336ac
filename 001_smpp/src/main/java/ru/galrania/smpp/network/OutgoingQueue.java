package ru.galrania.smpp.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.MessageStatusListener;
import ru.galrania.smpp.OutgoingQueueProxy;
import ru.galrania.smpp.Response;

/**
 * Holds three stages: objects waiting to be sent, sent objects waiting for their response, and
 * retries waiting for their time. An object without a response within the delivery timeout, or
 * with a temporary error, is sent again after the retry period until it has been sent max retries
 * times; USSD is never sent again. Each new object is sliced before it waits to be sent, and a
 * sequence follows its head once the head is accepted.
 */
public class OutgoingQueue implements OutgoingQueueProxy {
	private static final Category Logger = Category.getInstance(OutgoingQueue.class);

	private final long deliveryTimeout;
	private final long retryPeriod;
	private final int maxRetries;
	private final TextSlicersManager textSlicersManager;

	private final List outQueue = new LinkedList();
	private final List sendTasks = new LinkedList();
	/** Waiting retries and the time each is due. */
	private final Map retryTasks = new LinkedHashMap();
	private final Map statusListeners = new HashMap();
	private Object sendNotifyMonitor = new Object();

	/**
	 * Argument order: delivery timeout, retry period, max retries (at least 1).
	 */
	public OutgoingQueue(long deliveryTimeout, long retryPeriod, int maxRetries, TextSlicersManager textSlicersManager) {
		this.deliveryTimeout = deliveryTimeout;
		this.retryPeriod = retryPeriod;
		this.maxRetries = maxRetries < 1 ? 1 : maxRetries;
		this.textSlicersManager = textSlicersManager;
		if (Logger.isInfoEnabled())
			Logger.info("OutgoingQueue created: delivery timeout " + deliveryTimeout + ", retry period " + retryPeriod + ", max retries " + this.maxRetries);
	}

	/** Type 0: every message alone; type 1: the first, then the rest as its sequence. */
	public void addOutgoingObject(Response response) {
		final MessageData[] messages = response.getMessages();
		if (messages == null || messages.length == 0)
			return;
		if (response.getResponseType() == 0) {
			for (int i = 0; i < messages.length; i++)
				addOutgoingObject(new OutgoingObject(messages[i]));
		} else if (response.getResponseType() == 1) {
			final MessageData[] sequence = new MessageData[messages.length - 1];
			System.arraycopy(messages, 1, sequence, 0, sequence.length);
			addOutgoingObject(new OutgoingObject(messages[0], sequence.length > 0 ? sequence : null));
		} else
			Logger.warn("Unexpected response type: " + response.getResponseType());
	}

	public synchronized boolean registerMessageStatusListener(MessageStatusListener listener) {
		if (listener == null || listener.getName() == null)
			return false;
		statusListeners.put(listener.getName(), listener);
		return true;
	}

	public void addOutgoingObject(OutgoingObject obj) {
		final OutgoingObject[] parts = slice(obj);
		synchronized (this) {
			for (int i = 0; i < parts.length; i++)
				outQueue.add(parts[i]);
			if (Logger.isDebugEnabled())
				Logger.debug("OUT added " + parts.length + " object(s), queue size=" + outQueue.size() + "; sent size=" + sendTasks.size() + "; retry size=" + retryTasks.size());
		}
		synchronized (sendNotifyMonitor) {
			sendNotifyMonitor.notifyAll();
		}
	}

	/** The parts of a new object, the last of which carries its sequence; null from a slicer means none. */
	private OutgoingObject[] slice(OutgoingObject obj) {
		if (textSlicersManager == null)
			return new OutgoingObject[] {obj};
		final int id = textSlicersManager.lookupSlicerId(obj.getConnector(), obj.getOutgoingMessage().getDestinationAddress());
		if (id < 0)
			return new OutgoingObject[] {obj};
		final OutgoingObject[] parts = textSlicersManager.getTextSlicerByRouteId(id).slice(obj);
		if (parts == null)
			return new OutgoingObject[0];
		if (parts.length > 0 && parts[parts.length - 1] != obj)
			parts[parts.length - 1].setSequence(obj.getSequence());
		return parts;
	}

	public synchronized OutgoingObject getOutgoingObject() {
		return outQueue.isEmpty() ? null : (OutgoingObject) outQueue.remove(0);
	}

	public synchronized void messageSubmitted(OutgoingObject obj) {
		obj.send();
		sendTasks.add(obj);
	}

	private OutgoingObject removeSent(int connectionId, int sequenceNumber) {
		for (Iterator it = sendTasks.iterator(); it.hasNext();) {
			final OutgoingObject obj = (OutgoingObject) it.next();
			final Message msg = obj.getOutgoingMessage();
			if (msg.getConnectionId() == connectionId && msg.getSequenceNumber() == sequenceNumber) {
				it.remove();
				return obj;
			}
		}
		if (Logger.isDebugEnabled())
			Logger.debug("OUT [CID=" + connectionId + ";SN=" + sequenceNumber + "] not found among sent objects");
		return null;
	}

	/** A final response: status 0 releases the sequence. */
	public void removeOutgoingObject(int connectionId, int sequenceNumber, int status) {
		final OutgoingObject obj;
		synchronized (this) {
			obj = removeSent(connectionId, sequenceNumber);
		}
		if (obj == null)
			return;
		if (Logger.isDebugEnabled())
			Logger.debug("OUT [CID=" + connectionId + ";SN=" + sequenceNumber + "] finalized, status=" + status);
		notifyStatus(obj, status);
		if (status == 0 && obj.getSequence() != null) {
			final MessageData[] sequence = obj.getSequence();
			for (int i = 0; i < sequence.length; i++)
				addOutgoingObject(new OutgoingObject(sequence[i]));
		}
	}

	/** A temporary error or a sync send timeout. */
	public synchronized void updateOutgoingObject(int connectionId, int sequenceNumber) {
		final OutgoingObject obj = removeSent(connectionId, sequenceNumber);
		if (obj != null)
			retry(obj, "submit failed");
	}

	private void retry(OutgoingObject obj, String reason) {
		final Message msg = obj.getOutgoingMessage();
		final String id = "OUT [CID=" + msg.getConnectionId() + ";SN=" + msg.getSequenceNumber() + "] ";
		if (msg.hasUssdServiceOp())
			Logger.debug(id + "finalized, " + reason + " but USSD is not sent again");
		else if (obj.getRetries() >= maxRetries)
			Logger.debug(id + "finalized, " + reason + " and max retries reached");
		else {
			retryTasks.put(obj, Long.valueOf(System.currentTimeMillis() + retryPeriod));
			Logger.debug(id + "rescheduled, " + reason);
			return;
		}
		notifyStatus(obj, MessageStatusListener.STATUS_SUBMIT_TIMEOUT);
	}

	/** Sent objects past the delivery timeout go to the retries, and due retries back to the queue. */
	public void reschedule() {
		final List due = new ArrayList();
		synchronized (this) {
			final long now = System.currentTimeMillis();
			while (!sendTasks.isEmpty() && ((OutgoingObject) sendTasks.get(0)).getSendTime() + deliveryTimeout < now)
				retry((OutgoingObject) sendTasks.remove(0), "delivery timeout reached");
			for (Iterator it = retryTasks.entrySet().iterator(); it.hasNext();) {
				final Map.Entry task = (Map.Entry) it.next();
				if (((Long) task.getValue()).longValue() <= now) {
					due.add(task.getKey());
					it.remove();
				}
			}
			outQueue.addAll(due);
		}
		if (!due.isEmpty())
			synchronized (sendNotifyMonitor) {
				sendNotifyMonitor.notifyAll();
			}
	}

	private void notifyStatus(OutgoingObject obj, int status) {
		final MessageData data = obj.getMessageData();
		if (data == null || data.getMessageStatusListenerName() == null)
			return;
		final MessageStatusListener listener;
		synchronized (this) {
			listener = (MessageStatusListener) statusListeners.get(data.getMessageStatusListenerName());
		}
		if (listener != null)
			listener.statusChanged(status, data.getId());
	}

	public void setSendNotifyMonitor(Object monitor) {
		this.sendNotifyMonitor = monitor;
	}
}
