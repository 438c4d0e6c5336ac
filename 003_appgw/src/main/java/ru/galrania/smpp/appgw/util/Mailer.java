/*
 * Sends email through JavaMail. An `init` method sets the sender address and a mail `Session`,
 * built either from an SMTP host and port or from a `Properties` object. `sendmail` then builds a
 * MIME message with From, To, optional Cc and Bcc, a subject and a single body part, chooses HTML
 * or plain text with `isHTML`, and sends it with `Transport.send`. A `Mailer` made with the
 * no-argument constructor must have `init(Properties)` called before `sendmail`, otherwise
 * `sendmail` throws `MessagingException`.
 */
package ru.galrania.smpp.appgw.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Category;

public class Mailer {
  static protected Category logger = Category.getInstance(Mailer.class);
  private String Sender;
  private Session session;

  public Mailer() {
  }
  public Mailer(Properties props) {
    init(props);
  }

  public Mailer(String Sender, String SMTPServer, String SMTPPort) {
    init(Sender, SMTPServer, SMTPPort);
  }

  private void init(String Sender, String SMTPServer, String SMTPPort) {
    this.Sender = Sender;
    // Host and port are added to a clone, so the system properties themselves are left unchanged.
    Properties props=(Properties)System.getProperties().clone();
    props.put("mail.smtp.host",SMTPServer);
    props.put("mail.smtp.port", SMTPPort);
    session = Session.getInstance(props);
  }

  public void init(Properties props) {
    // Missing keys fall back to a default sender, host "localhost" and port "25". The host and
    // port defaults are written into the caller's own `Properties` object.
    Sender=props.getProperty("mail.sender","support@mailer.example");
    if (!props.containsKey("mail.smtp.host")) props.put("mail.smtp.host","localhost");
    if (!props.containsKey("mail.smtp.port")) props.put("mail.smtp.port","25");
    session = Session.getInstance(props);
  }

  public void sendmail(String Recipient,
                    String CcRecipient,
                    String BccRecipient,
                    String Subject,
                    String Body) throws MessagingException {

    if ((null == Sender) || (null == session)) {throw new MessagingException("Mailer not initialized");};
    MimeMessage msg = new MimeMessage(session);
    // `InternetAddress.parse` accepts a comma-separated list, so each address argument may name
    // several addresses.
    InternetAddress[] TheAddresses=InternetAddress.parse(Sender);
    msg.addFrom(TheAddresses);
    TheAddresses=InternetAddress.parse(Recipient);
    msg.addRecipients(Message.RecipientType.TO, TheAddresses);

    // A null Cc or Bcc argument simply leaves that header out.
    if (null != CcRecipient) {
      TheAddresses=InternetAddress.parse(CcRecipient);
      msg.addRecipients(Message.RecipientType.CC, TheAddresses);
    }

    if (null != BccRecipient) {
      TheAddresses=InternetAddress.parse(BccRecipient);
      msg.addRecipients(Message.RecipientType.BCC, TheAddresses);
    }

    msg.setSubject(Subject);

    Multipart mp = new MimeMultipart();
    MimeBodyPart mbp = new MimeBodyPart();
    // For HTML, the text is set in UTF-8 and then the Content-Type header is replaced with
    // text/html. Plain text takes `setText`'s default handling.
    if (isHTML(Body)) {
      mbp.setText(Body,"UTF-8");
      mbp.setHeader("Content-Type","text/html; charset=UTF-8");
    } else {
      mbp.setText(Body);
    }

    mp.addBodyPart(mbp);
    msg.setContent(mp);
    msg.setSentDate(new Date());
    Transport.send(msg);
  }

  public void sendmail(String Recipient,
                    String Subject,
                    String Body) throws MessagingException {
    sendmail(Recipient, null, null, Subject, Body);
  }

  /**
   * Text containing "<html>" counts as HTML, and text with no "<" does not. Otherwise the text
   * counts as HTML only if one of the listed lowercase tags appears exactly as written; for
   * example, "<P>" alone returns false.
   */
  private static boolean isHTML(String text) {
    String tmp = text.toLowerCase();
    if (text.indexOf("<html>") != -1) return true;
    if (tmp.indexOf("<")==-1) return false;
    if    (
            (text.indexOf("<body>") != -1) ||
            (text.indexOf("<p>") != -1) ||
            (text.indexOf("<br>") != -1) ||
            (text.indexOf("<a href=") != -1) ||
            (text.indexOf("<img src=") != -1) ||
            (text.indexOf("<h1>") != -1) ||
            (text.indexOf("<h2>") != -1) ||
            (text.indexOf("<h3>") != -1)
          ) return true;
    return false;
  }

}
