/*
 * Prints connector alerts to standard output as text blocks and sends nothing. Which rows apply,
 * and whether a row gets a first alert, a repeat or nothing, is worked out as in the other senders
 * from the inherited schedule and repeats map. Each due row prints its time, recipients, and the
 * subject and body chosen by whether the status is a connect.
 */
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

public class StdoutAlertSender extends AbstractAlertSender {

  public StdoutAlertSender(String propFileName) throws IllegalArgumentException {
    super(propFileName);
  }

  public boolean sendAlert(String name, ConnectionStatus status) {
    // For a connect (reason -1), the connector's repeat map is discarded before the rows are
    // chosen.
    if (status.getDisconnectionReason() == -1) {
      Map connectorRepeats = (Map)repeats.remove(name);
      if (connectorRepeats != null && Logger.isDebugEnabled()) {
        Logger.debug("Repeats for connector " + name + " removed.");
      }
    }
    long now = System.currentTimeMillis();
    // The hour is shifted to the range 1 to 24, so 23:40 gives 24; the elapsed time is now minus
    // the status time.
    List indexes = schedule.getList(name, Calendar.getInstance().get(Calendar.DAY_OF_WEEK), Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1, now - status.getDisconnectionTime(), status.getDisconnectionReason() == -1);
    if (indexes != null && indexes.size() != 0) {
      int result = 0;

      Map connectorRepeats = (Map)repeats.get(name);
      for (Iterator iterator = indexes.iterator(); iterator.hasNext();) {
        List addresses = new LinkedList();
        Integer index = (Integer)iterator.next();
        AlertScheduleRow row = schedule.getRow(index);
        Alert alert = null;
        // A disconnect seeds the repeat map with this row's Alert, so later rows of the same pass
        // are checked one by one in the else branch.
        if (connectorRepeats == null) {
          if (status.getDisconnectionReason() != -1) {
            connectorRepeats = new HashMap();
            connectorRepeats.put(index, new Alert());
            repeats.put(name, connectorRepeats);
          }
          addresses.addAll(row.getList());
          if (Logger.isDebugEnabled()) {
            Logger.debug("Send alert for connector " + name + "; index=" + index + ".");
          }
        } else {
          if ((alert=(Alert)connectorRepeats.get(index)) == null) {
            connectorRepeats.put(index, new Alert());
            addresses.addAll(row.getList());
            if (Logger.isDebugEnabled()) {
              Logger.debug("Send alert for connector " + name + "; index=" + index + ".");
            }
          } else {
            // The repeat limit 0 means unlimited. With a limit of 2, the counter values 0 and 1
            // allow a repeat, and each repeat also needs more than row.getTime() since
            // getLastSent().
            if ((row.getRepeats() == 0 || row.getRepeats() > alert.getRepeatCounter()) && row.getTime() < (now - alert.getLastSent())) {
              alert.increaseRepeatCounter();
              addresses.addAll(row.getList());
              if (Logger.isDebugEnabled()) {
                Logger.debug("Send repeat alert for connector " + name + "; index=" + index + ".");
              }
            } else {
              if (Logger.isDebugEnabled()) {
                Logger.debug("Alert sending not required for connector " + name + "; index=" + index + ".");
              }
            }
          }
        }
        // One block is printed per row that has recipients.
        if (addresses.size() > 0) {
          System.out.println("-----------------------------------StdoutAlertSender--------------------------------------");
          System.out.println(new Date(now));
          System.out.print("TO:");
          for (Iterator addressIterator = addresses.iterator(); addressIterator.hasNext();) {
            System.out.print(" " + ((InternetAddress)addressIterator.next()).getAddress());
          }
          System.out.println("");
          if (status.getDisconnectionReason() == -1) {
            System.out.println("Subject: " + config.getProperty("connect.message.title"));
          } else {
            System.out.println("Subject: " + config.getProperty("disconnect.message.title"));
          }
          if (status.getDisconnectionReason() == -1) {
            // The body pattern gets the name as {0} and now as {1}; for a disconnect, {1} is the
            // recorded disconnect time.
            System.out.println("Body: " + MessageFormat.format(config.getProperty("connect.message.body"), new Object[]{ name, new Date(now).toString() }));
          } else {
            System.out.println("Body: " + MessageFormat.format(config.getProperty("disconnect.message.body"), new Object[]{ name, new Date(status.getDisconnectionTime()).toString() }));
          }
          System.out.println("----------------------------------------- END --------------------------------------------");
          System.out.println("");
          // Printing cannot fail here, so every printed block counts toward the true result.
          result++;
        }
      }

      if (result > 0 && Logger.isDebugEnabled()) {
        Logger.debug("Was send " + result + " alerts.");
      }

      return result > 0;
    }

    return false;
  }
}
