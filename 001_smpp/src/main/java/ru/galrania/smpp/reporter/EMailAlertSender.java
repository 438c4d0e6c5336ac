/*
 * Delivers connector alerts as e-mail through a JavaMail session built from the configuration
 * inherited from AbstractAlertSender. For each status the checker hands over, sendAlert asks the
 * inherited schedule which rows apply to this connector, weekday, hour and elapsed time. For each
 * of those rows it then uses the inherited repeats map to decide whether a first alert or a repeat
 * is due, and mails the row's addresses. A connect status first clears the connector's repeat
 * state, so the next disconnect starts counting afresh.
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

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ru.galrania.smpp.util.Utils;

public class EMailAlertSender extends AbstractAlertSender {

  private Session session = null;

  public EMailAlertSender(String propFileName) throws IllegalArgumentException {
    super(propFileName);

    // The same config properties carry the JavaMail settings; mail.debug defaults to false.
    session = Session.getInstance(config, null);
    session.setDebug(Utils.getBooleanProperty(config, "mail.debug", false));

    // A startup notice goes out only when startup.TO is set; if sending fails, the error is logged
    // and construction still succeeds.
    if (config.getProperty("startup.TO") != null) {
      try {
        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(config.getProperty("sender.address")));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(config.getProperty("startup.TO")));
        msg.setSubject(config.getProperty("message.title"));
        msg.setText("EMailAlertSender started.");
        msg.setHeader("X-Mailer", "msgsend");
        msg.setSentDate(new Date(System.currentTimeMillis()));
        Transport.send(msg);
      } catch (Exception e) {
        Logger.error("Could not sendstarted message.", e);
      }
    }
  }

  public boolean sendAlert(String name, ConnectionStatus status) {
    // Reason -1 means connected. Removing the repeat map here makes every matching row send again
    // without being recorded.
    if (status.getDisconnectionReason() == -1) {
      Map connectorRepeats = (Map)repeats.remove(name);
      if (connectorRepeats != null && Logger.isDebugEnabled()) {
        Logger.debug("Repeats for connector " + name + " removed.");
      }
    }
    long now = System.currentTimeMillis();
    // The hour is passed as 1 to 24; for example, 14:30 gives 15. The last argument tells the
    // schedule whether this is a connect.
    List indexes = schedule.getList(name, Calendar.getInstance().get(Calendar.DAY_OF_WEEK), Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1, now - status.getDisconnectionTime(), status.getDisconnectionReason() == -1);
    if (indexes != null && indexes.size() != 0) {
      int result = 0;

      Map connectorRepeats = (Map)repeats.get(name);
      for (Iterator iterator = indexes.iterator(); iterator.hasNext();) {
        List addresses = new LinkedList();
        Integer index = (Integer)iterator.next();
        AlertScheduleRow row = schedule.getRow(index);
        Alert alert = null;
        // With no repeat state yet, a disconnect records an Alert for this row and stores the map,
        // so later rows in this loop and later passes take the other branch; a connect records
        // nothing.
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
            // A repeat count of 0 means no cap; otherwise the counter must be below the row limit,
            // so a limit of 3 stops once the counter is 3. More than row.getTime() must also have
            // passed since the alert's getLastSent().
            if ((row.getRepeats() == 0 || row.getRepeats() > alert.getRepeatCounter()) && row.getTime() < (now - alert.getLastSent())) {
              // The counter rises before the mail is attempted, so a failed send still uses up a
              // repeat.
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
        if (addresses.size() > 0) {
          try {
            Message msg = new MimeMessage(session);
            msg.setSentDate(new Date(now));
            InternetAddress[] to = new InternetAddress[addresses.size()];
            int i = 0;
            for (Iterator addressIterator = addresses.iterator(); addressIterator.hasNext(); i++) {
              to[i] = (InternetAddress)addressIterator.next();
            }
            msg.setRecipients(Message.RecipientType.TO, to);
            if (status.getDisconnectionReason() == -1) {
              msg.setSubject(config.getProperty("connect.message.title"));
            } else {
              msg.setSubject(config.getProperty("disconnect.message.title"));
            }
            if (status.getDisconnectionReason() == -1) {
              // Pattern argument {0} is the connector name, and {1} is now for a connect or the
              // recorded disconnect time for a disconnect.
              msg.setText(MessageFormat.format(config.getProperty("connect.message.body"), new Object[]{ name, new Date(now).toString() }));
            } else {
              msg.setText(MessageFormat.format(config.getProperty("disconnect.message.body"), new Object[]{ name, new Date(status.getDisconnectionTime()).toString() }));
            }
            msg.setFrom(new InternetAddress(config.getProperty("sender.address")));
            msg.setHeader("X-Mailer", "msgsend");
            Transport.send(msg);
            // Only mails that Transport.send accepted are counted; the caller learns only whether
            // at least one went out.
            result++;
          } catch (Exception e) {
            Logger.error("sendAlert failed.", e);
          }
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
