/*
 * Sends one test e-mail through JavaMail using settings loaded from a properties file, so a mail
 * configuration can be checked by hand. That file supplies the session settings, the address used
 * as both sender and recipient, the subject and a body pattern.
 */
package ru.galrania.smpp.reporter.tests;

import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class CheckEMail {
  public CheckEMail() {
  }

  public static void main(final String[] args) {
    // create properties to config of mail session
    Properties props = null;
    // The path is resolved against the working directory, so the program must be started from the
    // folder that holds config.
    try (FileInputStream in = new FileInputStream("config/email_alert_sender.properties")) {
      props = new Properties();
      props.load(in);
    } catch (Exception exc) {
      exc.printStackTrace(); System.exit(0);
    }
    // create the mail session resource and set debug flag
    Session mailSession = Session.getInstance(props, null);
    mailSession.setDebug(true);

    // create mail message and setup it then send
    try {
      Message message = new MimeMessage(mailSession);
      // The message goes from the configured address back to that same address.
      message.setFrom(new InternetAddress(props.getProperty("sender.address")));
      message.setRecipient(Message.RecipientType.TO, new InternetAddress(props.getProperty("sender.address")));
      message.setSubject(props.getProperty("message.title"));
      // The body property is a MessageFormat pattern: {0} becomes "CheckEMail" and {1} the current
      // time as a string.
      message.setText(MessageFormat.format(props.getProperty("message.body"), new Object[] { "CheckEMail", new Date(System.currentTimeMillis()).toString() }));
      message.setHeader("X-Mailer", "msgsend");
      message.setSentDate(new Date(System.currentTimeMillis()));
      Transport.send(message);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }
}
