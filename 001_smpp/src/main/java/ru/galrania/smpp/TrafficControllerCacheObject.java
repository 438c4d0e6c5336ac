/*
 * Counts messages for one source and destination address pair within the current hour or day and
 * records whether a notification was sent in that period. The period stamp rdate is the current
 * hour or day, encoded as a number from the default Calendar. isCurrent tells whether the stored
 * stamp still matches now. update adds one message and restamps, and reset starts a new period at
 * one and clears the flag.
 */
package ru.galrania.smpp;

import java.io.Serializable;
import java.util.Calendar;

import ru.aurorisoft.smpp.Message;

/**
 * Traffic controller cache object.
 */
public class TrafficControllerCacheObject implements Serializable
{

    private String source = null;
    private String destination = null;
    /**
     * Starts at 1 because the constructor counts the message it was built from.
     */
    private int counter = 0;
    private long rdate = -1;
    /**
     * 'H' gives hourly periods; any other value gives daily periods.
     */
    private char interval = 'D';
    private boolean notified = false;

    /**
     * Create cache object based on the message.
     */
    protected TrafficControllerCacheObject(Message message, char interval)
    {
        source = message.getSourceAddress();
        destination = message.getDestinationAddress();
        counter++;
        this.interval = interval;
        setRdate();
    }

    public String getSource()
    {
        return source;
    }

    public String getDestination()
    {
        return destination;
    }

    public int getCounter()
    {
        return counter;
    }

    public char getInterval()
    {
        return interval;
    }

    public boolean isNotified()
    {
        return notified;
    }

    public void update()
    {
        counter++;
        setRdate();
    }

    public void reset()
    {
        // Counts the current message as the first of the new period.
        counter = 1;
        setRdate();
        notified = false;
    }

    public void notified()
    {
        notified = true;
    }

    public boolean isCurrent()
    {
        // Crossing into a new hour or day (per the interval) makes this false.
        return rdate == getCurrentRdate();
    }

    public long getRdate()
    {
        return rdate;
    }

    // ----

    private void setRdate()
    {
        rdate = getCurrentRdate();
    }

    private long getCurrentRdate()
    {
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. The hourly stamp is year*1000000 +
        // month*10000 + day*100 + hour, e.g. month 3, day 5 and hour 14 add 30514 to the year
        // part. The daily stamp drops the hour: year*10000 + month*100 + day.
        if (interval == 'H') {
            return cal.get(Calendar.YEAR)          * 1000000L +
                   (cal.get(Calendar.MONTH) + 1)   * 10000 +
                   cal.get(Calendar.DAY_OF_MONTH)  * 100 +
                   cal.get(Calendar.HOUR_OF_DAY);
        } else {
            return cal.get(Calendar.YEAR)          * 10000L +
                   (cal.get(Calendar.MONTH) + 1)   * 100 +
                   cal.get(Calendar.DAY_OF_MONTH);
        }
    }
}
