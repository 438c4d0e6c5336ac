/*
 * Carries a disconnection time and a reason code to sendAlert, with no setters after construction.
 */
package ru.galrania.smpp.reporter;

public class ConnectionStatus
{

    private long disconnectionTime;
    private int disconnectionReason;

    public ConnectionStatus(long time, int reason)
    {
        disconnectionTime = -1L;
        disconnectionReason = -1;
        disconnectionTime = time;
        disconnectionReason = reason;
    }

    public long getDisconnectionTime()
    {
        return disconnectionTime;
    }

    public int getDisconnectionReason()
    {
        return disconnectionReason;
    }
}
