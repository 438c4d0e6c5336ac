/*
 * Incoming queue that routes every message through one UDH assembler. It prunes stale fragments on
 * each add and get, and queues a fresh IncomingObject only when the assembler returns a non-null
 * message. Messages without concatenation info still go through the assembler.
 */
package ru.galrania.smpp.network.sar;

import java.util.Properties;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.network.IncomingObject;
import ru.galrania.smpp.network.IncomingQueue;
import ru.galrania.smpp.util.Utils;

public class UDHAssemblingIncomingQueue extends IncomingQueue {

  private final UDHAssembler assembler;

  public UDHAssemblingIncomingQueue(final Properties config)
  {
    super(config);

    // Default timeout in milliseconds, kept if the lookup throws.
    long timeout = 60*1000;
    try {
      timeout = Utils.getLongProperty(config, "incoming.queue.assembling.timeout", 60*1000);
    } catch (NullPointerException e) {
      Logger.warn("\"assembling.timeout\" property not specified, use 60000 by default.");
    } catch (NumberFormatException e) {
      Logger.warn("\"assembling.timeout\" property value is invalid: "+config.getProperty("assembling.timeout")+", use 60000 by default.");
    }

    this.assembler = new UDHAssembler (timeout);

    if(Logger.isInfoEnabled())
      Logger.info("UDHAssemblingIncomingQueue: maxQueueSize="+getMaxQueueSize()+" assembleTimeout="+timeout);
  }

  public void addIncomingObject(final IncomingObject obj) {
    if (obj==null) return;

    assembler.removeObsoletes();

    // The result replaces the incoming message; null means nothing is queued on this call.
    Message msg = assembler.put(obj.getMessage());
    if(null!=msg)
      super.addIncomingObject(new IncomingObject(msg));
  }

  public IncomingObject getIncomingObject() {
    assembler.removeObsoletes();
    return super.getIncomingObject();
  }
}
