/*
 * Exercises the alert senders and the reporter: the log4j and stdout senders against a fixed call
 * sequence, Sme with a mail reporter against a GreenMail SMTP server on a free loopback port,
 * AlertSenderImpl's schedule reloading, a holding sender that probes a loss during an alert, and
 * the CheckEMail and ConnectionsStatusReporterTest programs run as child JVMs. Each mail test
 * points the sample email_alert_sender.properties at its server and stops the server in a finally.
 */
package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Category;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ru.galrania.smpp.reporter.AlertSchedule;
import ru.galrania.smpp.reporter.AlertSender;
import ru.galrania.smpp.reporter.AlertSenderImpl;
import ru.galrania.smpp.reporter.ConnectionStatus;
import ru.galrania.smpp.reporter.Log4jAlertSender;
import ru.galrania.smpp.reporter.StdoutAlertSender;
import ru.galrania.smpp.reporter.tests.ConnectionsStatusReporterTest;
import stubs.smsc.StandInSmsc;

/** The alert senders on the sample reporter config and schedule, and the reporter's programs. */
class ReporterTest {

	/**
	 * Binding port 0 borrows a free port from the OS; the socket is closed before GreenMail binds
	 * the same port for SMTP only.
	 */
	private static GreenMail smtp() throws Exception {
		final int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		return mail;
	}

	/** The sample reporter config pointed at the given SMTP server. */
	private static Properties config(GreenMail mail) throws Exception {
		// Only the SMTP port is overridden, and the rest of the sample config is kept.
		return SmeHarness.load("email_alert_sender.properties", "mail.smtp.port=" + mail.getSmtp().getPort());
	}

	/** A disconnect older than the schedule's minute alerts once within the minute; a reconnect alerts too. */
	private static void alertsPerSchedule(AlertSender sender) {
		final long twoMinutesAgo = System.currentTimeMillis() - 120000;
		// Worked sequence: a disconnect stamped now has not yet passed the schedule's minute, so
		// there is no alert; one stamped 120000 ms ago has passed it, so it alerts; the same
		// status again within the minute does not alert; the last status is the reconnect, and it
		// alerts.
		assertFalse(sender.sendAlert("smsc1", new ConnectionStatus(System.currentTimeMillis(), 1)));
		assertTrue(sender.sendAlert("smsc1", new ConnectionStatus(twoMinutesAgo, 1)));
		assertFalse(sender.sendAlert("smsc1", new ConnectionStatus(twoMinutesAgo, 1)));
		assertTrue(sender.sendAlert("smsc1", new ConnectionStatus(0, -1)));
	}

	@Test
	void theLog4jSenderWritesEachAlertAsABlock() {
		final StringWriter log = new StringWriter();
		// The appender goes on the AlertSender category with a bare message layout, so each
		// block's lines appear exactly as written.
		Category.getInstance(AlertSender.class).addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
		alertsPerSchedule(new Log4jAlertSender("email_alert_sender.properties"));
		// Each block ends in a time the test cannot know, so only its fixed start is matched.
		assertTrue(log.toString().contains("TO: admin@localhost\nSubject: SME connector lost\nBody: Connector smsc1 is down since "));
		assertTrue(log.toString().contains("Subject: SME connector connected\nBody: Connector smsc1 is connected again ("));
	}

