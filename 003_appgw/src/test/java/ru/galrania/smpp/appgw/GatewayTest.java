/*
 * Runs APPGWRequestProcessor on its sample config against an in-memory H2 database in Oracle mode,
 * which every test and static helper here shares. Tests either call process() on a processor built
 * the way SmeEngine builds it, or run the processor behind SmeHarness and speak SMPP. They check
 * reply texts and ussd ops, the rows the gateway writes, session files, and the mail sent about
 * broken scenarios. Several tests sleep past the 10 s session timeout, so they take tens of
 * seconds. ScenarioToolsTest and StandaloneGatewayTest reuse the static helpers.
 */
package ru.galrania.smpp.appgw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jsmpp.bean.AbstractSmCommand;
import org.jsmpp.bean.OptionalParameter;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.Response;
import ru.galrania.smpp.SmeHarness;
import ru.galrania.smpp.util.DBConnectionManager;

/** The gateway plug-in on its sample config and scenario repository. */
class GatewayTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
	 * so its rows outlive each test; INIT runs the schema script whenever a connection opens.
	 */
	static final String DB = "jdbc:h2:mem:sme;DB_CLOSE_DELAY=-1;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:appgw-schema.sql'";

	/** The sample processor config on the test database, with the given key=value overrides. */
	static Properties config(String... overrides) throws Exception {
		// The default jdbc.source is passed after the overrides, so the sample config always
		// reaches the test database.
		return SmeHarness.load("appgw.properties", SmeHarness.first(overrides, "jdbc.source=" + DB));
	}

	/** The processor as SmeEngine builds it. */
	static APPGWRequestProcessor processor(String... overrides) throws Exception {
		final APPGWRequestProcessor processor = new APPGWRequestProcessor();
		// init takes the section name and the path of a config file that SmeHarness.resource makes
		// from the Properties.
		processor.init("[appgw]", SmeHarness.resource(config(overrides)));
		return processor;
	}

	static MessageData request(int op, String source, String destination, String text) {
		final MessageData request = new MessageData();
		request.setSourceAddress(source);
		request.setDestinationAddress(destination);
		request.setMessageString(text);
		request.setConnectionName("smsc1");
		// A negative op builds a plain SMS, with neither a ussd op nor a user message reference
		// set; the test at the end of the file uses -1 this way.
		if (op >= 0) {
			request.setUssdServiceOp(op);
			request.setUserMessageReference(1);
		}
		return request;
	}

	static String text(Response response) {
		// Only the first message is read; answers with more messages, as in ScenarioToolsTest,
		// need getMessages.
		return response.getMessages()[0].getMessageString();
	}

	static List<String> rows(String sql, Object... values) throws Exception {
		final List<String> rows = new ArrayList<String>();
		// The connection comes from the "default" pool of the DBConnectionManager singleton, the
		// same manager the gateway starts, so the query sees the gateway's rows in the shared
		// database.
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				s.setObject(i + 1, values[i]);
			final ResultSet r = s.executeQuery();
			while (r.next()) {
				final StringBuilder row = new StringBuilder();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? " " : "").append(r.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private static int op(AbstractSmCommand c) {
		// 0x0501 is the SMPP ussd_service_op tag; a serialized TLV is a 2-byte tag, a 2-byte
		// length and then the value, so byte 4 is the op. A command without the tag, such as an
		// SMS reply, gives -1.
		final OptionalParameter p = c.getOptionalParameter((short) 0x0501);
		return p == null ? -1 : p.serialize()[4];
	}

	/**
	 * Delivers one line, waits up to 5 s for the gateway's reply, checks its op with the line as
	 * the assertion message, and returns the reply's text.
	 */
	private static String step(SmeHarness h, String line, int op) throws Exception {
		h.deliver(line);
		final AbstractSmCommand reply = h.next(5000);
		assertEquals(op, op(reply), line);
		return SmeHarness.text(reply);
	}

	@Test
	void aUssdDialogueWalksTheMenuOverSmppAndSmsIsAnswered() throws Exception {
		final SmeHarness h = new SmeHarness();
		// The mask *100# is written with its star escaped; 1000 lets an SMS to that number reach
		// the same processor.
		h.start("request.processor.appgw=ru.galrania.smpp.appgw.APPGWRequestProcessor",
				"request.processor.appgw.masks=\\*100#,1000",
				"request.processor.appgw.config.file=" + SmeHarness.resource(config()));
		final String main = "Main menu\n1 Balance\n2 Services\n3 Help";
		final String services = "Services\n1 News\n0 Back";
		assertEquals(main, step(h, "ussd=1 79001000001 *100# ", 2));
		assertEquals(services, step(h, "ussd=18 79001000001 *100# 2", 2));
		// An unknown choice on the Services page answers with an error text that still keeps the
		// dialogue open.
		assertEquals("Unknown choice.\n0 Main menu", step(h, "ussd=18 79001000001 *100# 9", 2));
		assertEquals(main, step(h, "ussd=18 79001000001 *100# 0", 2));
		assertEquals(services, step(h, "ussd=18 79001000001 *100# 2", 2));
		// Going back twice checks that the 0 of Services leads to the main menu and not to the
		// earlier error page.
		assertEquals(main, step(h, "ussd=18 79001000001 *100# 0", 2));
		// Choosing help ends the dialogue, which the reply's op 3 shows, unlike the op 2 of the
		// pages before.
		assertEquals("Dial *100# for the menu, or send balance to 1000.", step(h, "ussd=18 79001000001 *100# 3", 3));
		// A new dialogue that starts with the text balance gets the balance answer at once, with
		// op 17.
		assertEquals("Your balance is 100 rub.", step(h, "ussd=1 79001000001 *100# balance", 17));
		// An SMS to 1000 is answered with the main menu as a plain message, without a ussd op.
		assertEquals(main, step(h, "79001000002 1000 hello", -1));
		h.smsc.stop();
	}

	@Test
	void sessionsTimeOutEndWithABannerRequestAndEachStepIsTracked() throws Exception {
		final APPGWRequestProcessor gateway = processor("session.timeout=10000", "use.banner.sms.feature=yes");
		assertTrue(text(gateway.process(request(1, "79002000001", "*100#", ""))).startsWith("Main menu"));
		assertTrue(text(gateway.process(request(18, "79002000001", "*100#", "2"))).startsWith("Services"));
		// 21 s is more than twice the 10 s timeout, which leaves the session controller time to
		// end the idle session.
		Thread.sleep(21000);
		// After the session has ended, a continuing request (op 18) finds no dialogue to continue.
		assertEquals("This request type is not served here.", text(gateway.process(request(18, "79002000001", "*100#", "1"))));
		Thread.sleep(1500);
		assertEquals(List.of("79002000001 smsc1 *100#"), rows("select abonent, connection_name, address from bannermessagesrequest where abonent = '79002000001'"));
		// Each step leaves one tracking row with its page and target; the timed-out end leaves a
		// row with null page and target and error 10.
		assertEquals(List.of("null MAIN_PAGE 0", "MAIN_PAGE SERVICES 0", "null null 10"),
				rows("select page, target, error from sesstrack where abonent = '79002000001' order by tm"));
	}

	/** About 25 seconds: a session idle past both swap limits leaves memory for its file, and one timed out ends there. */
	@Test
	void storedSessionsTimeOutAndComeBackAfterARestart() throws Exception {
		final String path = Files.createTempDirectory("sessions").toString();
		final String[] filestore = {"session.persistence.filestore=yes", "session.persistence.path=" + path,
				"session.timeout=10000", "use.banner.sms.feature=yes"};
		final APPGWRequestProcessor before = processor(filestore);
		before.process(request(1, "79003000001", "*100#", ""));
		before.process(request(18, "79003000001", "*100#", "2"));
		// The two requests leave exactly one file, the stored session of this abonent and address.
		assertEquals(1, new File(path).list().length);
		Thread.sleep(24000);
		assertEquals(0, new File(path).list().length);
		assertEquals(List.of("79003000001 smsc1 *100#"), rows("select abonent, connection_name, address from bannermessagesrequest where abonent = '79003000001'"));
		// After its file is gone, a new dialogue starts over at the main menu.
		assertTrue(text(before.process(request(1, "79003000001", "*100#", ""))).startsWith("Main menu"));
		before.process(request(18, "79003000001", "*100#", "2"));
		// A second processor on the same directory stands for a restart: it finds the stored
		// session on Services, so "1" leads to the news page.
		final APPGWRequestProcessor after = processor(filestore);
		assertEquals("No news today.", text(after.process(request(18, "79003000001", "*100#", "1"))));
	}

	@Test
	void aSessionThatCannotBeStoredStaysWhileOtherRequestsAreServed() throws Exception {
		// A regular file given as the session directory makes every save fail.
		final String notADirectory = Files.createTempFile("sessions", ".txt").toString();
		final APPGWRequestProcessor gateway = processor("session.persistence.filestore=yes", "session.persistence.path=" + notADirectory);
		assertTrue(text(gateway.process(request(1, "79003100001", "*100#", ""))).startsWith("Main menu"));
		Thread.sleep(22000); // past maxIdleSwap and the next pass of the session controller
		// The other abonent's request must be answered within 10 s even while the first session
		// cannot be stored.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertTrue(text(gateway.process(request(1, "79003100002", "*100#", ""))).startsWith("Main menu")));
		// The session that could not be saved is still held, so its dialogue continues on
		// Services.
		assertTrue(text(gateway.process(request(18, "79003100001", "*100#", "2"))).startsWith("Services"));
	}

	@Test
	void aStoredSessionWhoseAddressLostItsScenarioGetsNoService() throws Exception {
		final String sessions = Files.createTempDirectory("sessions").toString();
		// The first processor leaves a stored session for this abonent on *100#.
		processor("session.persistence.filestore=yes", "session.persistence.path=" + sessions).process(request(1, "79003200001", "*100#", ""));
		final Path sample = new File("src/main/resources/scenarios").toPath(), repo = Files.createTempDirectory("scenarios");
		for (String f : new String[] {"scenarios.dtd", "menu.xml", "menu-exec.xml", "menu-pages.xml", "menu-resources.xml"})
			copy(sample.resolve(f), repo.resolve(f));
		// The new repository maps only 1000, so *100# no longer has a scenario.
		Files.writeString(repo.resolve("scenarios.properties"), "1000=menu.xml\n");
		final APPGWRequestProcessor after = processor("session.persistence.filestore=yes", "session.persistence.path=" + sessions,
				"scenarios.repository=" + repo);
		assertEquals("No service at this number.", text(after.process(request(-1, "79003200001", "*100#", "hello"))));
	}

	/**
	 * Replacements come in pairs, each an old text followed by its new text. The whole file is
	 * read before it is written, so from and to may be the same path.
	 */
	private static Path copy(Path from, Path to, String... replace) throws Exception {
		String text = Files.readString(from);
		for (int i = 0; i < replace.length; i += 2)
			text = text.replace(replace[i], replace[i + 1]);
		return Files.writeString(to, text);
	}

	/** About a minute: the scenarios are checked for changes once a minute; every changed address in one pass. */
	@Test
	void anEditedScenarioIsReloadedAndABrokenOneIsMailed() throws Exception {
		final Path sample = new File("src/main/resources/scenarios").toPath(), repo = Files.createTempDirectory("scenarios");
		for (String f : new String[] {"scenarios.dtd", "menu.xml", "menu-exec.xml", "menu-pages.xml", "menu-resources.xml"})
			copy(sample.resolve(f), repo.resolve(f));
		for (String other : new String[] {"other", "third"}) {
			// other.xml and third.xml are menu.xml pointed at their own page files, so an edit to
			// one page file touches only one address.
			copy(sample.resolve("menu.xml"), repo.resolve(other + ".xml"), "menu-pages.xml", other + "-pages.xml");
			copy(sample.resolve("menu-pages.xml"), repo.resolve(other + "-pages.xml"));
		}
		Files.writeString(repo.resolve("scenarios.properties"), "*100#=menu.xml\n2000=other.xml\n3000=third.xml\n");
		final int port;
		// Port 0 gives a free port; the socket is closed so that GreenMail can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			// error.reporter.scenarios=2000 limits the mail to that address, and the mail goes to
			// GreenMail's port.
			final APPGWRequestProcessor gateway = processor("scenarios.repository=" + repo, "error.reporter.enabled=true",
					"error.reporter.scenarios=2000", "error.reporter.smtp.port=" + port);
			copy(repo.resolve("menu-pages.xml"), repo.resolve("menu-pages.xml"), "Main menu", "Main menu (new)");
			copy(repo.resolve("third-pages.xml"), repo.resolve("third-pages.xml"), "Main menu", "Main menu (third)");
			// Removing the closing tag leaves other-pages.xml malformed.
			copy(repo.resolve("other-pages.xml"), repo.resolve("other-pages.xml"), "</pageSet>", "");
			for (String f : new String[] {"menu-pages.xml", "other-pages.xml", "third-pages.xml"})
				repo.resolve(f).toFile().setLastModified(System.currentTimeMillis() + 2000);
			// 75 s is longer than the one-minute check.
			assertTrue(mail.waitForIncomingEmail(75000, 1));
			assertTrue(mail.getReceivedMessages()[0].getSubject().startsWith("Scenario errors"));
			assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("2000 ERROR"));
			assertTrue(text(gateway.process(request(1, "79004000001", "*100#", ""))).startsWith("Main menu (new)\n"));
			// The broken 2000 scenario was not taken, so that address keeps its old menu while the
			// other two serve their edits.
			assertTrue(text(gateway.process(request(1, "79004000001", "2000", ""))).startsWith("Main menu\n"));
			assertTrue(text(gateway.process(request(1, "79004000001", "3000", ""))).startsWith("Main menu (third)\n"));
		} finally {
			mail.stop();
		}
	}
}
