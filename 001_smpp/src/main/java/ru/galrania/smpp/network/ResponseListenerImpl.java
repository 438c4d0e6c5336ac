package ru.galrania.smpp.network;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.ResponseListener;

/**
 * Closes each sent object by its submit response: a temporary error (status class 1) goes to a
 * retry, any other status finalizes it. A throttled status (88) locks the incoming queue until a
 * submit succeeds again. In sync mode it releases the sender that waits for this response.
 */
public class ResponseListenerImpl implements ResponseListener {
	private static final Category Logger = Category.getInstance(ResponseListenerImpl.class);

	private final OutgoingQueue outQueue;
	private final IncomingQueue inQueue;
	private SyncObject sendMonitor = new SyncObject();

	public ResponseListenerImpl(OutgoingQueue outQueue, IncomingQueue inQueue) {
		this.outQueue = outQueue;
		this.inQueue = inQueue;
	}

	public void setSendMonitor(SyncObject sendMonitor) {
		this.sendMonitor = sendMonitor;
	}

	public void handleResponse(PDU response) {
		// submit_sm_resp and data_sm_resp; other responses (enquire_link_resp) are not for the queue.
		if (response.getType() != 0x80000004 && response.getType() != 0x80000103)
			return;
		if (Logger.isDebugEnabled())
			Logger.debug("Response received: " + response);
		synchronized (sendMonitor) {
			if (inQueue != null)
				inQueue.lockByThrottledError(response.getStatus() == 88);
			if (response.getStatusClass() == 1)
				outQueue.updateOutgoingObject(response.getConnectionId(), response.getSequenceNumber());
			else
				outQueue.removeOutgoingObject(response.getConnectionId(), response.getSequenceNumber(), response.getStatus());
			if (sendMonitor.isSyncMode() && sendMonitor.isLocked() && sendMonitor.getConnId() == response.getConnectionId()
					&& sendMonitor.getSeqNum() == response.getSequenceNumber()) {
				sendMonitor.setStatus(response.getStatus());
				sendMonitor.setLocked(false);
				sendMonitor.notifyAll();
			}
		}
	}
}
