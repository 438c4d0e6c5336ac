/*
 * Drives traffic controllers through a running SME and checks the status each request is answered
 * with, together with the replies sent back. The criteria come from traffic_criteria.txt or from
 * files the test writes. The persistent controllers run twice in a separate JVM to show that their
 * counts survive a restart.
 */
package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The traffic controllers through Sme's message listener, on the sample criteria. */
class TrafficTest {

	/**
	 * Uses the shared criteria file, and a default processor answers ok to every request.
	 */
	private static SmeHarness start(String controller) throws Exception {
		final SmeHarness h = new SmeHarness();
		h.start("traffic.controller=ru.galrania.smpp." + controller, "traffic.controller.config=traffic_criteria.txt",
				"default.request.processor.message=ok");
		return h;
	}

	@Test
	void rejectsAnAbonentOverTheBarrierAndSendsTheTextOnce() throws Exception {
		final SmeHarness h = start("MTSUralTrafficController");
		// The first three requests of 79001000001 to 5555 pass. The fourth gets 88 and the limit
		// text, and the fifth gets 88 with no text. Another abonent, another destination and a
		// USSD request still pass, giving three replies.
		for (int i = 0; i < 3; i++) {
			assertEquals(0, h.deliver("79001000001 5555 hi"));
			assertEquals("ok", SmeHarness.text(h.next(5000)));
		}
		assertEquals(88, h.deliver("79001000001 5555 hi"));
		assertEquals("You have reached the daily limit of requests to 5555.", SmeHarness.text(h.next(5000)));
		assertEquals(88, h.deliver("79001000001 5555 hi"));
		assertEquals(0, h.deliver("79001000002 5555 hi"));
		assertEquals(0, h.deliver("79001000001 7777 hi"));
		assertEquals(0, h.deliver("ussd=1 79001000001 5555 hi"));
		assertEquals(3, h.collect(1000).size());

		// For 6666 the abonent's second request is answered 20, and only one reply follows.
		assertEquals(0, h.deliver("79001000001 6666 hi"));
		assertEquals(20, h.deliver("79001000001 6666 hi"));
		assertEquals(1, h.collect(1000).size());
		h.smsc.stop();
	}

	/** An accepted request's answer is awaited, so the abonent's next USSD request is not queued behind it. */
	private static int answered(SmeHarness h, String line) throws Exception {
		// A null from next is ignored; only the status is returned.
		final int status = h.deliver(line);
		if (status == 0)
			h.next(5000);
		return status;
	}

	@Test
	void countsEveryConfiguredOpAndRejectsEachOverTheBarrier() throws Exception {
		final SmeHarness h = start("MTSUralTrafficController");
		// Ops 1 and 18 both count and the SMS does not, so the third USSD request gets 88.
		assertEquals(0, answered(h, "ussd=1 79001000003 *100# a"));
		assertEquals(0, answered(h, "ussd=18 79001000003 *100# a"));
		assertEquals(0, answered(h, "79001000003 *100# an SMS is not counted here"));
		assertEquals(88, answered(h, "ussd=18 79001000003 *100# a"));
		h.smsc.stop();
	}

	@Test
	void theSessionControllerRejectsOnlyTheStartOfADialogue() throws Exception {
		final SmeHarness h = start("MTSUralSessionTrafficController");
		// Op 18 passes however many came before. Once over the limit each new op 1 gets 88, but
		// the Too many text goes out once.
		assertEquals(0, answered(h, "ussd=1 79001000004 *100# a"));
		assertEquals(0, answered(h, "ussd=18 79001000004 *100# a"));
		assertEquals(0, answered(h, "ussd=18 79001000004 *100# a"));
		assertEquals(88, answered(h, "ussd=1 79001000004 *100# a"));
		assertEquals(88, answered(h, "ussd=1 79001000004 *100# a"));
		assertEquals(1, h.collect(1500).stream().filter(c -> SmeHarness.text(c).startsWith("Too many")).count());
		h.smsc.stop();
	}

	@ParameterizedTest
	@ValueSource(strings = {"MTSUralTrafficController", "MTSUralSessionTrafficController"})
	void aCriteriaFileMissingAtAPollIsReadAgainOnceItIsBack(String controller) throws Exception {
		// Deleting the file and waking TCConfigController lets a poll find it missing. It is then
		// rewritten with a modification time 2 s later, so the next poll reads it again and the
		// third request passes.
		final File criteria = new File("target/test-classes", controller + "_criteria.txt");
		Files.writeString(criteria.toPath(), "*200#;1;D;1;88\n");
		final SmeHarness h = new SmeHarness();
		h.start("traffic.controller=ru.galrania.smpp." + controller, "traffic.controller.config=" + criteria.getName(),
				"default.request.processor.message=ok");
		assertEquals(0, answered(h, "ussd=1 79001000006 *200# a"));
		assertEquals(88, answered(h, "ussd=1 79001000006 *200# a"));
		final long modified = criteria.lastModified();
		criteria.delete();
		SmeHarness.wake("ru.galrania.smpp." + controller + "$TCConfigController");
		Files.writeString(criteria.toPath(), "*200#;5;D;1;88\n");
		criteria.setLastModified(modified + 2000);
		SmeHarness.wake("ru.galrania.smpp." + controller + "$TCConfigController");
		assertEquals(0, answered(h, "ussd=1 79001000006 *200# a"));
		h.smsc.stop();
	}

	/**
	 * Sme in a JVM of its own in a working directory with traffic/, stopped as a service is. The
	 * directory's name has a space, and it comes first in the class path with the criteria.
	 */
	private static void runSme(File dir, String controller, int... statuses) throws Exception {
		// The child has dir first in its class path, so it finds the copied criteria there.
		Files.copy(new File("target/classes/traffic_criteria.txt").toPath(), new File(dir, "traffic_criteria.txt").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		final SmeHarness h = new SmeHarness();
		final String config = SmeHarness.resource(h.config("traffic.controller=ru.galrania.smpp." + controller,
				"traffic.controller.config=traffic_criteria.txt"));
		final Process sme = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				dir.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
				"ru.galrania.smpp.Sme", config).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "sme.log")).start();
		try {
			for (int status : statuses)
				assertEquals(status, answered(h, "ussd=1 79001000005 *100# hi"));
		} finally {
			// destroy asks the child to stop as a service is stopped. The forcible call only
			// matters if the child is still running, and the assertion comes last so the SMSC is
			// always stopped.
			sme.destroy();
			final boolean exited = sme.waitFor(20, TimeUnit.SECONDS);
			sme.destroyForcibly();
			h.smsc.stop();
			assertTrue(exited, "Sme did not exit");
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {"MTSUralPersistentTrafficController", "MTSUralPersistentSessionTrafficController"})
	void thePersistentControllersKeepTheCountsOverARestart(String controller) throws Exception {
		// The first run accepts two requests, rejects the third and leaves one file in traffic/.
		// The second run rejects its first request, so the count was read back.
		final File dir = Files.createTempDirectory("traffic test").toFile();
		new File(dir, "traffic").mkdir();
		runSme(dir, controller, 0, 0, 88);
		assertEquals(1, new File(dir, "traffic").list().length);
		runSme(dir, controller, 88);
	}

	@Test
	void aControllerWithoutCriteriaFileIsLeftOut() throws Exception {
		final SmeHarness h = new SmeHarness();
		// A missing criteria file does not stop start-up, and the request is accepted.
		h.start("traffic.controller=ru.galrania.smpp.MTSUralTrafficController", "traffic.controller.config=none.txt");
		assertEquals(0, h.deliver("79001000001 5555 hi"));
		h.smsc.stop();
	}
}
