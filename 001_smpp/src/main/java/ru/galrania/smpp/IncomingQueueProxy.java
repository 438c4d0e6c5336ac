/*
 * Write-only view of an incoming queue, handed to InOutReiterationTask.execute.
 */
package ru.galrania.smpp;

import ru.galrania.smpp.network.IncomingObject;

public interface IncomingQueueProxy {
    public void addIncomingObject(IncomingObject incomingObject);
}
