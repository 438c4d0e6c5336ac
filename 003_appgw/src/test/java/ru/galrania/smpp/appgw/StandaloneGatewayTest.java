package ru.galrania.smpp.appgw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.jsmpp.bean.AbstractSmCommand;
import org.junit.jupiter.api.Test;

import ru.galrania.smpp.SmeHarness;
import ru.galrania.smpp.appgw.network.Informer;
import ru.galrania.smpp.appgw.util.UniqueSessionId;
import ru.galrania.smpp.reporter.AlertSender;
import ru.galrania.smpp.util.DBConnectionManager;

/** The standalone gateway on its sample global config, bound to the stand-in SMSC. */
class StandaloneGatewayTest {

	private static void start(SmeHarness h, String... overrides) throws Exception {
		final Properties network = SmeHarness.load("network.properties", "connector.smsc1.port=" + h.port,
				"connector.smsc1.reconnect.interval=300");
		// The constructor starts the gateway, and no reference to it is kept; the overrides go
		// before the default database and network file.
		new ApplicationsGateWay(SmeHarness.resource(SmeHarness.load("applicationsgateway.properties",
				SmeHarness.first(overrides, "jdbc.source=" + GatewayTest.DB, "network.properties.file=" + SmeHarness.resource(network)))));
	}

	@Test
	void aUssdDialogueIsTrackedAndAReplyThatMeetsATemporaryErrorIsSentAgain() throws Exception {
		final SmeHarness h = new SmeHarness("79019=0x58");
		// RetryTask sets each retry one retry period, here 30 s, after it is queued.
		start(h, "retry.period=30000", "max.retries=2");
		h.deliver("ussd=1 79011000001 *100# ");
		assertTrue(SmeHarness.text(h.next(5000)).startsWith("Main menu"));
		h.deliver("ussd=18 79011000001 *100# 2");
		assertTrue(SmeHarness.text(h.next(5000)).startsWith("Services"));
		h.deliver("ussd=18 79011000001 *100# 1");
		assertEquals("No news today.", SmeHarness.text(h.next(5000)));
		Thread.sleep(1500);
		// Each of the three steps leaves one tracking row, with no error.
		assertEquals(List.of("null MAIN_PAGE 0", "MAIN_PAGE SERVICES 0", "SERVICES NEWS 0"),
				GatewayTest.rows("select page, target, error from sesstrack where abonent = '79011000001' order by tm"));

		h.deliver("79019000001 5555 hello");
		// 5555 has no scenario, so the SMS gets the no-service answer.
		assertEquals("No service at this number.", SmeHarness.text(h.next(5000)));
		// Waits longer than the 30 s retry period for the same reply to come to 79019000001 again.
		final AbstractSmCommand again = h.next(40000);
		assertEquals("79019000001", again.getDestAddress());
		// Nothing more arrives within 2 s; another retry could come only a further retry period
		// later.
		assertNull(h.next(2000));
		h.smsc.stop();
	}

	@Test
	void theInformerBroadcastsItsMessageToItsPhones() throws Exception {
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				Statement s = c.createStatement();
				PreparedStatement m = c.prepareStatement("insert into inform_messages values (7, 'UTF-8', ?, ?)")) {
			s.execute("insert into inform_phones values ('79012000001', 0)");
			// The second column picks the language, so the first phone should get the first text
			// and the second phone the second text.
			s.execute("insert into inform_phones values ('79012000002', 1)");
			m.setBytes(1, "Works tonight".getBytes(StandardCharsets.UTF_8));
			// Both texts are stored as UTF-8 bytes to match the message's charset column.
			m.setBytes(2, "Работы ночью".getBytes(StandardCharsets.UTF_8));
			m.executeUpdate();
		}
		final SmeHarness h = new SmeHarness();
		start(h, "start.informer=yes");
		final Map<String, String> texts = new HashMap<String, String>();
		// Collects whatever the SMSC receives in 3 s, keyed by destination.
		for (AbstractSmCommand c : h.collect(3000))
			texts.put(c.getDestAddress(), SmeHarness.text(c));
		assertEquals(Map.of("79012000001", "Works tonight", "79012000002", "Работы ночью"), texts);
		// A message that has been sent is deleted.
		assertEquals(List.of(), GatewayTest.rows("select id from inform_messages"));
		h.smsc.stop();
	}

	@Test
	void anInformMessageStaysWhenItsPhonesCannotBeRead() throws Exception {
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				Statement s = c.createStatement()) {
			s.execute("insert into inform_messages (id, charset) values (8, 'UTF-8')");
			// Renaming the column makes the informer's read of its phones fail.
			s.execute("alter table inform_phones rename column language to lang");
			try {
				final SmeHarness h = new SmeHarness();
				start(h, "start.informer=yes");
				Thread.sleep(2000);
				// The message whose phones could not be read is kept.
				assertEquals(List.of("8"), GatewayTest.rows("select id from inform_messages"));
				h.smsc.stop();
			} finally {
				s.execute("alter table inform_phones rename column lang to language");
				s.execute("delete from inform_messages");
			}
		}
	}

	@Test
	void anInformerWhoseDeleteFailsStopsWithoutWaitingOnItself() throws Exception {
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				Statement s = c.createStatement()) {
			s.execute("insert into inform_messages (id, charset) values (9, 'UTF-8')");
			// The row in inform_hold references message 9, so deleting that message fails.
			s.execute("create table inform_hold (id number(10) references inform_messages(id))");
			s.execute("insert into inform_hold values (9)");
			try {
				final SmeHarness h = new SmeHarness();
				start(h, "start.informer=yes");
				Thread.sleep(3000);
				// No thread may be left inside Informer.stopService after the failed delete.
				assertTrue(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
						f -> f.getClassName().equals(Informer.class.getName()) && f.getMethodName().equals("stopService")));
				h.smsc.stop();
			} finally {
				// inform_hold is dropped first because its row references the message.
				s.execute("drop table inform_hold");
				s.execute("delete from inform_messages");
			}
		}
	}

	/** One or two minutes: downtime must pass the schedule's minute, and the reporter checks once a minute. */
	@Test
	void aLostSmscIsAlerted() throws Exception {
		final StringWriter log = new StringWriter();
		// Captures each message AlertSender logs, one per line.
		Category.getInstance(AlertSender.class).addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
		final SmeHarness h = new SmeHarness();
		start(h, "start.connection.reporter=yes");
		h.smsc.stop();
		// Polls every 500 ms for up to 130 s, the longest the schedule and the reporter's check
		// can take together.
		final long end = System.currentTimeMillis() + 130000;
		while (!log.toString().contains("Body: Connector smsc1 is down since ") && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertTrue(log.toString().contains("Subject: SME connector lost\nBody: Connector smsc1 is down since "), log.toString());
	}

	@Test
	void uniqueSessionIdPrintsFourDistinctIds() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints and is put back in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			UniqueSessionId.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break.
		final String[] ids = printed.toString().trim().split("\\R");
		assertEquals(4, ids.length);
		assertEquals(4, new HashSet<String>(List.of(ids)).size());
		// Each id is at least ten lowercase letters or digits.
		for (String id : ids)
			assertTrue(id.matches("[0-9a-z]{10,}"), id);
	}
}
