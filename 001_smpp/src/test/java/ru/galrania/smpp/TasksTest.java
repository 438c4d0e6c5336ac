/*
 * Runs scheduled tasks inside a started SME: the Informer, which reads phones and messages from
 * the default database pool, a task that always fails, and a user's in-out task that gets both
 * queues. The database tests prepare and check tables over pooled connections, before and after
 * the harness runs.
 */
package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jsmpp.bean.AbstractSmCommand;
import org.junit.jupiter.api.Test;

import ru.galrania.smpp.network.IncomingObject;
import ru.galrania.smpp.util.DBConnectionManager;

class TasksTest {

	@Test
	void informerSendsEachPhoneItsLanguageAndDeletesTheMessage() throws Exception {
		// Phones 1 and 3 have language 0 and phone 2 has language 1. Message 1 holds the charset
		// and one text per language as bytes, so each phone should get the text of its own
		// language.
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				Statement s = c.createStatement();
				PreparedStatement m = c.prepareStatement("insert into inform_messages values (1, 'UTF-8', ?, ?)")) {
			s.execute("delete from inform_phones");
			s.execute("insert into inform_phones values ('79001110001', 0)");
			s.execute("insert into inform_phones values ('79001110002', 1)");
			s.execute("insert into inform_phones values ('79001110003', 0)");
			m.setBytes(1, "Good news".getBytes(StandardCharsets.UTF_8));
			m.setBytes(2, "Хорошие новости".getBytes(StandardCharsets.UTF_8));
			m.executeUpdate();
		}
		final SmeHarness h = new SmeHarness();
		h.start("reiteration.task.class.inform=ru.galrania.smpp.network.Informer",
				"reiteration.task.config.file.inform=informer.properties");
		final Map<String, String> texts = new HashMap<String, String>();
		for (AbstractSmCommand c : h.collect(3000))
			texts.put(c.getDestAddress(), SmeHarness.text(c));
		assertEquals(Map.of("79001110001", "Good news", "79001110002", "Хорошие новости", "79001110003", "Good news"), texts);
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				Statement s = c.createStatement()) {
			// Once sent, the message row is deleted and inform_dispatches holds a row.
			assertFalse(s.executeQuery("select * from inform_messages").next());
			assertTrue(s.executeQuery("select * from inform_dispatches").next());
		}
		h.smsc.stop();
	}

	@Test
	void anInformMessageStaysWhenItsPhonesCannotBeRead() throws Exception {
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("default");
				Statement s = c.createStatement()) {
			s.execute("delete from inform_messages");
			s.execute("insert into inform_messages (id, charset) values (2, 'UTF-8')");
			// Renaming the language column makes the phone query fail, and message 2 must still be
			// there after 2 s. The finally block renames it back and clears the messages for later
			// tests.
			s.execute("alter table inform_phones rename column language to lang");
			try {
				final SmeHarness h = new SmeHarness();
				h.start("reiteration.task.class.inform=ru.galrania.smpp.network.Informer",
						"reiteration.task.config.file.inform=informer.properties");
				Thread.sleep(2000);
				assertTrue(s.executeQuery("select * from inform_messages where id = 2").next());
				h.smsc.stop();
			} finally {
				s.execute("alter table inform_phones rename column lang to language");
				s.execute("delete from inform_messages");
			}
		}
	}

	/** A task whose every run fails: its executor stops it and clears its resources. */
	public static class FailingTask implements ReiterationTask, InOutReiterationTask {
		/**
		 * The class is started in both roles, so the latch reaches zero after two clearResources
		 * calls, one per executor.
		 */
		static final CountDownLatch cleared = new CountDownLatch(2);

		public void init(String config) {
		}

		public String getName() {
			return "FailingTask";
		}

		public long getReiterationPeriod() {
			return 60000;
		}

		public long getSendInterval() {
			return 0;
		}

		public void clearResources() {
			cleared.countDown();
		}

		public boolean execute(OutgoingQueueProxy out) throws ReiterationTaskException {
			throw new ReiterationTaskException("failed");
		}

		/**
		 * The in-out run fails the same way, by delegating to the plain execute.
		 */
		public boolean execute(IncomingQueueProxy in, OutgoingQueueProxy out) throws ReiterationTaskException {
			return execute(out);
		}
	}

	@Test
	void aFailingTaskIsStoppedAndItsResourcesCleared() throws Exception {
		final SmeHarness h = new SmeHarness();
		h.start("reiteration.task.class.fail=" + FailingTask.class.getName(), "ioreiteration.task.class.fail=" + FailingTask.class.getName());
		assertTrue(FailingTask.cleared.await(5, TimeUnit.SECONDS));
		h.smsc.stop();
	}

	/** An in-out task of the users' own: it answers each request it puts into the incoming queue. */
	public static class EchoTask implements InOutReiterationTask {
		/**
		 * Makes the task act on its first run only.
		 */
		private boolean done;

		public void init(String config) {
		}

		public String getName() {
			return "EchoTask";
		}

		public long getReiterationPeriod() {
			return 60000;
		}

		public long getSendInterval() {
			return 0;
		}

		public void clearResources() {
		}

		/**
		 * Queues a request for the SME, which answers it with its version to 79002220001, and
		 * submits its own notice to 79002220002.
		 */
		public boolean execute(IncomingQueueProxy in, OutgoingQueueProxy out) {
			if (done)
				return false;
			done = true;
			final ru.aurorisoft.smpp.Message request = new ru.aurorisoft.smpp.Message();
			request.setSourceAddress("79002220001");
			request.setDestinationAddress("1234");
			request.setMessageString("414151617181901");
			in.addIncomingObject(new IncomingObject(request));
			final MessageData notice = new MessageData();
			notice.setSourceAddress("1234");
			notice.setDestinationAddress("79002220002");
			notice.setMessageString("From the task");
			out.addOutgoingObject(new Response(0, new MessageData[] {notice}));
			return false;
		}
	}

	@Test
	void inOutTaskGetsBothQueues() throws Exception {
		final SmeHarness h = new SmeHarness();
		// EchoTask's empty init ignores the config name none. collect gathers both messages.
		h.start("ioreiteration.task.class.echo=" + EchoTask.class.getName(), "ioreiteration.task.config.file.echo=none");
		final Map<String, String> texts = new HashMap<String, String>();
		final List<AbstractSmCommand> sent = h.collect(3000);
		for (AbstractSmCommand c : sent)
			texts.put(c.getDestAddress(), SmeHarness.text(c));
		assertEquals(Map.of("79002220001", Sme.version.trim(), "79002220002", "From the task"), texts);
		h.smsc.stop();
	}
}
