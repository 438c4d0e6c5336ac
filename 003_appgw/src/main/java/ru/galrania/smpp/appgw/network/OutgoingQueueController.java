package ru.galrania.smpp.appgw.network;

/**
 * The host's OutgoingQueueController, rescheduling the standalone gateway's outgoing queue.
 */
public class OutgoingQueueController extends ru.galrania.smpp.network.OutgoingQueueController {
	public OutgoingQueueController(OutgoingQueue outQueue, String name, long pollingInterval) {
		super(outQueue::reschedule, name, pollingInterval);
	}
}
