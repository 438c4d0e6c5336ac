/*
 * Base for alert senders. The constructor loads a classpath properties file and requires seven
 * keys. It then builds a ConfigLoader for the schedule file named by "alert.cofiguration", loads
 * it at once, and starts the loader thread only if that first load installed a schedule through
 * setSchedule. Later reloads call setSchedule again from the loader thread. Subclasses supply
 * sendAlert.
 */
package ru.galrania.smpp.reporter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Category;

public abstract class AbstractAlertSender implements AlertSender {
  protected static final Category Logger = Category.getInstance(AlertSender.class);
  protected AlertSchedule schedule = null;
  protected Properties config = null;
  protected Map repeats = new HashMap();

  protected AbstractAlertSender(final String propFileName) throws IllegalArgumentException {
    // A missing resource yields a null stream, so load fails; that failure, like any other, is
    // rethrown as IllegalArgumentException.
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(propFileName)) {
      this.config = new Properties();
      config.load(in);
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not load properties file. The reason is: " + e.toString());
    }

    if (config.getProperty("mail.smtp.host") == null)
      throw new IllegalArgumentException("'mail.smtp.host' property not specified.");
    if (config.getProperty("sender.address") == null)
      throw new IllegalArgumentException("'sender.address' property not specified.");
    if (config.getProperty("connect.message.title") == null)
      throw new IllegalArgumentException("'connect.message.title' property not specified.");
    if (config.getProperty("connect.message.body") == null)
      throw new IllegalArgumentException("'connect.message.body' property not specified.");
    if (config.getProperty("disconnect.message.title") == null)
      throw new IllegalArgumentException("'disconnect.message.title' property not specified.");
    if (config.getProperty("disconnect.message.body") == null)
      throw new IllegalArgumentException("'disconnect.message.body' property not specified.");
    if (config.getProperty("alert.cofiguration") == null)
      throw new IllegalArgumentException("'alert.cofiguration' property not specified.");

    // Stays 0 when the key is missing or unparsable; ConfigLoader raises anything at or below
    // 60000 to 60000.
    long checkInterval = 0;
    try {
      checkInterval = Long.parseLong(config.getProperty("check.interval"));
    } catch (Exception e) {
      Logger.warn("'check.interval' invalid, use default.", e);
    }
    ConfigLoader cl = new ConfigLoader(config.getProperty("alert.cofiguration"), checkInterval, this);
    // The first load runs on this thread. On success it calls setSchedule on this object; failures
    // are only logged, so the null check below is the sole way to detect them.
    cl.loadConfig();
    if (schedule == null)
      throw new IllegalArgumentException("Config loading failed.");
    // The polling thread starts only after a usable schedule exists.
    cl.startService();
  }

  public abstract boolean sendAlert(final String connectorName, final ConnectionStatus status);

  public void setSchedule(final AlertSchedule schedule) {
    this.schedule = schedule;
    if (Logger.isDebugEnabled()) debugSchedule();
  }

  /**
   * Logs each row on one line, with its address list joined by commas; for example, two addresses
   * a and b become "a,b" once the trailing comma is cut.
   */
  private void debugSchedule() {
    Logger.debug("Alert sender schedule:");
    for (int i = 0; i < schedule.getRowsCount(); i++) {
      AlertScheduleRow row = schedule.getRow(i);
      String addresses = "";
      Iterator iterator = row.getList().iterator();
      while (iterator.hasNext())
        addresses += ((InternetAddress) iterator.next()).getAddress() + ",";
      // strip the trailing comma
      if (addresses.length() > 0)
        addresses = addresses.substring(0, addresses.length() - 1);
      Logger.debug("    Index: " + i + "; Connector: " + row.getName() + "; Day: " + row.getDay() + "; Hour: " +
          row.getHour() + "; Incativity: " + row.getTime() + "; Repeats: " + row.getRepeats() +
          "; Addresses: " + addresses);
    }
  }
}
