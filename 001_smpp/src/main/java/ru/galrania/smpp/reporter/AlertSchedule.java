/*
 * Holds schedule rows in file order and selects the indices of rows that apply to a connector and
 * situation.
 */
package ru.galrania.smpp.reporter;

import java.util.LinkedList;
import java.util.List;

public class AlertSchedule
{
    private List rows;

    public AlertSchedule()
    {
        rows = new LinkedList();
    }

    public void addRow(AlertScheduleRow row)
    {
        rows.add(row);
    }

    public int getRowsCount()
    {
        return rows.size();
    }

    /**
     * An index out of range returns null instead of throwing.
     */
    public AlertScheduleRow getRow(int index)
    {
        try
        {
            return (AlertScheduleRow)rows.get(index);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * A row is kept when its name is "*" or equals name, its day is 0 or equals day, and its hour
     * is 0 or equals hour. In addition, either connected is true and the row's time is -1, or
     * connected is false and the row's time is not -1 and below inactive. For example, a 300000 ms
     * row matches a disconnect with inactive 400000 but not 200000.
     */
    public List getList(String name, int day, int hour, long inactive, boolean connected)
    {
        List result = new LinkedList();
        for (int i = 0; i < getRowsCount(); i++)
        {
            AlertScheduleRow row = getRow(i);
            if ((!row.getName().equals("*") && !row.getName().equals(name)) || row.getDay() != 0 && row.getDay() != day || row.getHour() != 0 && row.getHour() != hour || (!connected || row.getTime() != -1L) && (connected || row.getTime() == -1L || row.getTime() >= inactive))
                continue;
            // Results are boxed row indices in ascending order, not the rows themselves.
            result.add(new Integer(i));
        }

        return result;
    }
}