	@Test
	void theStdoutSenderPrintsEachAlert() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally restores System.out even if an assertion inside the calls fails.
		System.setOut(new PrintStream(printed, true));
		try {
			alertsPerSchedule(new StdoutAlertSender("email_alert_sender.properties"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("SME connector lost"));
		assertTrue(printed.toString().contains("Connector smsc1 is connected again ("));
	}

	/** One or two minutes: downtime must pass the schedule's minute, and the reporter checks once a minute. */
	@Test
	void smeMailsALostSmscAfterTheScheduledDowntimeAndItsReconnect() throws Exception {
		final GreenMail mail = smtp();
		try {
			final SmeHarness h = new SmeHarness();
			h.start("enable.reporter=true", "reporter.class=ru.galrania.smpp.reporter.EMailAlertSender",
					"reporter.config=" + SmeHarness.resource(config(mail)));
			// The first mail is the connect alert for the initial bind, expected within ten
			// seconds.
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			assertEquals("SME connector connected", mail.getReceivedMessages()[0].getSubject());
			h.smsc.stop();
			// 130 s covers the scheduled downtime plus the reporter's check interval after the
			// stop.
			assertTrue(mail.waitForIncomingEmail(130000, 2));
			final MimeMessage lost = mail.getReceivedMessages()[1];
			assertEquals("SME connector lost", lost.getSubject());
			assertEquals("admin@localhost", lost.getAllRecipients()[0].toString());
			assertTrue(((String) lost.getContent()).startsWith("Connector smsc1 is down since "));
			// restart() reopens the SMSC on the same port, so the still-running Sme reconnects and
			// a third mail, the connect alert, follows.
			final StandInSmsc again = h.restart();
			assertTrue(mail.waitForIncomingEmail(10000, 3));
			assertEquals("SME connector connected", mail.getReceivedMessages()[2].getSubject());
			again.stop();
		} finally {
			mail.stop();
		}
	}

	/** One or two minutes, as above; AlertSenderImpl mails no reconnect, only the loss, with the shared message keys. */
	@Test
	void alertSenderImplMailsALostSmscToTheScheduledAddresses() throws Exception {
		final GreenMail mail = smtp();
		try {
			final SmeHarness h = new SmeHarness();
			h.start("enable.reporter=true", "reporter.class=ru.galrania.smpp.reporter.AlertSenderImpl",
					"reporter.config=" + SmeHarness.resource(config(mail)));
			Thread.sleep(2000); // the connect goes to the sender first
			// The first and only mail awaited is therefore the loss, and its subject and body use
			// the shared test-mail texts.
			h.smsc.stop();
			assertTrue(mail.waitForIncomingEmail(130000, 1));
			final MimeMessage lost = mail.getReceivedMessages()[0];
			assertEquals("SME alert sender", lost.getSubject());
			assertEquals("admin@localhost", lost.getAllRecipients()[0].toString());
			assertTrue(((String) lost.getContent()).startsWith("Test mail from smsc1 at "));
		} finally {
			mail.stop();
		}
	}

	@Test
	void alertSenderImplKeepsItsScheduleWhenTheFileIsEmptied() throws Exception {
		final GreenMail mail = smtp();
		try {
			final File schedule = new File("target/test-classes", "emptied_schedule.txt");
			// The schedule is copied to its own file, so emptying it leaves the built
			// alert_schedule.txt intact.
			Files.copy(new File("target/classes/alert_schedule.txt").toPath(), schedule.toPath(), StandardCopyOption.REPLACE_EXISTING);
			final Properties config = config(mail);
			// The key is used as spelled, and it names the copy by file name only, next to the
			// config resource written to target/test-classes.
			config.setProperty("alert.cofiguration", schedule.getName());
			final AlertSenderImpl sender = new AlertSenderImpl(SmeHarness.resource(config));
			Files.writeString(schedule.toPath(), "");
			// A modification time two seconds ahead keeps the emptied file's time distinct from
			// the copy's, even within one clock tick.
			schedule.setLastModified(System.currentTimeMillis() + 2000);
			// This makes the reload run now rather than after the loader's minute; sendAlert still
			// alerting on a two-minute-old loss shows that the schedule read before the emptying
			// is kept.
			SmeHarness.wake("ru.galrania.smpp.reporter.AlertSenderImpl$ConfigLoader");
			assertTrue(sender.sendAlert("smsc1", System.currentTimeMillis() - 120000));
			assertTrue(mail.waitForIncomingEmail(5000, 1));
		} finally {
			mail.stop();
		}
	}

	/** Holds the first alert about smsc1 until released; records every alert about it. */
	private static class HoldingSender implements AlertSender {
		/**
		 * offered opens when the first smsc1 alert starts; release lets every held call return,
		 * and calls made after it pass straight through.
		 */
		final CountDownLatch offered = new CountDownLatch(1), release = new CountDownLatch(1);
		final List<ConnectionStatus> seen = new CopyOnWriteArrayList<ConnectionStatus>();

		public boolean sendAlert(String name, ConnectionStatus status) {
			if (!name.equals("smsc1"))
				return false;
			// Each status is recorded before signalling, so the held connect alert is already in
			// seen when the test goes on.
			seen.add(status);
			offered.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			return true;
		}

		public void setSchedule(AlertSchedule schedule) {
		}
	}

	/** The replay program's reporter: smsc1 drops again while its reconnect is being alerted. */
	@Test
	void aLossWhileTheReconnectIsAlertedIsAlertedToo() throws InterruptedException {
		final HoldingSender sender = new HoldingSender();
		final ConnectionsStatusReporterTest reporter = new ConnectionsStatusReporterTest(sender, 60000);
		// The sender blocks inside this connect's alert, so the disconnect below is reported while
		// the sender is still held.
		reporter.connectorConnected("smsc1");
		assertTrue(sender.offered.await(5, TimeUnit.SECONDS));
		// Reason 2 marks this second loss, so seen can tell its alert apart from the connect's.
		reporter.connectorDisconnected("smsc1", 2, "down");
		sender.release.countDown();
		// other connectors' events wake the checker
		for (int i = 0; i < 50 && sender.seen.stream().noneMatch(s -> s.getDisconnectionReason() == 2); i++) {
			// The loop runs up to 50 rounds of 100 ms, about five seconds, before the final assert
			// decides.
			reporter.connectorConnected("smsc2");
			Thread.sleep(100);
		}
		assertTrue(sender.seen.stream().anyMatch(s -> s.getDisconnectionReason() == 2));
	}

	private static Process run(File dir, String mainClass) throws Exception {
		// The child runs the same java binary and classpath in the given directory, and stderr is
		// merged so that one stream holds all output.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), mainClass).directory(dir).redirectErrorStream(true).start();
	}

	@Test
	void checkEMailSendsOneTestMailWithTheConfigOfItsWorkingDirectory() throws Exception {
		final GreenMail mail = smtp();
		try {
			final File dir = Files.createTempDirectory("checkemail").toFile();
			new File(dir, "config").mkdir();
			// CheckEMail runs with dir as its working directory, so the config it reads is this
			// copy under config/.
			try (OutputStream out = new FileOutputStream(new File(dir, "config/email_alert_sender.properties"))) {
				config(mail).store(out, null);
			}
			final Process check = run(dir, "ru.galrania.smpp.reporter.tests.CheckEMail");
			// Draining the merged output keeps the child from blocking on a full pipe before it
			// exits.
			check.getInputStream().transferTo(OutputStream.nullOutputStream());
			assertEquals(0, check.waitFor());
			assertEquals(1, mail.getReceivedMessages().length);
			final MimeMessage sent = mail.getReceivedMessages()[0];
			assertEquals("SME alert sender", sent.getSubject());
			// The test mail goes to sme@localhost, not to the admin@localhost that the alerts use.
			assertEquals("sme@localhost", sent.getAllRecipients()[0].toString());
			assertTrue(((String) sent.getContent()).startsWith("Test mail from CheckEMail at "));
		} finally {
			mail.stop();
		}
	}

	/** About a minute: connector3, down from the start, comes back after the replay's second pause. */
	@Test
	void connectionsStatusReporterTestAlertsTheReplayedConnects() throws Exception {
		final Process replay = run(new File("."), "ru.galrania.smpp.reporter.tests.ConnectionsStatusReporterTest");
		try (BufferedReader out = new BufferedReader(new InputStreamReader(replay.getInputStream()))) {
			final StringBuilder seen = new StringBuilder();
			// Reads lines until the connector3 connect appears or the output ends, and the
			// collected text is printed if the assert fails.
			for (String line; seen.indexOf("Connector connector3 is connected") < 0 && (line = out.readLine()) != null;)
				seen.append(line).append('\n');
			assertTrue(seen.indexOf("Connector connector3 is connected") >= 0, seen.toString());
		} finally {
			// destroyForcibly ends the child whether or not the line appeared.
			replay.destroyForcibly();
		}
	}
}
