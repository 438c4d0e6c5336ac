/*
 * Base for traffic controllers: subclasses supply init and checkMessage, and share the day stamp
 * from getCurrentRdate.
 */
package ru.galrania.smpp;

import java.util.Calendar;

import ru.aurorisoft.smpp.Message;

public abstract class AbstractTrafficController implements TrafficController {

    public abstract void init(final String configFileName) throws IllegalArgumentException;

    public abstract TrafficControllerCheckResponse checkMessage(Message message);


    /**
     * Packs the local date as year*10000 + month*100 + day, giving a yyyymmdd number;
     * Calendar.MONTH counts from zero, hence the +1.
     */
    protected long getCurrentRdate() {
        final Calendar cal = Calendar.getInstance();
        return (long) cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
   }
}
