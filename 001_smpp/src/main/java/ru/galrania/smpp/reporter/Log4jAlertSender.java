/*
 * Reports connector alerts as blocks of info log lines instead of sending them anywhere. Row
 * selection and the first-alert and repeat bookkeeping match the e-mail sender, driven by the
 * inherited schedule and repeats map. Each due row yields one block holding the time, the
 * recipient addresses, and the subject and formatted body taken from the connect or disconnect
 * properties.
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

public class Log4jAlertSender extends AbstractAlertSender {

  public Log4jAlertSender(String propFileName) throws IllegalArgumentException {
    super(propFileName);
  }

  public boolean sendAlert(String name, ConnectionStatus status) {
    // Reason -1 means connected; dropping the repeat map lets every matching row report again
    // without being recorded.
    if (status.getDisconnectionReason() == -1) {
      Map connectorRepeats = (Map)repeats.remove(name);
      if (connectorRepeats != null && Logger.isDebugEnabled()) {
        Logger.debug("Repeats for connector " + name + " removed.");
      }
    }
    long now = System.currentTimeMillis();
    // The hour is passed as 1 to 24, so 09:10 gives 10; the final flag marks a connect for the
    // schedule.
    List indexes = schedule.getList(name, Calendar.getInstance().get(Calendar.DAY_OF_WEEK), Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1, now - status.getDisconnectionTime(), status.getDisconnectionReason() == -1);
    if (indexes != null && indexes.size() != 0) {
      int result = 0;

      Map connectorRepeats = (Map)repeats.get(name);
      for (Iterator iterator = indexes.iterator(); iterator.hasNext();) {
        List addresses = new LinkedList();
        Integer index = (Integer)iterator.next();
        AlertScheduleRow row = schedule.getRow(index);
        Alert alert = null;
        // Only a disconnect creates and stores repeat state, so a connect reports every matching
        // row and leaves nothing behind.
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
            // A row limit of 0 allows endless repeats; otherwise the counter must stay below the
            // limit and more than row.getTime() must have passed since getLastSent().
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
        // Each row with recipients becomes one separate block, even when several rows name the
        // same addresses.
        if (addresses.size() > 0) {
          if (Logger.isInfoEnabled()) {
            Logger.info("");
          }
          if (Logger.isInfoEnabled()) {
            Logger.info("------------------------------------Log4jAlertSender--------------------------------------");
          }
          if (Logger.isInfoEnabled()) {
            Logger.info(new Date(now));
          }
          StringBuffer sb = new StringBuffer("TO:");
          for (Iterator addressIterator = addresses.iterator(); addressIterator.hasNext();) {
            // The row's list entries are read as InternetAddress values, and only their bare
            // address strings are shown.
            sb.append(" " + ((InternetAddress)addressIterator.next()).getAddress());
          }
          if (Logger.isInfoEnabled()) {
            Logger.info(sb.toString());
          }
          if (status.getDisconnectionReason() == -1) {
            if (Logger.isInfoEnabled()) {
              Logger.info("Subject: " + config.getProperty("connect.message.title"));
            }
          } else if (Logger.isInfoEnabled()) {
            Logger.info("Subject: " + config.getProperty("disconnect.message.title"));
          }
          if (status.getDisconnectionReason() == -1) {
            if (Logger.isInfoEnabled()) {
              // {0} is the connector name and {1} the current time; the disconnect branch uses the
              // recorded disconnect time instead.
              Logger.info("Body: " + MessageFormat.format(config.getProperty("connect.message.body"), new Object[]{ name, new Date(now).toString() }));
            }
          } else {
            if (Logger.isInfoEnabled()) {
              Logger.info("Body: " + MessageFormat.format(config.getProperty("disconnect.message.body"), new Object[]{ name, new Date(status.getDisconnectionTime()).toString() }));
            }
          }
          if (Logger.isInfoEnabled()) {
            Logger.info("----------------------------------------- END --------------------------------------------");
          }
          if (Logger.isInfoEnabled()) {
            Logger.info("");
          }
          // Counted even when info logging is off, so the caller still gets true for every due
          // row.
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
