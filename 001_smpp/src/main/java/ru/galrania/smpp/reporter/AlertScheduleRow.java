/*
 * Parses one schedule line of at least six space-separated fields: name, day, hour, inactivity in
 * minutes, repeats, and comma-separated addresses. Tokens after the sixth are ignored. The initial
 * -1 and null values are only seen if parsing throws, and then the row is never returned.
 */
package ru.galrania.smpp.reporter;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;

public class AlertScheduleRow
{

    private String name;
    private int day;
    private int hour;
    private long time;
    private int repeats;
    private List list;

    public AlertScheduleRow(String row)
        throws IllegalArgumentException
    {
        name = null;
        day = -1;
        hour = -1;
        time = -1L;
        repeats = -1;
        list = new LinkedList();
        // Runs of spaces count as one separator; tabs are not separators.
        StringTokenizer fields = new StringTokenizer(row, " ");
        try
        {
            name = fields.nextToken();
            String tmp = fields.nextToken();
            // Accepted range is 0 to 7; AlertSchedule treats 0 as any day.
            day = Integer.parseInt(tmp);
            if (day < 0 || day > 7)
                throw new Exception("Illegal day of week.");
            tmp = fields.nextToken();
            // Accepted range is 0 to 24; 0 means any hour during matching.
            hour = Integer.parseInt(tmp);
            if (hour < 0 || hour > 24)
                throw new Exception("Illegal hour of day.");
            tmp = fields.nextToken();
            // Minutes become milliseconds while -1 stays as the connect marker: 5 becomes 300000;
            // 0 becomes 0 and is rejected; -2 becomes -120000 and is rejected.
            time = Integer.parseInt(tmp);
            if (time != -1L)
                time *= 60000L;
            if (time != -1L && time < 60000L)
                throw new Exception("Illegal inactive time.");
            // The repeats token must be present even for -1 rows, but for those rows it is not
            // parsed and repeats is forced to 1.
            tmp = fields.nextToken();
            if (time == -1L)
            {
                repeats = 1;
            } else
            {
                repeats = Integer.parseInt(tmp);
                // Repeats must be between 0 and 99.
                if (repeats < 0 || repeats > 99)
                    throw new Exception("Illegal repeats.");
            }
            tmp = fields.nextToken();
            StringTokenizer addressTokens = new StringTokenizer(tmp, ",");
            // Each address is parsed on its own; one malformed address rejects the whole row.
            while (addressTokens.hasMoreTokens())
                list.add(new InternetAddress(addressTokens.nextToken()));
        } catch (Exception e)
        {
            // Missing fields and bad numbers all end up here, along with the raw line.
            throw new IllegalArgumentException("Could not parse data from \"" + row + "\". The reason is: " + e.getMessage());
        }
    }

    public String getName()
    {
        return name;
    }

    public int getDay()
    {
        return day;
    }

    public int getHour()
    {
        return hour;
    }

    public long getTime()
    {
        return time;
    }

    public int getRepeats()
    {
        return repeats;
    }

    public List getList()
    {
        return list;
    }
}
