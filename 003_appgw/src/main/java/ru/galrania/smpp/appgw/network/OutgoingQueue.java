/*
 * Tracks outgoing messages through three stages. A FIFO holds messages waiting for MessageSender,
 * a list holds submitted ones awaiting submit_sm_resp, and a sorted set holds retry tasks.
 * getOutgoingObject hands the head to the sender and messageSubmitted moves it to the sent list.
 * Response callbacks then finalize it, enqueue follow-ups or schedule a retry. reschedule expires
 * sent entries past the submit timeout and returns due retries to the FIFO; the public mutators
 * are synchronized on the queue.
 */
package ru.galrania.smpp.appgw.network;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Category;

public class OutgoingQueue
{
  private static final Category Log =
      Category.getInstance(OutgoingQueue.class);

  /**
   * Submitted objects in the order messageSubmitted appended them; clearQueue relies on this order
   * to stop at the first unexpired entry.
   */
  private List sendTasks;
  /**
   * Uses a RetryTask as its comparator; reschedule stops at the first task not yet due, so it
   * relies on the earliest retry time sorting first.
   */
  private SortedSet retryTasks;

  private long submitTimeout = 30000;
  private long maxRetry = 1;
  private long retryPeriod;

  private List outQueue = new LinkedList();

  private Object sendNotifyMonitor = new Object();

  private IncomingQueue incomingQueue = null;

  public OutgoingQueue(long submitTimeout, long retryPeriod, int maxRetry,
        IncomingQueue incomingQueue)
  {
    // Timeouts below 30000 ms keep the default, so 10000 becomes 30000.
    if (submitTimeout < 30000) {
	Log.info("Use default submit timeout: 30000 millis.");
    } else {
	Log.info("Use "+submitTimeout+" submit timeout.");
	this.submitTimeout = submitTimeout;
    }

    // Compared with the submitTimeout argument, not the adjusted field: arguments 10000 and 5000
    // give a retry period of 10000 while the submit timeout is 30000.
    if (retryPeriod < submitTimeout) {
 	Log.info("Retry period too short ("+retryPeriod+"), should be equal or greater than submit timiout. "+
		"Use submit timeout value as retry period.");
	this.retryPeriod = submitTimeout;
    } else {
	Log.info("Use "+retryPeriod+" retry period.");
	this.retryPeriod = retryPeriod;
    }

    // Values below 1 keep the default of 1.
    if (maxRetry < 1) {
	Log.info("Use default max retries: 1.");
    } else {
	Log.info("Use "+maxRetry+" max retries.");
	this.maxRetry = maxRetry;
    }

		this.incomingQueue = incomingQueue;

    this.sendTasks = new LinkedList();
    this.retryTasks = new TreeSet(new RetryTask());

    Log.info("OutgoingQueue created.");
  }

  public synchronized OutgoingObject getOutgoingObject()
  {
    // Returns null when empty, which MessageSender takes as the cue to wait.
    if (outQueue.size() == 0) return null;
    return (OutgoingObject)outQueue.remove(0);
  }

  public synchronized void addOutgoingObject(OutgoingObject obj)
  {
    // Raises the object's retry period to at least the queue's, never lowers it.
    if (obj.getRetryPeriod() < retryPeriod) {
 	obj.setRetryPeriod(retryPeriod);
    }

    outQueue.add(obj);

	Log.debug("OUT "+((obj.getSendTime() > -1)?"readded":"added")+", queue size="+outQueue.size()+
	    "; sent size = "+sendTasks.size()+"; retry size = "+retryTasks.size());
		    

    // Wakes MessageSender if it is waiting out its polling interval.
    synchronized(sendNotifyMonitor) {
	sendNotifyMonitor.notifyAll();
    }
  }

  public synchronized void messageSubmitted(OutgoingObject obj) {
    // send() is called before listing; clearQueue later compares getSendTime() plus submitTimeout
    // with the clock.
    obj.send();
    sendTasks.add(obj);
  }

