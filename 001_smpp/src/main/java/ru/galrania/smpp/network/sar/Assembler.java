package ru.galrania.smpp.network.sar;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;

/**
 * Groups the parts of a message by sender, destination and reference until all have come; a group
 * older than the timeout is dropped. Safe for several threads.
 */
abstract class Assembler {
	private static final Category Logger = Category.getInstance(Assembler.class);

	private final long timeout;
	private final Map groups = new HashMap();

	Assembler(long timeout) {
		this.timeout = timeout;
	}

	/** The joined message once the group is complete, else null. */
	public abstract Message put(Message msg);

	protected synchronized Message put(Message msg, int reference, int total, int sequence) {
		if (total <= 1)
			return msg;
		final String key = msg.getSourceAddress() + "/" + msg.getDestinationAddress() + "/" + reference + "/" + total;
		Group group = (Group) groups.get(key);
		if (group == null) {
			group = new Group(total);
			groups.put(key, group);
		}
		if (sequence < 1 || sequence > total) {
			Logger.warn("Segment " + sequence + " of " + total + " out of range, dropped: " + key);
			return null;
		}
		group.parts[sequence - 1] = msg;
		for (int i = 0; i < total; i++)
			if (group.parts[i] == null)
				return null;
		groups.remove(key);
		return join(group.parts);
	}

	/** The first part's fields with the texts of all parts, without their headers. */
	private static Message join(Message[] parts) {
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			final byte[] data = parts[i].getTextData();
			text.write(data, 0, data.length);
		}
		final Message joined = parts[0];
		joined.setEsmClass((byte) (joined.getEsmClass() & ~0x40));
		joined.setMessage(text.toByteArray(), joined.getEncoding());
		joined.setSarMsgRefNum((short) -1);
		joined.setSarTotalSegments((short) -1);
		joined.setSarSegmentSeqnum((short) -1);
		return joined;
	}

	public synchronized void removeObsoletes() {
		final long now = System.currentTimeMillis();
		for (Iterator it = groups.values().iterator(); it.hasNext();)
			if (((Group) it.next()).created + timeout < now) {
				it.remove();
				Logger.warn("Incomplete message dropped after " + timeout + " ms");
			}
	}

	private static class Group {
		final long created = System.currentTimeMillis();
		final Message[] parts;

		Group(int total) {
			parts = new Message[total];
		}
	}
}
