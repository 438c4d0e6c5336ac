package ru.galrania.smpp.network.sar;

import ru.aurorisoft.smpp.ConcatInfo;
import ru.aurorisoft.smpp.Message;

/**
 * Joins the parts of a message that carry the concatenation element in their user data header; a
 * message without it passes straight through.
 */
public class UDHAssembler extends Assembler {

	public UDHAssembler(long timeout) {
		super(timeout);
	}

	public Message put(Message msg) {
		final ConcatInfo info = msg.getConcatInfo();
		if (info == null)
			return msg;
		return put(msg, info.getReference(), info.getTotal(), info.getSequence());
	}
}
