/*
 * Incoming queue that routes every message through a single SAR assembler before queuing it. Stale
 * fragments are pruned on each add and each get. Only a non-null assembler result is wrapped in a
 * new IncomingObject and queued. There is no check for SAR fields here, so how unsegmented
 * messages are handled depends entirely on SARAssembler.
 */
package ru.galrania.smpp.network.sar;

import java.util.Properties;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.network.IncomingObject;
import ru.galrania.smpp.network.IncomingQueue;
import ru.galrania.smpp.util.Utils;

public class SARAssemblingIncomingQueue extends IncomingQueue
{

    private final SARAssembler assembler;

    public SARAssemblingIncomingQueue(Properties config)
    {
        super(config);

        // Default of 60000 ms, used when the lookup throws a null or number format error.
        long timeout = 60000;
        try
        {
            timeout = Utils.getLongProperty(config, "incoming.queue.assembling.timeout", 60000);
        } catch (NullPointerException e)
        {
            Logger.warn("\"assembling.timeout\" property not specified, use 60000 by default.");
        } catch (NumberFormatException e)
        {
            Logger.warn("\"assembling.timeout\" property value is invalid: " + config.getProperty("assembling.timeout") + ", use 60000 by default.");
        }
        assembler = new SARAssembler(timeout);
        if (Logger.isInfoEnabled())
            Logger.info("SARAssemblingIncomingQueue: maxQueueSize=" + getMaxQueueSize() + " assembleTimeout=" + timeout);
    }

    public void addIncomingObject(IncomingObject obj)
    {
        if (obj == null)
            return;
        assembler.removeObsoletes();
        // Every message is passed in, segmented or not; a null return leaves the parent queue
        // untouched.
        Message msg = assembler.put(obj.getMessage());
        if (msg != null)
            super.addIncomingObject(new IncomingObject(msg));
    }

    public IncomingObject getIncomingObject()
    {
        // Pruning on reads also lets expiry happen while no new messages arrive.
        assembler.removeObsoletes();
        return super.getIncomingObject();
    }
}
