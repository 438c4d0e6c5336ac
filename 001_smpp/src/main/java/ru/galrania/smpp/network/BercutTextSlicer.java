/*
 * Splits long outgoing messages into parts that each start with a 7-byte concatenation UDH. UCS2
 * and binary payloads over 140 bytes are cut into 132- and 133-byte chunks. Latin-1 or 7-bit text
 * over 140 characters is first re-encoded as UTF-16BE and then cut like UCS2. Every part is a
 * clone of the original with the UDHI bit set in esm_class and the outgoing connector as its
 * connection name. Messages with a UDH or a USSD service operation pass through unchanged.
 */
package ru.galrania.smpp.network;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.util.Utils;

public class BercutTextSlicer extends AbstractTextSlicer {

  private static final Category Logger = Category.getInstance(BercutTextSlicer.class);

  public OutgoingObject[] slice(final OutgoingObject oo) {

    if (Logger.isDebugEnabled()) {
      Logger.debug(getClass().getName() + " called ...");
    }
    final Message original = oo.getOutgoingMessage();
    if (original == null) return null;
    if (original.getMessage() == null || !canSlice(original)) return new OutgoingObject[]{oo};

    // Each branch returns, so at most one slicing path runs. Shorter messages fall through to the
    // one-element result.
    if (original.getEncoding() == MessageData.ENCODING_UCS2 && original.getMessage().length > 140) {
      return sliceUcs2Message(original, oo);
    }
    if (original.getEncoding() == MessageData.ENCODING_BINARY && original.getMessage().length > 140) {
      return sliceBinaryMessage(original, oo);
    }

    try {
      // Latin text is measured in characters here, not bytes.
      if ((original.getEncoding() == MessageData.ENCODING_LATIN1
           || original.getEncoding() == MessageData.ENCODING_7BIT)
          && original.getMessageString().length() > 140) {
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
    final byte[] data = message.getMessageString().getBytes("UTF-16BE");
    // The original Message is changed in place to UTF-16BE bytes with UCS2 encoding. sliceMessage
    // then reads the converted payload and encoding from it.
    message.setMessage(data, MessageData.ENCODING_UCS2);
    return sliceMessage(message, oo, 132);
  }

  private OutgoingObject[] sliceUcs2Message(final Message message, final OutgoingObject oo) {
    return sliceMessage(message, oo, 132);
  }

  private OutgoingObject[] sliceBinaryMessage(final Message message, final OutgoingObject oo) {
    return sliceMessage(message, oo, 133);
  }

  private OutgoingObject[] sliceMessage(final Message message, final OutgoingObject oo, final int segmentSize) {
    final int ln = message.getMessage().length;
    // Example: 300 bytes with segment size 132 give (300 + 131) / 132 = 3 parts of 132, 132 and 36
    // payload bytes, each preceded by 7 header bytes.
    final int count = (ln + segmentSize - 1) / (segmentSize);
    final int mr = getMR();

    final OutgoingObject[] msgs = new OutgoingObject[count];
    for (int i = 0; i < count; i++) {
      // The array holds 7 header bytes plus the payload, which is a full segment for every part
      // except possibly the last.
      final byte msgdata[] = new byte[7 + (ln - i * segmentSize > segmentSize ? segmentSize : ln - i * segmentSize)];

      msgdata[0] = 0x06;// UDH length
      msgdata[1] = 0x08;// IEI: concatenated message, 16-bit reference
      msgdata[2] = 0x04;// IE data length
      msgdata[3] = (byte) ((mr >> 8) & 0xff);// REF_NUM high byte
      msgdata[4] = (byte) (mr & 0xff);// REF_NUM low byte
      msgdata[5] = (byte) count;// total segments
      msgdata[6] = (byte) (i + 1);// segment number

      // The payload is copied in after the header, starting at this part's offset in the original
      // bytes.
      System.arraycopy(message.getMessage(), i * segmentSize, msgdata, 7, msgdata.length - 7);
      final MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessage(msgdata, message.getEncoding());
      // OR keeps the original esm_class bits and only adds the UDHI flag.
      mdata.setEsmClass((byte) (message.getEsmClass() | 0x40)); // Set bit 6 (UDHI) to indicate UDH
      mdata.setConnectionName(oo.getConnector());
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }

}
