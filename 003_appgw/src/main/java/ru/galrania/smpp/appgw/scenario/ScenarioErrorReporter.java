/*
 * Collects timestamped event lines for a configured set of scenarios and mails them as one report,
 * and also holds first-segment length limits read from the same properties. init must run first,
 * because it creates the message list and the scenario list that the other methods read. Callers
 * then add events with addEvent and flush them with sendReport, which mails the collected lines
 * and clears them through reset.
 */
package ru.galrania.smpp.appgw.scenario;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.MessagingException;

import org.apache.log4j.Category;

import ru.galrania.smpp.appgw.InitializationException;
import ru.galrania.smpp.appgw.util.Mailer;

public class ScenarioErrorReporter {

  private static final Category logger =
      Category.getInstance(ScenarioErrorReporter.class);
  private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  /**
   * Values of error.reporter.mode: 1 mails only when an ERROR event was added since the last
   * reset, 2 mails whenever any lines were collected.
   */
  private final static int REPORT_ERROR_ONLY = 1;
  private final static int REPORT_ERROR_AND_INFO = 2;
  /**
   * Event types for addEvent; any other value adds no line.
   */
  public static final int ERROR = 1;
  public static final int INFO = 2;

  private Mailer mailer;
  private String mail_to;
  private String mail_subj;
  private List scenarios;

  /**
   * init forces this back to false when no recipient or no scenario is configured; while it is
   * false, every method except the getters does nothing.
   */
  private boolean enabled = false;

  private int reportMode = REPORT_ERROR_ONLY;
  private boolean checkFirstSegment;
  private int segmentFirstLength = 160;
  private int segmentFirstShortcutLength = 157;
  private int segmentFirstUnicodeLength = 70;
  private int segmentFirstUnicodeShortcutLength = 67;

  private List messages;
  /**
   * Set by any ERROR event and cleared only by reset; it drives both the error-only check and the
   * subject suffix.
   */
  private boolean errors = false;


  public void init(Properties config) throws InitializationException {

    messages = new ArrayList();

    // Boolean.valueOf gives true only for "true" in any case, so any other text leaves the
    // reporter disabled.
    enabled = Boolean.valueOf(config.getProperty("error.reporter.enabled", "false")).booleanValue();
    try {
      // On a non-numeric value the warning is logged and reportMode keeps its error-only initial
      // value.
      reportMode = Integer.parseInt(config.getProperty("error.reporter.mode",
                                                       String.valueOf(REPORT_ERROR_ONLY)));
    } catch (NumberFormatException e) {
      logger.warn("Bad error.reporter.mode value: "+config.getProperty("error.reporter.mode", String.valueOf(REPORT_ERROR_ONLY)), e);
    }
    checkFirstSegment = Boolean.valueOf(config.getProperty("error.reporter.check.first.segment","false")).booleanValue();

    mail_to = config.getProperty("error.reporter.mail.to");
    if (enabled && mail_to == null) {
      logger.warn("Recipient for ScenarioErrorReporter is not specified. Reporter disabled");
      enabled = false;
    }
    mail_subj = config.getProperty("error.reporter.mail.subject", "APPGW Scenario report");
    mailer = new Mailer(
        config.getProperty("error.reporter.mail.sender", "support@mailer.example"),
        config.getProperty("error.reporter.smtp.host", "localhost"),
        config.getProperty("error.reporter.smtp.port", "25"));


    // Each length falls back to the same default as its field initializer, so a bad value and a
    // missing one give the same result.
    try {
      segmentFirstLength = Integer.parseInt(config.getProperty("page.segment.first.length", "160"));
    }
    catch (NumberFormatException e) {
      logger.warn("Bad page.segment.first.length value: "+config.getProperty("page.segment.first.length","160"), e);
    }

    try {
      segmentFirstShortcutLength = Integer.parseInt(
          config.getProperty("page.segment.first.shortcut.length", "157"));
    }
    catch (NumberFormatException e) {
      logger.warn("Bad page.segment.first.shortcut.length value: "+
                   config.getProperty("page.segment.first.shortcut.length","157"), e);
    }

    try {
      segmentFirstUnicodeLength = Integer.parseInt(config.
                     getProperty("page.segment.first.unicode.length", "70"));
    }
    catch (NumberFormatException e) {
      logger.warn("Bad page.segment.first.unicode.length value: "+
                   config.getProperty("page.segment.first.unicode.length","70"), e);
    }

    try {
      segmentFirstUnicodeShortcutLength =
          Integer.parseInt(config.getProperty(
            "page.segment.first.unicode.shortcut.length", "67"));
    }
    catch (NumberFormatException e) {
      logger.warn("Bad page.segment.first.unicode.shortcut.length value: "+
                   config.getProperty("page.segment.first.unicode.shortcut.length","67"), e);
    }


      scenarios = new ArrayList();
    // Tokens are not trimmed, so "a, b" registers " b", and events for "b" are not collected; an
    // empty or absent list disables the reporter.
    String servicesStr = config.getProperty("error.reporter.scenarios", "");
    StringTokenizer st = new StringTokenizer(servicesStr, ",", false);
    while (st.hasMoreTokens()) {
      String scenario = st.nextToken();
      scenarios.add(scenario);
    }
    if (scenarios.size() == 0) {
      logger.info("No scenarios specified for ScenarioErrorReporter. Reporter disabled");
      enabled = false;
    }
  }

