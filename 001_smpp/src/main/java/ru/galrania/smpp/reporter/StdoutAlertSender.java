package ru.galrania.smpp.reporter;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

/**
 * Prints each alert block to standard output regardless of log level. Scheduling and repeats
 * follow the same rules as the other senders.
 */
public class StdoutAlertSender extends AbstractAlertSender {

  public StdoutAlertSender(String propFileName) throws IllegalArgumentException {
    super(propFileName);
  }

  public boolean sendAlert(String name, ConnectionStatus status) {
    // A reconnect clears the repeat state, so the next disconnect alerts afresh.
    if (status.getDisconnectionReason() == -1) {
      Map connectorRepeates = (Map)repeats.remove(name);
      if (connectorRepeates != null && Logger.isDebugEnabled()) {
        Logger.debug(new StringBuffer().append("Repeats for connector ").append(name).append(" removed.").toString());
      }
    }
    long now = System.currentTimeMillis();
    // The hour goes in as 1 to 24, so 14:30 gives 15. For a reconnect the disconnection time is 0,
    // so the elapsed value is the current epoch time.
    List indexes = schedule.getList(name, Calendar.getInstance().get(Calendar.DAY_OF_WEEK), Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1, now - status.getDisconnectionTime(), status.getDisconnectionReason() == -1);
    if (indexes != null && indexes.size() != 0) {
      int result = 0;

      Map connectorRepeats = (Map)repeats.get(name);
      for (Iterator iterator = indexes.iterator(); iterator.hasNext();) {
        List addresses = new LinkedList();
        Integer index = (Integer)iterator.next();
        AlertScheduleRow row = schedule.getRow(index);
        Alert alert = null;
        if (connectorRepeats == null) {
          // Only disconnects start repeat state. Reconnect rows print once each.
          if (status.getDisconnectionReason() != -1) {
            connectorRepeats = new HashMap();
            connectorRepeats.put(index, new Alert());
            repeats.put(name, connectorRepeats);
          }
          addresses.addAll(row.getList());
          if (Logger.isDebugEnabled()) {
            Logger.debug(new StringBuffer().append("Send alert for connector ").append(name).append("; index=").append(index).append(".").toString());
          }
        } else {
          if ((alert=(Alert)connectorRepeats.get(index)) == null) {
            connectorRepeats.put(index, new Alert());
            addresses.addAll(row.getList());
            if (Logger.isDebugEnabled()) {
              Logger.debug(new StringBuffer().append("Send alert for connector ").append(name).append("; index=").append(index).append(".").toString());
            }
          } else {
            // Repeats 0 is unlimited. Otherwise the counter must be below the limit, and more than
            // the row time in ms must have passed since the last send.
            if ((row.getRepeats() == 0 || row.getRepeats() > alert.getRepeatCounter()) && row.getTime() < (now - alert.getLastSent())) {
              alert.increaseRepeatCounter();
              addresses.addAll(row.getList());
              if (Logger.isDebugEnabled()) {
                Logger.debug(new StringBuffer().append("Send repeat alert for connector ").append(name).append("; index=").append(index).append(".").toString());
              }
            } else {
              if (Logger.isDebugEnabled()) {
                Logger.debug(new StringBuffer().append("Alert sending not required for connector ").append(name).append("; index=").append(index).append(".").toString());
              }
            }
          }
        }
        if (addresses.size() > 0) {
          System.out.println("-----------------------------------StdoutAlertSender--------------------------------------");
          System.out.println(new Date(now));
          System.out.print("TO:");
          for (Iterator iterator1 = addresses.iterator(); iterator1.hasNext();) {
            // The cast requires row lists to hold InternetAddress objects.
            System.out.print(new StringBuffer().append(" ").append((((InternetAddress)iterator1.next()).getAddress())).toString());
          }
          System.out.println("");
          if (status.getDisconnectionReason() == -1) {
            System.out.println(new StringBuffer().append("Subject: ").append(config.getProperty("connect.message.title")).toString());
          } else {
            System.out.println(new StringBuffer().append("Subject: ").append(config.getProperty("disconnect.message.title")).toString());
          }
          if (status.getDisconnectionReason() == -1) {
            // {0} is the connector name and {1} is the Date text of the reconnect time or the
            // disconnection time.
            System.out.println(new StringBuffer().append("Body: ").append(
              MessageFormat.format(config.getProperty("connect.message.body"), new Object[]{ name, new Date(now).toString() })).toString());
          } else {
            System.out.println(new StringBuffer().append("Body: ").append(
              MessageFormat.format(config.getProperty("disconnect.message.body"), new Object[]{ name, new Date(status.getDisconnectionTime()).toString() })).toString());
          }
          System.out.println("----------------------------------------- END --------------------------------------------");
          System.out.println("");
          // Counts printed rows, so true means at least one block was printed.
          result++;
        }
      }

      if (result > 0 && Logger.isDebugEnabled()) {
        Logger.debug(new StringBuffer().append("Was send ").append(result).append(" alerts.").toString());
      }

      return result > 0;
    }

    return false;
  }
}
