/*
 * Splits long outgoing messages. UCS2 and binary payloads get the same UDH handling as the other
 * header-based slicers, but Latin-1 and 7-bit text are sized and cut as Cp1251 bytes. Text over
 * 160 Cp1251 bytes becomes 153-byte parts numbered through SAR fields with a shared reference.
 * UCS2 or binary payloads over 140 bytes become parts carrying a 7-byte concatenation UDH. A null
 * outgoing message yields null. Messages with a UDH or USSD service operation, or within the
 * limits, come back as a one-element array holding the original.
 */
package ru.galrania.smpp.network;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.util.Utils;

public class BercutTextSlicer3 extends AbstractTextSlicer {

  private static final Category Logger = Category.getInstance(BercutTextSlicer3.class);

  public OutgoingObject[] slice(final OutgoingObject oo) {

    if (Logger.isDebugEnabled()) {
      Logger.debug(getClass().getName() + " called ...");
    }
    final Message original = oo.getOutgoingMessage();
    if (original == null) return null;
    // A null payload or a message that canSlice rejects is returned whole rather than dropped.
    if (original.getMessage() == null || !canSlice(original)) return new OutgoingObject[]{oo};

    if (original.getEncoding() == MessageData.ENCODING_UCS2 && original.getMessage().length > 140) {
      return sliceUcs2Message(original, oo);
    }
    if (original.getEncoding() == MessageData.ENCODING_BINARY && original.getMessage().length > 140) {
      return sliceBinaryMessage(original, oo);
    }

    try {
      if ((original.getEncoding() == MessageData.ENCODING_7BIT || original.getEncoding() == MessageData.ENCODING_LATIN1)
          && original.getMessageString().getBytes("Cp1251").length > 160) {
        return sliceLatinMessage(original, oo);
      }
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
    return true;
  }

  private OutgoingObject[] sliceLatinMessage(final Message message, final OutgoingObject oo) throws UnsupportedEncodingException {
    final byte[] data = message.getMessageString().getBytes("Cp1251");
    final int segmentSize = 153;

    final int ln = data.length;
    // Example: 320 bytes give (320 + 152) / 153 = 3 parts of 153, 153 and 14 bytes.
    final short count = (short) ((ln + segmentSize - 1) / (segmentSize));

    // One reference is taken per message and narrowed to short, so all parts share it in their SAR
    // field.
    final short mr = (short) getMR();
    final OutgoingObject[] msgs = new OutgoingObject[count];
    for (int i = 0; i < count; i++) {
      final byte msgdata[] = new byte[ln - i * segmentSize > segmentSize ? segmentSize : ln - i * segmentSize];
      System.arraycopy(data, i * segmentSize, msgdata, 0, msgdata.length);
      final MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessage(msgdata, MessageData.ENCODING_7BIT);
      mdata.setConnectionName(oo.getConnector());
      mdata.setSarMsgRefNum(mr);
      mdata.setSarTotalSegments(count);
      // Sequence numbers run from 1 to count, matching the total stored in SarTotalSegments.
      mdata.setSarSegmentSeqnum((short) (i + 1));
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }

  private OutgoingObject[] sliceUcs2Message(final Message message, final OutgoingObject oo) {
    return sliceMessage(message, oo, 132);
  }

  private OutgoingObject[] sliceBinaryMessage(final Message message, final OutgoingObject oo) {
    return sliceMessage(message, oo, 133);
  }

  private OutgoingObject[] sliceMessage(final Message message, final OutgoingObject oo, final int segmentSize) {
    final int ln = message.getMessage().length;
    // Ceiling division: 200 UCS2 bytes with size 132 give (200 + 131) / 132 = 2 parts of 132 and
    // 68 bytes.
    final int count = (ln + segmentSize - 1) / (segmentSize);
    final int mr = getMR();

    final OutgoingObject[] msgs = new OutgoingObject[count];
    for (int i = 0; i < count; i++) {
      final byte msgdata[] = new byte[7 + (ln - i * segmentSize > segmentSize ? segmentSize : ln - i * segmentSize)];

      msgdata[0] = 0x06;// UDH length
      msgdata[1] = 0x08;// IEI: concatenated message, 16-bit reference
      msgdata[2] = 0x04;// IE data length
      msgdata[3] = (byte) ((mr >> 8) & 0xff);// REF_NUM high byte
      msgdata[4] = (byte) (mr & 0xff);// REF_NUM low byte
      msgdata[5] = (byte) count;// total segments
      msgdata[6] = (byte) (i + 1);// segment number

      // The header fills the first 7 bytes, so the payload length is the array length minus 7.
      System.arraycopy(message.getMessage(), i * segmentSize, msgdata, 7, msgdata.length - 7);
      final MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessage(msgdata, message.getEncoding());
      // OR keeps the other esm_class bits from the original while marking the UDH.
      mdata.setEsmClass((byte) (message.getEsmClass() | 0x40)); // Set bit 6 (UDHI) to indicate UDH
      mdata.setConnectionName(oo.getConnector());
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }

}
