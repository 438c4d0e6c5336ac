/*
 * Keeps incoming messages in arrival order for a consumer that is woken through an external notify
 * monitor, and screens new requests through check. Source addresses of messages with a USSD
 * service op are kept as markers, so a second such request from the same abonent is refused while
 * the first is still queued. A size limit of at least 100 and two flags set through protected
 * methods also make check refuse requests.
 */
package ru.galrania.smpp.network;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.IncomingQueueProxy;
import ru.galrania.smpp.util.Utils;

public class IncomingQueue implements IncomingQueueProxy {
  protected static final Category Logger = Category.getInstance(IncomingQueue.class);

  private List incomingQueue = new LinkedList();
  private Object notifyMonitor = null;
  private List markers = new LinkedList();
  private int maxQueueSize = 100;
  private boolean lockByThrottledError = false;
  private boolean lockByOutgoingQueueSize = false;

  public IncomingQueue(Properties config) {
    try {
      // The limit comes from incoming.queue.max.size and defaults to 100; any value below 100 is
      // raised to 100 just after this.
      maxQueueSize = Utils.getIntProperty(config, "incoming.queue.max.size", 100);
    } catch (NullPointerException e) {
      Logger.warn("\"incoming.queue.max.size\" property not specified, use 100 by default.");
    } catch (NumberFormatException e) {
      Logger.warn("\"incoming.queue.max.size\" property value is invalid: " + config.getProperty("incoming.queue.max.size") + ", use 100 by default.");
    }
    if (maxQueueSize < 100) {
      Logger.warn("\"incoming.queue.max.size\" property value is less then minimum, use 100 by default.");
      maxQueueSize = 100;
    }
  }

  /**
   * setNotifyMonitor must be called first, because synchronizing on a null monitor throws
   * NullPointerException; the queue lock is held while the notify monitor is taken.
   */
  public synchronized void addIncomingObject(IncomingObject obj) {
    if (obj == null)
      return;
    incomingQueue.add(obj);
    if (obj.getMessage().hasUssdServiceOp())
      markers.add(obj.getMessage().getSourceAddress());
    if (Logger.isInfoEnabled())
      Logger.info(
          "IN added, da=" + obj.getMessage().getDestinationAddress() + "; sa=" + obj.getMessage().getSourceAddress()
              + "; message=" + obj.getMessage().getMessageString() + "; size=" + incomingQueue.size());
    synchronized (notifyMonitor) {
      notifyMonitor.notifyAll();
    }
  }

  /**
   * The checks run in a fixed order, so throttling is reported before any overflow;
   * addIncomingObject itself enforces no size limit.
   */
  public synchronized void check(String abonentAddress) throws QueueOverflowException, UserQueueOverflowException, ThrottlingException {
    if (lockByThrottledError)
      throw new ThrottlingException("Throttling error (ESME has exceeded allowed message limits).");
    if (lockByOutgoingQueueSize)
      throw new QueueOverflowException("Outgoing queue full, incoming queue locked.");
    if (incomingQueue.size() >= maxQueueSize)
      throw new QueueOverflowException("IncomingQueue full.");
    // Markers are compared with equals, so a request from the same abonent address as a queued
    // USSD request is refused.
    if (markers.indexOf(abonentAddress) > -1)
      throw new UserQueueOverflowException("Request from abonent #" + abonentAddress + " already exists in IncomingQueue.");
  }

  public synchronized IncomingObject getIncomingObject() {
    if (isEmpty())
      return null;
    IncomingObject obj = (IncomingObject) incomingQueue.remove(0);
    if (obj.getMessage().hasUssdServiceOp())
      try {
        // Markers are added and removed in the same order as USSD objects, so the oldest marker
        // belongs to the object just removed.
        String marker = (String) markers.remove(0);
        if (Logger.isDebugEnabled())
          Logger.debug("Marker #" + marker + " cleared.");
      } catch (Throwable t) {
        Logger.warn("Could not remove marker.", t);
      }
    return obj;
  }

  public boolean isEmpty() {
    return (incomingQueue.size() == 0);
  }

  public void setNotifyMonitor(Object notifyMonitor) {
    this.notifyMonitor = notifyMonitor;
  }

  protected int getMaxQueueSize() {
    return maxQueueSize;
  }

  protected synchronized void lockByThrottledError(boolean flag) {
    lockByThrottledError = flag;
  }

  protected synchronized void setLockByOutgoingQueueSize(boolean flag) {
    lockByOutgoingQueueSize = flag;
  }
}
