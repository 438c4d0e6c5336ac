/*
 * Splits an outgoing text message into SAR-numbered parts when its Cp1251 form exceeds 140 bytes.
 * slice returns null when there is no message. It returns the original object alone when the
 * message cannot or need not be split. Otherwise it returns cloned messages, each holding one
 * slice of up to 134 bytes plus reference, total and sequence numbers in SAR fields. Messages with
 * a UDH, a USSD service operation or binary encoding are never split.
 */
package ru.galrania.smpp.network;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.util.Utils;

public class Bercut34TextSlicer extends AbstractTextSlicer {

  private static final Category Logger = Category.getInstance(Bercut34TextSlicer.class);

  public OutgoingObject[] slice(final OutgoingObject oo) {

    if (Logger.isDebugEnabled()) {
      Logger.debug(getClass().getName() + " called ...");
    }
    final Message original = oo.getOutgoingMessage();
    if (original == null) return null;
    if (original.getMessage() == null || !canSlice(original)) return new OutgoingObject[]{oo};


    try {
      // Length is measured in Cp1251 bytes rather than characters, which matches the bytes
      // sliceMessage cuts.
      if (original.getMessageString().getBytes("Cp1251").length <= 140) return new OutgoingObject[]{oo};
      return sliceMessage(original, oo);
    } catch (final UnsupportedEncodingException e) {
      Logger.error("Encoding not supported.", e);
    }
    return new OutgoingObject[]{oo};
  }

  private boolean canSlice(final Message message) {
    if (message.hasUDH()) {
      if (Logger.isDebugEnabled()) {
        Logger.debug("Message contains UDH. Could not slice. \""
            + message.getMessageString() + "\"");
      }
      return false;
    }
    if (message.hasUssdServiceOp()) {
      if (Logger.isDebugEnabled()) {
        Logger.debug("Message has USSD service operation. Could not slice. \""
            + message.getMessageString() + "\"");
      }
      return false;
    }
    if (message.getEncoding() == MessageData.ENCODING_BINARY) {
      if (Logger.isDebugEnabled()) {
        Logger.debug("Message is BINARY. Could not slice.");
      }
      return false;
    }
    return true;
  }

  private OutgoingObject[] sliceMessage(final Message message, final OutgoingObject oo) throws UnsupportedEncodingException {
    final byte[] data = message.getMessageString().getBytes("Cp1251");
    final int segmentSize = 134;

    final int ln = data.length;
    // Ceiling division: 300 bytes give (300 + 133) / 134 = 3 parts of 134, 134 and 32 bytes.
    final short count = (short) ((ln + segmentSize - 1) / segmentSize);

    // One reference from getMR is shared by all parts, and each part gets sequence number i + 1.
    final int mr = getMR();
    final OutgoingObject[] msgs = new OutgoingObject[count];
    for (int i = 0; i < count; i++) {
      final byte msgdata[] = new byte[ln - i * segmentSize > segmentSize ? segmentSize : ln - i * segmentSize];
      System.arraycopy(data, i * segmentSize, msgdata, 0, msgdata.length);
      final MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessage(msgdata, MessageData.ENCODING_7BIT);
      mdata.setConnectionName(oo.getConnector());
      mdata.setSarMsgRefNum((short) mr);
      mdata.setSarTotalSegments(count);
      mdata.setSarSegmentSeqnum((short) (i + 1));
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }

}
