package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.jsmpp.bean.AbstractSmCommand;
import org.jsmpp.bean.OptionalParameter;
import org.junit.jupiter.api.Test;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.Multiplexor;
import ru.galrania.smpp.network.IncomingObject;
import ru.galrania.smpp.network.IncomingQueue;
import ru.galrania.smpp.network.MessageListenerImpl;
import ru.galrania.smpp.network.OutgoingObject;
import ru.galrania.smpp.network.OutgoingQueue;
import stubs.smsc.StandInSmsc;

class SmeTest {

	/**
	 * Returns the value of the TLV with this tag, or -1 when the command lacks it. A serialized
	 * TLV is a two-byte tag and a two-byte length followed by the value, so bytes from index 4 are
	 * folded big-endian; for tag 0x0501, the bytes 05 01 00 01 11 give 17.
	 */
	private static int tlv(AbstractSmCommand c, int tag) {
		final OptionalParameter p = c.getOptionalParameter((short) tag);
		if (p == null)
			return -1;
		final byte[] raw = p.serialize();
		int n = 0;
		for (int i = 4; i < raw.length; i++)
			n = (n << 8) | (raw[i] & 0xff);
		return n;
	}

	@Test
	void bindsAnswersTheVersionAndReconnectsToALostSmsc() throws Exception {
		final SmeHarness h = new SmeHarness();
		h.start();
		assertEquals(0, h.deliver("79001234567 1234 414151617181901"));
		final AbstractSmCommand reply = h.next(5000);
		assertEquals("79001234567", reply.getDestAddress());
		assertEquals("1234", reply.getSourceAddr());
		assertEquals(Sme.version.trim(), SmeHarness.text(reply));

		h.smsc.stop();
		final StandInSmsc again = h.restart();
		try {
			final long end = System.currentTimeMillis() + 10000;
			int status = -1;
			while (status != 0 && System.currentTimeMillis() < end)
				try {
					status = again.deliver("79001234567 1234 414151617181901");
				} catch (IllegalStateException e) {
					Thread.sleep(100);
				}
			assertEquals(0, status);
			assertNotNull(again.received.poll(5, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			again.stop();
		}
	}

	@Test
	void answersWithTheDefaultProcessorAndKeepsTheUssdDialogue() throws Exception {
		final SmeHarness h = new SmeHarness();
		h.start("default.request.processor.message=No such service");
		h.deliver("79001234567 5555 hello");
		final AbstractSmCommand sms = h.next(5000);
		assertEquals("No such service", SmeHarness.text(sms));
		// A plain SMS reply carries no ussd_service_op (0x0501).
		assertEquals(-1, tlv(sms, 0x0501));

		// Op 1 with reference 7 is answered with op 17, and the same reference comes back in
		// user_message_reference (0x0204).
		h.deliver("ussd=1 umr=7 79001234568 *100# hello");
		final AbstractSmCommand ussd = h.next(5000);
		assertEquals(17, tlv(ussd, 0x0501));
		assertEquals(7, tlv(ussd, 0x0204));

		// Op 19 gets no reply, so next gives null after 1.5 s.
		h.deliver("ussd=19 umr=8 79001234569 *100# bye");
		assertNull(h.next(1500));
		h.smsc.stop();
	}

	@Test
	void retriesTemporaryErrorsUpToMaxRetriesButNotPermanentOnesOrUssd() throws Exception {
		final SmeHarness h = new SmeHarness("7999=0x14", "7888=0x0B");
		h.start("max.retries=3", "retry.period=200", "delivery.timeout=5000");
		// max.retries=3 gives three submits in all, while the permanent error and the USSD request
		// get one each.
		h.deliver("7999001 1234 temp");
		assertEquals(3, h.collect(3000).size());
		h.deliver("7888001 1234 perm");
		assertEquals(1, h.collect(1500).size());
		h.deliver("ussd=1 umr=1 7999002 *100# temp");
		assertEquals(1, h.collect(1500).size());
		h.smsc.stop();
	}

	@Test
	void retriesASubmitWithoutResponseAfterTheDeliveryTimeout() throws Exception {
		final SmeHarness h = new SmeHarness("7777=delay:1500");
		h.start("max.retries=2", "retry.period=100", "delivery.timeout=300");
		h.deliver("7777001 1234 slow");
		assertEquals(2, h.collect(3500).size());
		h.smsc.stop();
	}

	@Test
	void syncModeWaitsForEachResponseAndPausesAfterThrottling() throws Exception {
		// In sync mode the next submit waits for the previous response. 7777 is answered after 700
		// ms, so the second request comes out at least 600 ms later.
		final SmeHarness h = new SmeHarness("7999=0x58", "7777=delay:700");
		h.start("enable.sync.mode=true", "sync.mode.send.timeout=5000", "throttled.error.delay=1500",
				"max.retries=1", "send.delay=0");
		h.deliver("7777001 1234 first");
		assertEquals("7777001", h.next(3000).getDestAddress());
		final long t0 = System.currentTimeMillis();
		h.deliver("7000001 1234 second");
		final AbstractSmCommand second = h.next(3000);
		assertEquals("7000001", second.getDestAddress());
		assertTrue(System.currentTimeMillis() - t0 >= 600, "the second waits for the first's response");

		// 0x58 is 88. After it the sender pauses for throttled.error.delay, 1500 ms, so the next
		// submit is at least 1300 ms later.
		h.deliver("7999001 1234 throttled");
		assertEquals("7999001", h.next(3000).getDestAddress());
		final long t1 = System.currentTimeMillis();
		h.deliver("7000002 1234 after");
		assertEquals("7000002", h.next(4000).getDestAddress());
		assertTrue(System.currentTimeMillis() - t1 >= 1300, "the sender pauses after status 88");
		h.smsc.stop();
	}

	@Test
	void sendDelayPacesTheSender() throws Exception {
		final SmeHarness h = new SmeHarness();
		h.start("send.delay=700");
		h.deliver("7000001 1234 a");
		h.deliver("7000002 1234 b");
		assertNotNull(h.next(3000));
		final long t0 = System.currentTimeMillis();
		assertNotNull(h.next(3000));
		assertTrue(System.currentTimeMillis() - t0 >= 500);
		h.smsc.stop();
	}

	@Test
	void listenerDropsReceiptsSmscEmptyAndBinaryMessages() throws Exception {
		final SmeHarness h = new SmeHarness();
		// All three get status 0 and none gets a reply: a receipt, a message from 001 (listed in
		// smsc.addresses), and one with data coding 4, checked as binary.
		h.start("smsc.addresses=000,001", "messagelistener.check.emptysourceaddr=true", "messagelistener.check.binary=true");
		assertEquals(0, h.deliver("receipt 79001234567 1234 id:1 stat:DELIVRD"));
		assertEquals(0, h.deliver("001 1234 from smsc"));
		assertEquals(0, h.deliver("dc=4 79001234567 1234 binary"));
		assertNull(h.next(1500));
		h.smsc.stop();
	}

	@Test
	void secondUssdRequestOfAnAbonentWhoseFirstWaitsGetsStatus20() throws Exception {
		// While the first USSD request of 79001234567 waits in the queue, the same abonent's
		// second gets 20 and another abonent's gets 0.
		final Properties config = new Properties();
		final IncomingQueue queue = new IncomingQueue(config);
		queue.setNotifyMonitor(new Object());
		final Message first = new Message();
		first.setSourceAddress("79001234567");
		first.setUssdServiceOp(1);
		queue.addIncomingObject(new IncomingObject(first));
		final MessageListenerImpl listener = new MessageListenerImpl(new Multiplexor(), queue, null, null, null, false, false);
		final Message second = new Message();
		second.setSourceAddress("79001234567");
		second.setUssdServiceOp(1);
		listener.handleMessage(second);
		assertEquals(20, second.getStatus());
		final Message other = new Message();
		other.setSourceAddress("79007654321");
		other.setUssdServiceOp(1);
		listener.handleMessage(other);
		assertEquals(0, other.getStatus());
	}

	@Test
	void aResponseSequenceFollowsItsHeadOnlyOnceTheHeadIsAccepted() {
		final OutgoingQueue queue = new OutgoingQueue(30000, 60000, 1, null);
		final MessageData head = new MessageData(), next = new MessageData();
		head.setMessageString("head");
		next.setMessageString("next");
		queue.addOutgoingObject(new Response(1, new MessageData[] {head, next}));
		final OutgoingObject sent = queue.getOutgoingObject();
		assertEquals("head", sent.getOutgoingMessage().getMessageString());
		// Connection 0 and sequence 5 are the keys that removeOutgoingObject matches. Until the
		// head is removed with status 0, next is held back and getOutgoingObject returns null.
		queue.messageSubmitted(sent);
		sent.getOutgoingMessage().setConnectionId(0);
		sent.getOutgoingMessage().setSequenceNumber(5);
		assertNull(queue.getOutgoingObject());
		queue.removeOutgoingObject(0, 5, 0);
		assertEquals("next", queue.getOutgoingObject().getOutgoingMessage().getMessageString());
	}

	@Test
	void aMissingIncomingQueueClassStopsStartUp() throws Exception {
		final SmeHarness h = new SmeHarness();
		// An unknown incoming.queue.class makes start throw InitializationException, and FakeSme
		// throws it too.
		assertThrows(InitializationException.class, () -> h.start("incoming.queue.class=ru.galrania.smpp.network.NoSuchQueue"));
		h.smsc.stop();
		assertThrows(InitializationException.class, () -> new FakeSme(SmeHarness.resource(
				SmeHarness.load("fakesme.properties", "incoming.queue.class=ru.galrania.smpp.network.NoSuchQueue"))));
	}
}
