/*
 * Contract for sending a connector alert and for receiving a replaced schedule.
 */
package ru.galrania.smpp.reporter;

public abstract interface AlertSender
{
    public abstract boolean sendAlert(String s, ConnectionStatus connectionstatus);

    public abstract void setSchedule(AlertSchedule alertschedule);
}