  public synchronized void removeOutgoingObject(int connectionId, int sequenceNumber, int status) {
    // Found by indexOf with an OutgoingObjectIndex key, so the match depends on how equals relates
    // the two types.
    int idx  = sendTasks.indexOf(new OutgoingObjectIndex(connectionId, sequenceNumber));
    if (idx > -1) {
      OutgoingObject obj = (OutgoingObject)sendTasks.remove(idx);
      if (status == 0)
      {
        Log.debug("OUT [CID="+connectionId+";SN="+sequenceNumber+"] finalized, submit successful");
		// On success an attached incoming message opens a new session and each additional object
		// is queued, so follow-ups go out only after this submit is acknowledged.
		if (obj.getIncominMessage() != null)
		{
			incomingQueue.initiateNewSession(obj.getIncominMessage());
		}
		for (Iterator iterator = obj.getAdditionalObjects().iterator(); iterator.hasNext();)
		{
			OutgoingObject o =  (OutgoingObject)iterator.next();
      		addOutgoingObject(o);
		} 
      } else if (status == 2) {

        // Status 2 and any other non-zero status drop the object without retry.
        Log.debug("OUT [CID="+connectionId+";SN="+sequenceNumber+"] finalized, permanent error received");
      } else {
        Log.debug("OUT [CID="+connectionId+";SN="+sequenceNumber+"] finalized, unexpected status received: "+status);
	  }
    } else {
      Log.debug("OUT [CID="+connectionId+";SN="+sequenceNumber+"] not found in sendTasks container");
    }
  }

  public synchronized void updateOutgoingObject(int connectionId, int sequenceNumber) {
    int idx  = sendTasks.indexOf(new OutgoingObjectIndex(connectionId, sequenceNumber));
    if (idx > -1) {
      OutgoingObject obj = (OutgoingObject)sendTasks.remove(idx);
      // A retry needs retries below maxRetry; USSD messages and esm class 2 are finalized instead.
      if (obj.getRetries() < maxRetry) {
				// esm class 2 is forward mode
				if (!obj.getOutgoingMessage().hasUssdServiceOp()  && obj.getOutgoingMessage().getEsmClass() != 2) {
	  				retryTasks.add(new RetryTask(obj));
        			Log.debug("OUT [CID="+connectionId+";SN="+sequenceNumber+"] rescheduled, submit failed");
				} else {
					Log.debug("OUT [CID="+connectionId+";SN="+sequenceNumber+"] finalized, submit failed but msg could not be rescheduled (USSD or FORWARD_MODE)");
				}
      } else {
        Log.debug("OUT [CID="+connectionId+";SN="+sequenceNumber+"] finalized, max attempts value was reached");
      }
    } else {
      Log.debug("OUT [CID="+connectionId+";SN="+sequenceNumber+"] not found in sendTasks container");
    }
  }

  private void clearQueue() {
    while (sendTasks.size()>0) {
      OutgoingObject obj = (OutgoingObject)sendTasks.get(0);
      // E.g. sent at 1000 with a 30000 timeout, it expires once the clock passes 31000.
      if (obj.getSendTime()+submitTimeout < System.currentTimeMillis()) {
        sendTasks.remove(0);
        if (obj.getRetries() < maxRetry) {
	  			// Only USSD is excluded on this path; the esm class is not checked.
	  			if (!obj.getOutgoingMessage().hasUssdServiceOp()) {
          			retryTasks.add(new RetryTask(obj));
          			Log.debug("OUT [CID="+obj.getOutgoingMessage().getConnectionId()+";SN="+obj.getOutgoingMessage().getSequenceNumber()+
	        		"] rescheduled, submit timeout reached");
				} else {
					Log.debug("OUT [CID="+obj.getOutgoingMessage().getConnectionId()+";SN="+obj.getOutgoingMessage().getSequenceNumber()+
	        		"] cleared, submit timout reached but USSD could not be rescheduled");
				}
        }
	else {
          Log.debug("OUT [CID="+obj.getOutgoingMessage().getConnectionId()+";SN="+obj.getOutgoingMessage().getSequenceNumber()+
	      "] finalized, max attempts value was reached");
	}
      }
      else break;
    }
  }

  public synchronized void reschedule() {
    // Expiring first gives timed-out entries their retry tasks before due tasks are moved back.
    clearQueue();
    while (!retryTasks.isEmpty()) {
      RetryTask task = (RetryTask)retryTasks.first();
      // A task becomes due once its retry time is in the past; the first one still in the future
      // ends the scan.
      if (task.getRetryTime() < System.currentTimeMillis()) {
        retryTasks.remove(task);
        addOutgoingObject(task.getOutgoingObject());
        synchronized(sendNotifyMonitor) {
          sendNotifyMonitor.notifyAll();
        }
      } else { break; }
    }
  }

  public void setSendNotifyMonitor(Object monitor) {
    this.sendNotifyMonitor = monitor;
  }
}
