/*
 * Reassembles segmented messages before they are queued. Each add first prunes stale fragments
 * from both assemblers, then sends a message with concatenation info to the UDH assembler, sends
 * one carrying all three SAR fields to the SAR assembler, and passes any other message through
 * unchanged. Only a non-null result is wrapped in a new IncomingObject and handed to the parent
 * queue. Reads prune both assemblers too, so expiry runs on both adds and gets.
 */
package ru.galrania.smpp.network.sar;

import java.util.Properties;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.network.IncomingObject;
import ru.galrania.smpp.network.IncomingQueue;
import ru.galrania.smpp.util.Utils;

public class AssemblingIncomingQueue extends IncomingQueue
{
  private final SARAssembler sarassembler;
  private final UDHAssembler udhassembler;

  public AssemblingIncomingQueue(final Properties config)
  {
    super(config);

    // Fallback in milliseconds, kept whenever the property lookup throws.
    long timeout = 60*1000;
    try {
      timeout = Utils.getLongProperty(config, "incoming.queue.assembling.timeout", 60*1000);
    } catch (NullPointerException e) {
      Logger.warn("\"assembling.timeout\" property not specified, use 60000 by default.");
    } catch (NumberFormatException e) {
      Logger.warn("\"assembling.timeout\" property value is invalid: "+config.getProperty("assembling.timeout")+", use 60000 by default.");
    }

    this.sarassembler = new SARAssembler (timeout);
    this.udhassembler = new UDHAssembler (timeout);

    if(Logger.isInfoEnabled())
      Logger.info("AssemblingIncomingQueue: maxQueueSize="+getMaxQueueSize()+" assembleTimeout="+timeout);
  }

  public void addIncomingObject(final IncomingObject obj) {
    if (obj==null) return;

    Message msg = null;
    msg = obj.getMessage();

    sarassembler.removeObsoletes();
    udhassembler.removeObsoletes();

    // Concatenation info is checked first, so a message that has both it and SAR fields goes to
    // the UDH assembler only.
    if (msg.getConcatInfo()!=null) {
      if(Logger.isDebugEnabled()) Logger.debug("MSG has ConcatInfo.");
      msg = udhassembler.put(obj.getMessage());
    } else if (hasSar(msg)){
      if(Logger.isDebugEnabled()) Logger.debug("MSG has NOT ConcatInfo BUT has all SAR info.");
      msg = sarassembler.put(obj.getMessage());
    } else {
      // нет вообще никакой сегментации
      msg = obj.getMessage();
    }

    // A null result queues nothing; the caller's object itself is never queued, only a new wrapper
    // around msg.
    if(null!=msg)
      super.addIncomingObject(new IncomingObject(msg));
  }

  public IncomingObject getIncomingObject() {
    sarassembler.removeObsoletes();
    udhassembler.removeObsoletes();

    return super.getIncomingObject();
  }

  /**
   * All three fields are required; a message with only some of them takes the pass-through branch.
   */
  private boolean hasSar(final Message msg) {
    return msg.hasSarMsgRefNum() && msg.hasSarSegmentSeqnum() && msg.hasSarTotalSegments();
  }
}
