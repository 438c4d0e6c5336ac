package ru.galrania.smpp.network.sar;

import ru.aurorisoft.smpp.Message;

/**
 * Joins the segments of a message sent with the SAR TLVs (sar_msg_ref_num, sar_total_segments,
 * sar_segment_seqnum); a message without them passes straight through.
 */
public class SARAssembler extends Assembler {

	public SARAssembler(long timeout) {
		super(timeout);
	}

	public Message put(Message msg) {
		if (!msg.hasSarMsgRefNum() || !msg.hasSarTotalSegments() || !msg.hasSarSegmentSeqnum())
			return msg;
		return put(msg, msg.getSarMsgRefNum() & 0xffff, msg.getSarTotalSegments(), msg.getSarSegmentSeqnum());
	}
}
