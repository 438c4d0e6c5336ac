package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jsmpp.bean.AbstractSmCommand;
import org.jsmpp.bean.MessageRequest;
import org.junit.jupiter.api.Test;

import stubs.smsc.StandInSmsc;

class SlicingTest {
	private static final String LONG;
	static {
		final StringBuilder sb = new StringBuilder();
		// Phrases are appended until the text reaches at least 300 characters, long enough to need
		// several parts; trim drops the trailing space.
		for (int i = 0; sb.length() < 300; i++)
			sb.append("Part of a long reply number ").append(i).append(' ');
		LONG = sb.toString().trim();
	}

	/** The parts that Sme sends for a reply of the given text with the named slicer. */
	private static List<AbstractSmCommand> parts(String slicer, String reply) throws Exception {
		final SmeHarness h = new SmeHarness();
		// The slicer is bound to abonents matching 79*, which covers 79001234567, and the reply
		// text is set as the default processor's message.
		h.start("text.slicer.s=ru.galrania.smpp.network." + slicer, "text.slicer.s.masks=79*",
				"default.request.processor.message=" + reply);
		h.deliver("79001234567 1234 hello");
		// Every submit that arrives within 1.5 s counts as a part of the reply, and the SMSC is
		// stopped afterwards.
		final List<AbstractSmCommand> parts = h.collect(1500);
		h.smsc.stop();
		return parts;
	}

	private static boolean has(AbstractSmCommand c, int tag) {
		return c.getOptionalParameter((short) tag) != null;
	}

	private static byte[] body(AbstractSmCommand c) {
		final byte[] sm = ((MessageRequest) c).getShortMessage();
		// When the UDHI bit 0x40 of esm_class is set, the first byte is the header length, so that
		// many bytes plus one are skipped; for example, a header starting with 06 skips 7 bytes.
		final int skip = (c.getEsmClass() & 0x40) != 0 ? (sm[0] & 0xff) + 1 : 0;
		return java.util.Arrays.copyOfRange(sm, skip, sm.length);
	}

	private static String joined(List<AbstractSmCommand> parts) {
		final StringBuilder sb = new StringBuilder();
		for (AbstractSmCommand c : parts)
			sb.append(StandInSmsc.text(body(c), c.getDataCoding() & 0xff));
		return sb.toString();
	}

	/** Each part carries 06 08 04 <ref> <ref> <total> <seq>, one reference for all. */
	private static void assertUdhParts(List<AbstractSmCommand> parts) {
		assertTrue(parts.size() > 1);
		final byte[] first = ((MessageRequest) parts.get(0)).getShortMessage();
		for (int i = 0; i < parts.size(); i++) {
			final byte[] sm = ((MessageRequest) parts.get(i)).getShortMessage();
			assertEquals(0x40, parts.get(i).getEsmClass() & 0x40);
			// Bytes 3 and 4 of every part are compared with the first part's, which proves that
			// all parts share one reference.
			assertEquals(6, sm[0]);
			assertEquals(8, sm[1]);
			assertEquals(first[3], sm[3]);
			assertEquals(first[4], sm[4]);
			assertEquals(parts.size(), sm[5]);
			assertEquals(i + 1, sm[6]);
		}
	}

	private static void assertSarParts(List<AbstractSmCommand> parts) {
		assertTrue(parts.size() > 1);
		for (int i = 0; i < parts.size(); i++) {
			final AbstractSmCommand c = parts.get(i);
			assertEquals(0, c.getEsmClass() & 0x40);
			// A serialized TLV is the tag in 2 bytes, the length in 2 bytes, then the value, so
			// index 4 is the first value byte: the total at 0x020E and the sequence number at
			// 0x020F, while the whole 0x020C reference must match the first part's.
			assertEquals(parts.size(), c.getOptionalParameter((short) 0x020E).serialize()[4]);
			assertEquals(i + 1, c.getOptionalParameter((short) 0x020F).serialize()[4]);
			assertEquals(java.util.Arrays.toString(parts.get(0).getOptionalParameter((short) 0x020C).serialize()),
					java.util.Arrays.toString(c.getOptionalParameter((short) 0x020C).serialize()));
		}
	}

	@Test
	void textSlicerSendsUdhPartsAndAShortReplyWhole() throws Exception {
		final List<AbstractSmCommand> parts = parts("TextSlicer", LONG);
		assertUdhParts(parts);
		assertEquals(LONG, joined(parts));
		final List<AbstractSmCommand> whole = parts("TextSlicer", "Short reply");
		assertEquals(1, whole.size());
		assertEquals("Short reply", SmeHarness.text(whole.get(0)));
	}

	@Test
	void sarTextSlicerSendsSarParts() throws Exception {
		final List<AbstractSmCommand> parts = parts("SarTextSlicer", LONG);
		assertSarParts(parts);
		assertEquals(LONG, joined(parts));
	}

	@Test
	void messagePayloadSlicerSendsOneMessageInThePayload() throws Exception {
		final List<AbstractSmCommand> parts = parts("MessagePayloadSlicer", LONG);
		// 0x0424 is message_payload, and the short message must be empty because the whole text
		// travels in that parameter.
		assertEquals(1, parts.size());
		assertTrue(has(parts.get(0), 0x0424));
		assertEquals(0, ((MessageRequest) parts.get(0)).getShortMessage().length);
	}

	@Test
	void zteTextSlicerSendsPlainParts() throws Exception {
		final List<AbstractSmCommand> parts = parts("ZTETextSlicer", LONG);
		assertTrue(parts.size() > 1);
		for (AbstractSmCommand c : parts)
			assertTrue((c.getEsmClass() & 0x40) == 0 && !has(c, 0x020C));
		// Spaces are removed on both sides, so only the non-space characters must come through, in
		// order.
		assertEquals(LONG.replace(" ", ""), joined(parts).replace(" ", ""));
	}

	@Test
	void bercutTextSlicerSendsUdhParts() throws Exception {
		final List<AbstractSmCommand> parts = parts("BercutTextSlicer", LONG);
		assertUdhParts(parts);
		assertEquals(LONG, joined(parts));
	}

	@Test
	void bercutTextSlicer2SendsSarParts() throws Exception {
		final List<AbstractSmCommand> parts = parts("BercutTextSlicer2", LONG);
		// Only the part count and the joined text are checked for these two slicers.
		assertTrue(parts.size() > 1);
		assertEquals(LONG, joined(parts));
	}

	@Test
	void bercutTextSlicer3SendsSarParts() throws Exception {
		final List<AbstractSmCommand> parts = parts("BercutTextSlicer3", LONG);
		assertTrue(parts.size() > 1);
		assertEquals(LONG, joined(parts));
	}

	@Test
	void bercut34TextSlicerSendsSarPartsInCoding0() throws Exception {
		final List<AbstractSmCommand> parts = parts("Bercut34TextSlicer", LONG);
		assertSarParts(parts);
		for (AbstractSmCommand c : parts) {
			assertEquals(0, c.getDataCoding());
			assertTrue(((MessageRequest) c).getShortMessage().length <= 134);
		}
		assertEquals(LONG, joined(parts));
	}
}
