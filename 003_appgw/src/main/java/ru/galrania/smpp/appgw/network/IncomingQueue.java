/*
 * Bounded FIFO of incoming objects that admits only one pending entry per source address and wakes
 * consumers each time an object is added. A parallel markers list holds the source address of each
 * queued object in the same order, so every add and every removal must touch both lists together.
 * setNotifyMonitor has to be called before the first add, because the add synchronizes on that
 * monitor and notifies it.
 */
package ru.galrania.smpp.appgw.network;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.network.IncomingObject;

public class IncomingQueue
{
	private static final Category Log = Category.getInstance(IncomingQueue.class);

	private List incomingQueue = new LinkedList();
	private Object notifyMonitor = null;

	private List markers = new LinkedList();

	private int maxQueueSize = 100;

	/**
	 * Capacity does not go below 100: a request for 50 logs and keeps 100, while 500 is used as
	 * given.
	 */
	public IncomingQueue(int maxQueueSize)
	{
		if (maxQueueSize < 100)
			Log.info("Use default max queue size: " + 100 + ".");
		else
			this.maxQueueSize = maxQueueSize;
	}

	public synchronized void addIncomingObject(IncomingObject obj)
		throws QueueOverflowException, UserQueueOverflowException
	{
		if (obj == null)
			return;

		if (incomingQueue.size() >= maxQueueSize)
			throw new QueueOverflowException("IncomingQueue full.");

		// A second object from a source address that still has a marker is refused, whatever its
		// destination.
		if (markers.indexOf(obj.getMessage().getSourceAddress()) > -1)
			throw new UserQueueOverflowException("Request from abonent #" + obj.getMessage().getSourceAddress() + " already exists in IncomingQueue.");

		incomingQueue.add(obj);
		markers.add(obj.getMessage().getSourceAddress());

		Log.debug("IN added, address=" + obj.getMessage().getDestinationAddress() + "; abonent=" + obj.getMessage().getSourceAddress() + "; message=" + obj.getMessage().getMessageString() + "; incoming queue size=" + incomingQueue.size());

		synchronized (notifyMonitor)
		{
			notifyMonitor.notifyAll();
		}
	}

	public synchronized void initiateNewSession(Message message)
	{
		Log.debug("Initiate new session for address #" + message.getDestinationAddress() + "; abonent #" + message.getSourceAddress() + "; message=" + message.getMessageString());

		try
		{
			// This method already holds the queue's lock, and Java locks are reentrant, so the
			// nested synchronized add proceeds; a full queue or duplicate address is only logged.
			addIncomingObject(new IncomingObject(message));
		}
		catch (Exception e)
		{
			Log.warn("Could not initiate new session.", e);
		}
	}

	public synchronized IncomingObject getIncomingObject()
	{
		if (isEmpty())
			return null;
		else
		{
			// Removing the head of both lists keeps each marker aligned with its object and frees
			// that address for a new request.
			String marker = (String)markers.remove(0);

			Log.debug("Marker #" + marker + " cleared.");

			return (IncomingObject)incomingQueue.remove(0);
		}
	}

	public boolean isEmpty()
	{
		return incomingQueue.size() == 0;
	}

	public void setNotifyMonitor(Object notifyMonitor)
	{
		this.notifyMonitor = notifyMonitor;
	}

}
