package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The two halves of the version request reach the engine as one message. */
class ReassemblyTest {

	private static SmeHarness start(String queue) throws Exception {
		final SmeHarness h = new SmeHarness();
		h.start("incoming.queue.class=ru.galrania.smpp.network.sar." + queue, "incoming.queue.assembling.timeout=1000");
		return h;
	}

	private static void assertVersion(SmeHarness h) throws Exception {
		assertEquals(Sme.version.trim(), SmeHarness.text(h.next(5000)));
	}

	@Test
	void assemblingQueueJoinsSarAndUdhParts() throws Exception {
		final SmeHarness h = start("AssemblingIncomingQueue");
		// The bodies joined, 4141516 then 17181901, give 414151617181901, the same whole text that
		// FakeSmeTest sends unsplit.
		h.deliver("sar=5/2/2 79001234567 1234 17181901");
		h.deliver("sar=5/2/1 79001234567 1234 4141516");
		assertVersion(h);
		h.deliver("udh=9/2/1 79001234567 1234 4141516");
		h.deliver("udh=9/2/2 79001234567 1234 17181901");
		assertVersion(h);
		h.smsc.stop();
	}

	@Test
	void sarQueueJoinsSarPartsAndDropsAnIncompleteGroupAfterTheTimeout() throws Exception {
		final SmeHarness h = start("SARAssemblingIncomingQueue");
		h.deliver("sar=6/2/1 79001234567 1234 4141516");
		h.deliver("sar=6/2/2 79001234567 1234 17181901");
		assertVersion(h);
		h.deliver("sar=7/2/1 79001234567 1234 4141516");
		// Sleeping 1.5 s outlasts the 1000 ms timeout, so the late part finds no group to finish
		// and no reply comes within 1.5 s.
		Thread.sleep(1500);
		h.deliver("sar=7/2/2 79001234567 1234 17181901");
		assertNull(h.next(1500));
		h.smsc.stop();
	}

	@Test
	void udhQueueJoinsUdhParts() throws Exception {
		final SmeHarness h = start("UDHAssemblingIncomingQueue");
		// The three bodies, 41415, 16171 and 81901, join to the same whole text.
		h.deliver("udh=3/3/1 79001234567 1234 41415");
		h.deliver("udh=3/3/2 79001234567 1234 16171");
		h.deliver("udh=3/3/3 79001234567 1234 81901");
		assertVersion(h);
		h.smsc.stop();
	}
}