  /**
   * True only when the reporter is enabled, the scenario is listed and the check flag is set.
   */
  public boolean isCheckFirstSegment(String scenario) {
    if (!enabled)
      return false;
    if (scenarios.contains(scenario))
      return checkFirstSegment;
    else
      return false;
  }

  public void reset() {
    messages = new ArrayList();
    errors = false;
  }

  public void addEvent(int type, String scenario, String message) {
    if (!enabled)
      return;
    if (type == ERROR)
      errors = true;
    if (scenarios.contains(scenario)) {
      if (type == ERROR)
        messages.add(dateFormat.format(new Date())+" "+
                     scenario+" ERROR "+
                     message);
      if (type == INFO)
        messages.add(dateFormat.format(new Date())+" "+
                     scenario+" INFO  "+
                     message);
    }
  }

  public void sendReport() {
    if (!enabled)
      return;
    // In error-only mode, a batch with no ERROR events is discarded rather than kept for the next
    // report.
    if (reportMode == REPORT_ERROR_ONLY && !errors) {
      reset();
      return;
    }

    // Returns without reset, so a raised error flag stays set.
    if (messages.size() == 0)
      return;

    StringBuffer message = new StringBuffer();

    // Lines are joined with '\n' and no trailing newline; with the default subject and errors set,
    // the subject becomes "APPGW Scenario report: ERROR".
    for (int i = 0; i < messages.size(); i++) {
      String line = (String) messages.get(i);
      message.append(line);
      if (i != messages.size()-1)
        message.append('\n');
    }

    logger.debug("Sending scenario report message: \n============\n"+message.toString()+"\n============");
    try {
      mailer.sendmail(mail_to,
                      mail_subj + (errors?": ERROR":": INFO"),
                      message.toString());
    }
    catch (MessagingException e) {
      // A failed send is only logged; the reset below still clears the lines, so they are not
      // retried.
      logger.error("Error while sending scenario report message: "+e, e);
    }

    reset();
  }

  public int getSegmentFirstLength() {
    return segmentFirstLength;
  }

  public int getSegmentFirstShortcutLength() {
    return segmentFirstShortcutLength;
  }

  public int getSegmentFirstUnicodeLength() {
    return segmentFirstUnicodeLength;
  }

  public int getSegmentFirstUnicodeShortcutLength() {
    return segmentFirstUnicodeShortcutLength;
  }


}
